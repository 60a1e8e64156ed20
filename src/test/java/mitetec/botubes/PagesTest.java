/*
 * Taps each bottom-bar item in turn and checks that both the page's own toolbar and the activity's
 * action bar show the page's title.
 */
package mitetec.botubes;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Issue 2, job 4: the bottom bar switches pages, each showing its toolbar title. */
public class PagesTest extends AppHarness {

    @Test
    public void switchesPages() {
        start();
        // Each pair is a bottom-bar item and the toolbar its page shows; titles holds the expected
        // text at the same index.
        int[][] pages = {{R.id.nav_library, R.id.library_toolbar}, {R.id.nav_settings, R.id.settings_toolbar},
                {R.id.nav_info, R.id.info_toolbar}, {R.id.nav_search, R.id.search_toolbar}};
        String[] titles = {"Library", "Settings", "Info", "Search"};
        for (int i = 0; i < pages.length; i++) {
            click(main, pages[i][0]);
            Toolbar toolbar = main.findViewById(pages[i][1]);
            assertEquals(titles[i], toolbar.getTitle().toString());
            assertEquals(titles[i], main.getSupportActionBar().getTitle().toString());
        }
    }
}
