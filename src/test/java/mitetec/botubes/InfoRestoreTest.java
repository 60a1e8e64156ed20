/*
 * Taps Restore on the Info page twice. The first time nothing is owned, so it expects a No
 * purchases toast and no activation. After BillingServiceStandIn marks the item owned, it expects
 * a restored toast, a grey disabled unlock button and the activated state saved in preferences.
 * The openInfo helper waits for billing to finish loading before any tap.
 */
package mitetec.botubes;

import android.view.View;
import android.widget.Button;

import org.junit.Test;

import stubs.billing.BillingServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 7, job 3: Restore finds no purchase; once the test makes the stand-in answer paid, it restores. */
public class InfoRestoreTest extends UiHarness {

    @Test
    public void restoreNoPurchasesThenRestored() {
        start();
        openInfo();
        tap(main.findViewById(R.id.restore));
        assertEquals("No purchases", toast());
        assertFalse(Utils.activated);

        // The item is marked owned before the page is opened again, so the second restore can find
        // it.
        BillingServiceStandIn.setOwnedForTest("mitetec.botubes.functions");
        // Going to Settings and back opens the Info page again before the second restore.
        page(R.id.nav_settings);
        openInfo();
        tap(main.findViewById(R.id.restore));
        assertEquals("Purchases restored", toast());
        Button activate = main.findViewById(R.id.activate);
        assertFalse(activate.isEnabled());
        assertEquals(main.getColor(R.color.grey), activate.getCurrentTextColor());
        assertEquals(main.getString(R.string.activated), text(main.findViewById(R.id.info_scoll), R.id.activate_price));
        assertTrue(Utils.activated);
        // The default is false, so this passes only when the key is stored as true.
        assertTrue(Utils.sharedPref.getBoolean(main.getString(R.string.key_activated), false));
    }

    /**
     * Opens Info and waits up to 10 seconds for the price loader to hide, the sign that billing
     * has started.
     */
    private void openInfo() {
        page(R.id.nav_info);
        waitFor("billing starts", () -> main.findViewById(R.id.price_load).getVisibility() == View.GONE, 10000);
    }
}
