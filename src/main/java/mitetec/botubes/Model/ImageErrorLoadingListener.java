/*
 * Image load listener that only reacts to failures and logs a warning with the address, the
 * failure type and its cause. All other callbacks keep the base class's empty behavior.
 */
package mitetec.botubes.Model;

import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Logs images that fail to load. The view keeps the placeholder its caller set before loading.
 */
public class ImageErrorLoadingListener extends SimpleImageLoadingListener {

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // A null reason is still logged, as "unknown" with no throwable attached.
        Log.w("ImageLoader", "Failed to load " + imageUri + ": "
                + (failReason == null ? "unknown" : failReason.getType()), failReason == null ? null : failReason.getCause());
    }
}
