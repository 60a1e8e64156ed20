/*
 * Puts a three-video playlist straight into Utils.btPlaylists, opens it from the Library and
 * checks its rows. It then plays the playlist: list mode becomes Limited, and next video follows
 * the playlist's order. The same dialog then renames the playlist and deletes one of its videos,
 * and the Library's edit mode deletes the playlist itself. A last part renames onto an existing
 * name and checks that nothing changes.
 */
package mitetec.botubes;

import android.Manifest;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5, job 2: a playlist's videos, playing in its order, rename, then delete a video in the same dialog, delete it. */
public class LibraryPlaylistTest extends UiHarness {

    @Test
    public void openPlayRenameAndDelete() {
        start();
        // Storage is granted up front, so the Library opens without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The order of these ids is the order the next-video checks below expect.
        Utils.btPlaylists.put("Shorts", new ArrayList<>(Arrays.asList("tRd8oSJ_lNz", "aEsSuFfGuL8", "Z7iHyEpp2LN")));
        page(R.id.nav_library);
        RecyclerView playlists = main.findViewById(R.id.botubes_playlists);
        tapRow(playlists, "Shorts", R.id.botubes_playlist_item_select);
        DialogFragment videos = shown("BoTubes_Playlist_Videos_Fragment");
        RecyclerView list = in(videos, R.id.botubes_playlist_videos_list);
        // Waits for all three rows, which load after the dialog opens.
        waitFor("the playlist's videos", () -> list.getChildCount() == 3, 10000);
        assertEquals("Retro Synth Intro | Night Drive Radio | 45.2K views · 1 month ago | 0:20", rows(list).get(0));

        tapRow(list, "Retro Synth Intro", R.id.video_item_select);
        waitForDialog("free trial", 3000);
        ok("free trial");
        waitFor("the first video plays", () -> Utils.player.isPlaying(), 30000);
        // Playing from a playlist sets Limited mode, and nextVideo is already the list's second
        // id.
        assertEquals(Utils.ListMode.Limited, Utils.selListMode);
        assertEquals("aEsSuFfGuL8", Utils.nextVideo.mediaId);
        click(main, R.id.player_next);
        // After next, the second id is current and the third becomes next, so the queue walks the
        // list in order.
        waitFor("the playlist's second video plays", () -> "aEsSuFfGuL8".equals(Utils.curVideo.mediaId) && Utils.player.isPlaying(), 30000);
        assertEquals("Z7iHyEpp2LN", Utils.nextVideo.mediaId);
        click(main, R.id.player_close);

        // The playlist is opened again so that rename and edit act on a new dialog.
        tapRow(playlists, "Shorts", R.id.botubes_playlist_item_select);
        videos = shown("BoTubes_Playlist_Videos_Fragment");
        RecyclerView list2 = in(videos, R.id.botubes_playlist_videos_list);
        waitFor("the playlist's videos", () -> list2.getChildCount() == 3, 10000);
        tap(in(videos, R.id.botubes_playlist_videos_rename_button));
        type(shown("Rename_Fragment"), R.id.rename_name, "Short ones", R.id.rename_ok);
        assertEquals("Renamed", toast());
        // The open dialog's title follows the rename at once.
        assertEquals("Short ones", ((TextView) in(videos, R.id.botubes_playlist_videos_title)).getText().toString());

        tap(in(videos, R.id.botubes_playlist_videos_edit_button));
        // After edit mode is turned on, the row of the third id is the one deleted, as the list
        // check below shows.
        tapRow(list2, "Crackling Campfire", R.id.video_item_delete);
        assertEquals("Video deleted", toast());
        // The videos now sit under the new name, and only the third one is gone.
        assertEquals(Arrays.asList("tRd8oSJ_lNz", "aEsSuFfGuL8"), Utils.btPlaylists.get("Short ones"));
        assertEquals(2, list2.getChildCount());
        tap(in(videos, R.id.botubes_playlist_videos_close_button));
        // Closing returns to the Library, whose single row already shows the new name.
        assertEquals(Collections.singletonList("Short ones"), rows(playlists));

        ((Toolbar) main.findViewById(R.id.library_toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        // The pump lets edit mode take effect before the delete button is tapped.
        Host.pump(300);
        tapRow(playlists, "Short ones", R.id.botubes_playlist_item_delete);
        assertEquals("Short ones deleted", toast());
        // Deleting the only playlist empties both the map and the list.
        assertTrue(Utils.btPlaylists.isEmpty());
        assertEquals(0, playlists.getChildCount());

        // A rename to another playlist's name keeps both playlists.
        Utils.btPlaylists.put("Shorts", new ArrayList<>(Arrays.asList("tRd8oSJ_lNz", "aEsSuFfGuL8")));
        Utils.btPlaylists.put("Mix", new ArrayList<>(Collections.singletonList("Z7iHyEpp2LN")));
        // Reopening the Library picks up the two playlists put straight into the map.
        page(R.id.nav_library);
        tapRow(main.findViewById(R.id.botubes_playlists), "Shorts", R.id.botubes_playlist_item_select);
        DialogFragment shorts = shown("BoTubes_Playlist_Videos_Fragment");
        tap(in(shorts, R.id.botubes_playlist_videos_rename_button));
        type(shown("Rename_Fragment"), R.id.rename_name, "Mix", R.id.rename_ok);
        // A name clash gives a toast and leaves both lists and the dialog's title unchanged, as
        // the next three checks show.
        assertEquals("Mix already existed", toast());
        assertEquals(Arrays.asList("tRd8oSJ_lNz", "aEsSuFfGuL8"), Utils.btPlaylists.get("Shorts"));
        assertEquals(Collections.singletonList("Z7iHyEpp2LN"), Utils.btPlaylists.get("Mix"));
        assertEquals("Shorts", ((TextView) in(shorts, R.id.botubes_playlist_videos_title)).getText().toString());
    }
}
