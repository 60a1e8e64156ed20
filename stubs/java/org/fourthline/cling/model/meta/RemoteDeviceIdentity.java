// Replacement for Cling's RemoteDeviceIdentity: a found device's UDN, advertised max age and description URL.
package org.fourthline.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity extends DeviceIdentity {

    private final int maxAgeSeconds;
    /**
     * Has no getter, unlike Cling's getDescriptorURL; only toString reads it.
     */
    private final URL descriptorURL;

    public RemoteDeviceIdentity(String udn, int maxAgeSeconds, URL descriptorURL) {
        super(udn);
        this.maxAgeSeconds = maxAgeSeconds;
        this.descriptorURL = descriptorURL;
    }

    public int getMaxAgeSeconds() {
        return maxAgeSeconds;
    }

    @Override
    public String toString() {
        return super.toString() + ", Max Age: " + maxAgeSeconds + ", Descriptor: " + descriptorURL;
    }
}
