// Replacement for Cling's Registry: the found devices by UDN until their max age ends, and the listeners told of new ones.
package org.fourthline.cling.registry;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {

    private final UpnpServiceConfiguration configuration;
    private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, RemoteDevice> devices = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public Registry(UpnpServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    public void addListener(DefaultRegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DefaultRegistryListener listener) {
        listeners.remove(listener);
    }

    public Collection<Device> getDevices(DeviceType type) {
        List<Device> found = new ArrayList<>();
        for (RemoteDevice device : devices.values()) {
            if (!expired(device.getIdentity().getUdn()) && device.getType().implementsVersion(type)) {
                found.add(device);
            }
        }
        return found;
    }

    public void addDevice(RemoteDevice device) {
        String udn = device.getIdentity().getUdn();
        boolean isNew = !devices.containsKey(udn) || expired(udn);
        Integer maxAge = configuration.getRemoteDeviceMaxAgeSeconds();
        if (maxAge == null) maxAge = device.getIdentity().getMaxAgeSeconds();
        expiries.put(udn, maxAge == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + maxAge * 1000L);
        devices.put(udn, device);
        // Listeners run on the caller's thread, and a re-announced live device fires nothing;
        // Cling uses its executor and reports updates.
        if (isNew) {
            for (DefaultRegistryListener listener : listeners) {
                listener.remoteDeviceAdded(this, device);
            }
        }
    }

    /**
     * Expired devices stay in the maps and no removal is reported, unlike Cling's maintenance.
     */
    private boolean expired(String udn) {
        Long expiry = expiries.get(udn);
        return expiry == null || expiry < System.currentTimeMillis();
    }
}
