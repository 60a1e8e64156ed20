/*
 * Checks suggestions and search history in the search box. Typing pi fills the dropdown, and
 * picking its second row runs that suggestion as the query. Six submissions then leave a history
 * of five, newest first, stored in preferences and read back when the app starts again.
 */
package mitetec.botubes;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;

/** Issue 3, job 3: suggestions while typing, the search history (at most 5, newest first, kept). */
public class SearchSuggestTest extends SearchHarness {

    @Test
    public void suggestionsAndHistory() {
        startSearch();
        type("pi", false);
        waitFor("suggestions", () -> suggestions().contains("piano moods"), 10000);
        assertEquals("piano rain melody", suggestions().get(0));
        // getView(1, ...) builds the second dropdown row, piano moods, and its select view is
        // clicked as a user's tap.
        View row = searchView().getSuggestionsAdapter().getView(1, null, list);
        row.findViewById(R.id.suggestion_item_select).performClick();
        waitForFirstPage();
        assertEquals("piano moods", Utils.searchQ);
        assertEquals("Piano Moods", rows(list).get(0).split(" \\| ")[0]);

        // rain, jazz, guitar, ocean, lofi, jazz gives jazz, lofi, ocean, guitar, rain: the repeat
        // moves jazz to the front instead of adding it twice, and only five are kept.
        for (String q : new String[]{"rain", "jazz", "guitar", "ocean", "lofi", "jazz"}) submit(q);
        List<String> history = Arrays.asList("jazz", "lofi", "ocean", "guitar", "rain");
        // An empty query makes the dropdown show the history instead of suggestions.
        type("", false);
        Host.pump(300);
        assertEquals(history, suggestions());
        // The preference holds the same five entries as one string joined with the ® character.
        assertEquals(String.join("\u00ae", history), Utils.sharedPref.getString(main.getString(R.string.key_search_history), null));

        // A restart: the app's start reads the history back from its preferences.
        Utils.searchHistories = new ArrayList<>();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        // Equal only if onCreate rebuilt the history from the stored string.
        assertEquals(history, Utils.searchHistories);
    }
}
