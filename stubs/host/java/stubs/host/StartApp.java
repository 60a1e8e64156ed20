// The start command's host (README): runs the app's launcher activity under Robolectric with the
// stand-in speaker and API running, does only the host's part (network, services, starting the
// activities the app asks for), and prints what each screen shows and saves a PNG of it in
// target/screens. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mitetec.botubes.Activity.DiscoveryActivity;
import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class StartApp {

    @After
    public void tearDown() {
        Host.stopServers();
    }

    @Test
    public void start() throws Exception {
        Host.startApi();
        Host.startSpeaker("127.0.0.2", "Living Room");
        Host.setUp(true);
        DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        Host.pump(500);
        show(discovery, "discovery");
        MainActivity main = Host.follow(discovery, MainActivity.class, 20000);
        if (main == null) {
            show(discovery, "discovery-after-search");
            return;
        }
        Host.pump(4000);
        show(main, "search");
        int[] pages = {R.id.nav_library, R.id.nav_settings, R.id.nav_info, R.id.nav_search};
        String[] names = {"library", "settings", "info", "search-again"};
        for (int i = 0; i < pages.length; i++) {
            main.findViewById(pages[i]).performClick();
            Host.pump(2000);
            show(main, names[i]);
        }
        Host.pump(Long.getLong("botubes.runMillis", 0L));
    }

    /** Prints the visible texts of a screen and saves a picture of it. */
    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== Screen: " + name + " (" + activity.getClass().getSimpleName() + ")");
        print(root, "  ");
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
