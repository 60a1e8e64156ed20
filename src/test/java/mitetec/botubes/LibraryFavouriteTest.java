/*
 * Adds a playlist from search to the favourites, opens it from the Library to read its first video
 * row, then deletes it in edit mode. The favourites are kept in Utils.fPlaylists. After the delete
 * the test checks that both this map and the list on screen are empty.
 */
package mitetec.botubes;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Collections;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 5, job 4: a playlist added to the favourites from search, opened from the Library, deleted. */
public class LibraryFavouriteTest extends UiHarness {

    @Test
    public void addOpenAndDeleteFavourite() {
        start();
        RecyclerView results = search("Chill Evening");
        tapRow(results, "Chill Evening", R.id.playlist_item_favorite_list);
        answerStorage(true);
        // The first tap stopped at the storage request; after the grant, the repeated tap asks for
        // confirmation.
        tapRow(results, "Chill Evening", R.id.playlist_item_favorite_list);
        waitForDialog("Do you add it to favorite playlists?", 2000);
        ok("Do you add it to favorite playlists?");
        assertEquals("Chill Evening added", toast());

        page(R.id.nav_library);
        RecyclerView favourites = main.findViewById(R.id.favorite_playlists);
        assertEquals(Collections.singletonList("Chill Evening"), rows(favourites));
        tapRow(favourites, "Chill Evening", R.id.favorite_playlist_item_select);
        DialogFragment playlist = shown("Favorite_Playlist_Videos_Fragment");
        RecyclerView videos = in(playlist, R.id.favorite_playlist_videos_list);
        // The videos load after the dialog opens, so the test waits up to 10 seconds and pumps
        // once more before it reads the first row.
        waitFor("the playlist's videos", () -> videos.getChildCount() > 0, 10000);
        Host.pump(300);
        // The row text is title, channel, views and age, duration and HD, joined by " | ".
        assertEquals("Rainy Night Lofi Beats | Night Drive Radio | 877K views · 2 days ago | 8:30 | HD", rows(videos).get(0));
        tap(in(playlist, R.id.favorite_playlist_videos_close_button));

        ((Toolbar) main.findViewById(R.id.library_toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        // Edit mode is turned on through the toolbar menu so that the row's delete button can be
        // tapped; the pump lets that take effect first.
        Host.pump(300);
        tapRow(favourites, "Chill Evening", R.id.favorite_playlist_item_delete);
        assertEquals("Chill Evening deleted", toast());
        assertTrue(Utils.fPlaylists.isEmpty());
        // The delete also removes the row on screen, not only the entry in memory.
        assertEquals(0, favourites.getChildCount());
    }
}
