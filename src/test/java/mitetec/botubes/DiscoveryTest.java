package mitetec.botubes;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import mitetec.botubes.Activity.DiscoveryActivity;
import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Fragment.SearchFragment;
import mitetec.botubes.SoundTouch.SoundTouchController;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 2, job 1: one speaker is found, its controller built and saved, and Search opens. */
public class DiscoveryTest extends AppHarness {

    @Test
    public void findsSpeakerAndOpensSearch() throws Exception {
        discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        Host.pump(300);
        View root = discovery.getWindow().getDecorView();
        assertEquals(discovery.getString(R.string.discovery_info_discovering), text(root, R.id.discovery_info));
        main = Host.follow(discovery, MainActivity.class, 20000);
        assertNotNull("the main screen opens", main);

        JSONObject state = speaker("127.0.0.2");
        String uuid = state.getString("id");
        assertTrue(Utils.discoveredIPs.contains("127.0.0.2"));
        SoundTouchController controller = Utils.allControllers.get(uuid);
        assertEquals("Speaker 2", controller.name);
        assertEquals(state.getString("type"), controller.type);
        assertTrue(controller.bassAvailable && controller.active);
        assertEquals(state.getInt("volume"), (int) Utils.volumes.get(uuid));
        assertEquals(state.getInt("bass"), (int) Utils.basses.get(uuid));
        assertEquals(uuid, Utils.curUUID);
        assertEquals(uuid, Utils.sharedPref.getString(main.getString(R.string.key_cur_uuid), null));

        Host.pump(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SearchFragment);
        assertEquals("Search", main.getSupportActionBar().getTitle().toString());
    }
}
