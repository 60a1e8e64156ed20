/*
 * Taps the seek bar's middle and checks that video and speaker land together near half the
 * duration. It then moves the video 3 s ahead on its own, and resync must bring the speaker back
 * within a second.
 */
package mitetec.botubes;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Issue 4, job 3: seeking to the middle moves video and speaker there; resync brings them together again. */
public class PlaybackSeekTest extends PlayerHarness {

    @Test
    public void seeksAndResyncs() {
        play("Night Drive Synthwave Mix");
        seekBarTap(0.5f);
        waitPlaying();
        long middle = Utils.player.getDuration() / 2;
        // Within 5000 ms of half the duration; for a 600000 ms video that is between 295001 and
        // 304999 ms.
        assertTrue("video at " + Utils.player.getCurrentPosition(), Math.abs(Utils.player.getCurrentPosition() - middle) < 5000);
        assertInSync();

        // Only the video moves here, so the pair is out of step until resync.
        Utils.player.seekTo(Utils.player.getCurrentPosition() + 3000);
        click(main, R.id.player_resync);
        waitPlaying();
        assertInSync();
    }
}
