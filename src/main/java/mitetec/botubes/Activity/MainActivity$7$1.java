package mitetec.botubes.Activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * OK handler for the notice dialog. That dialog has autoDismiss off, so this dismisses it.
 */
class MainActivity$7$1 implements MaterialDialog.SingleButtonCallback {
    final MainActivity$7 owner;

    MainActivity$7$1(MainActivity$7 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();

    }
}
