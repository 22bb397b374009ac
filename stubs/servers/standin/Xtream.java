// Stand-in for an Xtream-Codes IPTV panel (the URL the user types in DialogXtreamConfig; here
// http://127.0.0.1:8080): a small working player_api.php (user check with user_info.auth and
// exp_date in epoch seconds, get_live_categories, get_vod_categories, get_live_streams,
// get_vod_streams with optional category_id) and the streams it lists at
// /live/<user>/<password>/<id>.ts (endless, real time) and /movie/<user>/<password>/<id>.<ext>
// (10 s, whole). Wrong credentials get auth 0 and no streams.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Xtream {
    public static final int PORT = 8080;
    public static volatile String user = "demo", password = "demo";
    /** Account expiry, epoch seconds. */
    public static volatile long expDate = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
    /** Categories {id, name}; streams {id, name, category id}. */
    public static final List<String[]> liveCategories = new CopyOnWriteArrayList<>(), vodCategories = new CopyOnWriteArrayList<>();
    public static final List<String[]> liveStreams = new CopyOnWriteArrayList<>(), vodStreams = new CopyOnWriteArrayList<>();
    /** Paths of the streams served, in order. */
    public static final List<String> streamed = new CopyOnWriteArrayList<>();
    private static final Pattern STREAM = Pattern.compile("/(live|movie)/([^/]+)/([^/]+)/(\\d+)\\.(\\w+)");
    private static HttpServer server;
    private static volatile boolean running;

    static {
        liveCategories.add(new String[]{"1", "News"});
        liveCategories.add(new String[]{"2", "Sports"});
        vodCategories.add(new String[]{"10", "Movies"});
        liveStreams.add(new String[]{"1", "News One", "1"});
        liveStreams.add(new String[]{"2", "News Two", "1"});
        liveStreams.add(new String[]{"3", "Sports One", "2"});
        vodStreams.add(new String[]{"101", "Movie One", "10"});
        vodStreams.add(new String[]{"102", "Movie Two", "10"});
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        running = true;
        server = Servers.http(PORT, "xtream-http", Xtream::handle);
    }

    public static synchronized void stop() {
        running = false;
        if (server != null) server.stop(0);
        server = null;
    }

    private static boolean auth(String u, String p) {
        return user.equals(u) && password.equals(p);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("/player_api.php".equals(path)) {
                Map<String, String> q = Cloud.query(ex);
                Cloud.reply(ex, 200, "application/json", api(q).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher m = STREAM.matcher(path);
            if (!m.matches() || !auth(m.group(2), m.group(3)) || find(m.group(1).equals("live") ? liveStreams : vodStreams, m.group(4)) == null) {
                Cloud.reply(ex, m.matches() ? 401 : 404, "text/plain", new byte[0]);
                return;
            }
            streamed.add(path);
            if (m.group(1).equals("movie")) {
                Cloud.reply(ex, 200, "video/mp2t", Ts.bytes(250));
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream o = ex.getResponseBody()) {
                Ts.stream(o, 0, true, () -> running);
            }
        } catch (IOException e) {
            ex.close();
        } catch (Exception e) {
            Cloud.reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String api(Map<String, String> q) throws Exception {
        if (!auth(q.get("username"), q.get("password"))) {
            return new JSONObject().put("user_info", new JSONObject().put("auth", 0)).toString();
        }
        String action = q.getOrDefault("action", "");
        String cat = q.get("category_id");
        JSONArray a = new JSONArray();
        switch (action) {
            case "":
                // active_cons is fixed at "0" even while streams are open, whereas a real panel
                // reports the account's current connection count there.
                return new JSONObject()
                        .put("user_info", new JSONObject().put("username", user).put("password", password).put("message", "")
                                .put("auth", 1).put("status", "Active").put("exp_date", String.valueOf(expDate)).put("is_trial", "0")
                                .put("active_cons", "0").put("created_at", String.valueOf(expDate - 365L * 24 * 3600))
                                .put("max_connections", "1").put("allowed_output_formats", new JSONArray().put("ts")))
                        .put("server_info", new JSONObject().put("url", "127.0.0.1").put("port", String.valueOf(PORT))
                                .put("server_protocol", "http").put("timestamp_now", System.currentTimeMillis() / 1000))
                        .toString();
            case "get_live_categories":
            case "get_vod_categories":
                for (String[] c : action.contains("live") ? liveCategories : vodCategories) {
                    a.put(new JSONObject().put("category_id", c[0]).put("category_name", c[1]).put("parent_id", 0));
                }
                return a.toString();
            case "get_live_streams":
            case "get_vod_streams": {
                boolean isLive = action.contains("live");
                int num = 0;
                for (String[] s : isLive ? liveStreams : vodStreams) {
                    if (cat != null && !cat.equals(s[2])) continue;
                    // Each entry has fewer fields than a real panel sends; for example, live
                    // streams here lack epg_channel_id and tv_archive.
                    JSONObject o = new JSONObject().put("num", ++num).put("name", s[1]).put("stream_type", isLive ? "live" : "movie")
                            .put("stream_id", Integer.parseInt(s[0])).put("stream_icon", "").put("category_id", s[2]).put("added", "0");
                    if (!isLive) o.put("container_extension", "ts");
                    a.put(o);
                }
                return a.toString();
            }
            default:
                return a.toString();
        }
    }

    private static String[] find(List<String[]> list, String id) {
        for (String[] s : list) if (s[0].equals(id)) return s;
        return null;
    }
}
