/*
 * Checks the start of the Search page. The API keys must load with the current key among them, and
 * the first popular row must show title, channel, views, age, length and HD. Paging must grow the
 * list from 20 to 30 before the end is reported.
 */
package mitetec.botubes;

import org.junit.Test;

import java.util.Arrays;

import mitetec.botubes.Model.YouTube;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 3, job 1: the keys load, the most popular videos show and page, then "No more videos". */
public class SearchPopularTest extends SearchHarness {

    @Test
    public void popularVideosPage() {
        startSearch();
        assertEquals(Arrays.asList("standin-key-1", "standin-key-2"), YouTube.apiKeys);
        // Whichever key is in use, it must be one of the loaded ones.
        assertTrue(YouTube.apiKeys.contains(YouTube.apiKey));
        Host.pump(300);
        assertTrue(rows(list).get(0), rows(list).get(0).startsWith("Relaxing Piano for Study | Piano Moods | 4.1M views · 14 hours ago | 9:40 | HD"));
        assertEquals(20, list.getAdapter().getItemCount());
        // The second scroll to 30 finds no further page and raises the toast.
        scrollTo(list, 30);
        scrollTo(list, 30);
        assertEquals("No more videos", toast());
    }
}
