// Stand-in for a DLNA/UPnP MediaRenderer on the LAN (a device; plain stand-in): answers SSDP
// M-SEARCH on 239.255.255.250:1900 with LOCATION http://127.0.0.1:49152/description.xml, serves
// that description (AVTransport:1 and RenderingControl:1 with their SCPDs) and takes SOAP
// SetAVTransportURI, Play, Stop, GetTransportInfo, SetVolume and GetVolume. It keeps the current
// URI, transport state and volume; on Play it fetches the URI on a thread and counts the bytes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaRenderer {
    public static final int SSDP_PORT = 1900, HTTP_PORT = 49152;
    public static final String GROUP = "239.255.255.250", FRIENDLY_NAME = "Stand-in Renderer";
    public static final String DEVICE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1", RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    public static final String UDN = "uuid:" + UUID.nameUUIDFromBytes("standin-renderer".getBytes(StandardCharsets.UTF_8));
    public static final String LOCATION = "http://127.0.0.1:" + HTTP_PORT + "/description.xml";
    public static volatile String currentUri = "", transportState = "NO_MEDIA_PRESENT";
    public static volatile int volume = 50;
    /** Bytes fetched from the URI since the last Play, and M-SEARCHes answered. */
    public static final AtomicLong bytesFetched = new AtomicLong(), searches = new AtomicLong();
    private static HttpServer http;
    private static MulticastSocket ssdp;
    private static volatile Thread fetcher;

    // action: in-args (name>stateVariable), then "|" out-args
    private static final String[][] AVT_ACTIONS = {
            {"SetAVTransportURI", "InstanceID>A_ARG_TYPE_InstanceID,CurrentURI>AVTransportURI,CurrentURIMetaData>AVTransportURIMetaData", ""},
            {"Play", "InstanceID>A_ARG_TYPE_InstanceID,Speed>TransportPlaySpeed", ""},
            {"Stop", "InstanceID>A_ARG_TYPE_InstanceID", ""},
            {"GetTransportInfo", "InstanceID>A_ARG_TYPE_InstanceID", "CurrentTransportState>TransportState,CurrentTransportStatus>TransportStatus,CurrentSpeed>TransportPlaySpeed"}};
    private static final String[][] RC_ACTIONS = {
            {"SetVolume", "InstanceID>A_ARG_TYPE_InstanceID,Channel>A_ARG_TYPE_Channel,DesiredVolume>Volume", ""},
            {"GetVolume", "InstanceID>A_ARG_TYPE_InstanceID,Channel>A_ARG_TYPE_Channel", "CurrentVolume>Volume"}};

    public static synchronized void start() throws IOException {
        if (http != null) return;
        http = Servers.http(HTTP_PORT, "dlna-http", DlnaRenderer::handle);
        final MulticastSocket m = new MulticastSocket(SSDP_PORT);
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        m.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), SSDP_PORT), lo);
        ssdp = m;
        // The socket only answers M-SEARCH requests and never multicasts the NOTIFY ssdp:alive or
        // ssdp:byebye announcements that a UPnP device sends. It also replies at once instead of
        // after a random delay within the request's MX seconds.
        Servers.daemon("ssdp", () -> {
            byte[] b = new byte[2048];
            while (!m.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    m.receive(p);
                    String req = new String(b, 0, p.getLength(), StandardCharsets.US_ASCII);
                    if (!req.startsWith("M-SEARCH") || !req.contains("ssdp:discover")) continue;
                    Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(req);
                    if (!st.find()) continue;
                    for (String t : targets(st.group(1))) {
                        String usn = t.equals(UDN) ? UDN : UDN + "::" + t;
                        byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + LOCATION
                                + "\r\nSERVER: Linux/5 UPnP/1.0 standin/1.0\r\nST: " + t + "\r\nUSN: " + usn + "\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII);
                        m.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                        searches.incrementAndGet();
                    }
                } catch (IOException e) {
                    if (m.isClosed()) return;
                }
            }
        });
    }

    public static synchronized void stop() {
        fetcher = null;
        if (http != null) http.stop(0);
        if (ssdp != null) ssdp.close();
        http = null;
        ssdp = null;
    }

    private static List<String> targets(String st) {
        String[] all = {"upnp:rootdevice", UDN, DEVICE, AVT, RC};
        List<String> r = new ArrayList<>();
        for (String t : all) if (st.equals("ssdp:all") || st.equals(t)) r.add(t);
        return r;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        switch (path) {
            case "/description.xml":
                out = description().getBytes(StandardCharsets.UTF_8);
                break;
            case "/AVTransport/scpd.xml":
                out = scpd(AVT_ACTIONS, "A_ARG_TYPE_InstanceID:ui4,AVTransportURI:string,AVTransportURIMetaData:string,TransportPlaySpeed:string,TransportState:string,TransportStatus:string").getBytes(StandardCharsets.UTF_8);
                break;
            case "/RenderingControl/scpd.xml":
                out = scpd(RC_ACTIONS, "A_ARG_TYPE_InstanceID:ui4,A_ARG_TYPE_Channel:string,Volume:ui2").getBytes(StandardCharsets.UTF_8);
                break;
            case "/AVTransport/control":
            case "/RenderingControl/control":
                control(ex, path.startsWith("/AVT") ? AVT : RC);
                return;
            default:
                // The description advertises an eventSubURL for each service, but those /event
                // paths fall through to this 404. A real device accepts GENA SUBSCRIBE requests
                // there.
                Cloud.reply(ex, 404, "text/plain", new byte[0]);
                return;
        }
        Cloud.reply(ex, 200, "text/xml; charset=\"utf-8\"", out);
    }

    private static void control(HttpExchange ex, String service) throws IOException {
        String body = new String(Cloud.body(ex), StandardCharsets.UTF_8);
        String sa = ex.getRequestHeaders().getFirst("SOAPACTION");
        String action = sa != null && sa.contains("#") ? sa.substring(sa.indexOf('#') + 1).replace("\"", "").trim() : "";
        String result = "";
        synchronized (DlnaRenderer.class) {
            // InstanceID, Speed and Channel are never read, so any value acts on the single
            // transport and on one shared volume.
            switch (service.equals(AVT) ? action : "RC:" + action) {
                case "SetAVTransportURI":
                    stopFetch();
                    currentUri = arg(body, "CurrentURI");
                    transportState = "STOPPED";
                    break;
                case "Play":
                    if (currentUri.isEmpty()) {
                        fault(ex, 701, "Transition not available");
                        return;
                    }
                    transportState = "PLAYING";
                    startFetch(currentUri);
                    break;
                case "Stop":
                    stopFetch();
                    if (!currentUri.isEmpty()) transportState = "STOPPED";
                    break;
                case "GetTransportInfo":
                    // Status is always OK and speed is always 1, whatever happened to the fetch.
                    result = "<CurrentTransportState>" + transportState + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                    break;
                case "RC:SetVolume":
                    try {
                        volume = Math.max(0, Math.min(100, Integer.parseInt(arg(body, "DesiredVolume").trim())));
                    } catch (NumberFormatException e) {
                        fault(ex, 402, "Invalid Args");
                        return;
                    }
                    break;
                case "RC:GetVolume":
                    result = "<CurrentVolume>" + volume + "</CurrentVolume>";
                    break;
                default:
                    // Actions that AVTransport:1 requires but this stub does not implement
                    // (GetMediaInfo, GetPositionInfo, GetDeviceCapabilities, GetTransportSettings,
                    // Seek, Next, Previous) end here with fault 401. A real renderer would answer
                    // them.
                    fault(ex, 401, "Invalid Action");
                    return;
            }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\"" + service + "\">"
                + result + "</u:" + action + "Response></s:Body></s:Envelope>";
        Cloud.reply(ex, 200, "text/xml; charset=\"utf-8\"", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void fault(HttpExchange ex, int code, String text) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + text + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
        Cloud.reply(ex, 500, "text/xml; charset=\"utf-8\"", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(body);
        if (!m.find()) return "";
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static void startFetch(final String uri) {
        bytesFetched.set(0);
        Thread t = new Thread(() -> {
            byte[] b = new byte[16384];
            try (InputStream in = new URL(uri).openStream()) {
                // The stream is only read and counted; nothing is decoded or rendered.
                for (int n; fetcher == Thread.currentThread() && (n = in.read(b)) > 0; ) bytesFetched.addAndGet(n);
            } catch (IOException ignored) {
            }
            synchronized (DlnaRenderer.class) {
                if (fetcher == Thread.currentThread()) {
                    fetcher = null;
                    transportState = "STOPPED";
                }
            }
        }, "dlna-fetch");
        t.setDaemon(true);
        fetcher = t;
        t.start();
    }

    private static void stopFetch() {
        fetcher = null;
    }

    private static String description() {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + DEVICE + "</deviceType><friendlyName>"
                + FRIENDLY_NAME + "</friendlyName><manufacturer>standin</manufacturer><modelName>Renderer</modelName><UDN>" + UDN
                + "</UDN><serviceList>");
        // Only AVTransport and RenderingControl are listed. The MediaRenderer:1 device type also
        // requires a ConnectionManager service, so GetProtocolInfo has nowhere to go here.
        for (String[] sv : new String[][]{{AVT, "AVTransport"}, {RC, "RenderingControl"}}) {
            s.append("<service><serviceType>").append(sv[0]).append("</serviceType><serviceId>urn:upnp-org:serviceId:").append(sv[1])
                    .append("</serviceId><SCPDURL>/").append(sv[1]).append("/scpd.xml</SCPDURL><controlURL>/").append(sv[1])
                    .append("/control</controlURL><eventSubURL>/").append(sv[1]).append("/event</eventSubURL></service>");
        }
        return s.append("</serviceList></device></root>\n").toString();
    }

    private static String scpd(String[][] actions, String vars) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (String[] a : actions) {
            s.append("<action><name>").append(a[0]).append("</name><argumentList>");
            for (int dir = 1; dir <= 2; dir++) {
                if (a[dir].isEmpty()) continue;
                for (String arg : a[dir].split(",")) {
                    String[] nv = arg.split(">");
                    s.append("<argument><name>").append(nv[0]).append("</name><direction>").append(dir == 1 ? "in" : "out")
                            .append("</direction><relatedStateVariable>").append(nv[1]).append("</relatedStateVariable></argument>");
                }
            }
            s.append("</argumentList></action>");
        }
        s.append("</actionList><serviceStateTable>");
        for (String v : vars.split(",")) {
            String[] nt = v.split(":");
            s.append("<stateVariable sendEvents=\"no\"><name>").append(nt[0]).append("</name><dataType>").append(nt[1].toLowerCase(Locale.ROOT))
                    .append("</dataType></stateVariable>");
        }
        return s.append("</serviceStateTable></scpd>\n").toString();
    }
}
