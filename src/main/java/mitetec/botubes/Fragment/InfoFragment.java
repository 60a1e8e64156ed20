/*
 * Builds the info screen and drives a one-time in-app purchase through a BillingProcessor.
 * onCreateView inflates the layout, styles the text with Utils typefaces, fills the option list
 * and creates the processor. The processor's handler callbacks set the shared Utils.activated
 * flag, write it to Utils.sharedPref under key_activated and update the activate button and price
 * label on the UI thread. Both buttons check readyToPurchase, which only onBillingInitialized
 * sets, and show a please-wait dialog until then. Scroll offsets go into the shared
 * Utils.infoScrollPosition array when the view is torn down or state is saved, and are reapplied
 * once the activity is created.
 */
package mitetec.botubes.Fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Model.TypefaceSpan;
import mitetec.botubes.Option.OptionListAdapter;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

/**
 * Info screen: it sells and restores the "mitetec.botubes.functions" product, lists the
 * options and keeps its scroll position in Utils.infoScrollPosition across view recreation.
 */
public class InfoFragment extends Fragment {

    /**
     * Static, so one processor slot is shared by every InfoFragment instance; each onCreateView
     * that finds a MainActivity replaces it, and onDestroy releases whatever it holds at that
     * moment.
     */
    private static BillingProcessor bp;
    /**
     * Built once per fragment in onCreate rather than per view, so the same adapter is reattached
     * each time the view is recreated.
     */
    private OptionListAdapter optionListAdapter = null;
    private LinearLayoutManager optionListLayoutManager = null;
    /**
     * Assigned in onCreateView and then read by onDestroyView, onSaveInstanceState and
     * onActivityCreated, which all expect a view to have been created first.
     */
    private NestedScrollView scrollView = null;
    /**
     * Stays false until onBillingInitialized runs; both buttons check it before they call the
     * processor's purchase or owned-product methods.
     */
    private boolean readyToPurchase = false;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionListAdapter = new OptionListAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        // Requests stable layout and immersive system UI behaviour for this screen's root view.
        view.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_IMMERSIVE);

        scrollView = view.findViewById(R.id.info_scoll);

        TextView infoPurchase = view.findViewById(R.id.info_purchase);
        TextView infoRestore = view.findViewById(R.id.info_restore);
        TextView infoAppVersion = view.findViewById(R.id.info_app_version);
        TextView infoOptions = view.findViewById(R.id.info_options);
        TextView infoContactUs = view.findViewById(R.id.info_contact_us);
        TextView infoReview = view.findViewById(R.id.info_review);
        TextView infoOfficialWebsite = view.findViewById(R.id.info_official_website);
        TextView infoPrivacyPolicy = view.findViewById(R.id.info_privacy_policy);

        infoPurchase.setTypeface(Utils.semiBoldPanton);
        infoRestore.setTypeface(Utils.semiBoldPanton);
        infoAppVersion.setTypeface(Utils.semiBoldPanton);
        infoOptions.setTypeface(Utils.semiBoldPanton);
        infoContactUs.setTypeface(Utils.semiBoldPanton);
        infoReview.setTypeface(Utils.semiBoldPanton);
        infoOfficialWebsite.setTypeface(Utils.semiBoldPanton);
        infoPrivacyPolicy.setTypeface(Utils.semiBoldPanton);

        Button activate = view.findViewById(R.id.activate);
        TextView activatePrice = view.findViewById(R.id.activate_price);
        TextView activateInfo = view.findViewById(R.id.activate_info);
        Button restore = view.findViewById(R.id.restore);
        TextView restoreFree = view.findViewById(R.id.restore_free);
        TextView appVersion = view.findViewById(R.id.app_version);
        Button contactUs = view.findViewById(R.id.contact_us);
        Button review = view.findViewById(R.id.review);
        Button officialWebsite = view.findViewById(R.id.official_website);
        Button privacyPolicy = view.findViewById(R.id.privacy_policy);

        activate.setTypeface(Utils.regularPanton);
        activatePrice.setTypeface(Utils.lightPanton);
        activateInfo.setTypeface(Utils.lightPanton);
        restore.setTypeface(Utils.regularPanton);
        restoreFree.setTypeface(Utils.lightPanton);
        appVersion.setTypeface(Utils.regularPanton);
        contactUs.setTypeface(Utils.regularPanton);
        review.setTypeface(Utils.regularPanton);
        officialWebsite.setTypeface(Utils.regularPanton);
        privacyPolicy.setTypeface(Utils.regularPanton);

        // Final so the billing callbacks can hide it; it is shown below and hidden only in
        // onBillingInitialized and onPurchaseHistoryRestored.
        final ProgressBar priceLoad = view.findViewById(R.id.price_load);

        // When Utils.appVer is null, the version text keeps whatever the layout defines.
        if (Utils.appVer != null)
            appVersion.setText(Utils.appVer);

        Toolbar toolbar = view.findViewById(R.id.info_toolbar);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

        if (appCompatActivity != null) {
            // The toolbar becomes the activity's action bar again each time a new view is built,
            // since the old toolbar goes away with the old view.
            appCompatActivity.setSupportActionBar(toolbar);

            ActionBar actionBar = appCompatActivity.getSupportActionBar();

            if (actionBar != null) {
                SpannableString text = new SpannableString("Info");
                // The span runs from 0 to the title length (0 to 4 for "Info"), so every character
                // of the title uses the bold Panton face.
                text.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                actionBar.setTitle(text);
            }
        }

        // Lets this fragment take part in the options menu of the toolbar just installed.
        setHasOptionsMenu(true);

        RecyclerView optionList = view.findViewById(R.id.options_list);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's content
        // changes.
        optionList.setHasFixedSize(true);
        // One for each view: a layout manager stays attached to the list it was first set on.
        optionListLayoutManager = new LinearLayoutManager(getContext());
        optionList.setLayoutManager(optionListLayoutManager);
        optionList.setAdapter(optionListAdapter);
        // The divider takes the layout manager's orientation (vertical by default), so the lines
        // run between rows.
        optionList.addItemDecoration(new DividerItemDecoration(optionList.getContext(), optionListLayoutManager.getOrientation()));

        priceLoad.setVisibility(View.VISIBLE);

        // Billing needs a MainActivity; if there is none, no processor is created and bp keeps any
        // earlier value.
        final MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            // The handler captures this view's local widgets (priceLoad, activate, activatePrice),
            // so callbacks always update the view that created this processor.
            bp = new BillingProcessor(mainActivity, "YOUR_LICENSE_KEY", "YOUR_MERCHANT_ID", new BillingProcessor.IBillingHandler() {
                @Override
                public void onBillingInitialized() {
                    // Set first, so the buttons accept taps as soon as the processor reports
                    // ready.
                    readyToPurchase = true;

                    // Refreshes the processor's owned-purchase cache from Google so the checks
                    // below see current data.
                    bp.loadOwnedPurchasesFromGoogle();

                    // An empty owned list means not activated without asking about the product;
                    // otherwise that product's purchase state decides.
                    if (bp.listOwnedProducts().size() > 0) {
                        Utils.activated = bp.isPurchased("mitetec.botubes.functions");
                    } else {
                        Utils.activated = false;
                    }

                    // Fetched again because the callback can arrive after the fragment has left
                    // its activity; when it is null, all preference and UI work is skipped, though
                    // Utils.activated has already changed.
                    final MainActivity mainActivity = (MainActivity) getActivity();

                    if (mainActivity != null) {
                        // Preference and view updates are posted to the UI thread; apply writes
                        // the preference asynchronously.
                        mainActivity.runOnUiThread(() -> {
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_activated), Utils.activated);
                            editor.apply();

                            priceLoad.setVisibility(View.GONE);
                        });

                        if (Utils.activated) {
                            mainActivity.runOnUiThread(() -> {
                                activate.setTextColor(getResources().getColor(R.color.grey));
                                activate.setEnabled(false);
                                activatePrice.setText(R.string.activated);
                            });
                        } else {
                            // Listing details are fetched outside the posted block; a null result
                            // shows the unavailable text instead of a price.
                            final SkuDetails skuDetails = bp.getPurchaseListingDetails("mitetec.botubes.functions");

                            mainActivity.runOnUiThread(() -> {
                                activate.setEnabled(true);

                                if (skuDetails != null) {
                                    activatePrice.setText(skuDetails.priceText);
                                } else {
                                    activatePrice.setText(R.string.unavailable);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onProductPurchased(String productId, TransactionDetails details) {
                    // Only this product ID activates; purchase callbacks for any other ID change
                    // nothing.
                    if (productId.equals("mitetec.botubes.functions")) {
                        Utils.activated = true;

                        final MainActivity mainActivity = (MainActivity) getActivity();

                        if (mainActivity != null) {
                            mainActivity.runOnUiThread(() -> {
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putBoolean(getString(R.string.key_activated), Utils.activated);
                                editor.apply();

                                activate.setTextColor(getResources().getColor(R.color.grey));
                                activate.setEnabled(false);
                                activatePrice.setText(R.string.activated);
                            });
                        }
                    }
                }

                @Override
                public void onPurchaseHistoryRestored() {
                    // Same decision as in onBillingInitialized, but with no reload beforehand, so
                    // it reads the cache the processor restored.
                    if (bp.listOwnedProducts().size() > 0) {
                        Utils.activated = bp.isPurchased("mitetec.botubes.functions");
                    } else {
                        Utils.activated = false;
                    }

                    final MainActivity mainActivity = (MainActivity) getActivity();

                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(() -> {
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putBoolean(getString(R.string.key_activated), Utils.activated);
                            editor.apply();

                            priceLoad.setVisibility(View.GONE);
                        });

                        if (Utils.activated) {
                            mainActivity.runOnUiThread(() -> {
                                activate.setTextColor(getResources().getColor(R.color.grey));
                                activate.setEnabled(false);
                                activatePrice.setText(R.string.activated);
                            });
                        } else {
                            final SkuDetails skuDetails = bp.getPurchaseListingDetails("mitetec.botubes.functions");

                            mainActivity.runOnUiThread(() -> {
                                activate.setEnabled(true);

                                if (skuDetails != null) {
                                    activatePrice.setText(skuDetails.priceText);
                                } else {
                                    activatePrice.setText(R.string.unavailable);
                                }
                            });
                        }
                    }
                }

                // Errors are ignored: readyToPurchase keeps its value and the price spinner is
                // left as it is.
                @Override
                public void onBillingError(int errorCode, Throwable error) {
                }
            });
        }

        // A purchase starts only when billing is initialized, a processor exists, the in-app
        // billing service is available on the device and one-time purchases are supported;
        // otherwise a dialog explains the problem.
        activate.setOnClickListener(v -> {
            final MainActivity currentActivity = (MainActivity) getActivity();

            if (currentActivity != null) {
                if (readyToPurchase && bp != null) {
                    boolean isAvailable = BillingProcessor.isIabServiceAvailable(currentActivity);
                    boolean isOneTimePurchaseSupported = bp.isOneTimePurchaseSupported();

                    if (isAvailable && isOneTimePurchaseSupported) {
                        bp.purchase(currentActivity, "mitetec.botubes.functions");
                    } else {
                        // With autoDismiss and cancelable both off, this dialog closes only
                        // through its OK button.
                        currentActivity.runOnUiThread(() -> new MaterialDialog.Builder(currentActivity)
                                .title(R.string.app_name)
                                .content("Google Play Store may be not supported")
                                .positiveText("OK")
                                .autoDismiss(false)
                                .cancelable(false)
                                .onPositive((dialog, which) -> dialog.dismiss())
                                .show());
                    }
                } else {
                    currentActivity.runOnUiThread(() -> new MaterialDialog.Builder(currentActivity)
                            .title(R.string.app_name)
                            .content("Initializing billing. Please try again later.")
                            .positiveText("OK")
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> dialog.dismiss())
                            .show());
                }
            }
        });

        // Restore reads the processor's current cache and never reloads purchases from Google
        // itself.
        restore.setOnClickListener(v -> {
            final MainActivity currentActivity = (MainActivity) getActivity();

            if (currentActivity != null) {
                // Already activated, so only the UI is refreshed and nothing is written to
                // preferences.
                if (Utils.activated) {
                    currentActivity.runOnUiThread(() -> {
                        activate.setTextColor(getResources().getColor(R.color.grey));
                        activate.setEnabled(false);
                        activatePrice.setText(R.string.activated);

                        Toast.makeText(currentActivity, "Purchases restored", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    if (!readyToPurchase) {
                        currentActivity.runOnUiThread(() -> new MaterialDialog.Builder(currentActivity)
                                .title(R.string.app_name)
                                .content("Initializing billing. Please try again later.")
                                .positiveText("OK")
                                .autoDismiss(false)
                                .cancelable(false)
                                .onPositive((dialog, which) -> dialog.dismiss())
                                .show());
                    } else {
                        // Example: an empty owned list, or one holding only other products, sets
                        // activated to false and shows "No purchases"; only an owned
                        // "mitetec.botubes.functions" restores activation.
                        if (bp.listOwnedProducts().size() > 0) {
                            if (bp.isPurchased("mitetec.botubes.functions")) {
                                Utils.activated = true;
                                currentActivity.runOnUiThread(() -> {
                                    activate.setTextColor(getResources().getColor(R.color.grey));
                                    activate.setEnabled(false);
                                    activatePrice.setText(R.string.activated);

                                    Toast.makeText(currentActivity, "Purchases restored", Toast.LENGTH_SHORT).show();
                                });
                            } else {
                                Utils.activated = false;
                                currentActivity.runOnUiThread(() -> Toast.makeText(currentActivity, "No purchases", Toast.LENGTH_SHORT).show());
                            }
                        } else {
                            Utils.activated = false;
                            currentActivity.runOnUiThread(() -> Toast.makeText(currentActivity, "No purchases", Toast.LENGTH_SHORT).show());
                        }

                        // Runs after either branch, so a false result is saved just as a true one
                        // is.
                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        editor.putBoolean(getString(R.string.key_activated), Utils.activated);
                        editor.apply();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Kept in the static array so the next view of this screen can scroll back to the same
        // place.
        Utils.infoScrollPosition[0] = scrollView.getScrollX();
        Utils.infoScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving here as well covers the case where the fragment's state is saved while its view
        // still exists.
        Utils.infoScrollPosition[0] = scrollView.getScrollX();
        Utils.infoScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Posted so the scroll runs after layout, when the content height is known; an earlier
        // scrollTo could be clamped to zero.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(Utils.infoScrollPosition[0], Utils.infoScrollPosition[1]);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // handleActivityResult returns true when the result belongs to the processor's purchase
        // flow; only other results reach the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // bp is null if no processor was ever created; otherwise its billing service connection is
        // released before the fragment is destroyed.
        if (bp != null) {
            bp.release();
        }

        super.onDestroy();
    }
}
