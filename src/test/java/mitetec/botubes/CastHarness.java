package mitetec.botubes;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search, taps on lists, the seek bar and the cast button, as a user does them, with the receiver and the speaker compared. */
public abstract class CastHarness extends AppHarness {
    protected static final String SPEAKER = "127.0.0.2";

    /** Searches title and taps it in the results (a video plays, a playlist opens); the trial notice is accepted. */
    protected void open(String title) {
        Toolbar toolbar = main.findViewById(R.id.search_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(title, true);
        tap(main.findViewById(R.id.search_list), title);
    }

    /** Touches list (its touch sets the list mode) and taps the row showing title. */
    protected void tap(RecyclerView list, String title) {
        waitFor("row " + title, () -> row(list, title) != null, 10000);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        View row = row(list, title);
        View select = row.findViewById(R.id.video_item_select);
        (select != null ? select : row.findViewById(R.id.playlist_item_select)).performClick();
        Host.pump(300);
        if (dialog("free trial") != null) ok("free trial");
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    protected MediaRouteButton castButton() {
        return find(main.getWindow().getDecorView(), MediaRouteButton.class, null);
    }

    protected static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the cast button and picks the receiver that the chooser lists. */
    protected void pickReceiver() {
        castButton().performClick();
        waitFor("the chooser lists the receiver", () -> find(dialogView(), TextView.class, "Living Room TV") != null, 3000);
        ListView routes = find(dialogView(), ListView.class, null);
        for (int i = 0; i < routes.getChildCount(); i++)
            if (texts(routes.getChildAt(i)).contains("Living Room TV")) routes.performItemClick(routes.getChildAt(i), i, i);
        Host.pump(300);
    }

    /** Drags the seek bar to fraction of its length. */
    protected void drag(double fraction) {
        SeekBar bar = main.findViewById(R.id.player_progress);
        float x = (float) (bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        Host.pump(200);
    }

    protected long receiverPosition() {
        return Utils.remoteMediaClient.getApproximateStreamPosition();
    }

    /** Waits until the receiver plays with the spinner gone, then checks that the speaker plays the same second. */
    protected void waitInSync(String what) {
        waitFor(what, () -> Utils.remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                && main.findViewById(R.id.player_load).getVisibility() != View.VISIBLE, 30000);
        Host.pump(1000);
        long receiver = receiverPosition();
        JSONObject state = speaker(SPEAKER);
        assertEquals(what, "PLAY_STATE", state.optString("playStatus"));
        long offset = Math.round(state.optDouble("position") * 1000) - receiver;
        assertTrue(what + ": speaker - receiver " + offset + " ms", Math.abs(offset) < 1000);
    }

    /** Polls the speaker in the background from now on and keeps each change of its play status. */
    protected List<String> watchSpeaker() {
        List<String> changes = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            try {
                while (true) {
                    String status = speaker(SPEAKER).optString("playStatus");
                    if (changes.isEmpty() || !changes.get(changes.size() - 1).equals(status)) changes.add(status);
                }
            } catch (AssertionError stopped) {
                // the speaker stand-in has stopped with the test
            }
        }).start();
        return changes;
    }
}
