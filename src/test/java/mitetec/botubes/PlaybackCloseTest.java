/*
 * Plays a video, then a related one from the detail list, then closes the player. It checks that
 * the panel hides, playback stops and the speaker reports PAUSE_STATE. It then opens the play
 * history from Settings and checks that both videos are listed newest first and stored in
 * preferences.
 */
package mitetec.botubes;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 4, job 6: closing the panel stops playback and pauses the speaker; played videos are in the play history. */
public class PlaybackCloseTest extends PlayerHarness {

    @Test
    public void closeStopsAndHistoryKeepsVideos() {
        play("Retro Synth Intro");
        RecyclerView detail = main.findViewById(R.id.detail_list);
        // Related videos arrive after playback starts, so the test waits for Utils.detailList
        // before taking the first title.
        waitFor("related videos", () -> Utils.detailList.size() > 0, 10000);
        String related = Utils.detailList.get(0).title;
        tap(detail, related);
        waitPlaying();

        click(main, R.id.player_close);
        Host.pump(1000);
        assertEquals(View.INVISIBLE, main.lYouTube.getVisibility());
        assertFalse(Utils.player.isPlaying());
        // SPEAKER's state is read after the pump, so the pause has had time to reach it.
        assertEquals("PAUSE_STATE", speaker(SPEAKER).optString("playStatus"));

        click(main, R.id.nav_settings);
        click(main, R.id.play_history_title);
        RecyclerView history = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Play_History_Videos_Fragment"))
                .requireView().findViewById(R.id.play_history_videos_list);
        waitFor("two videos in the history", () -> rows(history).size() == 2, 10000);
        // The related video was played last, so it comes first.
        assertTrue(rows(history).get(0).contains(related));
        assertTrue(rows(history).get(1).contains("Retro Synth Intro"));
        // The stored history is the entries joined by the ® character, in the same order as in
        // memory.
        assertEquals(String.join("\u00AE", Utils.playHistories), Utils.sharedPref.getString(main.getString(R.string.key_play_history), null));
    }
}
