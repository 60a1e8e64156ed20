// Replacement for Cling's LocalDevice: a device this app would itself offer (it offers none).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class LocalDevice extends Device {

    public LocalDevice(DeviceIdentity identity, DeviceType type, String friendlyName, String manufacturer, String modelName) {
        super(identity, type, friendlyName, manufacturer, modelName);
    }
}
