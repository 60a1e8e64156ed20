/*
 * Submits two queries on top of the popular list, then presses the up arrow twice. Each press must
 * restore the previous rows and query, and the last must return to the popular rows with no query
 * and userQueried false.
 */
package mitetec.botubes;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Issue 3, job 4: the up arrow walks back through earlier queries to the popular list. */
public class SearchBackTest extends SearchHarness {

    @Test
    public void upArrowWalksBack() {
        startSearch();
        List<String> popular = rows(list);
        submit("piano");
        List<String> piano = rows(list);
        submit("jazz");
        // Only the text before the first " | " is compared, which is the row's title.
        assertEquals("Jazz Cellar Sessions", rows(list).get(0).split(" \\| ")[0]);
        up();
        assertEquals(piano, rows(list));
        assertEquals("piano", searchView().getQuery().toString());
        up();
        assertEquals(popular, rows(list));
        // Back at the popular list, the stored query is cleared.
        assertNull(Utils.searchQ);
        assertEquals(false, Utils.userQueried);
    }
}
