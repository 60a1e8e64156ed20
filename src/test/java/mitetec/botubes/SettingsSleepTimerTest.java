/*
 * Joins a second speaker, plays a video, turns on volume lowering and sets a sleep timer through
 * the picker's dialog. The timer must count down each minute, lower both speakers' volume, and at
 * zero stop the player, pause the speaker and show the play icon again. Waits run in real time,
 * because Host.pump keeps the looper's clock with the real one, so one minute takes a real minute.
 * A second part builds a new main screen and checks that only one timer counts.
 */
package mitetec.botubes;

import android.widget.ImageButton;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;

import mitetec.botubes.Activity.MainActivity;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, job 6: the sleep timer counts down, lowering the group's volume each minute, then stops playback and pauses the speaker. */
public class SettingsSleepTimerTest extends SettingsHarness {

    @Test
    public void countsDownLowersVolumeAndStops() {
        start();
        String ip = ip(Utils.curUUID), slave = ip.equals("127.0.0.2") ? "127.0.0.3" : "127.0.0.2";
        click(main, R.id.nav_settings);
        tap(row(R.id.group_list, slave).findViewById(R.id.group_join));
        play("Night Drive Synthwave Mix");
        click(main, R.id.nav_settings);
        tap(main.findViewById(R.id.sleep_timer_decrease_volume));
        NumberPicker picker = main.findViewById(R.id.sleep_timer_time);
        turn(picker, 1);
        waitForDialog("Set sleep timer?", 2000);
        ok("Set sleep timer?");
        // The value is turned to 2 with no dialog answered, and the page is then left and shown
        // again, where the picker is looked up afresh and must show 2.
        turn(picker, 2);
        click(main, R.id.nav_search);
        click(main, R.id.nav_settings);
        NumberPicker shown = main.findViewById(R.id.sleep_timer_time);
        assertEquals("the page shows the running timer", 2, shown.getValue());
        waitFor("a minute passes", () -> shown.getValue() == 1, 65000);
        // The joined speaker must step down as well, not only the current one.
        waitFor("volume steps down", () -> speaker(ip).optInt("volume") == 15 && speaker(slave).optInt("volume") == 15, 3000);
        waitFor("time is up", () -> shown.getValue() == 0, 65000);
        waitFor("speaker pauses", () -> "PAUSE_STATE".equals(speaker(ip).optString("playStatus")), 5000);
        assertFalse(Utils.player.isPlaying());
        assertEquals(0, Utils.sleepTime);
        ImageButton button = main.findViewById(R.id.player_play);
        waitFor("play shows again", () -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.mipmap.play, 12000);

        // A timer set on this screen is stopped by a change on a new main screen's page: one timer counts.
        turn(shown, 1);
        waitForDialog("Set sleep timer?", 2000);
        ok("Set sleep timer?");
        // A new MainActivity replaces main while the old screen, with its timer, is not finished.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.nav_settings);
        NumberPicker renewed = main.findViewById(R.id.sleep_timer_time);
        assertEquals(1, renewed.getValue());
        turn(renewed, 2);
        waitFor("a minute passes once", () -> renewed.getValue() == 1, 65000);
        // Eight more seconds let any second timer act; sleepTime and the picker still at 1 show
        // that only one timer counted.
        Host.pump(8000);
        assertEquals(1, Utils.sleepTime);
        assertEquals(1, renewed.getValue());
    }
}
