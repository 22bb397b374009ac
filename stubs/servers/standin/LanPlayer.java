// Stand-in for another player on the LAN (a device; plain stand-in): it restreams a channel as the
// app does, over HTTP as paced MPEG-TS (TsGen's) at URL (127.0.0.3, port 21324: the app's own
// 21314 is taken on this one machine), announces it with FDDP player notifies (type 4: name, url,
// status 1, timeout) from 127.0.0.3 every 2 s and on every search, and records the restreams
// other players announce (url -> name), as the app's own. shareP2P() shares that channel over P2P
// the way a player behind a NAT does, through the signalling server's relay agent. Tests that
// want another player on the LAN call start() (once per JVM; shareP2P() needs no start()).
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LanPlayer {
    public static final String IP = "127.0.0.3", NAME = "Neighbour Channel";
    public static final int PORT = 21324;
    public static final String URL = "http://" + IP + ":" + PORT + "/stream";
    /** Restreams announced by other players (status playing): url -> channel name. */
    public static final Map<String, String> announced = new ConcurrentHashMap<>();
    /** Bytes of the restream sent to clients. */
    public static final AtomicLong served = new AtomicLong();
    private static final byte[] ID = "lanplayer-000001".getBytes(StandardCharsets.US_ASCII);
    private static boolean started;

    public static synchronized void start() throws IOException {
        if (started) return;
        final ServerSocket h = new ServerSocket();
        h.setReuseAddress(true);
        h.bind(new InetSocketAddress(IP, PORT));
        Servers.daemon("lanplayer-http", () -> {
            while (!h.isClosed()) {
                try {
                    Socket c = h.accept();
                    Servers.daemon("lanplayer-client", () -> serve(c));
                } catch (IOException e) {
                    if (h.isClosed()) return;
                }
            }
        });
        final DatagramSocket o = new DatagramSocket(new InetSocketAddress(IP, 0));
        final MulticastSocket m = new MulticastSocket(6667);
        m.setSoTimeout(500);
        m.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 6667),
                NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        started = true;
        Servers.daemon("lanplayer-fddp", () -> {
            byte[] b = new byte[1024];
            long last = 0;
            while (!m.isClosed()) {
                boolean search = false;
                try {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    m.receive(p);
                    search = p.getLength() >= 1 && b[0] == 1;
                    if (p.getLength() >= 21 && b[0] == 0 && (b[2] & 4) != 0 && !Arrays.equals(Arrays.copyOfRange(b, 3, 19), ID))
                        record(b, p.getLength());
                } catch (SocketTimeoutException e) {
                    // periodic notify below
                } catch (IOException e) {
                    if (m.isClosed()) return;
                }
                try {
                    if (search || System.currentTimeMillis() - last > 2000) {
                        byte[] n = notifyMsg();
                        o.send(new DatagramPacket(n, n.length, InetAddress.getByName("239.255.255.250"), 6667));
                        last = System.currentTimeMillis();
                    }
                } catch (IOException e) {
                    if (o.isClosed()) return;
                }
            }
        });
    }

    private static void serve(Socket c) {
        TsGen g = new TsGen(2001, 9, 9, 0x1F0, 0x200, 0x201, 0x202, 0x203, 0x200, false, NAME, "Neighbour");
        try (Socket s = c) {
            s.getInputStream().read(new byte[4096]); // the request; any path gets the stream
            OutputStream os = s.getOutputStream();
            os.write("HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            long t0 = System.currentTimeMillis();
            for (long n = 1; ; n++) {
                byte[] b = g.next(System.currentTimeMillis());
                os.write(b);
                os.flush();
                served.addAndGet(b.length);
                Thread.sleep(Math.max(0, t0 + n * TsGen.TICK_MS - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException ignored) { // the client left
        }
    }

    /**
     * Asks the signalling server for its agent (GetPSAgent), registers the channel and itself as
     * its peer under the agent's address (RegChannel, RegPeer), then streams to the agent in
     * datagrams of seven TS packets. Returns the channel id.
     */
    public static synchronized int shareP2P() throws Exception {
        final DatagramSocket sig = new DatagramSocket(new InetSocketAddress(IP, 0));
        sig.setSoTimeout(3000);
        JSONArray agent = ask(sig, new JSONObject().put("msg", "GetPSAgent")).getJSONArray("agent");
        String from = agent.getString(0);
        int ch = ask(sig, new JSONObject().put("msg", "RegChannel").put("from", from).put("name", NAME)).getInt("channel");
        ask(sig, new JSONObject().put("msg", "RegPeer").put("from", from)
                .put("inf", new JSONArray().put("PB").put(IP + ":" + sig.getLocalPort()).put(from).put(ch)));
        String[] to = agent.getString(1).split(":");
        final InetSocketAddress dst = new InetSocketAddress(to[0], Integer.parseInt(to[1]));
        Servers.daemon("lanplayer-p2p", () -> {
            TsGen g = new TsGen(2001, 9, 9, 0x1F0, 0x200, 0x201, 0x202, 0x203, 0x200, false, NAME, "Neighbour");
            long t0 = System.currentTimeMillis();
            try (DatagramSocket s = sig) {
                for (long n = 1; ; n++) {
                    byte[] b = g.next(System.currentTimeMillis());
                    for (int i = 0; i < b.length; i += 7 * 188)
                        s.send(new DatagramPacket(b, i, Math.min(7 * 188, b.length - i), dst));
                    Thread.sleep(Math.max(0, t0 + n * TsGen.TICK_MS - System.currentTimeMillis()));
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        return ch;
    }

    private static JSONObject ask(DatagramSocket s, JSONObject req) throws Exception {
        byte[] d = req.put("seq", System.nanoTime() & 0xFFFFFF).toString().getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(d, d.length, new InetSocketAddress("127.0.0.1", Signal.PORT)));
        byte[] b = new byte[2048];
        DatagramPacket p = new DatagramPacket(b, b.length);
        s.receive(p);
        JSONObject r = new JSONObject(new String(b, 0, p.getLength(), StandardCharsets.UTF_8));
        if (!r.getString("error").isEmpty()) throw new IOException(req.getString("msg") + ": " + r.getString("error"));
        return r;
    }

    /** Reads the name (tag 0), url (1) and status (6) fields of a player notify. */
    private static void record(byte[] d, int n) {
        int len = Math.min(((d[19] & 0xFF) << 8) | (d[20] & 0xFF), n - 21);
        String name = "", url = "";
        int status = 0;
        for (int p = 21; p + 2 <= 21 + len; p += 2 + (d[p + 1] & 0xFF)) {
            int tag = d[p], fl = d[p + 1] & 0xFF;
            if (p + 2 + fl > 21 + len) break;
            String v = new String(d, p + 2, Math.max(0, fl - 1), StandardCharsets.UTF_8);
            if (tag == 0) name = v;
            else if (tag == 1) url = v;
            else if (tag == 6 && fl > 0) status = d[p + 2];
        }
        if (url.isEmpty()) return;
        if (status == 1) announced.put(url, name);
        else announced.remove(url);
    }

    private static byte[] notifyMsg() {
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8), url = URL.getBytes(StandardCharsets.US_ASCII);
        int len = 3 + name.length + 3 + url.length + 3 + 3;
        byte[] m = new byte[21 + len];
        m[1] = (byte) System.nanoTime();
        m[2] = 4;
        System.arraycopy(ID, 0, m, 3, 16);
        m[19] = (byte) (len >> 8);
        m[20] = (byte) len;
        int p = 21;
        for (byte[][] f : new byte[][][]{{{0}, name}, {{1}, url}}) {
            m[p] = f[0][0];
            m[p + 1] = (byte) (f[1].length + 1);
            System.arraycopy(f[1], 0, m, p + 2, f[1].length);
            p += 3 + f[1].length;
        }
        m[p] = 6;
        m[p + 1] = 1;
        m[p + 2] = 1;
        m[p + 3] = 3;
        m[p + 4] = 1;
        m[p + 5] = 10;
        return m;
    }
}
