/*
 * Opens the Info page and, once billing has answered, checks what it shows: the version, the
 * option rows, the price and an enabled unlock button, with nothing activated and no trial date
 * set. It then detaches and reattaches the same fragment so that its view is built again, and
 * checks that the option rows are filled a second time.
 */
package mitetec.botubes;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 7, job 1: the Info page shows version, options and the stand-in's price; the app is unpaid. */
public class InfoPageTest extends AppHarness {

    @Test
    public void infoPageShowsVersionOptionsPriceAndUnpaidState() {
        start();
        click(main, R.id.nav_info);
        View page = main.findViewById(R.id.info_scoll);
        // Waits up to 10 seconds for the loader to hide and for a price text to appear, because
        // the price only arrives after billing starts.
        waitFor("billing starts", () -> main.findViewById(R.id.price_load).getVisibility() == View.GONE
                && !text(page, R.id.activate_price).isEmpty(), 10000);
        // Pumps the host so that posted work finishes before the page is read.
        Host.pump(300);
        assertEquals(Utils.appVer, text(page, R.id.app_version));
        RecyclerView options = main.findViewById(R.id.options_list);
        assertEquals(Arrays.asList(Utils.allOptions), rows(options));
        assertEquals("$2.99", text(page, R.id.activate_price));
        assertTrue(main.findViewById(R.id.activate).isEnabled());
        assertFalse(Utils.activated);
        // The default is true, so this passes only when the key is stored as false.
        assertFalse(Utils.sharedPref.getBoolean(main.getString(R.string.key_activated), true));
        assertNull("no trial has started", Utils.limitDate);

        // The page's view is made again for the same fragment.
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment info = fm.findFragmentById(R.id.main_container);
        // commitNow runs each transaction at once, so the detach is complete before the attach
        // builds the view again.
        fm.beginTransaction().detach(info).commitNow();
        fm.beginTransaction().attach(info).commitNow();
        Host.pump(300);
        assertEquals(Arrays.asList(Utils.allOptions), rows(main.findViewById(R.id.options_list)));
    }
}
