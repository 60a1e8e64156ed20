/*
 * Plays a video locally and then picks the receiver. It checks that the phone player hides and
 * stops while the cast image shows. The speaker must go through play, pause and play, and the
 * receiver must start just past the local position. The speaker's uri must name the video. The
 * seek bar must follow the receiver's position.
 */
package mitetec.botubes;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;

import java.util.List;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 8, job 1: picking the receiver while a video plays moves the picture there from the same position, the speaker following. */
public class CastTest extends CastHarness {

    @Test
    public void castsPlayingVideoInSync() throws Exception {
        start();
        open("Retro Synth Intro");
        waitFor("video plays", () -> Utils.player.isPlaying(), 30000);
        // Three seconds of local play give a nonzero position for the handover to continue from.
        Host.pump(3000);
        long local = Utils.player.getCurrentPosition();
        // The watcher starts before the pick so that the speaker's pause during the handover is
        // seen.
        List<String> speaker = watchSpeaker();
        pickReceiver();
        assertEquals(View.INVISIBLE, Utils.player.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cast_image).getVisibility());
        assertFalse(Utils.player.isPlaying());
        waitInSync("receiver and speaker play");
        assertEquals("PLAY_STATE, PAUSE_STATE, PLAY_STATE", String.join(", ", speaker));
        // The receiver must be past the local position, but by less than 3000 ms.
        assertTrue("from " + local + ", now " + receiverPosition(), receiverPosition() > local && receiverPosition() < local + 3000);
        assertTrue(speaker(SPEAKER).getString("uri").contains("/tRd8oSJ_lNz."));
        SeekBar bar = main.findViewById(R.id.player_progress);
        Host.pump(1000);
        // The expected bar value scales the receiver position to the bar's range. 30000 ms of
        // 120000 with max 1000 gives 250, and the tolerance max/20 is 50.
        long progress = receiverPosition() * bar.getMax() / Utils.remoteMediaClient.getStreamDuration();
        assertTrue(bar.getProgress() + " follows " + progress, Math.abs(bar.getProgress() - progress) < bar.getMax() / 20);
    }
}
