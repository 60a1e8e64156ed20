/*
 * Without Wi-Fi, the discovery screen must show its offline image and the no-Wi-Fi text. "again"
 * must stay invisible and no activity may be started.
 */
package mitetec.botubes;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import mitetec.botubes.Activity.DiscoveryActivity;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2, job 3: on mobile data only, the offline state shows and nothing is searched. */
public class DiscoveryOfflineTest extends AppHarness {

    @Override
    protected boolean wifi() {
        return false;
    }

    @Test
    public void showsOfflineState() {
        discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        View root = discovery.getWindow().getDecorView();
        // The offline image must appear within 5000 ms.
        waitFor("offline image", () -> root.findViewById(R.id.discovery_offline).getVisibility() == View.VISIBLE, 5000);
        assertEquals(discovery.getString(R.string.discovery_info_no_wifi), text(root, R.id.discovery_info));
        // Six seconds give any delayed step time to run before the checks that "again" stays
        // hidden and nothing was started.
        Host.pump(6000);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.discovery_again).getVisibility());
        assertNull(shadowOf(discovery).peekNextStartedActivity());
    }
}
