// Replacement for Cling's AndroidUpnpServiceConfiguration: keeps each device for the max age it advertises.
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpServiceConfiguration;

public class AndroidUpnpServiceConfiguration implements UpnpServiceConfiguration {

    @Override
    public Integer getRemoteDeviceMaxAgeSeconds() {
        return null;
    }
}
