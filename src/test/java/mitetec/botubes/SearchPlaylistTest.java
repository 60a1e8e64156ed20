/*
 * Opens a playlist from the mix results and checks that its videos dialog pages from 20 to 25 and
 * then reports the end. It then makes the playlist a favourite from its row: a confirmed add must
 * toast and persist, a repeat must report that it exists, and once the favourites are full a new
 * add must be refused.
 */
package mitetec.botubes;

import android.Manifest;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3, job 6: a playlist result opens its videos (paged) and can be made a favourite. */
public class SearchPlaylistTest extends SearchHarness {
    /**
     * Id under which the saved favourite is looked up after reloading.
     */
    private static final String ID = "PLb7Tq2mWx9KdLr4Vn8sYc1HfJ3pZe6UaG";

    @Test
    public void playlistOpensAndBecomesFavourite() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startSearch();
        submit("mix");
        row(list, "Long Weekend Mix").findViewById(R.id.playlist_item_select).performClick();
        Host.pump(300);
        DialogFragment videos = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Favorite_Playlist_Videos_Fragment");
        RecyclerView videoList = videos.getDialog().findViewById(R.id.favorite_playlist_videos_list);
        // The first page holds exactly 20 videos.
        waitFor("first page", () -> videoList.getAdapter().getItemCount() == 20, 20000);
        Host.pump(300);
        assertEquals("Wonderwall Acoustic Cover", rows(videoList).get(0).split(" \\| ")[0]);
        // The first scroll brings the last 5 videos; the second finds nothing more and raises the
        // No more videos toast.
        scrollTo(videoList, 25);
        scrollTo(videoList, 25);
        assertEquals("No more videos", toast());
        videos.getDialog().findViewById(R.id.favorite_playlist_videos_close_button).performClick();
        Host.pump(300);

        View favourite = row(list, "Long Weekend Mix").findViewById(R.id.playlist_item_favorite_list);
        favourite.performClick();
        waitForDialog("Do you add it to favorite playlists?", 2000);
        ok("Do you add it to favorite playlists?");
        assertEquals("Long Weekend Mix added", toast());
        // Clearing the map and reloading it shows the favourite was stored outside fPlaylists, not
        // just kept in it.
        Utils.fPlaylists.clear();
        Utils.loadFavoritePlaylists();
        assertEquals("Long Weekend Mix", Utils.fPlaylists.get(ID).get(0));
        favourite.performClick();
        Host.pump(200);
        assertEquals("Already existed", toast());
        // Fills fPlaylists with made-up entries up to numLimit. With a limit of 10 and one saved
        // entry, that adds PL1 to PL9.
        for (int i = Utils.fPlaylists.size(); i < Utils.numLimit; i++)
            Utils.fPlaylists.put("PL" + i, Collections.singletonList("Saved " + i));
        favourite.performClick();
        Host.pump(200);
        // This playlist is already in the map, yet the toast is the limit message, so the limit
        // check comes before the duplicate check.
        assertEquals("BoTubes supports at most 10 favorite playlists", toast());
    }
}
