/*
 * Gives the playback tests their shared steps on top of AppHarness. play chains start, search, tap
 * and the trial OK, then waitPlaying, and the tests call the other helpers on the state that
 * leaves. Waits poll through waitFor with a time limit, and checks compare the speaker's reported
 * JSON state with Utils.player. Every speaker check goes to the one speaker at SPEAKER.
 */
package mitetec.botubes;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import stubs.host.Host;

import static org.junit.Assert.assertTrue;

/** Search, a tap on a found video and the sync check, as the playback tests use them. */
public abstract class PlayerHarness extends AppHarness {
    /**
     * Loopback address of the speaker the playback tests talk to; the refuse-seek override and the
     * key press use it too.
     */
    protected static final String SPEAKER = "127.0.0.2";

    /** Searches query and waits for its best match at the top of the list. */
    protected void search(String query) {
        Toolbar toolbar = main.findViewById(R.id.search_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        RecyclerView list = main.findViewById(R.id.search_list);
        // The first row must contain the query, so a list still showing earlier results is not
        // taken for the answer.
        waitFor("results of " + query, () -> list.getChildCount() > 0 && texts(list.getChildAt(0)).contains(query), 10000);
    }

    /** Scrolls list down to the video or playlist titled title and taps it. */
    protected static void tap(RecyclerView list, String title) {
        // Each poll looks through the visible rows and, if the title is missing, scrolls 50 px
        // further; 10 s without a match fails.
        waitFor("row " + title, () -> {
            if (row(list, title) != null) return true;
            list.scrollBy(0, 50);
            return false;
        }, 10000);
        // Video rows carry video_item_select and playlist rows playlist_item_select, and the
        // fallback lets one helper tap either.
        View select = row(list, title).findViewById(R.id.video_item_select);
        (select != null ? select : row(list, title).findViewById(R.id.playlist_item_select)).performClick();
        // 200 ms of pumped time lets the click's handlers run.
        Host.pump(200);
    }

    /**
     * Returns the first visible child whose texts contain title, or null, so tap's polling can
     * scroll and look again.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
        return null;
    }

    /** Starts the app, searches title and plays it, accepting the trial. */
    protected void play(String title) {
        start();
        search(title);
        tap(main.findViewById(R.id.search_list), title);
        ok("2-day free trial");
        waitPlaying();
    }

    protected static void waitPlaying() {
        // Both sides must play, the player by isPlaying and the speaker by playStatus PLAY_STATE,
        // within 60 s.
        waitFor("video and speaker play", () -> Utils.player.isPlaying()
                && speaker(SPEAKER).optString("playStatus").equals("PLAY_STATE"), 60000);
    }

    /** A tap on the seek bar at fraction of its length. */
    protected void seekBarTap(float fraction) {
        SeekBar bar = main.findViewById(R.id.player_progress);
        // x lies inside the padded track. With width 1000, 20 px padding on each side and fraction
        // 0.5, x = 20 + 960 × 0.5 = 500.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_UP, x);
    }

    protected static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The event sits at half the view's height, with down time and event time both now and no
        // meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /** The speaker's position is within a second of the video's. */
    protected static void assertInSync() {
        assertOffset(0, 1000);
    }

    protected static void assertOffset(long expected, long tolerance) {
        // A second of pumped time first lets the speaker's reported position catch up.
        Host.pump(1000);
        // The speaker reports seconds, which are rounded to ms. A speaker at 12.5 s with the video
        // at 11800 ms gives 12500 − 11800 = 700.
        long offset = Math.round(speaker(SPEAKER).optDouble("position") * 1000) - Utils.player.getCurrentPosition();
        // With expected 0 and tolerance 1000, as assertInSync passes them, any |offset| under 1000
        // ms passes. The message shows the offset on failure.
        assertTrue("speaker - video = " + offset + " ms", Math.abs(offset - expected) < tolerance);
    }
}
