package mitetec.botubes;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Issue 6, job 1: the group list picks the current speaker; join/leave zone it on the speakers, restored at the next start. */
public class SettingsGroupTest extends SettingsHarness {

    /**
     * A row counts as chosen when its check mark is visible; the row is found through
     * SettingsHarness.row, by the speaker's place in Utils.uuids.
     */
    private boolean checked(String ip) {
        return row(R.id.group_list, ip).findViewById(R.id.group_check).getVisibility() == View.VISIBLE;
    }

    private static String zoneOf(String ip) {
        JSONObject zone = speaker(ip).optJSONObject("zone");
        // Joins the master's id with the members array as text, so startsWith(uuid) means that
        // speaker is master and contains(uuid) means it is listed; a speaker with no zone gives
        // "".
        return zone == null ? "" : zone.optString("master") + zone.optJSONArray("members");
    }

    private void groupTap(String ip, int button) {
        tap(row(R.id.group_list, ip).findViewById(button));
    }

    @Test
    public void selectJoinLeaveAndRestore() {
        start();
        click(main, R.id.nav_settings);
        String first = Utils.curUUID;
        // At first only the speaker the app picked is checked; the ip is the failure message.
        for (String ip : new String[]{"127.0.0.2", "127.0.0.3", "127.0.0.4"})
            assertEquals(ip, uuid(ip).equals(first), checked(ip));

        String m = first.equals(uuid("127.0.0.3")) ? "127.0.0.2" : "127.0.0.3";
        String a = m.equals("127.0.0.2") ? "127.0.0.3" : "127.0.0.2", b = "127.0.0.4";
        groupTap(m, R.id.group_title);
        assertEquals(uuid(m), Utils.curUUID);
        assertEquals(uuid(m), Utils.sharedPref.getString(main.getString(R.string.key_cur_uuid), null));
        assertEquals(false, checked(ip(first)));
        assertEquals(true, checked(m));

        // Both joins are tapped before waiting, so the zone must end up holding both members.
        groupTap(b, R.id.group_join);
        groupTap(a, R.id.group_join);
        waitFor("both join", () -> zoneOf(m).contains(uuid(a)) && zoneOf(m).contains(uuid(b))
                && zoneOf(a).startsWith(uuid(m)) && zoneOf(b).startsWith(uuid(m)), 5000);
        // Every row, the master's included, offers Leave once the group holds all three.
        assertEquals("[Speaker 2 | Leave, Speaker 3 | Leave, Speaker 4 | Leave]", rows(main.findViewById(R.id.group_list)).toString());
        groupTap(b, R.id.group_join);
        // Tapping join on a member again takes it out; only b leaves, and a stays in m's zone.
        waitFor("b leaves", () -> zoneOf(b).isEmpty() && !zoneOf(m).contains(uuid(b)) && zoneOf(m).contains(uuid(a)), 5000);
        assertEquals(Collections.singleton(uuid(a)), Utils.sharedPref.getStringSet(main.getString(R.string.key_slave_uuids), null));
        // b joins again before the restart, yet b is not started again, so the restart must drop a
        // saved member it cannot find; afterwards the saved set holds only a.
        groupTap(b, R.id.group_join);

        // Next start, with speakers that forgot their zone and b no longer found.
        main.finish();
        // Every speaker process is stopped and only the API, m and a are started again; each start
        // returns once its port accepts connections.
        Host.stopServers();
        Host.startApi();
        Host.startSpeaker(m, "Speaker " + m.substring(8));
        Host.startSpeaker(a, "Speaker " + a.substring(8));
        Host.setUp(true);
        // Both collections are emptied so the app must discover the speakers and build their
        // controllers again, as it would at a fresh start.
        Utils.discoveredIPs.clear();
        Utils.allControllers.clear();
        RuntimeEnvironment.getApplication().onCreate();
        start();
        waitFor("zone restored", () -> zoneOf(m).contains(uuid(a)) && zoneOf(a).startsWith(uuid(m)), 5000);
        assertEquals(uuid(m), Utils.curUUID);
        assertEquals(Collections.singleton(uuid(a)), Utils.sharedPref.getStringSet(main.getString(R.string.key_slave_uuids), null));
        click(main, R.id.nav_settings);
        // Join on the master's own row ends the whole group: both zones empty and the saved set is
        // removed, so the read gives null.
        groupTap(m, R.id.group_join);
        waitFor("group ends", () -> zoneOf(m).isEmpty() && zoneOf(a).isEmpty(), 5000);
        assertNull(Utils.sharedPref.getStringSet(main.getString(R.string.key_slave_uuids), null));
        assertEquals(true, checked(m));
        assertEquals(false, checked(a));
        assertEquals("Speaker " + a.substring(8) + " | Join", texts(row(R.id.group_list, a)));
    }
}
