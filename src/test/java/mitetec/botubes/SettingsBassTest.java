package mitetec.botubes;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 6, job 3: bass per speaker that has it; a speaker without bass shows as such. */
public class SettingsBassTest extends SettingsHarness {

    @Test
    public void bassPerSpeaker() throws Exception {
        post("127.0.0.3", "/bass", "<bass>-3</bass>");
        start();
        click(main, R.id.nav_settings);
        View none = row(R.id.bass_list, "127.0.0.4"), row = row(R.id.bass_list, "127.0.0.3");
        assertEquals("Speaker 4 (Unsupported)", ((TextView) none.findViewById(R.id.bass_title)).getText().toString());
        assertFalse(none.findViewById(R.id.bass_bar).isEnabled());
        SeekBar bar = row.findViewById(R.id.bass_bar);
        assertEquals("Speaker 3", ((TextView) row.findViewById(R.id.bass_title)).getText().toString());
        assertTrue(bar.isEnabled());
        assertEquals(6, bar.getProgress());
        bar.setProgress(2);
        waitFor("speaker bass -7", () -> speaker("127.0.0.3").optInt("bass") == -7, 5000);
        assertEquals(0, speaker("127.0.0.2").optInt("bass"));
    }
}
