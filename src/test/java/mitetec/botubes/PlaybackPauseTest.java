/*
 * Pauses and resumes one playing video in two rounds, first with the player's play button and then
 * by tapping its search row again. After each pause the video and the speaker must both have
 * stopped, and after each resume they must play in step.
 */
package mitetec.botubes;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Issue 4, job 2: pause and resume with the button and by tapping the playing video again; the speaker follows. */
public class PlaybackPauseTest extends PlayerHarness {

    @Test
    public void pausesAndResumes() {
        play("Night Drive Synthwave Mix");
        RecyclerView list = main.findViewById(R.id.search_list);
        Runnable button = () -> click(main, R.id.player_play);
        Runnable again = () -> tap(list, "Night Drive Synthwave Mix");
        for (Runnable press : new Runnable[]{button, again}) {
            // The back press is sent once, at the start of the row-tap round, before the search
            // list is tapped; the button round never sends it.
            if (press == again) main.onBackPressed();
            press.run();
            // A second of pumped time lets the pause reach the speaker before its status is read.
            Host.pump(1000);
            assertFalse(Utils.player.isPlaying());
            assertEquals("PAUSE_STATE", speaker(SPEAKER).optString("playStatus"));
            press.run();
            waitPlaying();
            assertInSync();
        }
    }
}
