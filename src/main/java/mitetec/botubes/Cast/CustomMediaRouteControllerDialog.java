/*
 * Media route controller dialog whose media control area is replaced by the fragment_custom_cast
 * layout; its package-private constructor means only code in this package builds it.
 */
package mitetec.botubes.Cast;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.mediarouter.app.MediaRouteControllerDialog;

import mitetec.botubes.R;

public class CustomMediaRouteControllerDialog extends MediaRouteControllerDialog {
    CustomMediaRouteControllerDialog(Context context) {
        super(context);
    }

    @Override
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        LayoutInflater inflater = getLayoutInflater();
        // With a null parent, the root's layout params are not applied from any container.
        return inflater.inflate(R.layout.fragment_custom_cast, null);
    }
}
