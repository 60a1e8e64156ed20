/*
 * Plays a search result whose media cannot load and follows the failure. After the trial dialog is
 * accepted, an Error Code 10 dialog must appear within 30 s and Utils.reviewed must be set. OK
 * must then leave the player panel hidden and the speaker not playing.
 */
package mitetec.botubes;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Issue 4, job 5: a video whose media fails gives Error 10; OK closes the panel. */
public class PlaybackErrorTest extends PlayerHarness {

    @Test
    public void brokenVideoGivesError10() {
        start();
        search("Wi-Fi Speaker Groups How To");
        tap(main.findViewById(R.id.search_list), "Wi-Fi Speaker Groups How To");
        ok("2-day free trial");
        waitForDialog("[Error Code 10]", 30000);
        assertTrue(Utils.reviewed);
        ok("[Error Code 10]");
        assertEquals(View.INVISIBLE, main.lYouTube.getVisibility());
        // Any status but PLAY_STATE passes, so this holds whether the speaker paused or never
        // started.
        assertNotEquals("PLAY_STATE", speaker(SPEAKER).optString("playStatus"));
    }
}
