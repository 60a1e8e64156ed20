// Replacement for Cling's ControlPoint: an SSDP M-SEARCH on loopback, each answering device's description read into the registry.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.registry.Registry;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ControlPoint {

    private static final int MX = 3;

    private final Registry registry;
    private final Set<MulticastSocket> sockets = ConcurrentHashMap.newKeySet();

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    /**
     * Accepts only a device-type header, where Cling's search takes any UpnpHeader, and starts a
     * new thread for each call.
     */
    public void search(UDADeviceTypeHeader header) {
        new Thread(() -> search(header.getValue())).start();
    }

    public void shutdown() {
        for (MulticastSocket socket : sockets) {
            socket.close();
        }
    }

    private void search(DeviceType type) {
        // Sends and listens only on loopback, so only devices answering on this host are found;
        // Cling searches on the network interfaces.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket(new InetSocketAddress(loopback, 0));
            sockets.add(socket);
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(loopback));
            byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: " + MX
                    + "\r\nST: " + type + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.255.255.250"), 1900));
            long deadline = System.currentTimeMillis() + (MX + 1) * 1000L;
            Set<String> locations = new HashSet<>();
            byte[] buf = new byte[4096];
            while (System.currentTimeMillis() < deadline) {
                socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                Map<String, String> headers = parse(answer);
                String location = headers.get("LOCATION");
                if (answer.startsWith("HTTP/1.1 200") && location != null && locations.add(location)) {
                    RemoteDevice device = describe(new URL(location), maxAge(headers.get("CACHE-CONTROL")));
                    if (device != null && device.getType().implementsVersion(type)) {
                        registry.addDevice(device);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // the search window has ended
        } catch (Exception e) {
            if (socket == null || !socket.isClosed()) e.printStackTrace();
        } finally {
            if (socket != null) {
                sockets.remove(socket);
                socket.close();
            }
        }
    }

    private static Map<String, String> parse(String message) {
        Map<String, String> headers = new HashMap<>();
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static int maxAge(String cacheControl) {
        Matcher m = Pattern.compile("max-age\\s*=\\s*(\\d+)").matcher(cacheControl == null ? "" : cacheControl);
        return m.find() ? Integer.parseInt(m.group(1)) : 1800;
    }

    private static RemoteDevice describe(URL location, int maxAge) {
        try {
            HttpURLConnection conn = (HttpURLConnection) location.openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            Element device;
            try (InputStream in = conn.getInputStream()) {
                device = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("device").item(0);
            }
            // Reads only these five description fields; no service descriptions are fetched,
            // unlike Cling.
            return new RemoteDevice(new RemoteDeviceIdentity(text(device, "UDN"), maxAge, location),
                    DeviceType.valueOf(text(device, "deviceType")),
                    text(device, "friendlyName"), text(device, "manufacturer"), text(device, "modelName"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String text(Element device, String tag) {
        NodeList nodes = device.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
}
