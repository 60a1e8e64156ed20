// Replacement for Cling's DeviceType: a UPnP device type urn:<namespace>:device:<type>:<version>.
package org.fourthline.cling.model.types;

public class DeviceType {

    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public static DeviceType valueOf(String s) {
        String[] parts = s.trim().split(":");
        // Cling throws InvalidValueException and accepts looser forms; this throws
        // IllegalArgumentException unless there are exactly five parts.
        if (parts.length != 5 || !parts[0].equals("urn") || !parts[2].equals("device")) {
            throw new IllegalArgumentException("Not a device type: " + s);
        }
        return new DeviceType(parts[1], parts[3], Integer.parseInt(parts[4]));
    }

    public boolean implementsVersion(DeviceType that) {
        return namespace.equals(that.namespace) && type.equals(that.type) && version >= that.version;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }
}
