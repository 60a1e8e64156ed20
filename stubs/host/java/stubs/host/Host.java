// Stand-in for the phone and the Android system around the app, under Robolectric: it starts the
// stand-in servers, gives the app a Wi-Fi connection with this machine's address (127.0.0.1),
// binds the services that Android would bind, starts the activities the app asks for, and runs
// the main looper in step with the real clock.
package stubs.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import mitetec.botubes.Model.YouTube;
import mitetec.botubes.SoundTouch.SoundTouchUpnpService;
import mitetec.botubes.Utils;
import stubs.billing.BillingServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    public static final String API = "http://127.0.0.1:8099/";
    private static final File SERVERS = new File(System.getProperty("user.dir"), "stubs/servers");
    private static final List<Process> servers = new ArrayList<>();
    private static long lastPump;

    private Host() {
    }

    /** Starts the YouTube Data API stand-in on 127.0.0.1:8099; extra are its options. */
    public static void startApi(String... extra) {
        start(8099, "127.0.0.1", "youtube_api.py", extra);
    }

    /** Starts a speaker stand-in on ip (127.0.0.2, 127.0.0.3 ...); extra are its options. */
    public static void startSpeaker(String ip, String name, String... extra) {
        List<String> args = new ArrayList<>(Arrays.asList("--ip", ip, "--name", name));
        args.addAll(Arrays.asList(extra));
        start(8090, ip, "soundtouch.py", args.toArray(new String[0]));
    }

    private static void start(int port, String ip, String script, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("python3", new File(SERVERS, script).getPath()));
        if (script.equals("youtube_api.py")) command.addAll(Arrays.asList("--port", String.valueOf(port)));
        command.addAll(Arrays.asList(args));
        try {
            servers.add(new ProcessBuilder(command).inheritIO().start());
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(ip, port), 200);
                    return;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException(script + " did not start");
    }

    public static void stopServers() {
        for (Process process : servers) process.destroy();
        for (Process process : servers) {
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
        }
        servers.clear();
    }

    /** The phone's network: Wi-Fi with the address 127.0.0.1, or mobile data only. */
    public static void network(boolean wifi) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            if (wifi) shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Binds what Android binds: the app's UPnP service and Google Play's billing service. */
    public static void bindServices() {
        Context context = RuntimeEnvironment.getApplication();
        SoundTouchUpnpService upnp = Robolectric.setupService(SoundTouchUpnpService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SoundTouchUpnpService.class), upnp.onBind(new Intent()));
        BillingServiceStandIn billing = Robolectric.setupService(BillingServiceStandIn.class);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), billing.onBind(intent));
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = BillingServiceStandIn.class.getName();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
    }

    /** Points the app's service addresses at the stand-ins on this machine. */
    public static void pointAtStandIns() {
        YouTube.apiBaseUrl = API + "youtube/v3/";
        YouTube.feedBaseUrl = API + "feeds/videos.xml";
        YouTube.suggestUrl = API + "complete/search?q=";
        YouTube.keysUrl = API + "keys";
        YouTube.noticeUrl = API + "notice";
        YouTube.streamUrl = API + "media/";
    }

    /** The whole host part: the device's id, stand-in addresses, Wi-Fi and the bound services. */
    public static void setUp(boolean wifi) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f0c0ffee12345");
        // Robolectric creates the app before the host can give the id, which a phone has from the
        // start: the app reads it again here as it does at its start.
        Utils.uniDevId = Utils.getUniDevId(RuntimeEnvironment.getApplication());
        pointAtStandIns();
        network(wifi);
        bindServices();
    }

    /** Runs the main looper for ms of real time, its clock kept in step with the real one. */
    public static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private static void step() {
        long now = System.currentTimeMillis();
        long elapsed = lastPump == 0 ? 0 : now - lastPump;
        lastPump = now;
        // The main looper moves only while pump or waitFor runs, unlike a phone's, which runs its
        // messages as their time comes. The first step advances nothing, because lastPump starts
        // at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        try {
            Thread.sleep(10);
        } catch (InterruptedException ignored) {
        }
    }

    /** Pumps until the condition holds or ms of real time have passed; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    /** Waits up to ms for from to ask for an activity of type, and starts it as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type, long ms) {
        if (!waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, ms)) return null;
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An activity of another type is not started, and its intent is already taken off the
        // queue, where Android would start it.
        if (!intent.getComponent().getClassName().equals(type.getName())) return null;
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        showSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    /** Gives each TextureView its surface, as the window system does once it is shown. */
    public static void showSurfaces(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) showSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }
}
