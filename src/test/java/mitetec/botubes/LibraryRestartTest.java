/*
 * Checks that playlists, subscriptions and favourites all come back after a restart. A refused
 * storage request stops the create button, and a granted one lets a playlist be made through the
 * dialog. The other two collections are put into Utils and saved directly, just before the
 * restart.
 */
package mitetec.botubes;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Issue 5, job 5: the three collections survive a restart; the Library asks for storage first. */
public class LibraryRestartTest extends UiHarness {

    @Test
    public void collectionsSurviveRestart() {
        start();
        page(R.id.nav_library);
        // Refusing first shows that the create button does nothing without storage.
        answerStorage(false);
        tap(main.findViewById(R.id.create_playlist_button));
        assertFalse("refused, nothing is created", showing("Create_Fragment"));
        answerStorage(true);
        tap(main.findViewById(R.id.create_playlist_button));
        type(shown("Create_Fragment"), R.id.create_name, "Road", R.id.create_ok);
        // Saved as the channel's and the playlist's dialogs save them (jobs 3 and 4).
        Utils.btSubscriptions.put("UCmm1za7v0fHhvjwdbT2HwDq", Arrays.asList("Night Drive Radio", null));
        // Each value is a name followed by a null second entry. The save runs right after the map
        // changes, so the file matches the map before the restart.
        Utils.saveBoTubesSubscriptions(main);
        Utils.fPlaylists.put("PLqAXen-CnLJIrKv71KdrUiR2JHtXS-ohk", Arrays.asList("Chill Evening", null));
        Utils.saveFavoritePlaylists(main);

        restart();
        page(R.id.nav_search);
        // Switching away and back to the Library fills its lists from the reloaded collections.
        page(R.id.nav_library);
        assertEquals(Collections.singletonList("Road"), rows(main.findViewById(R.id.botubes_playlists)));
        // Only the names appear as rows, and the null second entries do not stop the entries from
        // loading.
        assertEquals(Collections.singletonList("Night Drive Radio"), rows(main.findViewById(R.id.botubes_subscriptions)));
        assertEquals(Collections.singletonList("Chill Evening"), rows(main.findViewById(R.id.favorite_playlists)));
    }
}
