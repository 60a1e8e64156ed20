/*
 * Shows a dialog that asks for a star rating and, on submit, records that a review was given for
 * the current app version before opening a follow-up dialog. A rating of four stars or more leads
 * to a prompt that opens the app's store page. Anything lower leads to a prompt that composes a
 * feedback email whose body includes the Utils.activated state. Choosing not now only closes the
 * dialog and may reset Utils.canReviewMax from Utils.canReview.
 */
package mitetec.botubes.Fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

/**
 * Created through newInstance with no arguments; every value it reads comes from static fields on
 * Utils.
 */
public class RateFragment extends DialogFragment {
    public static RateFragment newInstance() {
        return new RateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate, container, false);

        RatingBar rbRateStar = view.findViewById(R.id.rate_star);

        TextView tvRateTitle = view.findViewById(R.id.rate_title);
        tvRateTitle.setTypeface(Utils.boldPanton);
        // The title appends Utils.appVer after the fixed app name.
        tvRateTitle.setText("Rate BoTubes " + Utils.appVer);

        TextView tvRateDescription = view.findViewById(R.id.rate_description);
        tvRateDescription.setTypeface(Utils.regularPanton);

        Button btnRate = view.findViewById(R.id.rate_rate);
        btnRate.setTypeface(Utils.semiBoldPanton);

        Button btnRateNotNow = view.findViewById(R.id.rate_not_now);
        btnRateNotNow.setTypeface(Utils.semiBoldPanton);

        // The dialog is dismissed first, then the reviewed flag is saved under the review key with
        // the version appended, so the flag is kept separately for each app version string; apply
        // writes it asynchronously.
        btnRate.setOnClickListener(v -> {
            getDialog().dismiss();
            Utils.reviewed = true;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
            editor.apply();

            // getActivity can return null once the fragment is detached; then no follow-up dialog
            // appears, although the flag has already been saved.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                // The rating is copied into a local before the posted lambda runs; e.g. 4.0 or 4.5
                // take the store branch, while 3.5 takes the feedback branch.
                float rate = rbRateStar.getRating();
                mainActivity.runOnUiThread(() -> {
                    if (rate >= 4) {
                        String content = "Would you mind taking a moment to rate it on Google Play Store? " +
                                "It won't take more than a minute. Thanks for your support!";

                        // With autoDismiss(false) the dialog stays open after a button press, so
                        // each callback dismisses it itself; cancelable(false) stops back presses
                        // and outside taps from closing it.
                        new MaterialDialog.Builder(mainActivity)
                                .title(R.string.app_name)
                                .content(content)
                                .autoDismiss(false)
                                .cancelable(false)
                                .positiveText("OK, Sure")
                                .onPositive((dialog, which) -> {
                                    dialog.dismiss();
                                    // ACTION_VIEW on a web URL lets whichever installed app
                                    // handles that link open the listing.
                                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                            "https://play.google.com/store/apps/details?id=froniterapp.botubes")));
                                })
                                .negativeText("No, Thanks")
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .show();
                    } else {
                        String content = "Do you mind telling us what we do wrong?";

                        new MaterialDialog.Builder(mainActivity)
                                .title(R.string.app_name)
                                .content(content)
                                .autoDismiss(false)
                                .cancelable(false)
                                .positiveText("OK, Sure")
                                .onPositive((dialog, which) -> {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("message/rfc822");
                                    // EXTRA_EMAIL takes an array of recipient addresses, here
                                    // holding a single one.
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                            "support@mail.example"
                                    });
                                    intent.putExtra(Intent.EXTRA_SUBJECT, Utils.emailSubject);
                                    // The body is Utils.emailBody, then a line saying Unlocked or
                                    // Locked according to Utils.activated, ending with two
                                    // newlines.
                                    String msgBody = Utils.emailBody + "\nLifetime Service: ";
                                    if (Utils.activated) {
                                        msgBody += "Unlocked\n\n";
                                    } else {
                                        msgBody += "Locked\n\n";
                                    }
                                    intent.putExtra(Intent.EXTRA_TEXT, msgBody);

                                    // If no activity can take the chooser, the exception is caught
                                    // and a short toast is shown instead.
                                    try {
                                        mainActivity.startActivity(Intent.createChooser(intent, "Send mail..."));
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(mainActivity, "There are no email clients installed.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .negativeText("No, Thanks")
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .show();
                    }
                });
            }
        });

        btnRateNotNow.setOnClickListener(v -> {
            getDialog().dismiss();
            // canReviewMax is moved to canReview plus 22 only while it is below 52; e.g. canReview
            // 10 sets it to 32, while a canReviewMax of 52 or more is left unchanged.
            if (Utils.canReviewMax < 52) {
                Utils.canReviewMax = Utils.canReview + 22;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
