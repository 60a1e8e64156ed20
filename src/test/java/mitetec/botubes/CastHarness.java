/*
 * Builds on PlayerHarness with cast steps done as a user does them. open() searches a title and
 * picks it from a list. find() walks a view tree to locate the cast button and the chooser's
 * entries. pickReceiver() chooses "Living Room TV". waitInSync() is the common checkpoint: it
 * waits for the receiver to play and then compares the receiver's position with the speaker's
 * reported one. watchSpeaker() records the speaker's play-status changes from a background thread,
 * so a handover can be observed.
 */
package mitetec.botubes;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

/** The cast button and its dialogs as a user works them, with the receiver and the speaker compared. */
public abstract class CastHarness extends PlayerHarness {

    /** Searches title and taps it after a touch on the list (which sets the list mode); the trial notice is accepted. */
    protected void open(String title) {
        search(title);
        // The tap is made on the search results list that search(title) fills.
        pick(main.findViewById(R.id.search_list), title);
    }

    protected static void pick(RecyclerView list, String title) {
        // A touch that is pressed and then cancelled reaches the list's touch handling without
        // completing a click.
        touch(list, MotionEvent.ACTION_DOWN, 1);
        touch(list, MotionEvent.ACTION_CANCEL, 1);
        tap(list, title);
        Host.pump(100);
        // The free-trial notice is accepted only when it is showing, so the same steps work
        // whether or not it appears.
        if (dialog("free trial") != null) ok("free trial");
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first and parent before children; the first match wins. With text non-null, a
        // match must be a TextView whose text equals it exactly. With null, any view of the given
        // type matches.
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    protected MediaRouteButton castButton() {
        // The first MediaRouteButton anywhere in the main window's view tree.
        return find(main.getWindow().getDecorView(), MediaRouteButton.class, null);
    }

    protected static View dialogView() {
        // Throws if no dialog has been shown.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the cast button and picks the receiver that the chooser lists. */
    protected void pickReceiver() {
        castButton().performClick();
        // The chooser must appear and list the exact text "Living Room TV" within 3000 ms.
        waitFor("the chooser lists the receiver", () -> ShadowDialog.getLatestDialog() != null
                && find(dialogView(), TextView.class, "Living Room TV") != null, 3000);
        ListView routes = find(dialogView(), ListView.class, null);
        for (int i = 0; i < routes.getChildCount(); i++)
            if (texts(routes.getChildAt(i)).contains("Living Room TV")) routes.performItemClick(routes.getChildAt(i), i, i);
        Host.pump(300);
    }

    protected long receiverPosition() {
        // An estimate in milliseconds, not an exact reading.
        return Utils.remoteMediaClient.getApproximateStreamPosition();
    }

    /** Waits until the receiver plays with the spinner gone, then checks that the speaker plays the same second. */
    protected void waitInSync(String what) {
        waitFor(what, () -> Utils.remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                && main.findViewById(R.id.player_load).getVisibility() != View.VISIBLE, 30000);
        // The extra second lets the speaker settle before the two positions are compared.
        Host.pump(1000);
        long receiver = receiverPosition();
        JSONObject state = speaker(SPEAKER);
        assertEquals(what, "PLAY_STATE", state.optString("playStatus"));
        // The speaker reports seconds and the receiver milliseconds. A speaker at 12.4 s gives
        // 12400; with the receiver at 12150, the offset is 250 and passes the 1000 ms limit.
        long offset = Math.round(state.optDouble("position") * 1000) - receiver;
        assertTrue(what + ": speaker - receiver " + offset + " ms", Math.abs(offset) < 1000);
    }

    /** Polls the speaker in the background until its play status has changed twice; gives the statuses seen. */
    protected List<String> watchSpeaker() {
        // CopyOnWriteArrayList lets the poller thread add entries while the test thread reads
        // them.
        List<String> changes = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            // A status is added only when it differs from the last one, and the loop ends at three
            // entries. PLAY, PLAY, PAUSE, PLAY gives [PLAY, PAUSE, PLAY].
            while (changes.size() < 3) {
                String status = speaker(SPEAKER).optString("playStatus");
                if (changes.isEmpty() || !changes.get(changes.size() - 1).equals(status)) changes.add(status);
            }
        }).start();
        // The list is returned at once and fills while the thread runs.
        return changes;
    }
}
