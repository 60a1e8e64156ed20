/*
 * Finds speakers on the local network by multicast DNS and collects their IPv4 addresses in
 * Utils.discoveredIPs. start opens JmDNS on a background thread and listens for the service type.
 * Resolved services add their first IPv4 address. stop removes the listener, closes JmDNS and
 * clears Utils.discovering.
 */
package mitetec.botubes.SoundTouch;

import mitetec.botubes.Utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class ZeroConfDiscovery {

    /**
     * The mDNS service type that is browsed, including the trailing dot that JmDNS expects.
     */
    private static String type = "_soundtouch._tcp.local.";
    private static JmDNS jmDNS;
    private static ServiceListener listener;

    public static void start(InetAddress localIP) {

        // Set before the thread runs, so the flag is already true while JmDNS is still being
        // created.
        Utils.discovering = true;

        new Thread(() -> {

            try {

                jmDNS = JmDNS.create(localIP, localIP.getHostName());

                jmDNS.addServiceListener(type, listener = new ServiceListener() {

                    @Override
                    public void serviceAdded(ServiceEvent event) {
                        // Asks JmDNS to resolve the service, waiting at most 5 ms. The resolved
                        // details arrive through serviceResolved.
                        jmDNS.requestServiceInfo(event.getType(), event.getName(), 5);
                    }

                    @Override
                    public void serviceRemoved(ServiceEvent event) {

                    }

                    @Override
                    public void serviceResolved(ServiceEvent event) {

                        Inet4Address[] addresses = event.getInfo().getInet4Addresses();

                        // Only the first IPv4 address of each resolved service is recorded; a
                        // service with none adds nothing.
                        if (addresses.length > 0) {
                            Utils.discoveredIPs.add(addresses[0].getHostAddress());
                        }
                    }
                });

            } catch (IOException e) {

                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Detaches the listener before closing JmDNS and nulls both fields, so a repeated call does
     * nothing except clear the flag.
     */
    public static void stop() {

        if (jmDNS != null) {

            if (listener != null) {
                jmDNS.removeServiceListener(type, listener);
                listener = null;
            }

            try {
                jmDNS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            jmDNS = null;
        }

        Utils.discovering = false;
    }
}
