// Stand-in for the maker's barrage (comment) relay (api.service.example, TCP 6261): clients write
// back-to-back JSON objects as BarrageManager does ({"type":"msg",...} comments and
// {"type":"channel",...} keep-alive reports); each "msg" object is relayed unchanged to every
// other connected client, which keeps those of its own room/channel as BarrageManager does.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class BarrageRelay {
    public static final int PORT = 6261;
    /** Every "msg" object received, and every "channel" report received, as sent. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();
    public static final List<String> channelReports = new CopyOnWriteArrayList<>();
    private static final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private static ServerSocket server;

    public static int clientCount() {
        return clients.size();
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        server = ss;
        Servers.daemon("barrage", () -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    clients.add(c);
                    Servers.daemon("barrage-client", () -> serve(c));
                } catch (IOException e) {
                    if (ss.isClosed()) return;
                }
            }
        });
    }

    public static synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        server = null;
        for (Socket c : clients) close(c);
    }

    private static void serve(Socket c) {
        byte[] acc = new byte[0], b = new byte[4096];
        try (InputStream in = c.getInputStream()) {
            for (int n; (n = in.read(b)) > 0; ) {
                acc = java.util.Arrays.copyOf(acc, acc.length + n);
                System.arraycopy(b, 0, acc, acc.length - n, n);
                for (int[] cut; (cut = next(acc)) != null; ) {
                    String obj = new String(acc, cut[0], cut[1] - cut[0], StandardCharsets.UTF_8);
                    acc = java.util.Arrays.copyOfRange(acc, cut[1], acc.length);
                    String type;
                    try {
                        type = new JSONObject(obj).optString("type");
                    } catch (Exception e) {
                        continue;
                    }
                    if ("channel".equals(type)) channelReports.add(obj);
                    if ("msg".equals(type)) relay(c, obj);
                }
            }
        } catch (IOException ignored) {
        }
        close(c);
    }

    private static void relay(Socket from, String obj) {
        messages.add(obj);
        byte[] out = obj.getBytes(StandardCharsets.UTF_8);
        for (Socket o : clients) {
            if (o == from) continue;
            try {
                synchronized (o) {
                    OutputStream os = o.getOutputStream();
                    os.write(out);
                    os.flush();
                }
            } catch (IOException e) {
                close(o);
            }
        }
    }

    /** {start, end} of the first complete top-level JSON object in d (brace depth outside strings), or null. */
    static int[] next(byte[] d) {
        int depth = 0, start = -1;
        boolean str = false, esc = false;
        for (int i = 0; i < d.length; i++) {
            byte ch = d[i];
            if (str) {
                if (esc) esc = false;
                else if (ch == '\\') esc = true;
                else if (ch == '"') str = false;
            } else if (ch == '"' && depth > 0) {
                str = true;
            } else if (ch == '{') {
                if (depth++ == 0) start = i;
            } else if (ch == '}' && depth > 0 && --depth == 0) {
                return new int[]{start, i + 1};
            }
        }
        return start < 0 && d.length > 0 ? new int[]{d.length, d.length} : null; // junk only: drop it
    }

    private static void close(Socket c) {
        clients.remove(c);
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
