/*
 * Reads the "Notice" text from a JSON reply and, when it differs from the notice held in Utils,
 * stores it in Utils.notice and in shared preferences under key_notice. It may then show the text
 * in a modal dialog, whose OK button is handled by NoticeOkCallback. Utils.notice is static shared
 * state: the comparison and the update read and write the same field, so a reply carrying text
 * already stored changes nothing.
 */
package mitetec.botubes.Activity;

import android.content.SharedPreferences;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the notice response. Errors are ignored and the stored notice stays as it is.
 */
class NoticeListener implements JSONObjectRequestListener {
    /**
     * Used for the preference key string and to reach the UI thread.
     */
    final MainActivity activity;
    /**
     * Only its context is used, to build the dialog.
     */
    final View rootView;

    NoticeListener(MainActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public void onResponse(JSONObject response) {
        String msg;
        // A response without a "Notice" key does nothing.
        if (response.has("Notice")) {
            try {
                msg = response.getString("Notice");
                // Only text that differs from the stored notice is saved and shown, so each notice
                // appears once.
                if (!msg.equals(Utils.notice)) {
                    // The field is updated before the preference write, so the next comparison
                    // sees the new text even before the write lands.
                    Utils.notice = msg;
                    SharedPreferences.Editor spEditor;
                    spEditor = Utils.sharedPref.edit();
                    spEditor.putString(activity.getString(R.string.key_notice), Utils.notice);
                    // apply() writes asynchronously, so onResponse does not wait on storage.
                    spEditor.apply();

                    // An empty notice replaces the stored one without a dialog. A notice
                    // containing appVer is saved but not shown.
                    if (!msg.equals("") && !msg.contains(Utils.appVer)) {
                        // The dialog touches views, so it is built on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // With autoDismiss and cancelable both off, the dialog closes only
                                // through NoticeOkCallback.
                                new MaterialDialog.Builder(rootView.getContext())
                                        .title(R.string.app_name)
                                        .content(msg)
                                        .positiveText("OK")
                                        .autoDismiss(false)
                                        .cancelable(false)
                                        .onPositive(new NoticeOkCallback(NoticeListener.this))
                                        .show();
                            }
                        });
                    }//if(!msg.equals("") && !msg.contains(Utils.appVer))
                }//if(!msg.equals(Utils.notice))
            } catch (JSONException e) {
                // A malformed notice is logged and nothing else changes.
                e.printStackTrace();

            }//try
        }//if(response.has("Notice"))
    }//onResponse

    /**
     * Request failures are silent.
     */
    @Override
    public void onError(ANError anError) {
    }
}
