// Replacement for Cling's Device: a UPnP device's identity, type and description fields.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public abstract class Device {

    /**
     * Cling keeps these fields in DeviceDetails; here they are flat fields.
     */
    private final DeviceIdentity identity;
    private final DeviceType type;
    private final String friendlyName;
    private final String manufacturer;
    private final String modelName;

    protected Device(DeviceIdentity identity, DeviceType type, String friendlyName, String manufacturer, String modelName) {
        this.identity = identity;
        this.type = type;
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{manufacturer, modelName}) {
            if (s != null && !s.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(s);
        }
        return sb.length() > 0 ? sb.toString() : friendlyName;
    }
}
