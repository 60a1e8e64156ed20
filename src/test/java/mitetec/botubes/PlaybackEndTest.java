/*
 * Drives one video through its end twice. With the play order set to RepeatOne the same video must
 * restart near zero, and after a second press of the order button the end must bring a related
 * video instead. The related ids are captured before anything changes, so the final pick can be
 * checked against them, and the speaker's uri and position are checked after each change.
 */
package mitetec.botubes;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 4, job 4: at the end RepeatOne replays the video; then autoplay plays a related video. */
public class PlaybackEndTest extends PlayerHarness {

    @Test
    public void repeatsOneThenAutoplaysRelated() {
        play("Retro Synth Intro");
        waitFor("related videos", () -> Utils.detailList.size() > 0, 10000);
        // These are the related ids shown while the first video plays; the last assert needs them,
        // because the detail list may change once another video plays.
        List<String> related = Utils.detailList.stream().map(m -> m.mediaId).collect(Collectors.toList());
        click(main, R.id.player_order);
        assertEquals(Utils.PlayOrder.RepeatOne, Utils.selPlayOrder);
        // The test waits past 17000 ms first, so the next wait can only pass on a true restart and
        // not on the start of the first play.
        waitFor("near the end", () -> Utils.player.getCurrentPosition() > 17000, 30000);
        waitFor("replayed", () -> Utils.player.isPlaying() && Utils.player.getCurrentPosition() < 5000, 30000);
        waitPlaying();
        assertEquals("tRd8oSJ_lNz", Utils.curVideo.mediaId);
        assertInSync();

        // A second press leaves RepeatOne. Only the outcome is checked: the next video's id must
        // differ from the first.
        click(main, R.id.player_order);
        waitFor("a related video", () -> !Utils.curVideo.mediaId.equals("tRd8oSJ_lNz"), 30000);
        String id = Utils.curVideo.mediaId;
        waitPlaying();
        assertTrue(speaker(SPEAKER).optString("uri").contains(id));
        assertTrue(related.contains(id));
        assertInSync();
    }
}
