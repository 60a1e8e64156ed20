/*
 * Opens a five-video playlist from search, starts one of its videos and steps through it. The next
 * button must play the following video on both player and speaker, then hide itself because that
 * video is last. Letting that last video end must leave it current and stopped rather than moving
 * on.
 */
package mitetec.botubes;

import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 4, job 4: in a playlist, next plays the following video; the end of the playlist stops. */
public class PlaybackPlaylistTest extends PlayerHarness {

    @Test
    public void nextThenEndOfPlaylist() {
        start();
        search("Sleep Sounds");
        tap(main.findViewById(R.id.search_list), "Sleep Sounds");
        waitFor("playlist opens", () -> main.getSupportFragmentManager().findFragmentByTag("Favorite_Playlist_Videos_Fragment") != null, 5000);
        RecyclerView list = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Favorite_Playlist_Videos_Fragment"))
                .requireView().findViewById(R.id.favorite_playlist_videos_list);
        waitFor("five videos", () -> list.getAdapter().getItemCount() == 5, 10000);
        // A down at the list's middle followed by a cancel ends the gesture without a click, so
        // the row tap below is the only selection the list receives.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() / 2f);
        touch(list, MotionEvent.ACTION_CANCEL, list.getWidth() / 2f);
        tap(list, "Piano Rain Melody");
        ok("2-day free trial");
        waitPlaying();
        // Clicking next before this wait could hit a hidden button.
        waitFor("next shown", () -> main.findViewById(R.id.player_next).getVisibility() == View.VISIBLE, 5000);

        click(main, R.id.player_next);
        assertEquals("zYTFQy6k1qJ", Utils.curVideo.mediaId);
        waitPlaying();
        assertTrue(speaker(SPEAKER).optString("uri").contains("zYTFQy6k1qJ"));
        assertInSync();
        // Hidden now because the playlist has no video after this one.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.player_next).getVisibility());

        // A tap at 99% of the bar jumps almost to the end, so the end comes well within the 60 s
        // wait.
        seekBarTap(0.99f);
        // isPrepared turning false marks the end. The 3 s pump then gives any autoplay time to
        // switch video, which the asserts below rule out.
        waitFor("video ends", () -> !Utils.player.isPrepared(), 60000);
        Host.pump(3000);
        assertEquals("zYTFQy6k1qJ", Utils.curVideo.mediaId);
        assertFalse(Utils.player.isPlaying());
    }
}
