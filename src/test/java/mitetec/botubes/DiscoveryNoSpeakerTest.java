/*
 * With no speaker servers, the discovery screen must show its hints in order: check, Wi-Fi and
 * then router. Each "again" starts a new search, and the router hint repeats once it is reached.
 * "to search" becomes visible only with the router hint and opens the main screen. A second run
 * adds an ip that nothing answers on; the main screen must still open, with no controllers built.
 */
package mitetec.botubes;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import mitetec.botubes.Activity.DiscoveryActivity;
import mitetec.botubes.Activity.MainActivity;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 2, job 2: no speaker; the hints move on with "again" and "to search" opens Search. */
public class DiscoveryNoSpeakerTest extends AppHarness {

    @Override
    protected String[][] speakers() {
        // An empty array means no speaker server is started.
        return new String[0][];
    }

    /**
     * Waits up to 15000 ms for the hint note to show the expected text. It then checks the
     * no-speaker info text, the visible "again" button, and "to search", which must be visible
     * only when toSearch is true and otherwise invisible.
     */
    private void waitForHint(int note, boolean toSearch) {
        View root = discovery.getWindow().getDecorView();
        waitFor("hint " + discovery.getString(note), () -> text(root, R.id.discovery_note).equals(discovery.getString(note))
                && root.findViewById(R.id.discovery_note).getVisibility() == View.VISIBLE, 15000);
        assertEquals(discovery.getString(R.string.discovery_info_no_soundtouch), text(root, R.id.discovery_info));
        assertEquals(View.VISIBLE, root.findViewById(R.id.discovery_again).getVisibility());
        assertEquals(toSearch ? View.VISIBLE : View.INVISIBLE, root.findViewById(R.id.discovery_to_search).getVisibility());
    }

    @Test
    public void hintsMoveOnAndToSearchOpensMain() {
        // Built directly rather than with start(), because the main screen must not open yet.
        discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        waitForHint(R.string.discovery_note_check, false);
        click(discovery, R.id.discovery_again);
        // Right after "again", the info text must already say discovery is running.
        assertEquals(discovery.getString(R.string.discovery_info_discovering), text(discovery.getWindow().getDecorView(), R.id.discovery_info));
        waitForHint(R.string.discovery_note_wifi, false);
        click(discovery, R.id.discovery_again);
        waitForHint(R.string.discovery_note_router, true);
        click(discovery, R.id.discovery_again);
        waitForHint(R.string.discovery_note_router, true);
        click(discovery, R.id.discovery_to_search);
        assertNotNull(Host.follow(discovery, MainActivity.class, 5000));

        // A device that answers nothing gives no controller; the main screen opens all the same.
        Utils.discoveredIPs.add("127.0.0.9");
        // create() alone leaves the screen idle, so discoverAgain(null) starts the only search,
        // which includes the added ip.
        discovery = Robolectric.buildActivity(DiscoveryActivity.class).create().get();
        discovery.discoverAgain(null);
        assertNotNull(Host.follow(discovery, MainActivity.class, 20000));
        assertTrue(Utils.allControllers.isEmpty());
    }
}
