/*
 * Runs the normal play flow against a speaker started with a refuse-seek option and follows the
 * failure. Error Code 9 must appear within 30 s of the trial dialog, with Utils.reviewed set.
 * After OK the panel must be hidden, the video stopped and the speaker paused.
 */
package mitetec.botubes;

import android.view.View;

import org.junit.Test;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 4, job 5: a speaker that refuses the seek gives Error 9; OK closes the panel, stops the video, pauses the speaker. */
public class PlaybackSeekRefusedTest extends PlayerHarness {

    /**
     * Replaces the harness's speaker list, so the one speaker at SPEAKER starts with the
     * --refuse-seek argument.
     */
    @Override
    protected String[][] speakers() {
        return new String[][]{{SPEAKER, "--refuse-seek"}};
    }

    @Test
    public void refusedSeekGivesError9() {
        start();
        search("Retro Synth Intro");
        tap(main.findViewById(R.id.search_list), "Retro Synth Intro");
        ok("2-day free trial");
        waitForDialog("[Error Code 9]", 30000);
        assertTrue(Utils.reviewed);
        ok("[Error Code 9]");
        // A second of pumped time lets the stop and the pause reach player and speaker before they
        // are read.
        Host.pump(1000);
        assertEquals(View.INVISIBLE, main.lYouTube.getVisibility());
        assertFalse(Utils.player.isPlaying());
        assertEquals("PAUSE_STATE", speaker(SPEAKER).optString("playStatus"));
    }
}
