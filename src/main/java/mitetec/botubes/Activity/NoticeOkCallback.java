/*
 * Closes the notice dialog that NoticeListener builds, when its single OK button is pressed.
 */
package mitetec.botubes.Activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * OK handler for the notice dialog. That dialog has autoDismiss off, so this dismisses it.
 */
class NoticeOkCallback implements MaterialDialog.SingleButtonCallback {
    /**
     * onClick never reads this listener.
     */
    final NoticeListener owner;

    NoticeOkCallback(NoticeListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // This call is the only way the dialog closes.
        dialog.dismiss();

    }
}
