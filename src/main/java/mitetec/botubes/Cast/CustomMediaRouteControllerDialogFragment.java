/*
 * Controller dialog fragment that gives the media router the custom controller dialog instead of
 * the stock one.
 */
package mitetec.botubes.Cast;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

public class CustomMediaRouteControllerDialogFragment
        extends MediaRouteControllerDialogFragment {
    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context,
                                                               Bundle savedInstanceState) {
        CustomMediaRouteControllerDialog dialog = new CustomMediaRouteControllerDialog(context);
        // Volume control is turned off before the dialog is returned, so the shown dialog has no
        // volume control.
        dialog.setVolumeControlEnabled(false);
        return dialog;
    }
}
