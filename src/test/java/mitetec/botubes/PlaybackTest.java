/*
 * Follows the first play from a search tap. The panel stays hidden until the trial dialog is
 * accepted; then video and speaker must both play, the speaker's uri must hold the video id, and
 * their positions must agree. Finally the player is detached, and its buffer poll must stop.
 */
package mitetec.botubes;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import mitetec.botubes.Player.VideoPlayer;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 4, job 1: the first tap starts the trial; after OK the video plays with its sound on the speaker, in step. */
public class PlaybackTest extends PlayerHarness {

    @Test
    public void playsInSyncAfterTrialDialog() throws Exception {
        start();
        search("Retro Synth Intro");
        tap(main.findViewById(R.id.search_list), "Retro Synth Intro");
        // Before OK the player panel is still hidden.
        assertEquals(View.INVISIBLE, main.lYouTube.getVisibility());
        ok("2-day free trial");
        assertEquals(View.VISIBLE, main.lYouTube.getVisibility());
        waitPlaying();
        JSONObject state = speaker(SPEAKER);
        assertTrue(state.getString("uri").contains("tRd8oSJ_lNz"));
        assertInSync();

        // The player leaves its window: its one-second buffer poll ends with it.
        VideoPlayer player = Utils.player;
        ((ViewGroup) player.getParent()).removeView(player);
        Host.pump(1500);
        // The handler and its runnable are private fields read by reflection; hasCallbacks
        // returning false means no further poll is queued.
        Handler poll = ReflectionHelpers.getField(player, "hGetBuffer");
        assertFalse(poll.hasCallbacks(ReflectionHelpers.getField(player, "mGetBuffer")));
    }
}
