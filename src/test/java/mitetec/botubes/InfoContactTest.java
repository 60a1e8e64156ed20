/*
 * Drives the Info page's contact, website and privacy buttons and the review dialog, and checks
 * each tap by the next intent the activity started, read through Robolectric's shadow. Each
 * assertion has to follow its own tap, before the next tap queues another intent. The private rate
 * helper opens the review dialog, sets the star count and submits it. Five stars lead to a store
 * view intent and set Utils.reviewed; three stars lead to a chooser whose wrapped intent is a
 * feedback email.
 */
package mitetec.botubes;

import android.content.Intent;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, job 4: contact, website and privacy open their addresses; review's stars lead to the store or to feedback. */
public class InfoContactTest extends UiHarness {

    @Test
    public void contactWebsitePrivacyAndReview() {
        start();
        page(R.id.nav_info);
        tap(main.findViewById(R.id.contact_us));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(Utils.emailSubject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is Utils.emailBody followed by a line with the lifetime service state, which is
        // Locked because nothing has been bought.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(Utils.emailBody + "\nLifetime Service: Locked"));
        tap(main.findViewById(R.id.official_website));
        assertEquals(Utils.websiteUrl, shadowOf(main).getNextStartedActivity().getDataString());
        tap(main.findViewById(R.id.privacy_policy));
        assertEquals(Utils.privacyUrl, shadowOf(main).getNextStartedActivity().getDataString());

        rate(5);
        ok("rate it on Google Play Store");
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        // Choosing the store is what sets Utils.reviewed, so this check must come after the
        // five-star path.
        assertTrue(Utils.reviewed);

        rate(3);
        ok("what we do wrong");
        // Three stars start a chooser, so the send intent is read from the chooser's EXTRA_INTENT
        // extra and not from the started intent itself.
        Intent feedback = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals(Utils.emailSubject, feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        // The flag is checked again after a restart to show it is still set when the app starts
        // over.
        restart();
        assertTrue("a rating is kept for this version", Utils.reviewed);
    }

    private void rate(int stars) {
        tap(main.findViewById(R.id.review));
        DialogFragment rate = shown("Rate_Fragment");
        ((RatingBar) in(rate, R.id.rate_star)).setRating(stars);
        // Submitting reads the rating set just above, and the number of stars decides which intent
        // follows.
        tap(in(rate, R.id.rate_rate));
    }
}
