/*
 * While connected, the cast button must open the custom controller dialog showing the receiver
 * name and the cast info text. Clicking its "Stop casting" entry must end the cast, return to
 * local mode with the player visible, and pause the speaker. Play then resumes on the phone close
 * to where the receiver stopped, with the speaker following.
 */
package mitetec.botubes;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import mitetec.botubes.Cast.CustomMediaRouteControllerDialogFragment;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 8, job 4: the route button while connected opens the custom controller; stopping the cast returns to local playback. */
public class CastStopTest extends CastHarness {

    @Test
    public void controllerStopsCastAndPlaysLocally() throws Exception {
        start();
        open("Retro Synth Intro");
        waitFor("video plays", () -> Utils.player.isPlaying(), 30000);
        pickReceiver();
        waitInSync("cast");

        // Pressed while a session is connected, so the controller opens rather than the chooser.
        castButton().performClick();
        Host.pump(500);
        // The controller is looked up by this fragment tag and must be the app's own subclass.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("android.support.v7.mediarouter:MediaRouteControllerDialogFragment")
                instanceof CustomMediaRouteControllerDialogFragment);
        assertNotNull(find(dialogView(), TextView.class, "Living Room TV"));
        assertNotNull(find(dialogView(), TextView.class, main.getString(R.string.cast_info)));
        // The receiver's position is saved before stopping, so the local resume can be checked
        // against it.
        long cast = receiverPosition();
        find(dialogView(), TextView.class, "Stop casting").performClick();
        // A null remoteMediaClient is the sign that casting has ended.
        waitFor("local again", () -> Utils.remoteMediaClient == null, 3000);
        assertEquals(Utils.PlaybackMode.Local, Utils.playbackMode);
        assertEquals(View.GONE, main.findViewById(R.id.cast_image).getVisibility());
        assertEquals(View.VISIBLE, Utils.player.getVisibility());
        waitFor("speaker pauses", () -> speaker(SPEAKER).optString("playStatus").equals("PAUSE_STATE"), 5000);

        click(main, R.id.player_play);
        waitFor("video plays on the phone", () -> Utils.player.isPlaying(), 30000);
        Host.pump(1000);
        long local = Utils.player.getCurrentPosition();
        JSONObject state = speaker(SPEAKER);
        // The local position must fall from 1000 ms before to 3000 ms after the cast position: a
        // cast position of 20000 allows 19001 to 22999.
        assertTrue("from " + cast + ", now " + local, local > cast - 1000 && local < cast + 3000);
        assertEquals("PLAY_STATE", state.getString("playStatus"));
        // The speaker's seconds are turned into milliseconds and must be within a second of the
        // phone's position.
        assertTrue("speaker - video", Math.abs(Math.round(state.getDouble("position") * 1000) - local) < 1000);
    }
}
