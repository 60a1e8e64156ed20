/*
 * Checks the bass settings list across three speakers. A bass value set on one speaker beforehand
 * must show on its bar, and a speaker without bass gets a disabled bar and an Unsupported title.
 * Moving a bar must send the matching value to that speaker alone. Rows are then rebound to other
 * speakers and a full drag is replayed, checking that rebinding sends nothing and that drag steps
 * arrive in order.
 */
package mitetec.botubes;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Collections;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 6, job 3: bass per speaker that has it; a speaker without bass shows as such. */
public class SettingsBassTest extends SettingsHarness {

    @Test
    public void bassPerSpeaker() throws Exception {
        // Bass -3 is set on the speaker before start, so the settings page must read it from the
        // speaker.
        post("127.0.0.3", "/bass", "<bass>-3</bass>");
        start();
        click(main, R.id.nav_settings);
        View none = row(R.id.bass_list, "127.0.0.4"), row = row(R.id.bass_list, "127.0.0.3");
        assertEquals("Speaker 4 (Unsupported)", ((TextView) none.findViewById(R.id.bass_title)).getText().toString());
        assertFalse(none.findViewById(R.id.bass_bar).isEnabled());
        SeekBar bar = row.findViewById(R.id.bass_bar);
        assertEquals("Speaker 3", ((TextView) row.findViewById(R.id.bass_title)).getText().toString());
        assertTrue(bar.isEnabled());
        // Progress is bass plus 9, so -3 shows as 6.
        assertEquals(6, bar.getProgress());
        bar.setProgress(2);
        waitFor("speaker bass -7", () -> speaker("127.0.0.3").optInt("bass") == -7, 5000);
        // The other speakers stay at 0.
        assertEquals(0, speaker("127.0.0.2").optInt("bass"));

        // Rows drawn again, each for another speaker as a recycled row is, send nothing and keep each bar's state.
        Collections.rotate(Utils.uuids, 1);
        // Rotating uuids by one shifts every speaker to another position, so each row is rebound
        // to a different speaker, as a recycled row is.
        main.<RecyclerView>findViewById(R.id.bass_list).getAdapter().notifyDataSetChanged();
        Host.pump(1000);
        // Still -7 and 0: rebinding a bar must not send its progress to the new speaker.
        assertEquals(-7, speaker("127.0.0.3").optInt("bass"));
        assertEquals(0, speaker("127.0.0.2").optInt("bass"));
        for (String ip : new String[]{"127.0.0.2", "127.0.0.3", "127.0.0.4"})
            assertEquals(!ip.equals("127.0.0.4"), row(R.id.bass_list, ip).findViewById(R.id.bass_bar).isEnabled());
        // A drag's steps reach the speaker in order, so it ends on the last one.
        SeekBar again = row(R.id.bass_list, "127.0.0.3").findViewById(R.id.bass_bar);
        // Progress 0 to 9 sends -9 up to 0, and the speaker must end on 0, the last step.
        for (int p = 0; p <= 9; p++) again.setProgress(p);
        waitFor("speaker bass 0", () -> speaker("127.0.0.3").optInt("bass") == 0, 5000);
        Host.pump(1000);
        // Checked again after another second, so an earlier step arriving late would show here.
        assertEquals(0, speaker("127.0.0.3").optInt("bass"));
    }
}
