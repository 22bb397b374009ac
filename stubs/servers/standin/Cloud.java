// Stand-in for the maker's cloud (api.service.example, api.cloud-service.example,
// api.stbservice.example, api.media-host.example, api.share-host.example, backup.example,
// stream.service.example, www.welcome-site.example): ONE plain HTTP server on 127.0.0.1:80 with
// dvbpinfo (XML), the welcome image, the app/firmware update files, dvbplive/dvbpvod (channel
// JSON) and their streams and folders, dvbpscam (the channels its softcam service descrambles),
// dvbpcs and dxs uploads, dvbpipq (per-host info), dvbpusi (share list, luck, share codes) and
// challenge, the per-box key, an activation check that ALWAYS refuses. Answers are computed from
// the small in-memory state below.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Cloud {
    public static final int PORT = 80;
    public static final String BASE = "http://api.service.example";

    /** One row of the dvbplive / dvbpvod lists; player: 0 browser, 1 play, 2 P2P, 3 folder, 99 label. */
    public static final class Entry {
        public final String channel, url;
        public final int player;

        public Entry(String channel, String url, int player) {
            this.channel = channel;
            this.url = url;
            this.player = player;
        }
    }

    /** A box the cloud knows (by token), as dvbpipq and dvbpusi see it. */
    public static final class Host {
        public String token, sn, ip = "127.0.0.1", ip6 = "", port = "8875", name, wkey = "", stoken = "", loc = "Loopback";
        public boolean share;
    }

    public static final List<Entry> live = new CopyOnWriteArrayList<>();
    public static final List<Entry> vod = new CopyOnWriteArrayList<>();
    /** The channels (longitude, frequency, service id) the softcam service descrambles (dvbpscam). */
    public static final List<int[]> scam = new CopyOnWriteArrayList<>(java.util.Arrays.asList(
            new int[]{192, 11361, 1101}, new int[]{192, 11361, 1102}, new int[]{130, 11623, 2101}));
    public static final Map<String, Host> hosts = new LinkedHashMap<>();
    /** share code -> the JSON the owner uploaded with "usd=". */
    public static final Map<String, String> shares = new LinkedHashMap<>();
    /** Versions dvbpinfo offers: by default the app's (4.9) and the box stand-in's, so no update is pending. */
    public static volatile String appVersion = "4.9", boxVersion = "20230601";
    /** Whether dvbpinfo has its tunnel section. */
    public static volatile boolean tunnel = true;
    public static final byte[] welcomeImage = png(96, 54, 0x1E64C8);
    public static final byte[] apk = "stand-in apk".getBytes(StandardCharsets.UTF_8);
    public static final byte[] firmware = "stand-in box firmware".getBytes(StandardCharsets.UTF_8);
    /** Last dvbpcs body as posted, and its channel list decoded (null if not decodable). */
    public static volatile String lastCsBody, lastChannelList;
    /** Last dxs (Xtream credential backup) body as posted, and its base64-decoded record. */
    public static volatile String lastDxsBody;
    public static volatile byte[] lastDxs;
    /** Paths of the live/VOD streams served, in order. */
    public static final List<String> streamed = new CopyOnWriteArrayList<>();
    public static final AtomicInteger challengeRequests = new AtomicInteger();

    private static HttpServer server;
    private static volatile boolean running;
    private static final Random rnd = new Random();

    static {
        live.add(new Entry("Cloud live", "http://256.256.256.256", 99));
        live.add(new Entry("Cloud News", "http://stream.service.example/live/1.ts", 1));
        live.add(new Entry("Cloud Sports", "http://stream.service.example/live/2.ts", 1));
        live.add(new Entry("More live", BASE + "/live/list.m3u", 3));
        live.add(new Entry("Web page", "http://www.welcome-site.example/", 0));
        vod.add(new Entry("Cloud VOD", "http://256.256.256.256", 99));
        vod.add(new Entry("Cloud Movie", BASE + "/vod/1.ts", 1));
        vod.add(new Entry("Cloud Series", BASE + "/vod/2.ts", 1));
        vod.add(new Entry("More VOD", BASE + "/vod/list.m3u", 3));
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        running = true;
        server = Servers.http(PORT, "cloud-http", Cloud::handle);
    }

    public static synchronized void stop() {
        running = false;
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            switch (path) {
                case "/dvbpinfo": reply(ex, 200, "text/xml", info().getBytes(StandardCharsets.UTF_8)); return;
                case "/welcome.png": reply(ex, 200, "image/png", welcomeImage); return;
                case "/app/dvbplayer.apk": reply(ex, 200, "application/vnd.android.package-archive", apk); return;
                case "/": reply(ex, 200, "text/html", "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8)); return;
                case "/dvbplive": reply(ex, 200, "application/json", list(live, true)); return;
                case "/dvbpvod": reply(ex, 200, "application/json", list(vod, false)); return;
                case "/dvbpscam": reply(ex, 200, "application/json", scamList()); return;
                case "/live/list.m3u": reply(ex, 200, "audio/x-mpegurl", m3u(live)); return;
                case "/vod/list.m3u": reply(ex, 200, "audio/x-mpegurl", m3u(vod)); return;
                case "/challenge": // activation check: never hands out a key
                    challengeRequests.incrementAndGet();
                    reply(ex, 403, "text/plain", new byte[0]);
                    return;
                case "/dvbpcs": {
                    String b = new String(body(ex), StandardCharsets.UTF_8);
                    lastCsBody = b;
                    lastChannelList = decodeUpload(b);
                    reply(ex, 200, "text/plain", "ok".getBytes());
                    return;
                }
                case "/dxs": {
                    String b = new String(body(ex), StandardCharsets.UTF_8);
                    lastDxsBody = b;
                    lastDxs = b.startsWith("data=") ? Base64.getDecoder().decode(URLDecoder.decode(b.substring(5), "UTF-8")) : null;
                    reply(ex, 200, "text/plain", "ok".getBytes());
                    return;
                }
                case "/dvbpipq": hostInfo(ex, q); return;
                case "/dvbpusi": share(ex, q); return;
                default:
                    if (path.matches("/fw/box-\\d+\\.bin")) { // the firmware, named by the version it brings
                        reply(ex, 200, "application/octet-stream", firmware);
                        return;
                    }
                    if (path.matches("/(live|vod)/\\d+\\.ts")) {
                        streamed.add(path);
                        if (!path.startsWith("/live/")) { // VOD: 10 s of stream, whole or from a byte (Range)
                            byte[] v = Ts.bytes(250);
                            String r = ex.getRequestHeaders().getFirst("Range");
                            int from = r != null && r.matches("bytes=\\d+-") ? Integer.parseInt(r.substring(6, r.length() - 1)) : 0;
                            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                            if (from >= v.length) {
                                ex.getResponseHeaders().set("Content-Range", "bytes */" + v.length);
                                reply(ex, 416, "text/plain", new byte[0]);
                            } else if (from <= 0) {
                                reply(ex, 200, "video/mp2t", v);
                            } else {
                                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (v.length - 1) + "/" + v.length);
                                reply(ex, 206, "video/mp2t", java.util.Arrays.copyOfRange(v, from, v.length));
                            }
                            return;
                        }
                        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
                        ex.sendResponseHeaders(200, 0);
                        try (OutputStream o = ex.getResponseBody()) {
                            Ts.stream(o, 0, true, () -> running);
                        }
                        return;
                    }
                    reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (IOException e) {
            ex.close();
        } catch (Exception e) {
            reply(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] scamList() throws org.json.JSONException {
        JSONArray a = new JSONArray();
        for (int[] c : scam) a.put(new JSONObject().put("longitude", c[0]).put("freq", c[1]).put("sid", c[2]));
        return new JSONObject().put("channels", a).toString().getBytes(StandardCharsets.UTF_8);
    }

    static String info() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<dvbpinfo>\n"
                + "<welcome><image>" + BASE + "/welcome.png</image><image_md5>" + md5(welcomeImage)
                + "</image_md5><url>http://www.welcome-site.example/</url></welcome>\n"
                + "<update><version>" + appVersion + "</version><md5>" + md5(apk) + "</md5><url>" + BASE
                + "/app/dvbplayer.apk</url><description>Version " + appVersion + " of the player.</description></update>\n"
                + "<box><ver>" + boxVersion + "</ver><md5>" + md5(firmware) + "</md5><url>" + BASE
                + "/fw/box-" + boxVersion + ".bin</url><dbreset>0</dbreset></box>\n"
                + (tunnel ? "<tunnel><ser>api.service.example:4443</ser><local>127.0.0.1:8875</local></tunnel>\n" : "")
                + "<pstream><stun>stun.ekiga.net:3478</stun><stun_s>stun.voipstunt.com:3478</stun_s>"
                + "<signal>api.service.example:" + Signal.PORT + "</signal><heartbeat>api.service.example:4842</heartbeat></pstream>\n"
                + "</dvbpinfo>\n";
    }

    private static byte[] list(List<Entry> entries, boolean withP2P) {
        JSONArray a = new JSONArray();
        try {
            for (Entry e : entries) a.put(new JSONObject().put("channel", e.channel).put("url", e.url).put("player", e.player));
            if (withP2P) {
                for (Signal.Channel c : Signal.channels()) {
                    a.put(new JSONObject().put("channel", c.name).put("url", String.valueOf(c.id)).put("player", 2));
                }
            }
            return new JSONObject().put("channels", a).toString().getBytes(StandardCharsets.UTF_8);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] m3u(List<Entry> entries) {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (Entry e : entries) {
            if (e.player == 1) b.append("#EXTINF:-1,").append(e.channel).append('\n').append(e.url).append('\n');
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void hostInfo(HttpExchange ex, Map<String, String> q) throws Exception {
        String token = q.get("token");
        if (token == null || token.isEmpty()) {
            reply(ex, 400, "text/plain", new byte[0]);
            return;
        }
        JSONObject o;
        synchronized (hosts) {
            Host h = hosts.get(token);
            if (h == null) {
                h = new Host();
                h.token = token;
                hosts.put(token, h);
            }
            String sn = q.containsKey("sn") ? q.get("sn") : ex.getRequestHeaders().getFirst("sn");
            if (sn != null) h.sn = sn;
            if (h.name == null) h.name = "Box " + (h.sn != null ? h.sn : token).substring(0, Math.min(8, (h.sn != null ? h.sn : token).length()));
            if (q.containsKey("wkey")) h.wkey = q.get("wkey");
            if (q.containsKey("share")) h.share = "1".equals(q.get("share"));
            if (q.containsKey("stoken")) h.stoken = q.get("stoken");
            o = new JSONObject().put("ip", h.ip).put("ip6", h.ip6).put("port", h.port).put("name", h.name);
        }
        reply(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** dvbpusi answers are base64 of a 4-byte big-endian count/command followed by JSON. */
    private static void share(HttpExchange ex, Map<String, String> q) throws Exception {
        if ("POST".equals(ex.getRequestMethod())) { // "usd=" + base64(4 zero bytes + owner's JSON) -> new share code
            String b = new String(body(ex), StandardCharsets.UTF_8).trim();
            if (!b.startsWith("usd=")) {
                reply(ex, 400, "text/plain", new byte[0]);
                return;
            }
            b = b.substring(4);
            if (b.contains("%")) b = URLDecoder.decode(b, "UTF-8");
            byte[] d = Base64.getDecoder().decode(b);
            String json = new String(d, 4, d.length - 4, StandardCharsets.UTF_8);
            new JSONObject(json); // must be an object
            String code;
            synchronized (shares) {
                do {
                    code = "";
                    for (int i = 0; i < 8; i++) code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(rnd.nextInt(32));
                } while (shares.containsKey(code));
                shares.put(code, json);
            }
            reply(ex, 200, "text/plain", code.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String usi = q.getOrDefault("usi", "");
        List<Host> shared = new ArrayList<>();
        synchronized (hosts) {
            for (Host h : hosts.values()) if (h.share) shared.add(h);
        }
        if ("518876".equals(usi)) { // list of shared boxes, command 1
            JSONArray a = new JSONArray();
            for (Host h : shared) {
                a.put(new JSONObject().put("ip", h.ip).put("ip6", h.ip6).put("loc", h.loc).put("port", h.port)
                        .put("sn", h.sn != null ? h.sn : h.token).put("wkey", h.wkey).put("gtoken", h.stoken.isEmpty() ? h.token : h.stoken));
            }
            reply(ex, 200, "text/plain", frame(1, a.toString()));
        } else if ("518875".equals(usi)) { // "luck": one shared box picked at random
            if (shared.isEmpty()) {
                reply(ex, 404, "text/plain", new byte[0]);
                return;
            }
            Host h = shared.get(rnd.nextInt(shared.size()));
            reply(ex, 200, "text/plain", frame(0, new JSONObject().put("ip", h.ip).put("ip6", h.ip6).put("port", h.port)
                    .put("wkey", h.wkey).put("gtoken", h.stoken.isEmpty() ? h.token : h.stoken).toString()));
        } else { // redeem a share code
            String json;
            synchronized (shares) {
                json = shares.get(usi.trim().toUpperCase());
            }
            if (json == null) reply(ex, 404, "text/plain", new byte[0]);
            else reply(ex, 200, "text/plain", frame(0, json));
        }
    }

    private static byte[] frame(int cmd, String json) {
        byte[] j = json.getBytes(StandardCharsets.UTF_8);
        byte[] d = new byte[j.length + 4];
        d[0] = (byte) (cmd >> 24);
        d[1] = (byte) (cmd >> 16);
        d[2] = (byte) (cmd >> 8);
        d[3] = (byte) cmd;
        System.arraycopy(j, 0, d, 4, j.length);
        return Base64.getEncoder().encode(d);
    }

    /** "data=" + urlencoded base64 of the compressed list: tries zlib, then gzip, then plain. */
    static String decodeUpload(String b) {
        try {
            byte[] d = Base64.getDecoder().decode(URLDecoder.decode(b.startsWith("data=") ? b.substring(5) : b, "UTF-8"));
            for (int k = 0; k < 3; k++) {
                try (InputStream in = k == 0 ? new InflaterInputStream(new java.io.ByteArrayInputStream(d))
                        : k == 1 ? new GZIPInputStream(new java.io.ByteArrayInputStream(d)) : new java.io.ByteArrayInputStream(d)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // ---- small HTTP helpers shared by the other HTTP stand-ins ----

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            else if (!kv.isEmpty()) m.put(URLDecoder.decode(kv, "UTF-8"), "");
        }
        return m;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(data);
        }
    }

    public static String md5(byte[] d) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(d)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater z = new Deflater();
        z.setInput(raw.toByteArray());
        z.finish();
        byte[] buf = new byte[65536];
        int n = z.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
