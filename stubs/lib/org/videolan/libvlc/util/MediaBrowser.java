// Stand-in for the libVLC Android library (the maker's fork), written for this project:
// browses what a URI holds and finds UPnP servers on the LAN. browse() lists an M3U/M3U8
// playlist (http or file), a directory, or a UPnP ContentDirectory container (upnp:// URIs made
// here); discoverNetworkShares("upnp") sends an SSDP M-SEARCH and adds each server answering:
// a SAT>IP server as its channel list M3U (X_SATIPM3U), a media server as upnp://<description>.
// Results are reported on the main looper.
package org.videolan.libvlc.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaBrowser {
    private static final String TAG = "MediaBrowser";

    public interface EventListener {
        void onMediaAdded(int index, IMedia media);

        void onMediaRemoved(int index, IMedia media);

        void onBrowseEnd();
    }

    private final ILibVLC libVLC;
    private volatile EventListener listener;
    private final List<IMedia> list = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean released;

    public MediaBrowser(ILibVLC libVLC, EventListener listener) {
        this.libVLC = libVLC;
        this.listener = listener;
    }

    /**
     * The flags argument is ignored here, so a directory lists its hidden files whatever it asks
     * for. libVLC instead passes these flags, the MediaBrowser.Flag values such as Interact or
     * ShowHiddenFiles, on to its parsing of the URI.
     */
    public void browse(final Uri uri, int flags) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String u = uri.toString();
                try {
                    if (u.startsWith("upnp://")) {
                        browseUpnp(u.substring(7));
                    } else if ("file".equals(uri.getScheme()) && new File(uri.getPath()).isDirectory()) {
                        File[] files = new File(uri.getPath()).listFiles();
                        if (files != null) {
                            Arrays.sort(files);
                            for (File f : files) add(Uri.fromFile(f), f.getName(), false);
                        }
                    } else {
                        playlist(u, fetch(u, null, null));
                    }
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "browse " + u + ": " + e);
                }
                end();
            }
        }, "browse").start();
    }

    public void discoverNetworkShares(String serviceName) {
        // Here any service name other than "upnp" returns at once without discovering anything.
        // libVLC starts its discovery service of the given name.
        if (!"upnp".equals(serviceName)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String location : ssdpSearch()) {
                    try {
                        server(location);
                    } catch (IOException | RuntimeException e) {
                        Log.w(TAG, "upnp " + location + ": " + e);
                    }
                }
            }
        }, "discover").start();
    }

    public int getMediaCount() {
        synchronized (list) {
            return list.size();
        }
    }

    public IMedia getMediaAt(int index) {
        synchronized (list) {
            // An out-of-range index gives null in this stub. libVLC throws
            // IndexOutOfBoundsException instead, and returns a retained media that the caller must
            // release.
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }
    }

    public void release() {
        released = true;
        listener = null;
        synchronized (list) {
            list.clear();
        }
    }

    private void add(Uri uri, String title, final boolean unique) {
        if (released) return;
        final Media m = new Media(libVLC, uri);
        m.setMeta(IMedia.Meta.Title, title);
        handler.post(new Runnable() {
            @Override
            public void run() {
                int index;
                synchronized (list) {
                    if (released) return;
                    for (IMedia o : list) if (unique && o.getUri().equals(m.getUri())) return;
                    list.add(m);
                    index = list.size() - 1;
                }
                EventListener l = listener;
                if (l != null) l.onMediaAdded(index, m);
            }
        });
    }

    private void end() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null && !released) l.onBrowseEnd();
            }
        });
    }

    private static String fetch(String url, String soapAction, String body) throws IOException {
        if (url.startsWith("file:") || url.startsWith("/")) {
            return read(new FileInputStream(url.startsWith("/") ? url : Uri.parse(url).getPath()));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                c.setRequestProperty("SOAPACTION", "\"" + soapAction + "\"");
                OutputStream o = c.getOutputStream();
                o.write(body.getBytes("UTF-8"));
                o.close();
            }
            if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode());
            return read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
            return o.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // #EXTINF:<duration> [attributes],<title> followed by the entry's URL (relative ones resolved).
    private void playlist(String base, String text) throws IOException {
        if (!text.contains("#EXTM3U") && !text.contains("#EXTINF")) return;
        String title = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                int comma = line.lastIndexOf(',');
                title = comma >= 0 ? line.substring(comma + 1).trim() : null;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                String url = line.contains("://") ? line : new URL(new URL(base), line).toString();
                Uri u = Uri.parse(url);
                add(u, title != null ? title : u.getLastPathSegment() != null ? u.getLastPathSegment() : url, false);
                title = null;
            }
        }
    }

    private List<String> ssdpSearch() {
        Set<String> found = new LinkedHashSet<>();
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            s.setSoTimeout(500);
            InetAddress group = InetAddress.getByName("239.255.255.250");
            for (String st : new String[]{"urn:ses-com:device:SatIPServer:1", "urn:schemas-upnp-org:device:MediaServer:1"}) {
                byte[] q = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                        + st + "\r\n\r\n").getBytes("US-ASCII");
                s.send(new DatagramPacket(q, q.length, group, 1900));
            }
            long until = System.currentTimeMillis() + 3000;
            byte[] b = new byte[2048];
            while (System.currentTimeMillis() < until && !released) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                try {
                    s.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                Matcher m = Pattern.compile("(?im)^location:\\s*(\\S+)").matcher(new String(b, 0, p.getLength(), "US-ASCII"));
                if (m.find()) found.add(m.group(1));
            }
        } catch (IOException e) {
            Log.w(TAG, "ssdp " + e);
        } finally {
            if (s != null) s.close();
        }
        return new ArrayList<>(found);
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? unescape(m.group(1).trim()) : null;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private void server(String location) throws IOException {
        String xml = fetch(location, null, null);
        String name = tag(xml, "friendlyName");
        String m3u = tag(xml, "X_SATIPM3U");
        if (m3u != null) {
            add(Uri.parse(new URL(new URL(location), m3u).toString()), name, true);
        } else if (xml.contains("urn:schemas-upnp-org:service:ContentDirectory:")) {
            add(Uri.parse("upnp://" + location), name, true);
        }
    }

    // upnp://<description URL>[#<object id>]: lists the container's children (object 0 is the root).
    private void browseUpnp(String target) throws IOException {
        int hash = target.indexOf('#');
        String location = hash >= 0 ? target.substring(0, hash) : target;
        String object = hash >= 0 ? Uri.decode(target.substring(hash + 1)) : "0";
        String xml = fetch(location, null, null);
        Matcher svc = Pattern.compile("<service>(?:(?!</service>).)*ContentDirectory:1(?:(?!</service>).)*</service>", Pattern.DOTALL).matcher(xml);
        if (!svc.find()) return;
        String control = new URL(new URL(location), tag(svc.group(), "controlURL")).toString();
        String action = "urn:schemas-upnp-org:service:ContentDirectory:1";
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse xmlns:u=\"" + action + "\">"
                + "<ObjectID>" + object.replace("&", "&amp;").replace("<", "&lt;") + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
                + "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>"
                + "</u:Browse></s:Body></s:Envelope>";
        String didl = tag(fetch(control, action + "#Browse", body), "Result");
        if (didl == null) return;
        Matcher m = Pattern.compile("<(container|item)\\s([^>]*)>(.*?)</\\1>", Pattern.DOTALL).matcher(didl);
        while (m.find()) {
            String title = tag(m.group(3), "title");
            if (m.group(1).equals("container")) {
                Matcher id = Pattern.compile("\\bid=\"([^\"]*)\"").matcher(m.group(2));
                if (id.find()) add(Uri.parse("upnp://" + location + "#" + Uri.encode(unescape(id.group(1)))), title, false);
            } else {
                String res = tag(m.group(3), "res");
                if (res != null) add(Uri.parse(res), title, false);
            }
        }
    }
}
