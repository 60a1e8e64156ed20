/*
 * Looks for speakers on the local Wi-Fi network, builds controllers for them and then switches to
 * MainActivity. On resume, when no search is running and no addresses are known, it watches
 * connectivity. On connected Wi-Fi it works out and caches the phone's own IPv4 address, holds a
 * multicast lock, starts zero-conf discovery and binds the UPnP service, whose registry listener
 * collects descriptor host addresses into Utils.discoveredIPs. A 5 s timer then stops everything
 * and either shows a retry hint, chosen by triedDiscoveryTimes, or hands the addresses to
 * genControllers. genControllers queries each address on a background thread, fills the shared
 * Utils maps, picks the current device and zone and saves them to shared preferences.
 */
package mitetec.botubes.Activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import mitetec.botubes.R;
import mitetec.botubes.SoundTouch.SoundTouchController;
import mitetec.botubes.SoundTouch.SoundTouchUpnpService;
import mitetec.botubes.SoundTouch.ZeroConfDiscovery;
import mitetec.botubes.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

public class DiscoveryActivity extends Activity {

    /**
     * UPnP device type used both to read devices already in the registry and as the header of the
     * active search in onServiceConnected.
     */
    private static final DeviceType SOUNDTOUCH_DEVICE_TYPE = new UDADeviceType("MediaRenderer");
    /**
     * Static, so the count survives new instances of this screen; only discoverAgain increments it
     * and nothing here resets it. It selects which hint the 5 s judgement shows.
     */
    static int triedDiscoveryTimes = 0;

    /**
     * Created lazily on the first connected Wi-Fi report and kept for the life of this instance;
     * safelyUnsubscribe releases it.
     */
    private WifiManager.MulticastLock lock;

    /**
     * Registered with the UPnP registry while the service is bound and removed in
     * stopUpnpDiscovery, so addresses are only collected during a search.
     */
    private SonosRegistryListener registryListener = new SonosRegistryListener();

    /**
     * Stays null when onResume skips the search; a judgement timer or onDestroy disposes it
     * through safelyUnsubscribe.
     */
    Disposable networkConnectivitySubscription = null;

    /** The pending 5 s judgement of the search; onDestroy cancels it. */
    private TimerTask judgeTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only lays out the views and applies the shared typefaces here; discovery is left to
        // onResume, so it restarts when the screen returns to the foreground.
        setContentView(R.layout.activity_discovery);

        TextView tvInfo = findViewById(R.id.discovery_info);
        TextView tvNote = findViewById(R.id.discovery_note);
        Button buttonAgain = findViewById(R.id.discovery_again);
        Button buttonToSearch = findViewById(R.id.discovery_to_search);

