/*
 * Starts discovery, checks that it shows the searching text, and then recreates the screen, which
 * searches again. Only the recreated screen may open the main screen: it finishes itself and
 * nothing more is started within six seconds. The built controller's name, type, bass, volume and
 * current uuid must match the speaker's own state and be saved in the shared preferences. The main
 * screen must then show Search.
 */
package mitetec.botubes;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import mitetec.botubes.Activity.DiscoveryActivity;
import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Fragment.SearchFragment;
import mitetec.botubes.SoundTouch.SoundTouchController;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2, job 1: one speaker is found, its controller built and saved, and Search opens. */
public class DiscoveryTest extends AppHarness {

    @Test
    public void findsSpeakerAndOpensSearch() throws Exception {
        // The controller is kept so that the same screen can be recreated below.
        ActivityController<DiscoveryActivity> screen = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        discovery = screen.get();
        // A short pause lets discovery begin before its text is read.
        Host.pump(300);
        View root = discovery.getWindow().getDecorView();
        assertEquals(discovery.getString(R.string.discovery_info_discovering), text(root, R.id.discovery_info));
        // Turned before the search is judged: the new screen searches again and it alone opens the main screen.
        discovery = screen.recreate().get();
        main = Host.follow(discovery, MainActivity.class, 20000);
        assertNotNull("the main screen opens", main);
        assertTrue(discovery.isFinishing());
        // Six more seconds show that no second main screen is started later.
        Host.pump(6000);
        assertNull(shadowOf(discovery).peekNextStartedActivity());

        JSONObject state = speaker("127.0.0.2");
        String uuid = state.getString("id");
        assertTrue(Utils.discoveredIPs.contains("127.0.0.2"));
        // Controllers are keyed by the speaker's id from its state.
        SoundTouchController controller = Utils.allControllers.get(uuid);
        assertEquals("Speaker 2", controller.name);
        assertEquals(state.getString("type"), controller.type);
        assertTrue(controller.bassAvailable && controller.active);
        assertEquals(state.getInt("volume"), (int) Utils.volumes.get(uuid));
        assertEquals(state.getInt("bass"), (int) Utils.basses.get(uuid));
        assertEquals(uuid, Utils.curUUID);
        // The current uuid must also be saved under key_cur_uuid in the shared preferences.
        assertEquals(uuid, Utils.sharedPref.getString(main.getString(R.string.key_cur_uuid), null));

        Host.pump(300);
        // The main container must hold the search fragment, and the bar title must read "Search".
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SearchFragment);
        assertEquals("Search", main.getSupportActionBar().getTitle().toString());
    }
}
