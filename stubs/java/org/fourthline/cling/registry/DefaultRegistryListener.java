// Replacement for Cling's DefaultRegistryListener: the registry's callbacks, each doing nothing unless overridden.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public class DefaultRegistryListener {

    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
    }

    /**
     * Does nothing; Cling's version forwards the device to deviceAdded.
     */
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
    }

    public void localDeviceAdded(Registry registry, LocalDevice device) {
    }
}
