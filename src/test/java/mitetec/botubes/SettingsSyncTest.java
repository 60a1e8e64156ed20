/*
 * Checks the video delay slider and the advanced sync switch: both are saved, and during playback
 * the video leads the speaker's sound by the delay. With advanced sync on, the forward and
 * backward buttons show. Two forward taps take the delay from -1.5 to -1.7 s, so the lead grows
 * from 1500 to 1700 ms, 100 ms a tap. Turning advanced sync off hides the buttons, and after a
 * resync the lead stays at 1700.
 */
package mitetec.botubes;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, job 5: video delay and advanced sync are saved and change playback's sync and buttons. */
public class SettingsSyncTest extends SettingsHarness {

    /** How far the video runs ahead of the current speaker's sound, in ms. */
    private long lead() {
        double sound = speaker(ip(Utils.curUUID)).optDouble("position") * 1000;
        // A positive result means the video is ahead; for example, a player at 11500 ms against a
        // speaker at 10.0 s gives 1500.
        return Math.round(Utils.player.getCurrentPosition() - sound);
    }

    @Test
    public void delayAndAdvancedSyncApplyToPlayback() {
        start();
        click(main, R.id.nav_settings);
        SeekBar delay = main.findViewById(R.id.video_delay_bar);
        // setProgress alone reports a change that is not from the user, so the listener's start
        // and stop calls are made around it, as a drag makes them.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(delay).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(delay);
        delay.setProgress(5);
        drag.onStopTrackingTouch(delay);
        assertEquals("-1.5s", text(main.getWindow().getDecorView(), R.id.video_delay_number));
        assertEquals(-1.5f, Utils.sharedPref.getFloat(main.getString(R.string.key_video_delay), 0), 0);
        tap(main.findViewById(R.id.advanced_sync));
        assertEquals(true, Utils.sharedPref.getBoolean(main.getString(R.string.key_enable_advanced_sync), false));

        play("Night Drive Synthwave Mix");
        Host.pump(2000);
        // The lead may miss the set delay by up to 400 ms.
        assertEquals(1500, lead(), 400);
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_backward).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_forward).getVisibility());
        tap(main.findViewById(R.id.player_forward));
        tap(main.findViewById(R.id.player_forward));
        assertEquals(-1.7f, Utils.sharedPref.getFloat(main.getString(R.string.key_video_delay), 0), 0.001);
        assertEquals(1700, lead(), 400);

        click(main, R.id.nav_settings);
        tap(main.findViewById(R.id.advanced_sync));
        // The resync is tapped with advanced sync already off, so what it plays uses the plain
        // sync.
        tap(main.findViewById(R.id.player_resync));
        waitFor("plays again", () -> Utils.player.isPlaying(), 10000);
        Host.pump(1000);
        // The buttons become INVISIBLE, not GONE, so they keep their place in the layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.player_forward).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.player_backward).getVisibility());
        assertEquals(1700, lead(), 400);
    }
}
