/*
 * Starts the host API with a notice and a speaker, and checks that the notice shows once in a
 * dialog at start and is saved in preferences. It then reruns App.onCreate and builds a second
 * MainActivity. This checks that the saved notice is read back and that no new dialog appears.
 */
package mitetec.botubes;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mitetec.botubes.Activity.MainActivity;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Issue 3, job 8: the notice shows once in a dialog at start and not again. */
public class NoticeTest extends AppHarness {
    private static final String NOTICE = "BoTubes now plays on speaker groups too.";

    /**
     * Replaces the harness's setup so the API starts with the notice option.
     */
    @Before
    @Override
    public void startStandIns() {
        Host.startApi("--notice", NOTICE);
        Host.startSpeaker("127.0.0.2", "Speaker 2");
        Host.setUp(true);
    }

    @Test
    public void noticeShowsOnce() {
        start();
        waitForDialog(NOTICE, 10000);
        ok(NOTICE);
        // After OK, the dialog is gone.
        assertNull(dialog(NOTICE));
        assertEquals(NOTICE, Utils.sharedPref.getString(main.getString(R.string.key_notice), null));

        // A restart reads the saved notice back; the next main screen does not show it again.
        Utils.notice = "";
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        // onCreate read the saved notice back into Utils.notice, which was blanked just before.
        assertEquals(NOTICE, Utils.notice);
        // Counts the dialogs shown so far, so the new activity's dialogs can be compared with this
        // number.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.pump(3000);
        // The count is unchanged after pumping, so the second main screen showed no notice.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
