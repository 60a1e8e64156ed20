/*
 * Opens a channel from the jazz results, checks its recent-videos dialog, then subscribes through
 * it. The dialog must list five videos under the channel's title. A confirmed subscribe must toast
 * and store the channel under its id, and a second subscribe must only report that it already
 * exists.
 */
package mitetec.botubes;

import android.Manifest;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3, job 7: a channel result opens its recent videos from the feed and can be subscribed to. */
public class SearchChannelTest extends SearchHarness {

    @Test
    public void channelOpensAndSubscribes() {
        // WRITE_EXTERNAL_STORAGE is granted before anything starts, so the whole flow runs with it
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startSearch();
        submit("jazz");
        row(list, "Jazz Cellar Sessions").findViewById(R.id.channel_item_select).performClick();
        Host.pump(300);
        DialogFragment videos = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Subscription_Videos_Fragment");
        RecyclerView videoList = videos.getDialog().findViewById(R.id.subscription_videos_list);
        // Waits up to 20 s for exactly five videos.
        waitFor("recent videos", () -> videoList.getAdapter().getItemCount() == 5, 20000);
        Host.pump(300);
        // The title is read from the dialog window's decor view.
        assertEquals("Jazz Cellar Sessions", text(videos.getDialog().getWindow().getDecorView(), R.id.subscription_videos_title));
        assertEquals("Smooth Jazz Piano Trio Live", rows(videoList).get(0).split(" \\| ")[0]);

        videos.getDialog().findViewById(R.id.subscription_videos_subscribe_button).performClick();
        waitForDialog("Do you subscribe it?", 2000);
        ok("Do you subscribe it?");
        assertEquals("Subscribed Jazz Cellar Sessions", toast());
        // btSubscriptions maps a channel id to a list whose first entry is the channel title.
        assertEquals("Jazz Cellar Sessions", Utils.btSubscriptions.get("UCzuM14qHOXHlpaBqCefuv2F").get(0));
        // A repeat on the same channel shows no confirmation dialog, so 200 ms of pumping is
        // enough for its toast.
        videos.getDialog().findViewById(R.id.subscription_videos_subscribe_button).performClick();
        Host.pump(200);
        assertEquals("Already existed", toast());
    }
}
