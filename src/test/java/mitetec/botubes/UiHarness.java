/*
 * Drives the app as a user would for the library and info tests. Taps are real down and up touch
 * events sent through the window at the view's centre, after scrolling it into sight. Rows are
 * found by their text and dialogs by fragment tag. Search, the storage permission question and a
 * restart of the app's saved collections each have a helper. The qualifier fixes every subclass's
 * screen at 411 by 820 dp, so layouts and scrolling are the same on every run.
 */
package mitetec.botubes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes on the Library, Search and Settings pages, for the library and info tests. */
@Config(qualifiers = "w411dp-h820dp")
abstract class UiHarness extends AppHarness {
    /**
     * The text by which the consent dialog is waited for and answered.
     */
    static final String CONSENT = "BoTubes needs your permission";

    /** A finger tap on the middle of view (scrolled into sight first), through its window. */
    static void tap(View view) {
        // The true argument asks for an immediate scroll; the short pump lets the layout settle
        // before the view's place is read.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Host.pump(50);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window pixels; for example, a view at (100, 200) of size 80 by 40 gives
        // (140, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up share one down time, and the up comes 80 ms later, well under the long-press
        // timeout. Sending both to the root lets parents intercept the touch as they would a
        // finger's.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        // A View posts its click on the up event, so the pump is what runs it.
        Host.pump(300);
    }

    /** Waits for a row of list whose texts contain text and taps its view id. */
    static void tapRow(RecyclerView list, String text, int id) {
        waitFor("row " + text, () -> row(list, text) != null, 15000);
        // The row is looked up again after the wait, as the list may have rebound its children.
        tap(row(list, text).findViewById(id));
    }

    static View row(RecyclerView list, String text) {
        // Only laid-out children are searched; the first whose texts hold the text wins, and null
        // means none is in sight.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        return null;
    }

    /** The dialog fragment now showing under tag. */
    DialogFragment shown(String tag) {
        waitFor(tag, () -> showing(tag), 5000);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    boolean showing(String tag) {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // True only when the fragment exists, has a dialog and that dialog is showing.
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    static <T extends View> T in(DialogFragment fragment, int id) {
        T view = fragment.getDialog().findViewById(id);
        // A missing id fails the test right here rather than with a null pointer later.
        assertNotNull(view);
        return view;
    }

    /**
     * Sets the field's text, then taps the confirming button through a real touch.
     */
    static void type(DialogFragment fragment, int field, String text, int ok) {
        EditText edit = in(fragment, field);
        edit.setText(text);
        tap(in(fragment, ok));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void page(int nav) {
        click(main, nav);
        // The pump gives the new page time to load before the test reads it.
        Host.pump(500);
    }

    /** Submits query in the Search page's search box and waits for its results. */
    RecyclerView search(String query) {
        Toolbar toolbar = main.findViewById(R.id.search_toolbar);
        SearchView box = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The box is expanded first; submitting the query runs the search listener.
        box.setIconified(false);
        box.setQuery(query, true);
        RecyclerView list = main.findViewById(R.id.search_list);
        // Both the app's query and at least one row must be present, for up to 15 s.
        waitFor("results of " + query, () -> Utils.searchQ != null && list.getChildCount() > 0, 15000);
        Host.pump(300);
        return list;
    }

    /** The consent dialog's Yes, then Android's permission dialog, granted or denied. */
    void answerStorage(boolean grant) {
        waitForDialog(CONSENT, 5000);
        ok(CONSENT);
        // No system permission dialog appears here, so the test grants or denies the permission
        // itself and hands the result to the activity with the request's own code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotNull("Android is asked for the permission", request);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Host.pump(300);
    }

    /** What a new start of the app reads: the collections are dropped and App.onCreate runs again. */
    static void restart() {
        // The collections are emptied and their loaded flags reset before App.onCreate, so it
        // loads them again as a new start would.
        Utils.btPlaylists.clear();
        Utils.btSubscriptions.clear();
        Utils.fPlaylists.clear();
        Utils.bLoadedBoTubesPlaylists = Utils.bLoadedBoTubesSubscriptions = Utils.bLoadedFavoritePlaylists = false;
        RuntimeEnvironment.getApplication().onCreate();
    }
}
