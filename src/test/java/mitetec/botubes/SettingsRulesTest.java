/*
 * Plays a video, then makes another speaker current from the group list. It checks that the old
 * speaker pauses, that the new one plays the same uri, and that the new speaker goes on from about
 * where the old one stopped, not from zero. Then a turn of the sleep timer picker is cancelled in
 * its dialog, which puts both the picker and Utils.sleepTime back to 0. If the current speaker is
 * .2 the other is .3; otherwise the other is .2.
 */
package mitetec.botubes;

import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 6: choosing another speaker while playing moves the sound there; cancelling the sleep timer's question turns it off. */
public class SettingsRulesTest extends SettingsHarness {

    @Test
    public void soundMovesWithTheSpeakerAndTimerCancels() {
        start();
        String old = ip(Utils.curUUID), other = old.equals("127.0.0.2") ? "127.0.0.3" : "127.0.0.2";
        play("Night Drive Synthwave Mix");
        // Three seconds of playback make sure the old speaker's position is past 2 s, which the
        // last check needs.
        Host.pump(3000);
        click(main, R.id.nav_settings);
        tap(row(R.id.group_list, other).findViewById(R.id.group_title));
        waitFor("the other speaker plays", () -> "PLAY_STATE".equals(speaker(other).optString("playStatus"))
                && Utils.player.isPlaying(), 20000);
        Host.pump(1000);
        assertEquals("PAUSE_STATE", speaker(old).optString("playStatus"));
        assertEquals(speaker(old).optString("uri"), speaker(other).optString("uri"));
        // The speaker reports seconds, so it is scaled to ms and must be within 1000 ms of the
        // player.
        assertEquals(Utils.player.getCurrentPosition(), speaker(other).optDouble("position") * 1000, 1000);
        double stopped = speaker(old).optDouble("position");
        // The new speaker may lag the old stop point by at most 1 s; a position near zero would
        // fail.
        assertTrue("the sound goes on from " + stopped, stopped > 2 && speaker(other).optDouble("position") > stopped - 1);

        NumberPicker picker = main.findViewById(R.id.sleep_timer_time);
        turn(picker, 1);
        waitForDialog("Set sleep timer?", 2000);
        dialog("Set sleep timer?").getActionButton(DialogAction.NEGATIVE).performClick();
        Host.pump(200);
        assertEquals(0, picker.getValue());
        assertEquals(0, Utils.sleepTime);
    }
}
