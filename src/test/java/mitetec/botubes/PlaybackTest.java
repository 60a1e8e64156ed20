package mitetec.botubes;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 4, job 1: the first tap starts the trial; after OK the video plays with its sound on the speaker, in step. */
public class PlaybackTest extends PlayerHarness {

    @Test
    public void playsInSyncAfterTrialDialog() throws Exception {
        start();
        search("Retro Synth Intro");
        tap(main.findViewById(R.id.search_list), "Retro Synth Intro");
        assertEquals(View.INVISIBLE, main.lYouTube.getVisibility());
        ok("2-day free trial");
        assertEquals(View.VISIBLE, main.lYouTube.getVisibility());
        waitPlaying();
        JSONObject state = speaker(SPEAKER);
        assertTrue(state.getString("uri").contains("tRd8oSJ_lNz"));
        assertInSync();
    }
}
