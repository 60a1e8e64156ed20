/*
 * Taps Unlock on the Info page once billing has loaded and checks that the purchase was requested.
 * The refusal leaves the app unpaid: no dialog, activated false in memory and in preferences, the
 * button still enabled and the price still shown. It then plays the first search result to show
 * that an unpaid user still gets the free trial dialog.
 */
package mitetec.botubes;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 7, job 2: Unlock asks the billing stand-in for the purchase; the app stays unpaid. */
public class InfoUnlockTest extends UiHarness {

    @Test
    public void unlockRunsThePurchaseAndStaysUnpaid() {
        start();
        page(R.id.nav_info);
        View page = main.findViewById(R.id.info_scoll);
        waitFor("billing starts", () -> main.findViewById(R.id.price_load).getVisibility() == View.GONE, 10000);
        tap(main.findViewById(R.id.activate));
        // The purchase was asked for (anjlab keeps its payload), and the stand-in's Play refused it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getAll().values().stream()
                .anyMatch(v -> String.valueOf(v).startsWith("inapp:mitetec.botubes.functions:")));
        // Either no dialog was ever made or the latest one is closed; both count as no dialog for
        // the refusal.
        assertTrue("the code gives no dialog for a refused purchase",
                ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Utils.activated);
        // A missing key would return the default true, so a false result means false was really
        // written.
        assertFalse(Utils.sharedPref.getBoolean(main.getString(R.string.key_activated), true));
        assertTrue(main.findViewById(R.id.activate).isEnabled());
        assertEquals("$2.99", text(page, R.id.activate_price));

        // Unpaid, a video plays only on the trial.
        page(R.id.nav_search);
        RecyclerView list = main.findViewById(R.id.search_list);
        // Results load asynchronously, so the test waits up to 15 seconds for a first row before
        // tapping it.
        waitFor("search results", () -> list.getChildCount() > 0, 15000);
        tap(list.getChildAt(0).findViewById(R.id.video_item_select));
        // Without a purchase the first play asks for the trial, which shows the refused unlock
        // changed nothing.
        waitForDialog("Please enjoy 2-day free trial", 3000);
    }
}
