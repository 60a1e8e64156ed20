/*
 * Creates playlists in two ways, from a video's add-to-list button and from the Library's create
 * button, then adds videos through the add-to-playlist dialog. Utils.btPlaylists is the shared map
 * that the dialogs fill and the test reads, so each step depends on the playlists the earlier
 * steps made. The last part pads that map by hand up to Utils.numLimit to check both limits.
 */
package mitetec.botubes;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Issue 5, job 1: playlists made from the create button and from a video's add-to-list button. */
public class LibraryCreateTest extends UiHarness {

    @Test
    public void createPlaylistsAndAddVideos() {
        start();
        RecyclerView results = search("Acoustic");
        // No playlist yet: add-to-list asks for storage first, then offers to create one.
        tapRow(results, "Wonderwall", R.id.video_item_add_list);
        answerStorage(true);
        // The first tap stopped at the storage request, so the same tap is made again once storage
        // is granted.
        tapRow(results, "Wonderwall", R.id.video_item_add_list);
        type(shown("Create_Fragment"), R.id.create_name, "Road", R.id.create_ok);
        assertEquals("Video added to Road", toast());

        page(R.id.nav_library);
        tap(main.findViewById(R.id.create_playlist_button));
        type(shown("Create_Fragment"), R.id.create_name, "Evening", R.id.create_ok);
        assertEquals("Evening created", toast());
        // Rows follow creation order, so Road comes before Evening.
        assertEquals(Arrays.asList("Road", "Evening"), rows(main.findViewById(R.id.botubes_playlists)));
        tap(main.findViewById(R.id.create_playlist_button));
        type(shown("Create_Fragment"), R.id.create_name, "Road", R.id.create_ok);
        // A duplicate name is refused with a dialog, not a toast.
        waitForDialog("Road already existed", 2000);
        ok("Road already existed");

        page(R.id.nav_search);
        results = main.findViewById(R.id.search_list);
        // Wonderwall is added twice so that the second attempt hits the duplicate check. Only the
        // last toast, the one for that attempt, is read below.
        for (String video : new String[]{"Acoustic Sunrise", "Wonderwall", "Wonderwall"}) {
            tapRow(results, video, R.id.video_item_add_list);
            DialogFragment add = shown("Add_Playlist_Fragment");
            RecyclerView choices = in(add, R.id.playlist_list);
            assertEquals(Arrays.asList("Road", "Evening"), rows(choices));
            tapRow(choices, "Evening", R.id.add_playlist_item_select);
            waitFor("the list closes", () -> !showing("Add_Playlist_Fragment"), 2000);
        }
        assertEquals("Video already existed in Evening", toast());
        // The duplicate is not stored: Evening holds two ids, in the order they were added.
        assertEquals(Arrays.asList("VMAqTkNp_vs", "27DfANuRose"), Utils.btPlaylists.get("Evening"));

        // At the limits: a full playlist takes no video, and no playlist is created past the limit.
        Utils.btPlaylists.get("Road").addAll(Collections.nCopies(Utils.numLimit - 1, "x"));
        // Road now holds its one video plus numLimit - 1 padding entries, so it is full. With the
        // limit of 10 named in the toast, that makes 10 entries.
        tapRow(results, "Acoustic Sunrise", R.id.video_item_add_list);
        tapRow(in(shown("Add_Playlist_Fragment"), R.id.playlist_list), "Road", R.id.add_playlist_item_select);
        assertEquals("BoTubes playlist supports at most 10 videos", toast());
        // Road and Evening already fill two places, so the loop starts at the map's size. With a
        // limit of 10 it adds P2 to P9, which brings the count to exactly 10.
        for (int i = Utils.btPlaylists.size(); i < Utils.numLimit; i++) Utils.btPlaylists.put("P" + i, new ArrayList<>());
        page(R.id.nav_library);
        tap(main.findViewById(R.id.create_playlist_button));
        assertEquals("BoTubes supports at most 10 playlists", toast());
        // At the limit the create button shows only a toast and opens no dialog.
        assertFalse(showing("Create_Fragment"));
    }
}
