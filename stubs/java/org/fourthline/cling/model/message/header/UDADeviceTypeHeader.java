// Replacement for Cling's UDADeviceTypeHeader: the search target (ST) of an SSDP search for a device type.
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.DeviceType;

/**
 * This is not a Cling UpnpHeader; it only holds the type.
 */
public class UDADeviceTypeHeader {

    private final DeviceType value;

    public UDADeviceTypeHeader(DeviceType value) {
        this.value = value;
    }

    public DeviceType getValue() {
        return value;
    }
}
