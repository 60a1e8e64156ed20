package mitetec.botubes;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

import static org.robolectric.Shadows.shadowOf;

public class InfoUnlockTest extends AppHarness {

    @Test
    public void unlock() {
        start();
        click(main, R.id.nav_info);
        View page = main.findViewById(R.id.info_scoll);
        waitFor("billing starts", () -> main.findViewById(R.id.price_load).getVisibility() == View.GONE, 10000);
        click(main, R.id.activate);
        Host.pump(1000);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("H57 dialog=" + d + " " + (d == null ? "" : texts(d.getWindow().getDecorView())) + " toast=" + ShadowToast.getTextOfLatestToast()
          + " started=" + shadowOf(main).peekNextStartedActivityForResult() + " activated=" + Utils.activated + " price=" + text(page, R.id.activate_price)
          + " enabled=" + main.findViewById(R.id.activate).isEnabled());
        click(main, R.id.restore);
        Host.pump(500);
        System.out.println("H57 restore toast=" + ShadowToast.getTextOfLatestToast());
    }
}
