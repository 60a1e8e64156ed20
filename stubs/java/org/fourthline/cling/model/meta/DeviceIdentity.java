// Replacement for Cling's DeviceIdentity: a device's unique device name (UDN).
package org.fourthline.cling.model.meta;

public class DeviceIdentity {

    /**
     * A plain String, where Cling's getUdn returns a UDN object.
     */
    private final String udn;

    public DeviceIdentity(String udn) {
        this.udn = udn;
    }

    public String getUdn() {
        return udn;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") UDN: " + udn;
    }
}
