/*
 * Checks that the media type list starts on MP3 at position 0 and that tapping AAC at position 1
 * moves the check there alone. The choice is saved as index 1, and the uri of the next played
 * video then ends in .m4a. The default of 0 in the read means a missing key could not pass as 1.
 */
package mitetec.botubes;

import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 6, job 4: the media type choice is saved and changes what playback asks of the speaker. */
public class SettingsMediaTypeTest extends SettingsHarness {

    private CheckedTextView type(int position) {
        RecyclerView list = main.findViewById(R.id.media_type_list);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.media_type_item_title);
    }

    @Test
    public void choiceIsSavedAndPlayed() {
        start();
        click(main, R.id.nav_settings);
        assertEquals("MP3", type(0).getText().toString());
        assertTrue(type(0).isChecked());
        tap(type(1));
        assertEquals("AAC", type(1).getText().toString());
        assertTrue(type(1).isChecked());
        assertFalse(type(0).isChecked());
        assertEquals(1, Utils.sharedPref.getInt(main.getString(R.string.key_preferred_media_type), 0));
        play("Retro Synth Intro");
        String uri = speaker(ip(Utils.curUUID)).optString("uri");
        // The uri is read from the current speaker's state; it doubles as the failure message.
        assertTrue(uri, uri.endsWith("/tRd8oSJ_lNz.m4a"));
    }
}
