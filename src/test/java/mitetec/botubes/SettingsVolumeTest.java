/*
 * Sets two speakers' volumes over HTTP before the app starts, so each slider has to read its own
 * speaker: .3 at 15, .4 at 45, and .2 unchanged at 30. Moving a slider sends its value to that
 * speaker only, and the icon follows the level: 15 low, 60 high, 40 medium, 0 none, with the mute
 * icon kept while muted. A burst of 100 slider steps must end on 100. A redraw that binds rows to
 * other speakers must send no volume at all.
 */
package mitetec.botubes;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;

import java.util.Collections;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, job 2: volume per speaker with slider and mute button, read from and written to the speaker. */
public class SettingsVolumeTest extends SettingsHarness {

    private int icon(View row) {
        // Reads which mipmap the row's button was last given, so icons compare by resource id.
        return shadowOf(((ImageButton) row.findViewById(R.id.volume_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sliderAndMuteFollowTheSpeaker() throws Exception {
        post("127.0.0.3", "/volume", "<volume>15</volume>");
        post("127.0.0.4", "/volume", "<volume>45</volume>");
        start();
        click(main, R.id.nav_settings);
        View row = row(R.id.volume_list, "127.0.0.3");
        SeekBar bar = row.findViewById(R.id.volume_bar);
        assertEquals(15, bar.getProgress());
        assertEquals(30, ((SeekBar) row(R.id.volume_list, "127.0.0.2").findViewById(R.id.volume_bar)).getProgress());
        assertEquals(R.mipmap.volume_low_setting, icon(row));

        // Progress set in code reaches the speaker, so the row sends on every change, not only on
        // drags by the user.
        bar.setProgress(60);
        waitFor("speaker at 60", () -> speaker("127.0.0.3").optInt("volume") == 60, 5000);
        assertEquals(R.mipmap.volume_high_setting, icon(row));
        assertEquals(30, speaker("127.0.0.2").optInt("volume"));

        tap(row.findViewById(R.id.volume_button));
        waitFor("muted", () -> speaker("127.0.0.3").optBoolean("mute") && icon(row) == R.mipmap.volume_mute_setting, 5000);
        // A volume change while muted is still sent, and the mute icon stays.
        bar.setProgress(40);
        waitFor("speaker at 40", () -> speaker("127.0.0.3").optInt("volume") == 40, 5000);
        assertEquals(R.mipmap.volume_mute_setting, icon(row));
        tap(row.findViewById(R.id.volume_button));
        waitFor("unmuted", () -> !speaker("127.0.0.3").optBoolean("mute") && icon(row) == R.mipmap.volume_medium_setting, 5000);
        bar.setProgress(0);
        waitFor("speaker at 0", () -> speaker("127.0.0.3").optInt("volume") == 0, 5000);
        assertEquals(R.mipmap.volume_no_setting, icon(row));

        // A drag's steps reach the speaker in order, so it ends on the last one.
        for (int p = 1; p <= 100; p++) bar.setProgress(p);
        waitFor("speaker at 100", () -> speaker("127.0.0.3").optInt("volume") == 100, 5000);
        // A further second with the volume still at 100 shows that no earlier step arrived late
        // and overwrote it.
        Host.pump(1000);
        assertEquals(100, speaker("127.0.0.3").optInt("volume"));
        // Joining a group redraws the rows, here each for another speaker, as a recycled row is: it sends nothing.
        String other = Utils.curUUID.equals(uuid("127.0.0.4")) ? "127.0.0.2" : "127.0.0.4";
        // The button is taken before the rotation, since after it row would map the ip to another
        // position.
        View join = row(R.id.group_list, other).findViewById(R.id.group_join);
        // Rotating by one moves the last uuid first, so [A, B, C] becomes [C, A, B] and each
        // redrawn row binds a different speaker's volume.
        Collections.rotate(Utils.uuids, 1);
        tap(join);
        Host.pump(1000);
        assertEquals(30, speaker("127.0.0.2").optInt("volume"));
        assertEquals(100, speaker("127.0.0.3").optInt("volume"));
        assertEquals(45, speaker("127.0.0.4").optInt("volume"));
    }
}
