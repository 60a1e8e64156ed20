/*
 * Moves the trial limit into the past and taps a video. After the trial-over dialog is dismissed,
 * nothing may play: the panel stays hidden, no video becomes current, and the speaker's uri stays
 * empty.
 */
package mitetec.botubes;

import android.view.View;

import org.junit.Test;

import java.util.Date;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Issue 4, job 1: a tap after the trial has ended shows the trial-over dialog and plays nothing. */
public class PlaybackTrialOverTest extends PlayerHarness {

    @Test
    public void trialOverPlaysNothing() throws Exception {
        start();
        // 3 × 24 × 3600 × 1000 = 259200000 ms, three days. It is set after start, so it replaces
        // whatever limit start left.
        Utils.limitDate = new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        search("Retro Synth Intro");
        tap(main.findViewById(R.id.search_list), "Retro Synth Intro");
        ok("Free trial is over");
        Host.pump(3000);
        assertEquals(View.INVISIBLE, main.lYouTube.getVisibility());
        assertNull(Utils.curVideo);
        // The speaker's uri must still be empty, so it was never told to play anything.
        assertEquals("", speaker(SPEAKER).getString("uri"));
    }
}
