package mitetec.botubes.Activity;

import android.view.View;

/**
 * Shows the next button. It touches a view, so it must run on the UI thread.
 */
class MainActivity$12 implements Runnable {
    final MainActivity activity;

    MainActivity$12(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.ibNext.setVisibility(View.VISIBLE);
    }
}
