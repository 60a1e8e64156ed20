/*
 * Submits queries and checks the mixed results. mix gives one video, one playlist and one channel
 * row, in that order, each with its own fields, while in gives 20 items that page to 28. mix is
 * submitted while in's next page is loading, so the late page must not join the new results.
 */
package mitetec.botubes;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 3, job 2: a query shows videos, playlists and channels with details; paging; "No more
 * results". Issue 16: a query submitted while a page is still loading replaces that page.
 */
public class SearchQueryTest extends SearchHarness {

    @Test
    public void queryShowsDetailsAndPages() {
        startSearch();
        submit("in");
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000); // its next page is still loading when "mix" is submitted
        submit("mix");
        // Exactly three rows; a page for in arriving after mix would have raised the count.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(rows(list).get(0), rows(list).get(0).matches("Night Drive Synthwave Mix \\| Night Drive Radio \\| 2\\.5M views · .* \\| 9:58 \\| HD"));
        assertTrue(rows(list).get(1), rows(list).get(1).matches("25 \\| Long Weekend Mix \\| Piano Moods \\| 3 days ago"));
        assertTrue(rows(list).get(2), rows(list).get(2).matches("Night Drive Radio \\| 962K subscribers \\| .* views"));
        // Rerunning in starts again at one page of 20.
        submit("in");
        assertEquals(20, list.getAdapter().getItemCount());
        // 28 is the full count, and the repeat scroll raises No more results.
        scrollTo(list, 28);
        scrollTo(list, 28);
        assertEquals("No more results", toast());
    }
}
