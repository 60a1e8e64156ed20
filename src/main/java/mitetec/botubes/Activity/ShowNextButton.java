/*
 * Runnable that makes MainActivity's ibNext button visible when it runs.
 */
package mitetec.botubes.Activity;

import android.view.View;

/**
 * Shows the next button. It touches a view, so it must run on the UI thread.
 */
class ShowNextButton implements Runnable {
    final MainActivity activity;

    ShowNextButton(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // No state check is made: each run sets VISIBLE again.
        activity.ibNext.setVisibility(View.VISIBLE);
    }
}
