/*
 * Subscribes to a channel from its dialog in search, opens it from the Library's subscriptions,
 * and deletes it in edit mode. It then checks that an open channel dialog survives the activity
 * being recreated. Utils.btSubscriptions is the state the dialog writes and the test reads.
 * Utils.player's context is used to find the new activity after recreate.
 */
package mitetec.botubes;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Collections;

import mitetec.botubes.Activity.MainActivity;
import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 5, job 3: subscribe to a channel from its dialog, open it from the Library, delete it. */
public class LibrarySubscriptionTest extends UiHarness {

    @Test
    public void subscribeOpenAndDelete() {
        start();
        RecyclerView results = search("Night Drive");
        // The channel's row is found by the word subscribers, which appears in it.
        tapRow(results, "subscribers", R.id.channel_item_select);
        DialogFragment channel = shown("Subscription_Videos_Fragment");
        tap(in(channel, R.id.subscription_videos_subscribe_button));
        answerStorage(true);
        // The first tap only asked for storage; after the grant, the same tap asks to confirm the
        // subscription.
        tap(in(channel, R.id.subscription_videos_subscribe_button));
        waitForDialog("Do you subscribe it?", 2000);
        ok("Do you subscribe it?");
        assertEquals("Subscribed Night Drive Radio", toast());
        tap(in(channel, R.id.subscription_videos_close_button));

        page(R.id.nav_library);
        RecyclerView subscriptions = main.findViewById(R.id.botubes_subscriptions);
        assertEquals(Collections.singletonList("Night Drive Radio"), rows(subscriptions));
        tapRow(subscriptions, "Night Drive Radio", R.id.botubes_subscription_item_select);
        channel = shown("Subscription_Videos_Fragment");
        // Opened from the Library, the channel is already subscribed, so its subscribe button is
        // hidden.
        assertEquals(View.INVISIBLE, in(channel, R.id.subscription_videos_subscribe_button).getVisibility());
        RecyclerView videos = in(channel, R.id.subscription_videos_list);
        // The channel's videos load after the dialog opens; the test waits, then pumps, before
        // reading the first row.
        waitFor("recent videos", () -> videos.getChildCount() > 0, 10000);
        Host.pump(300);
        assertEquals("Night Drive Synthwave Mix | Night Drive Radio | 2.5M views · 20 hours ago | 9:58 | HD", rows(videos).get(0));
        tap(in(channel, R.id.subscription_videos_close_button));

        ((Toolbar) main.findViewById(R.id.library_toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        // Edit mode comes from the toolbar menu, and the pump lets it take effect before the
        // delete tap.
        Host.pump(300);
        tapRow(subscriptions, "Night Drive Radio", R.id.botubes_subscription_item_delete);
        assertEquals("Night Drive Radio deleted", toast());
        // The delete empties both the map and the list.
        assertTrue(Utils.btSubscriptions.isEmpty());
        assertEquals(0, subscriptions.getChildCount());

        // A channel dialog open while the screen is made again keeps its channel.
        page(R.id.nav_search);
        tapRow(search("Night Drive"), "subscribers", R.id.channel_item_select);
        shown("Subscription_Videos_Fragment");
        // recreate builds a new activity, so the old main reference would point at the destroyed
        // one.
        main.recreate();
        Host.pump(500);
        // The player view belongs to the new activity, so its context gives the current
        // MainActivity.
        main = (MainActivity) Utils.player.getContext();
        DialogFragment again = shown("Subscription_Videos_Fragment");
        assertEquals("Night Drive Radio", ((TextView) in(again, R.id.subscription_videos_title)).getText().toString());
        // The channel was deleted above, so after recreate the title is kept and the subscribe
        // button shows again.
        assertEquals(View.VISIBLE, in(again, R.id.subscription_videos_subscribe_button).getVisibility());
        RecyclerView recent = in(again, R.id.subscription_videos_list);
        // The recreated dialog loads the channel's videos again.
        waitFor("recent videos again", () -> recent.getChildCount() > 0, 10000);
    }
}
