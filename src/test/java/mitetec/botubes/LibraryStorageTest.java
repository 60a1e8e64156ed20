/*
 * Calls the Utils save and load methods directly, with no screen, to check the library files that
 * a restart reads. One test saves two subscriptions, clears the map and loads them back. It checks
 * insertion order, a null thumbnail kept as null, and that a missing favourites file still counts
 * as success. The other test writes a cut-off playlists file and checks that the load fails and
 * leaves the map in memory as it was.
 */
package mitetec.botubes;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The library files a restart reads (issue 5, job 5): order, missing thumbnails, unreadable files. */
@RunWith(RobolectricTestRunner.class)
public class LibraryStorageTest {

    @Test
    public void savedCollectionsLoadInOrderWithMissingThumbnails() {
        // UCb is put before UCa, so the order check below tells insertion order apart from sorted
        // order.
        Utils.btSubscriptions.put("UCb", Arrays.asList("B", null));
        Utils.btSubscriptions.put("UCa", Arrays.asList("A", "http://127.0.0.1/a.png"));
        // The save is called with a null context and still writes the file that the load below
        // reads.
        Utils.saveBoTubesSubscriptions(null);
        Utils.btSubscriptions.clear();
        assertTrue(Utils.loadBoTubesSubscriptions());
        assertEquals(Arrays.asList("UCb", "UCa"), new ArrayList<>(Utils.btSubscriptions.keySet()));
        assertEquals(Arrays.asList("B", null), Utils.btSubscriptions.get("UCb"));
        // Adding to the loaded value shows that it comes back as a list that accepts changes.
        Utils.btSubscriptions.get("UCa").add("x");
        assertTrue("no file yet is an empty library", Utils.loadFavoritePlaylists());
    }

    @Test
    public void unreadableFileFailsSoAGrantRetriesIt() throws Exception {
        Utils.btPlaylists.put("Road", new ArrayList<>(Collections.singletonList("tRd8oSJ_lNz")));
        File file = new File(Environment.getExternalStorageDirectory(), "BoTubes/playlists.json");
        file.getParentFile().mkdirs();
        // The text stops in the middle of a string, so it cannot be parsed.
        Files.write(file.toPath(), "[[\"Ro".getBytes(StandardCharsets.UTF_8));
        assertFalse(Utils.loadBoTubesPlaylists());
        // The failed load leaves the earlier Road entry untouched.
        assertEquals(Collections.singletonList("tRd8oSJ_lNz"), Utils.btPlaylists.get("Road"));
    }
}
