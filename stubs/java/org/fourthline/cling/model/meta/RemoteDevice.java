// Replacement for Cling's RemoteDevice: a device found by SSDP and read from its description.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class RemoteDevice extends Device {

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, String friendlyName, String manufacturer, String modelName) {
        super(identity, type, friendlyName, manufacturer, modelName);
    }

    @Override
    public RemoteDeviceIdentity getIdentity() {
        return (RemoteDeviceIdentity) super.getIdentity();
    }
}
