// Stand-in for the Cling UPnP library: the Android service that searches the LAN for UPnP media
// renderers (SSDP M-SEARCH), reads their device descriptions and keeps the devices found.
// Bind to it; the IBinder is an AndroidUpnpServiceImpl.Binder offering search() and getDevices().
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import org.fourthline.cling.model.meta.Device;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class AndroidUpnpServiceImpl extends Service {
    private static final String TAG = "AndroidUpnpService";
    public static final String SSDP_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final int MX = 2;

    private final Map<String, Device> registry = new HashMap<>();
    private final AtomicBoolean searching = new AtomicBoolean();
    private final Binder binder = new Binder();

    /**
     * In Cling the service's binder implements AndroidUpnpService and hands out the UpnpService,
     * its registry and its control point. This stub's binder offers only search() and getDevices()
     * over its own map.
     */
    public class Binder extends android.os.Binder {
        /** Starts one M-SEARCH for media renderers on a worker thread (no-op while one runs). */
        public void search() {
            if (!searching.compareAndSet(false, true))
                return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        searchRenderers();
                    } finally {
                        searching.set(false);
                    }
                }
            }, "upnp-search").start();
        }

        /** Renderers found so far whose advertisement has not lapsed (a copy). */
        public List<Device> getDevices() {
            List<Device> list = new ArrayList<>();
            long now = SystemClock.uptimeMillis();
            synchronized (registry) {
                for (Device d : registry.values()) {
                    if (d.getExpires() > now)
                        list.add(d);
                }
            }
            return list;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void searchRenderers() {
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + MX + "\r\n"
                + "ST: " + MEDIA_RENDERER + "\r\n\r\n";
        byte[] req = request.getBytes(StandardCharsets.US_ASCII);
        List<String> seen = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(300);
            InetAddress group = InetAddress.getByName(SSDP_ADDRESS);
            long end = SystemClock.uptimeMillis() + (MX + 1) * 1000;
            // sent twice, as UDP may lose one
            for (int i = 0; i < 2; i++)
                socket.send(new DatagramPacket(req, req.length, group, SSDP_PORT));
            byte[] buf = new byte[2048];
            while (SystemClock.uptimeMillis() < end) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                Map<String, String> headers = parseHeaders(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                String location = headers.get("location");
                // Only replies whose ST is MediaRenderer:1 are kept, and no NOTIFY announcements
                // are listened for. Cling's registry instead takes any device that answers a
                // search or announces itself.
                if (location == null || !MEDIA_RENDERER.equals(headers.get("st")) || seen.contains(location))
                    continue;
                seen.add(location);
                Device device = describe(location, maxAge(headers.get("cache-control")));
                if (device != null) {
                    synchronized (registry) {
                        registry.put(device.getUdn(), device);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "search " + e);
        }
    }

    private static Map<String, String> parseHeaders(String response) {
        Map<String, String> headers = new HashMap<>();
        String[] lines = response.split("\r?\n");
        if (lines.length == 0 || !lines[0].startsWith("HTTP/1.1 200"))
            return headers;
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static int maxAge(String cacheControl) {
        Matcher m = Pattern.compile("max-age\\s*=\\s*(\\d+)").matcher(cacheControl == null ? "" : cacheControl);
        return m.find() ? Integer.parseInt(m.group(1)) : 1800;
    }

    /** Fetches and reads a device description; null if it cannot be had. */
    private static Device describe(String location, int maxAge) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(location);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            Document doc;
            try (InputStream in = conn.getInputStream()) {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            Element root = doc.getDocumentElement();
            String base = text(root, "URLBase");
            URL baseUrl = base.isEmpty() ? url : new URL(base);
            Map<String, URL> controls = new HashMap<>();
            NodeList services = root.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++) {
                Element s = (Element) services.item(i);
                String type = text(s, "serviceType");
                String control = text(s, "controlURL");
                if (!type.isEmpty() && !control.isEmpty())
                    controls.put(type, new URL(baseUrl, control));
            }
            String name = text(root, "friendlyName");
            String udn = text(root, "UDN");
            return new Device(udn.isEmpty() ? location : udn, name.isEmpty() ? location : name, controls,
                    SystemClock.uptimeMillis() + maxAge * 1000L);
        } catch (Exception e) {
            Log.w(TAG, "description " + location + " " + e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /** Text of the first element of that name under e (the root device's comes first). */
    private static String text(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }
}
