/*
 * Controls one speaker at a fixed IP through two channels: plain XML over HTTP on port 8090
 * through send, and UPnP AVTransport SOAP calls on port 8091 through upnp. Query methods parse
 * each reply with a DOM parser and either fill the public fields (uuid, name, type, bassAvailable)
 * or return a value, falling back to null, false, 0, "NULL" or "ERROR" when the request or parse
 * fails. To play a stream, a caller runs initialize, which sets the URI and starts a main-looper
 * poll that pauses the device once it reports the UPNP source, and then seek, which sets started
 * and plays. pollChain and started are shared between caller threads and poll threads.
 */
package mitetec.botubes.SoundTouch;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import mitetec.botubes.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoundTouchController {

    /**
     * port serves the XML endpoints used by send, and dlnaPort serves the AVTransport control
     * endpoint used by upnp.
     */
    private final String ip;
    private final int port;
    private final int dlnaPort;

    public String uuid;
    public String name;
    public String type;
    public boolean bassAvailable;
    public boolean active;

    /**
     * uuid and name stay empty until setInfo succeeds, and bassAvailable stays true until
     * setBassCapabilities reads otherwise.
     */
    public SoundTouchController(String ip) {
        this.ip = ip;
        port = 8090;
        dlnaPort = 8091;
        uuid = "";
        name = "";
        type = "";
        bassAvailable = true;
        active = false;
    }

    // Parser factory that refuses DOCTYPE declarations and entity expansion in device responses
    private static DocumentBuilderFactory newFactory() {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }

        factory.setExpandEntityReferences(false);

        return factory;
    }

    /**
     * Wraps xml in a SOAP envelope whose body element is the action in the AVTransport namespace,
     * and sends the same action in the SOAPACTION header. The request blocks until it completes.
     * It returns the reply body only on success with a non-empty body; any other outcome,
     * including a thrown exception, gives null.
     */
    private String upnp(String action, String xml) {

        String enveloped = "<s:Envelope " +
                "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<s:Body>" +
                "<u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
                xml +
                "</u:" + action + ">" +
                "</s:Body>" +
                "</s:Envelope>";

        try {
            ANResponse response = AndroidNetworking
                    .post("http://" + ip + ":" + dlnaPort + "/AVTransport/Control")
                    .addHeaders("Content-Type", "text/xml")
                    .addHeaders("SOAPACTION", "urn:schemas-upnp-org:service:AVTransport:1#" + action)
                    .addByteBody(enveloped.getBytes(StandardCharsets.UTF_8))
                    .setPriority(Priority.HIGH)
                    .setOkHttpClient(Utils.okHttpClient)
                    .build()
                    .executeForString();

            if (response.isSuccess() && !response.getResult().equals("")) {
                return (String) response.getResult();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The type "POST" sends xml as the body; any other type makes a GET request and ignores xml.
     * Like upnp, it blocks and returns null on failure or an empty reply.
     */
    private String send(String endpoint, String type, String xml) {

        try {
            ANRequest request = type.equals("POST") ?
                    AndroidNetworking.post("http://" + ip + ":" + port + endpoint)
                            .addHeaders("Content-Type", "text/xml")
                            .addByteBody(xml.getBytes(StandardCharsets.UTF_8))
                            .setPriority(Priority.HIGH)
                            .build() :
                    AndroidNetworking.get("http://" + ip + ":" + port + endpoint)
                            .addHeaders("Content-Type", "text/xml")
                            .setPriority(Priority.HIGH)
                            .build();
            ANResponse response = request.executeForString();

            if (response.isSuccess() && !response.getResult().equals("")) {
                return (String) response.getResult();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the deviceID attribute and the name and type texts of the first info element. A
     * missing element throws inside the try and gives false, but fields assigned before the throw
     * keep their new values. For example, uuid can be updated while name is missing.
     */
    public boolean setInfo() {

        boolean success = false;

        String response = send("/info", "GET", "");

        if (response != null) {

            try {
                Document doc = newFactory().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(response.getBytes()));
                doc.getDocumentElement().normalize();

                Element elm = (Element) doc.getElementsByTagName("info").item(0);

                uuid = elm.getAttribute("deviceID");
                name = elm.getElementsByTagName("name").item(0).getTextContent();
                type = elm.getElementsByTagName("type").item(0).getTextContent();

                success = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * bassAvailable becomes true only when the text is exactly "true"; a failed request or parse
     * leaves it unchanged and returns false.
     */
    public boolean setBassCapabilities() {

        String response = send("/bassCapabilities", "GET", "");

        if (response != null) {

            try {
                Document doc = newFactory().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(response.getBytes()));
                doc.getDocumentElement().normalize();

                Element elm = (Element) doc.getElementsByTagName("bassCapabilities").item(0);

                bassAvailable = elm.getElementsByTagName("bassAvailable").item(0).getTextContent().equals("true");

                return true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * A group element with a non-empty id gives its masterDeviceId and group name. Otherwise the
     * pair falls back to this device's own uuid and name, so setInfo should have run first.
     * Failure gives null.
     */
    public Pair<String, String> getGroup() {

        String response = send("/getGroup", "GET", "");

        if (response != null) {

            try {
                Document doc = newFactory().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(response.getBytes()));
                doc.getDocumentElement().normalize();

                Element elm = (Element) doc.getElementsByTagName("group").item(0);

                String curUuid;
                String curName;

                if (elm.hasAttribute("id") && !elm.getAttribute("id").equals("")) {

                    curUuid = elm.getElementsByTagName("masterDeviceId").item(0).getTextContent();
                    curName = elm.getElementsByTagName("name").item(0).getTextContent();

                } else {

                    curUuid = uuid;
                    curName = name;
                }

                return new Pair<>(curUuid, curName);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns a pair only when this device is the zone master, that is, when the master attribute
     * equals uuid. The list holds each member element's text in document order. It returns null
     * when there is no master attribute, when another device is master, or on failure.
     */
    public Pair<String, List<String>> getZone() {

        String response = send("/getZone", "GET", "");

        if (response != null) {

            try {
                Document doc = newFactory().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(response.getBytes()));
                doc.getDocumentElement().normalize();

                Element elm = (Element) doc.getElementsByTagName("zone").item(0);

                if (elm.hasAttribute("master")) {

                    String curUuid = elm.getAttribute("master");

                    if (curUuid.equals(uuid)) {

                        List<String> curIPs = new ArrayList<>();

                        NodeList members = elm.getElementsByTagName("member");

                        for (int j = 0; j < members.getLength(); j++) {

                            curIPs.add(members.item(j).getTextContent());
                        }

                        return new Pair<>(curUuid, curIPs);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Builds a zone mastered by this uuid with one member for each ip in ips that has an entry in
     * Utils.allControllers. Unknown IPs are skipped, so for ips {"a", "b"} with only "a" known,
     * one member is sent. An empty set sends a zone with no members.
     */
    public boolean setZone(Set<String> ips) {

        StringBuilder soundTouchZone = new StringBuilder(String.format("<zone master=\"%s\">", uuid));

        for (String ip: ips) {

            SoundTouchController c = Utils.allControllers.get(ip);

            if (c != null) {

                soundTouchZone.append(String.format("<member ipaddress=\"%s\">%s</member>", c.ip, ip));
            }
        }

        soundTouchZone.append("</zone>");

        String response = send("/setZone", "POST", soundTouchZone.toString());

        return (response != null);
    }

    /**
     * Returns the nowPlaying source attribute, which DOM gives as "" when it is absent, and the
     * literal "NULL" when the request or parse fails. The poll compares this value with "UPNP".
     */
    public String checkSource() {

        String response = send("/now_playing", "GET", "");

        if (response != null) {

            try {

                Document doc = newFactory().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(response.getBytes()));
                doc.getDocumentElement().normalize();

                Element elm = (Element) doc.getElementsByTagName("nowPlaying").item(0);

                return elm.getAttribute("source");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "NULL";
    }

    /**
     * Sends a press followed by a release of the POWER key and ignores both replies.
     */
    public void togglePower() {

        send("/key", "POST", "<key state=\"press\" sender=\"Gabbo\">POWER</key>");
        send("/key", "POST", "<key state=\"release\" sender=\"Gabbo\">POWER</key>");
    }

    /**
     * Clears started so the coming poll is allowed to pause. On a reply it restarts polling; the
     * true it returns means only that the URI was accepted, while the pause happens later.
     */
    public boolean initialize(String url, String metaData) {

        started = false;

        String response = null;

        try {
            response = upnp("SetAVTransportURI", String.format("<InstanceID>0</InstanceID><CurrentURI>%s</CurrentURI><CurrentURIMetaData>%s</CurrentURIMetaData>", url, metaData));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null) {

            if (hPauseAudio != null) {

                // Raising pollChain first retires a poll whose thread is still inside checkSource.
                // removeCallbacks drops a queued run, so only the fresh immediate post keeps
                // polling.
                pollChain++;
                hPauseAudio.removeCallbacks(mPauseAudio);
                hPauseAudio.post(mPauseAudio);
            }

            return true;
        }

        return false;
    }

    /**
     * Sends only a PLAY key press, without a release; seek relies on this to start playback.
     */
    public boolean play() {

        String response = send("/key", "POST", "<key state=\"press\" sender=\"Gabbo\">PLAY</key>");

        return (response != null);
    }

    public void pause() {

        send("/key", "POST", "<key state=\"press\" sender=\"Gabbo\">PAUSE</key>");
    }

    /**
     * Ends polling in two ways: the counter retires a poll thread already in flight, and
     * removeCallbacks drops a run still queued on the handler.
     */
    public void pauseAudio() {

        pollChain++;
        if (hPauseAudio != null) {

            hPauseAudio.removeCallbacks(mPauseAudio);
        }
    }

    /**
     * Set by seek and cleared by initialize; while it is true the poll never pauses.
     */
    private boolean started = false;

    /**
     * Runs mPauseAudio on the main thread, which then starts a worker thread for the blocking
     * checkSource call.
     */
    private Handler hPauseAudio = new Handler(Looper.getMainLooper());

    /**
     * Rises on every pauseAudio, cancelPauseAudio and successful initialize, so a poll still
     * checking the source when one of them runs ends its chain instead of pausing or posting again.
     */
    private volatile int pollChain = 0;

    // Polls every 500 ms until the device switches to the UPNP source, then pauses it unless a seek has started playback
    private final Runnable mPauseAudio = new Runnable() {
        @Override
        public void run() {

            // The chain value is read before the blocking request, so a pauseAudio,
            // cancelPauseAudio or initialize that runs during checkSource is seen at the compare
            // below.
            final int chain = pollChain;
            new Thread() {

                public void run() {

                    boolean upnp = checkSource().equals("UPNP");
                    if (chain != pollChain)
                        return;
                    // Once the source is UPNP and no seek has run, queued runs are dropped and a
                    // single pause is sent, which ends the chain.
                    if (upnp && !started) {

                        if (hPauseAudio != null) {

                            hPauseAudio.removeCallbacks(mPauseAudio);
                        }

                        pause();

                    } else {

                        // Also reached while started is true, so after a seek the poll keeps
                        // repeating every 500 ms until pauseAudio or cancelPauseAudio ends it.
                        hPauseAudio.postDelayed(mPauseAudio, 500);
                    }

                }
            }.start();
        }
    };

    /**
     * Sets started before seeking so a running poll does not pause. relTime is a REL_TIME
     * target such as "0:01:30". Playback is sent only if the seek got a response.
     */
    public boolean seek(String relTime) {

        started = true;

        try {
            String response = upnp("Seek", String.format("<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>%s</Target>", relTime));

            if (response != null) {

                return play();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns actualvolume as an int with muted true only for the text "true". Non-numeric or
     * missing values throw inside the try and give null.
     */
    public Pair<Integer, Boolean> getVolume() {

        String response = send("/volume", "GET", "");

        if (response != null) {

            try {
                Document doc = newFactory().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(response.getBytes()));
                doc.getDocumentElement().normalize();

                Element elm = (Element) doc.getElementsByTagName("volume").item(0);

                int curVolume = Integer.parseInt(elm.getElementsByTagName("actualvolume").item(0).getTextContent());
                boolean curMuted = elm.getElementsByTagName("muteenabled").item(0).getTextContent().equals("true");

                return new Pair<>(curVolume, curMuted);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is, so 25 is always sent as
     * <volume>25</volume>.
     */
    public boolean setVolume(int curVolume) {

        String response = send("/volume", "POST", String.format(Locale.US, "<volume>%d</volume>", curVolume));

        return (response != null);
    }

    /**
     * Sends only a MUTE key press; the true result means only that the device replied.
     */
    public boolean toggleMute() {

        String response = send("/key", "POST", "<key state=\"press\" sender=\"Gabbo\">MUTE</key>");

        return (response != null);
    }

    /**
     * Failure also returns 0, which cannot be told apart from a real bass level of 0.
     */
    public int getBass() {

        String response = send("/bass", "GET", "");

        if (response != null) {

            try {
                Document doc = newFactory().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(response.getBytes()));
                doc.getDocumentElement().normalize();

                Element elm = (Element) doc.getElementsByTagName("bass").item(0);

                return Integer.parseInt(elm.getElementsByTagName("actualbass").item(0).getTextContent());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Formats with Locale.US like setVolume, so a value of -3 is sent as <bass>-3</bass>.
     */
    public boolean setBass(int curBass) {

        String response = send("/bass", "POST", String.format(Locale.US, "<bass>%d</bass>", curBass));

        return (response != null);
    }

    /**
     * Maps the device's play states to short names; for example, PAUSE_STATE becomes "PAUSED". A
     * missing playStatus or an unknown state gives "IDLE", and a failed request or parse gives
     * "ERROR".
     */
    public String getPlaybackStatus() {

        String response = send("/now_playing", "GET", "");

        if (response != null) {

            try {
                Document doc = newFactory().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(response.getBytes()));
                doc.getDocumentElement().normalize();

                Element elm = (Element) doc.getElementsByTagName("nowPlaying").item(0);

                NodeList statuses = elm.getElementsByTagName("playStatus");

                if (statuses == null || statuses.getLength() == 0) {

                    return "IDLE";
                }

                String status = statuses.item(0).getTextContent();

                switch (status) {

                    case "PLAY_STATE":
                        status = "PLAYING";
                        break;
                    case "PAUSE_STATE":
                        status = "PAUSED";
                        break;
                    case "STOP_STATE":
                        status = "STOPPED";
                        break;
                    case "BUFFERING_STATE":
                        status = "BUFFERING";
                        break;
                    default:
                        status = "IDLE";
                        break;
                }

                return status;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "ERROR";
    }

    /**
     * Stops the pause poll in the same way as pauseAudio, by retiring any in-flight poll and
     * dropping queued runs.
     */
    public void cancelPauseAudio() {

        pollChain++;
        if (hPauseAudio != null) {

            hPauseAudio.removeCallbacks(mPauseAudio);
        }
    }

}
