// Replacement for Cling's UpnpServiceConfiguration: the settings the registry reads.
package org.fourthline.cling;

public interface UpnpServiceConfiguration {

    /**
     * Only one of Cling's settings is declared.
     */
    Integer getRemoteDeviceMaxAgeSeconds();
}
