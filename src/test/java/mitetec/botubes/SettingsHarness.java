/*
 * Base for the Settings tests. It names three speakers for the base harness and maps ips to uuids
 * through each speaker's reported id. It finds a speaker's row in a Settings list by that uuid's
 * place in Utils.uuids, and it drives taps, picker turns, HTTP commands and playback. Rows must be
 * laid out before row is called, because the view holder is read at once.
 */
package mitetec.botubes;

import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.host.Host;

import static org.robolectric.Shadows.shadowOf;

/** Three speakers (the third without bass), the Settings page's rows by speaker, and playing a video. */
public abstract class SettingsHarness extends AppHarness {

    @Override
    protected String[][] speakers() {
        // Each entry is an ip followed by the options passed to that speaker; every speaker
        // listens on its own loopback address at port 8090.
        return new String[][]{{"127.0.0.2"}, {"127.0.0.3"}, {"127.0.0.4", "--no-bass"}};
    }

    protected static String uuid(String ip) {
        // The uuid is the speaker state's "id" field; optString gives "" when it is missing.
        return speaker(ip).optString("id");
    }

    /** The ip of the speaker stand-in with this uuid. */
    protected String ip(String uuid) {
        // Checks each configured ip's uuid in turn; null when none matches.
        for (String[] speaker : speakers()) if (uuid(speaker[0]).equals(uuid)) return speaker[0];
        return null;
    }

    /** Sends an XML command to the speaker at ip, as another remote would. */
    protected static void post(String ip, String path, String xml) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":8090" + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the XML as its body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // Opening the response makes the call wait until the speaker answers, so the command has
        // reached it before the test goes on; an error status throws.
        c.getInputStream().close();
    }

    /** The row of the speaker at ip in one of the Settings lists (rows follow Utils.uuids). */
    protected View row(int list, String ip) {
        RecyclerView view = main.findViewById(list);
        // A position whose row is not laid out has no view holder, and then reading itemView
        // fails.
        return view.findViewHolderForAdapterPosition(Utils.uuids.indexOf(uuid(ip))).itemView;
    }

    /** Clicks once the looper's clock has caught up with time spent in earlier work, then runs what follows. */
    protected void tap(View view) {
        // The 20 ms pump comes first; the 300 ms after the click gives the looper time to run the
        // work it posts.
        Host.pump(20);
        view.performClick();
        Host.pump(300);
    }

    /** Turns the picker as a user's swipe does. */
    protected static void turn(NumberPicker picker, int to) {
        int from = picker.getValue();
        // setValue alone does not notify the listener, so the listener is called by hand with the
        // old and new values, as a swipe would.
        picker.setValue(to);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, from, to);
    }

    /** Searches the title, taps the video, accepts the trial and waits until it plays. */
    protected void play(String title) {
        click(main, R.id.nav_search);
        MenuItem item = ((Toolbar) main.findViewById(R.id.search_toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(title, true);
        RecyclerView list = main.findViewById(R.id.search_list);
        // Waits up to 10 s for a result row holding the title; every visible row holding it is
        // then tapped.
        waitFor("found " + title, () -> rows(list).stream().anyMatch(r -> r.contains(title)), 10000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(title)) tap(list.getChildAt(i).findViewById(R.id.video_item_select));
        // The trial dialog is answered only when it shows.
        if (dialog("free trial") != null) ok("free trial");
        waitFor("plays " + title, () -> Utils.player.isPlaying(), 30000);
    }
}
