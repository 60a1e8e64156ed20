/*
 * Runs the Cling UPnP service for Android with the default configuration, except for how long
 * discovered remote devices stay registered.
 */
package mitetec.botubes.SoundTouch;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class SoundTouchUpnpService extends AndroidUpnpServiceImpl {

    @Override
    protected UpnpServiceConfiguration createConfiguration() {

        return new AndroidUpnpServiceConfiguration() {

            @Override
            public Integer getRemoteDeviceMaxAgeSeconds() {
                // Overrides the max-age that remote devices announce; Cling reads 0 as no expiry.
                return 0;
            }
        };
    }
}
