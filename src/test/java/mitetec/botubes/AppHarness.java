/*
 * Runs the app from its discovery screen with a local API server and one speaker server per entry
 * of speakers(), all started before each test and stopped after it. Subclasses change the setup by
 * overriding speakers() and wifi(). These are read in the @Before step, so they must return fixed
 * values that do not depend on anything the test body does. start() launches discovery and follows
 * it to the main screen. The static helpers read a speaker's own state over HTTP, collect the
 * texts of views and rows, find the showing dialog, and click with a short pause after each
 * action.
 */
package mitetec.botubes;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mitetec.botubes.Activity.DiscoveryActivity;
import mitetec.botubes.Activity.MainActivity;
import stubs.host.Host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Starts the app as a user does, from its launcher, with the stand-ins running (one JVM a class). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Set by start() or directly by a test; null until then.
     */
    protected DiscoveryActivity discovery;
    protected MainActivity main;

    /** The speakers this class runs; each entry is an ip and then the stand-in's options. */
    protected String[][] speakers() {
        return new String[][]{{"127.0.0.2"}};
    }

    /**
     * Returning false makes Host.setUp run without Wi-Fi, as the offline discovery test needs.
     */
    protected boolean wifi() {
        return true;
    }

    @Before
    public void startStandIns() {
        Host.startApi();
        for (String[] speaker : speakers()) {
            String[] extra = new String[speaker.length - 1];
            System.arraycopy(speaker, 1, extra, 0, extra.length);
            Host.startSpeaker(speaker[0], "Speaker " + speaker[0].substring(8), extra);
        }
        Host.setUp(wifi());
    }

    @After
    public void stopStandIns() {
        // The servers are stopped after every test, so the next test's @Before starts them again
        // from nothing.
        Host.stopServers();
    }

    /** Launches the discovery screen and follows it to the main screen. */
    protected MainActivity start() {
        // setup() takes the activity through create, start and resume. Host.follow then waits up
        // to 20000 ms for the main screen, and a null result fails at the assertion below.
        discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        main = Host.follow(discovery, MainActivity.class, 20000);
        assertNotNull("the main screen opens", main);
        return main;
    }

    protected static void waitFor(String what, BooleanSupplier condition, long ms) {
        // A false result from Host.waitFor fails the test with what as its message, so callers
        // only need to describe the condition.
        assertTrue(what, Host.waitFor(condition, ms));
    }

    /** The speaker stand-in's own account of its state. */
    protected static JSONObject speaker(String ip) {
        // Reads the speaker server's state as JSON from port 8090. Any network or parse failure
        // becomes an AssertionError, so tests need not declare it. The stream is closed either
        // way.
        try (InputStream in = new URL("http://" + ip + ":8090/standin/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static String text(View root, int id) {
        // Assumes id names a TextView in root; a missing view or another type throws instead of
        // returning.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the visible rows of a list, each row's texts joined by " | ". */
    protected static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only the children the RecyclerView has laid out are read, not every item in its adapter.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    protected static String texts(View view) {
        // Hidden views, and everything inside them, give "", so only visible text counts.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // Empty child texts are skipped, so no separator doubles up. A row holding "A", a
                // hidden subtitle and a group with "B" gives "A | B".
                if (!text.isEmpty()) all.append(all.length() > 0 ? " | " : "").append(text);
            }
        }
        return all.toString();
    }

    /** The dialog now showing, if it is a MaterialDialog whose content contains text. */
    protected static MaterialDialog dialog(String text) {
        // Only the most recent dialog is checked; an older dialog still open behind it never
        // matches.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof MaterialDialog && dialog.isShowing()
                && ((MaterialDialog) dialog).getContentView() != null
                && ((MaterialDialog) dialog).getContentView().getText().toString().contains(text))
            return (MaterialDialog) dialog;
        return null;
    }

    protected static void waitForDialog(String text, long ms) {
        waitFor("dialog: " + text, () -> dialog(text) != null, ms);
    }

    protected static void ok(String text) {
        // dialog(text) must be showing, or this throws a NullPointerException.
        dialog(text).getActionButton(DialogAction.POSITIVE).performClick();
        Host.pump(100);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.pump(200);
    }
}
