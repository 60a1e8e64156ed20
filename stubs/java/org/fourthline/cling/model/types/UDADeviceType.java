// Replacement for Cling's UDADeviceType: a device type of the schemas-upnp-org namespace, version 1.
package org.fourthline.cling.model.types;

public class UDADeviceType extends DeviceType {

    public UDADeviceType(String type) {
        super("schemas-upnp-org", type, 1);
    }
}
