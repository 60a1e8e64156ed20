/*
 * Plays the same search result Utils.canReviewMax times, then moves from Library back to Search to
 * see when the rating dialog appears. It does not appear while the player is open, appears once
 * after the player is closed, and does not appear again after Not now.
 */
package mitetec.botubes;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Issue 7, job 5: after enough plays, Search opened with the player closed asks for a rating once. */
public class InfoRatePromptTest extends UiHarness {

    @Test
    public void ratePromptAfterEnoughPlays() {
        start();
        RecyclerView results = search("Retro Synth");
        for (int play = 1; play <= Utils.canReviewMax; play++) {
            tapRow(results, "Retro Synth Intro", R.id.video_item_select);
            // Only the first play meets the free trial dialog; later plays start straight away.
            if (play == 1) {
                waitForDialog("free trial", 3000);
                ok("free trial");
            }
            waitFor("play " + play, () -> Utils.player.isPlaying(), 30000);
            // The player stays open after the last play, so the first prompt check runs with it
            // open.
            if (play < Utils.canReviewMax) click(main, R.id.player_close);
        }
        assertEquals(Utils.canReviewMax, Utils.canReview);
        page(R.id.nav_library);
        page(R.id.nav_search);
        assertFalse("not while the player is open", showing("Rate_Fragment"));

        click(main, R.id.player_close);
        page(R.id.nav_library);
        page(R.id.nav_search);
        tap(in(shown("Rate_Fragment"), R.id.rate_not_now));
        assertFalse(showing("Rate_Fragment"));
        // Not now leaves canReview 22 below the maximum. For example, a maximum of 25 leaves 3, so
        // 22 more plays are needed before the next prompt.
        assertEquals(Utils.canReview + 22, Utils.canReviewMax);
        page(R.id.nav_library);
        page(R.id.nav_search);
        assertFalse("asked once", showing("Rate_Fragment"));
    }
}
