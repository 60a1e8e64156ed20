/*
 * Casts a video and goes through the receiver's end-of-video rules in one run. First, with the
 * order button clicked once, a near-end seek must recast the same id from the start. Next, after a
 * second click, a video picked in the "Sleep Sounds" playlist must go on to zYTFQy6k1qJ when it
 * ends. At the end of the last video, everything must stay idle. A seek after that must cast the
 * video again near the tapped point.
 */
package mitetec.botubes;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaStatus;

import org.junit.Test;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Issue 8, job 3's rules on the receiver: RepeatOne casts the video again, a playlist goes on to its next video and stops after its last; a seek then casts it again. */
public class CastRulesTest extends CastHarness {

    @Test
    public void repeatOneThenPlaylistThenStopThenSeek() throws Exception {
        start();
        open("Retro Synth Intro");
        waitFor("video plays", () -> Utils.player.isPlaying(), 30000);
        pickReceiver();
        waitInSync("cast");
        click(main, R.id.player_order);
        seekBarTap(0.9f);
        // A position under 3000 ms shows a restart from the start rather than playback carried on
        // from the seek.
        waitFor("cast again from the start", () -> Utils.remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                && receiverPosition() < 3000, 30000);
        waitInSync("repeated");
        // The repeated video must have the same id as before.
        assertEquals("tRd8oSJ_lNz", Utils.curVideo.mediaId);

        click(main, R.id.player_order);
        open("Sleep Sounds");
        waitFor("playlist opens", () -> main.getSupportFragmentManager().findFragmentByTag("Favorite_Playlist_Videos_Fragment") != null, 5000);
        // The playlist's list lives inside the dialog fragment found by its tag, so its view is
        // required before the list is looked up.
        RecyclerView list = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Favorite_Playlist_Videos_Fragment"))
                .requireView().findViewById(R.id.favorite_playlist_videos_list);
        pick(list, "Piano Rain Melody");
        waitInSync("playlist video cast");
        seekBarTap(0.99f);
        waitFor("the playlist's next video", () -> Utils.curVideo.mediaId.equals("zYTFQy6k1qJ"), 30000);
        waitInSync("next video cast");
        assertTrue(Utils.remoteMediaClient.getMediaInfo().getContentId().endsWith("zYTFQy6k1qJ.mp4"));

        seekBarTap(0.99f);
        // FINISHED, not an error, must be the idle reason after the last video.
        waitFor("the last video ends", () -> Utils.remoteMediaClient.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED, 30000);
        // Three quiet seconds show that nothing else starts after the last video.
        Host.pump(3000);
        assertEquals("zYTFQy6k1qJ", Utils.curVideo.mediaId);
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, Utils.remoteMediaClient.getPlayerState());
        // The progress bar must stay enabled, because the seek below depends on it.
        assertTrue(main.findViewById(R.id.player_progress).isEnabled());
        assertNotEquals("PLAY_STATE", speaker(SPEAKER).optString("playStatus"));

        seekBarTap(0.5f);
        waitInSync("seek after the end");
        // A tap at 0.5 must land within 3000 ms of half the stream duration.
        assertTrue("" + receiverPosition(), Math.abs(receiverPosition() - Utils.remoteMediaClient.getStreamDuration() / 2) < 3000);
    }
}