        tvInfo.setTypeface(Utils.semiBoldPanton);
        tvNote.setTypeface(Utils.regularPanton);
        buttonAgain.setTypeface(Utils.semiBoldPanton);
        buttonToSearch.setTypeface(Utils.semiBoldPanton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Utils.discovering is set by startUpnpDiscovery and cleared by stopUpnpDiscovery, so a
        // resume during a running search, or after addresses were already found, starts nothing
        // and leaves the views as they are.
        if (!Utils.discovering && Utils.discoveredIPs.isEmpty()) {
            // Every emission reporting connected Wi-Fi starts another discovery and another 5 s
            // timer, which replaces the pending one, until a timer disposes this subscription.
            networkConnectivitySubscription = ReactiveNetwork.observeNetworkConnectivity(this.getApplicationContext())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            connectivity -> {
                                // state and type together decide between starting a search and
                                // showing the offline view.
                                NetworkInfo.State state = connectivity.state();
                                int type = connectivity.type();
                                TextView tvInfo = findViewById(R.id.discovery_info);
                                TextView tvNote = findViewById(R.id.discovery_note);
                                ImageView ivInfo = findViewById(R.id.discovery_offline);
                                Button buttonAgain = findViewById(R.id.discovery_again);
                                Button buttonToSearch = findViewById(R.id.discovery_to_search);
                                // Only a connected Wi-Fi network starts a search; mobile data,
                                // connecting or disconnected states fall through to the offline
                                // view.
                                if (state == NetworkInfo.State.CONNECTED && type == ConnectivityManager.TYPE_WIFI) {
                                    tvInfo.setText(R.string.discovery_info_discovering);
                                    tvInfo.setVisibility(View.VISIBLE);
                                    tvNote.setVisibility(View.INVISIBLE);
                                    ivInfo.setVisibility(View.INVISIBLE);
                                    buttonAgain.setVisibility(View.INVISIBLE);
                                    buttonToSearch.setVisibility(View.INVISIBLE);

                                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                                    // The own address is read once and cached in Utils; either
                                    // missing field makes it read the connection info again.
                                    if (Utils.ip == null || Utils.inetAddress == null) {
                                        // getIpAddress packs the IPv4 address with its first octet
                                        // in the lowest byte.
                                        int ipInt = wm.getConnectionInfo().getIpAddress();
                                        if (Utils.ip == null)
                                            Utils.ip = android.text.format.Formatter.formatIpAddress(ipInt);
                                        if (Utils.inetAddress == null) {
                                            try {
                                                // Each shift and mask takes one byte, lowest first,
                                                // e.g. ipInt 0x0101A8C0 gives 0xC0, 0xA8, 0x01,
                                                // 0x01, so the text is 192.168.1.1. Masking with
                                                // 0xff keeps the top octet in 0 to 255 even though
                                                // the shift carries the sign.
                                                Utils.inetAddress = InetAddress.getByName(
                                                        String.format(Locale.US,
                                                                "%d.%d.%d.%d",
                                                                (ipInt & 0xff),
                                                                (ipInt >> 8 & 0xff),
                                                                (ipInt >> 16 & 0xff),
                                                                (ipInt >> 24 & 0xff)));
                                            } catch (UnknownHostException e) {
                                                // On failure inetAddress stays null, so zero-conf is
                                                // skipped on this report and the next Wi-Fi report
                                                // tries again; the UPnP search still runs.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Zero-conf discovery needs both cached values; without them
                                    // only the UPnP search runs.
                                    if (Utils.ip != null && Utils.inetAddress != null) {
                                        if (lock == null)
                                            lock = wm.createMulticastLock(getClass().getSimpleName());
                                        // A lock that is not reference counted is freed by one
                                        // release, however many times this and discoverAgain
                                        // acquired it.
                                        lock.setReferenceCounted(false);
                                        lock.acquire();
                                        // Started with the phone's own address; it keeps running
                                        // until safelyUnsubscribe calls ZeroConfDiscovery.stop.
                                        ZeroConfDiscovery.start(Utils.inetAddress);
                                    }

                                    // Binding is asynchronous; devices only arrive once
                                    // serviceConnection reports the service and registers the
                                    // listener.
                                    startUpnpDiscovery();

                                    // Discovery runs for 5000 ms, then stops and the results are
                                    // judged. The task runs on the Timer's own thread, so view
                                    // changes go through runOnUiThread. A later Wi-Fi report
                                    // replaces a pending judgement, so the search is judged once.
                                    if (judgeTask != null)
                                        judgeTask.cancel();
                                    new Timer().schedule(judgeTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Disposing the subscription here stops later
                                            // connectivity reports from starting a new search
                                            // after this one is judged. It also stops zero-conf,
                                            // releases the lock and unbinds UPnP.
                                            safelyUnsubscribe(networkConnectivitySubscription);

                                            if (Utils.discoveredIPs.isEmpty()) {
                                                // The hint gets stronger with each retry, e.g. the
                                                // automatic first search (count 0) shows the check
                                                // note, after one retry (1) the Wi-Fi note, and from
                                                // the second retry on the router note plus the
                                                // button that leads to MainActivity.
                                                switch (triedDiscoveryTimes) {
                                                    case 0:
                                                        // The views were looked up by the report that
                                                        // scheduled this task; they are changed through
                                                        // runOnUiThread because the task runs on the Timer's
                                                        // thread.
                                                        runOnUiThread(() -> {
                                                            ivInfo.setVisibility(View.INVISIBLE);
                                                            tvInfo.setText(R.string.discovery_info_no_soundtouch);
                                                            tvNote.setText(R.string.discovery_note_check);
                                                            buttonAgain.setVisibility(View.VISIBLE);
                                                            tvNote.setVisibility(View.VISIBLE);
                                                        });
                                                        break;
                                                    case 1:
                                                        runOnUiThread(() -> {
                                                            ivInfo.setVisibility(View.INVISIBLE);
                                                            tvInfo.setText(R.string.discovery_info_no_soundtouch);
                                                            tvNote.setText(R.string.discovery_note_wifi);
                                                            buttonAgain.setVisibility(View.VISIBLE);
                                                            tvNote.setVisibility(View.VISIBLE);
                                                        });
                                                        break;
                                                    default:
                                                        runOnUiThread(() -> {
                                                            ivInfo.setVisibility(View.INVISIBLE);
                                                            tvInfo.setText(R.string.discovery_info_no_soundtouch);
                                                            tvNote.setText(R.string.discovery_note_router);
                                                            buttonAgain.setVisibility(View.VISIBLE);
                                                            tvNote.setVisibility(View.VISIBLE);
                                                            buttonToSearch.setVisibility(View.VISIBLE);
                                                        });
                                                        break;
                                                }

                                            } else {
                                                // genControllers starts its own thread, so the Timer
                                                // thread returns at once.
                                                genControllers();
                                            }
                                        }
                                    }, 5000);

                                } else {
                                    // The subscription stays alive here, so a later report of
                                    // connected Wi-Fi still starts the search.
                                    tvInfo.setText(R.string.discovery_info_no_wifi);
                                    tvInfo.setVisibility(View.VISIBLE);
                                    tvNote.setVisibility(View.INVISIBLE);
                                    ivInfo.setVisibility(View.VISIBLE);
                                    buttonAgain.setVisibility(View.INVISIBLE);
                                    buttonToSearch.setVisibility(View.INVISIBLE);
                                }
                            }
                    );
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any discovery still running if the screen goes away before the timer fires. The
        // timer is cancelled and what it found is forgotten, so a new instance searches afresh.
        safelyUnsubscribe(networkConnectivitySubscription);
        // cancel() returns true only if the task had not yet run, so addresses are cleared only
        // when the search was cut short; results already judged stay for genControllers.
        if (judgeTask != null && judgeTask.cancel())
            Utils.discoveredIPs.clear();
        super.onDestroy();
    }

    /**
     * Increments the count before searching, so the judgement of this attempt already uses the new
     * value.
     */
    public void discoverAgain(View view) {
        triedDiscoveryTimes++;
        TextView tvInfo = findViewById(R.id.discovery_info);
        TextView tvNote = findViewById(R.id.discovery_note);
        ImageView ivInfo = findViewById(R.id.discovery_offline);
        Button buttonAgain = findViewById(R.id.discovery_again);
        Button buttonToSearch = findViewById(R.id.discovery_to_search);
        // Shows the same searching state as a connected Wi-Fi report in onResume.
        tvInfo.setText(R.string.discovery_info_discovering);
        tvInfo.setVisibility(View.VISIBLE);
        tvNote.setVisibility(View.INVISIBLE);
        ivInfo.setVisibility(View.INVISIBLE);
        buttonAgain.setVisibility(View.INVISIBLE);
        buttonToSearch.setVisibility(View.INVISIBLE);

        // Reuses the address cached by an earlier Wi-Fi report. The lock is acquired only if such
        // a report created it; otherwise only the UPnP search runs.
        if (Utils.ip != null && Utils.inetAddress != null) {
            if (lock != null)
                lock.acquire();

            ZeroConfDiscovery.start(Utils.inetAddress);
        }

        startUpnpDiscovery();

        // Same 5 s judgement as in onResume; the stored task is what onDestroy cancels.
        new Timer().schedule(judgeTask = new TimerTask() {
            @Override
            public void run() {
                safelyUnsubscribe(networkConnectivitySubscription);

                if (Utils.discoveredIPs.isEmpty()) {
                    // After the increment above the count is at least 1, e.g. the first retry
                    // shows the Wi-Fi note and the second and later retries show the router note
                    // with the search button.
                    switch (triedDiscoveryTimes) {
                        case 0:
                            runOnUiThread(() -> {
                                ivInfo.setVisibility(View.INVISIBLE);
                                tvInfo.setText(R.string.discovery_info_no_soundtouch);
                                tvNote.setText(R.string.discovery_note_check);
                                buttonAgain.setVisibility(View.VISIBLE);
                                tvNote.setVisibility(View.VISIBLE);
                            });
                            break;
                        case 1:
                            runOnUiThread(() -> {
                                ivInfo.setVisibility(View.INVISIBLE);
                                tvInfo.setText(R.string.discovery_info_no_soundtouch);
                                tvNote.setText(R.string.discovery_note_wifi);
                                buttonAgain.setVisibility(View.VISIBLE);
                                tvNote.setVisibility(View.VISIBLE);
                            });
                            break;
                        default:
                            runOnUiThread(() -> {
                                ivInfo.setVisibility(View.INVISIBLE);
                                tvInfo.setText(R.string.discovery_info_no_soundtouch);
                                tvNote.setText(R.string.discovery_note_router);
                                buttonAgain.setVisibility(View.VISIBLE);
                                tvNote.setVisibility(View.VISIBLE);
                                buttonToSearch.setVisibility(View.VISIBLE);
                            });
                            break;
                    }

                } else {
                    // Found addresses go to genControllers, which opens MainActivity when it is
                    // done.
                    genControllers();
                }
            }
        }, 5000);
    }

    /**
     * Leaves without discovery results; finish() removes this screen, so Back does not return to
     * it.
     */
    public void toSearch(View view) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Stops zero-conf, releases the lock and ends the UPnP search even when no search was started.
     * The disposable check covers both a null subscription from a skipped onResume and one already
     * disposed by an earlier call.
     */
    final void safelyUnsubscribe(Disposable disposable) {
        ZeroConfDiscovery.stop();
        if (lock != null)
            lock.release();
        stopUpnpDiscovery();

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Set when the binding completes and cleared on disconnect; null before the first connection.
     */
    private AndroidUpnpService upnpService = null;
    /**
     * True only when bindService reported success; it makes unbindService run at most once for
     * each bind.
     */
    private boolean serviceBinded = false;

    /**
     * Sets the flag before binding, so onResume sees a running search at once. The binding goes
     * through the application context and must be undone through the same context.
     */
    private void startUpnpDiscovery() {
        Utils.discovering = true;
        serviceBinded = getApplicationContext().bindService(
                new Intent(this, SoundTouchUpnpService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Removes the listener before unbinding, so no addresses are added after the search ends; the
     * flag is cleared last.
     */
    private void stopUpnpDiscovery() {
        if (upnpService != null)
            upnpService.getRegistry().removeListener(registryListener);

        if (serviceBinded) {
            serviceBinded = false;
            getApplicationContext().unbindService(serviceConnection);
        }
        Utils.discovering = false;
    }

    /**
     * Android calls these on the main thread after bindService in startUpnpDiscovery.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder returned by SoundTouchUpnpService has to be an AndroidUpnpService for
            // this cast to work.
            upnpService = (AndroidUpnpService) service;

            // Get ready for future device advertisements
            upnpService.getRegistry().addListener(registryListener);

            // Now add all devices to the list we already know about
            for (final Device device : upnpService.getRegistry().getDevices(SOUNDTOUCH_DEVICE_TYPE)) {
                // The listener only reports devices added after it is registered, so devices
                // already in the registry from earlier searches go through the same handler here.
                registryListener.deviceAdded(device);
            }

            // Search for MediaRenderer devices
            upnpService.getControlPoint().search(new UDADeviceTypeHeader(SOUNDTOUCH_DEVICE_TYPE));
        }

        // Called only when the service is lost without an unbind; serviceBinded stays true, so
        // stopUpnpDiscovery still unbinds.
        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    };

    /**
     * Each registry callback below goes to the same deviceAdded. One device can be reported both
     * when discovery starts and when it is added.
     */
    private class SonosRegistryListener extends DefaultRegistryListener {

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, final RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            deviceAdded(device);
        }

        // Takes the host part of the device descriptor URL as its IP
        private void deviceAdded(Device device) {
            if (device.getDisplayString().contains("Bose")) {
                String[] parts = device.getIdentity().toString().split("Descriptor: http://");
                if (parts.length == 2) {
                    parts = parts[1].split(":");
                    if (parts.length == 2) {
                        Utils.discoveredIPs.add(parts[0]);
                    }
                }
            }
        }
    }

    /**
     * Everything runs on a new thread, and only the final switch to MainActivity goes back to the
     * UI thread. Its results land in the shared Utils collections and in shared preferences.
     */
    final void genControllers() {
        new Thread(
                () -> {
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();

                    Map<String, SoundTouchController> tempControllers = new HashMap<>();

                    // A controller is kept only when both setInfo and setBassCapabilities return
                    // true. Those of the one fixed type are held aside for grouping; all others go
                    // straight into allControllers under their uuid.
                    for (String ip : Utils.discoveredIPs) {
                        SoundTouchController controller = new SoundTouchController(ip);
                        if (controller.setInfo() && controller.setBassCapabilities()) {
                            if (controller.type.equals("SoundTouch 10")) {
                                tempControllers.put(controller.uuid, controller);
                            } else
                                Utils.allControllers.put(controller.uuid, controller);
                        }
                    }

                    // A held-aside controller that is not already known asks for its group; the
                    // group's first uuid is looked up among the held-aside ones, gets the group's
                    // name and is stored under that uuid. E.g. A reporting group (B, "Den") stores
                    // B named "Den", while A itself is stored only if some group names it.
                    for (String uuid : tempControllers.keySet()) {
                        SoundTouchController controller = tempControllers.get(uuid);
                        if (!Utils.allControllers.containsKey(uuid) && controller != null) {
                            Pair<String, String> group = controller.getGroup();
                            if (group != null) {
                                SoundTouchController groupController = tempControllers.get(group.first);
                                if (groupController != null) {
                                    groupController.name = group.second;
                                    Utils.allControllers.put(group.first, groupController);
                                }
                            }
                        }
                    }

                    // Each controller whose checkSource result is not STANDBY gets one togglePower
                    // call.
                    for (SoundTouchController controller : Utils.allControllers.values()) {
                        if (!controller.checkSource().equals("STANDBY"))
                            controller.togglePower();
                    }

                    // The list is rebuilt each run. Each uuid first gets volume 0 and mute off;
                    // these are replaced only when getVolume returns a pair, and only then is a
                    // bass value stored, -10 when the device has no bass control.
                    Utils.uuids = new ArrayList<>();
                    for (String uuid : Utils.allControllers.keySet()) {
                        if (uuid != null) {
                            Utils.uuids.add(uuid);
                            Utils.volumes.put(uuid, 0);
                            Utils.mutes.put(uuid, false);
                            SoundTouchController controller = Utils.allControllers.get(uuid);
                            if (controller != null) {
                                Pair<Integer, Boolean> volumeInfo = controller.getVolume();
                                if (volumeInfo != null) {
                                    Utils.volumes.put(uuid, volumeInfo.first);
                                    Utils.mutes.put(uuid, volumeInfo.second);
                                    if (controller.bassAvailable)
                                        Utils.basses.put(uuid, controller.getBass());
                                    else
                                        Utils.basses.put(uuid, -10);
                                }
                            }
                        }
                    }
                    if (Utils.uuids != null && Utils.uuids.size() > 1) {
                        try {
                            // With more than one entry the uuids are sorted in string order.
                            Collections.sort(Utils.uuids);
                        } catch (NullPointerException ignored) {
                        }
                    }


                    // The saved current device was found again, so zone members that were not
                    // found this time are dropped. The rest is saved, and when none are left the
                    // key is removed below.
                    if (Utils.curUUID != null && Utils.allControllers.containsKey(Utils.curUUID)) {
                        Iterator<String> iterator = Utils.slaveUUIDs.iterator();
                        while (iterator.hasNext()) {
                            if (!Utils.allControllers.containsKey(iterator.next()))
                                iterator.remove();
                        }
                        if (!Utils.slaveUUIDs.isEmpty()) {
                            editor.putStringSet(getString(R.string.key_slave_uuids), Utils.slaveUUIDs);
                            editor.apply();
                        }
                    } else {
                        // With no usable saved device, the first key in iteration order becomes
                        // current (none when no controller was built), and any grouping is dropped.
                        Utils.curUUID = Utils.allControllers.isEmpty() ? null : Utils.allControllers.keySet().iterator().next();
                        // Only a chosen device is written; with no controllers nothing is saved.
                        if (Utils.curUUID != null) {
                            editor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
                            editor.apply();
                        }
                        Utils.slaveUUIDs.clear();
                    }
                    // The current device is marked active whichever branch chose it.
                    if (Utils.curUUID != null) {
                        SoundTouchController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null)
                            controller.active = true;
                    }

                    // Without a zone the saved member key is removed and MainActivity opens right
                    // away.
                    if (Utils.slaveUUIDs.isEmpty()) {
                        editor.remove(getString(R.string.key_slave_uuids));
                        editor.apply();
                        runOnUiThread(() -> {
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        });

                    } else if (Utils.curUUID != null) {
                        SoundTouchController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            // If setZone succeeds, each member is marked active; otherwise the
                            // zone is dropped both in memory and in preferences. MainActivity
                            // opens in either case.
                            if (controller.setZone(Utils.slaveUUIDs)) {
                                for (String uuid : Utils.slaveUUIDs) {
                                    SoundTouchController slaveController = Utils.allControllers.get(uuid);
                                    if (slaveController != null)
                                        slaveController.active = true;
                                }
                            } else {
                                Utils.slaveUUIDs.clear();
                                editor.remove(getString(R.string.key_slave_uuids));
                                editor.apply();
                            }
                            runOnUiThread(() -> {
                                startActivity(new Intent(this, MainActivity.class));
                                finish();
                            });
                        }
                    }
                }
        ).start();
    }
}
