/*
 * Plays two videos from two different searches, then checks the search history, the play history
 * dialog under Settings, and both clear actions. The private play helper searches, taps the title,
 * answers the free trial dialog only on the first play, waits for playback and closes the player.
 * The restart at the end shows that the cleared histories are still empty when the app starts
 * again.
 */
package mitetec.botubes;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 5, job 6: the play history from Settings, newest first; both histories cleared, also after a restart. */
public class LibraryHistoryTest extends UiHarness {

    @Test
    public void playHistoryAndClearing() {
        start();
        play("Retro Synth", "Retro Synth Intro");
        play("Sad Piano", "Sad Piano Short");
        // Newest first: Sad Piano was searched second, so it leads.
        assertEquals(Arrays.asList("Sad Piano", "Retro Synth"), Utils.searchHistories);

        page(R.id.nav_settings);
        tap(main.findViewById(R.id.play_history_title));
        DialogFragment history = shown("Play_History_Videos_Fragment");
        RecyclerView list = in(history, R.id.play_history_videos_list);
        // The dialog's rows load after it opens, so the test waits until both played videos are
        // listed.
        waitFor("the played videos", () -> list.getChildCount() == 2, 10000);
        assertTrue(rows(list).get(0).startsWith("Sad Piano Short"));
        assertTrue(rows(list).get(1).startsWith("Retro Synth Intro"));
        tap(in(history, R.id.play_history_videos_clear_button));
        assertEquals("Play history cleared", toast());
        tap(main.findViewById(R.id.clear_search_history_button));
        assertEquals("Search history cleared", toast());

        restart();
        assertTrue(Utils.playHistories.isEmpty());
        assertTrue(Utils.searchHistories.isEmpty());
        tap(main.findViewById(R.id.play_history_title));
        RecyclerView empty = in(shown("Play_History_Videos_Fragment"), R.id.play_history_videos_list);
        // The dialog opened after the restart has no rows, so no history was read back.
        assertEquals(0, empty.getChildCount());
    }

    private void play(String query, String title) {
        tapRow(search(query), title, R.id.video_item_select);
        // An empty play history means this is the first play, the only one that meets the trial
        // dialog.
        if (Utils.playHistories.isEmpty()) ok("free trial");
        waitFor(title + " plays", () -> Utils.player.isPlaying(), 30000);
        click(main, R.id.player_close);
    }
}
