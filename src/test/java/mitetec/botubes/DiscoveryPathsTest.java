/*
 * Runs two speaker servers, one started with --no-bass. It checks that ZeroConf alone, started on
 * the loopback address, finds both ips. It also checks that the discovery screen's "again" with no
 * phone address finds both by UPnP. That path builds controllers that record bass 0 for one
 * speaker and -10 for the one without bass.
 */
package mitetec.botubes;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import mitetec.botubes.Activity.DiscoveryActivity;
import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.SoundTouch.ZeroConfDiscovery;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Issue 2: each discovery path alone finds the speakers; a speaker without bass gets -10. */
public class DiscoveryPathsTest extends AppHarness {
    /**
     * Must match the ips given by speakers() below.
     */
    private static final List<String> IPS = Arrays.asList("127.0.0.2", "127.0.0.3");

    @Override
    protected String[][] speakers() {
        return new String[][]{{"127.0.0.2"}, {"127.0.0.3", "--no-bass"}};
    }

    @Test
    public void mdnsFindsSpeakers() throws Exception {
        // The list is cleared first, so only this ZeroConf run can fill it.
        Utils.discoveredIPs.clear();
        ZeroConfDiscovery.start(InetAddress.getByName("127.0.0.1"));
        waitFor("mDNS finds both speakers", () -> Utils.discoveredIPs.containsAll(IPS), 10000);
        ZeroConfDiscovery.stop();
    }

    @Test
    public void upnpFindsSpeakersAndBuildsControllers() throws Exception {
        // Without the phone's address "again" skips ZeroConf, so only UPnP can find the speakers.
        Utils.discoveredIPs.clear();
        Utils.ip = null;
        Utils.inetAddress = null;
        discovery = Robolectric.buildActivity(DiscoveryActivity.class).create().get();
        discovery.discoverAgain(null);
        main = Host.follow(discovery, MainActivity.class, 20000);
        assertNotNull("the main screen opens", main);
        // Both speakers must have been found, and nothing more.
        assertEquals(2, Utils.discoveredIPs.size());
        // Basses are keyed by each speaker's own id, read from its state.
        assertEquals(0, (int) Utils.basses.get(speaker("127.0.0.2").getString("id")));
        assertEquals(-10, (int) Utils.basses.get(speaker("127.0.0.3").getString("id")));
    }
}
