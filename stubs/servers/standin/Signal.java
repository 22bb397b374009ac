// Stand-in for the maker's P2P signalling server (api.service.example:5053, one JSON object per
// UDP datagram, answered with the same "msg" and "seq" plus "error" ("" = ok)): GetPSAgent,
// RegChannel, RegPeer, GetChannel, GetBootStrap, UnRegPeer, UnRegChannel, keeping channels and
// peers in memory. On a bootstrap it sends {"msg":"UDPPunch","peer":caller} to the chosen peer's
// control address (the app hands it on to its pstreamer). Each GetPSAgent opens a relay agent of
// its own, two UDP ports on 127.0.0.1: the stream comes in on the second and goes to the peers
// that joined on the first with the pstreamer stand-in's "\0PSJOIN" datagram.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Signal {
    public static final int PORT = 5053;

    public static final class Channel {
        public final int id;
        public final String name, from;

        Channel(int id, String name, String from) {
            this.id = id;
            this.name = name;
            this.from = from;
        }
    }

    public static final class Peer {
        /** from = the peer's public ip:port; control = its signalling socket; wan = where it streams. */
        public final String from, nat, control, wan;
        public final int channel;

        Peer(String from, String nat, String control, String wan, int channel) {
            this.from = from;
            this.nat = nat;
            this.control = control;
            this.wan = wan;
            this.channel = channel;
        }
    }

    private static final Map<Integer, Channel> chans = new LinkedHashMap<>();
    private static final Map<String, Peer> peerMap = new LinkedHashMap<>();
    private static int nextId = 1;
    /** Every request received, as text. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    public static final AtomicLong agentBytes = new AtomicLong();
    private static DatagramSocket sock;
    private static final List<DatagramSocket> agents = new CopyOnWriteArrayList<>();

    public static List<Channel> channels() {
        synchronized (chans) {
            return new ArrayList<>(chans.values());
        }
    }

    public static List<Peer> peers() {
        synchronized (chans) {
            return new ArrayList<>(peerMap.values());
        }
    }

    public static synchronized void start() throws IOException {
        if (sock != null) return;
        InetAddress lo = InetAddress.getLoopbackAddress();
        sock = new DatagramSocket(new InetSocketAddress(lo, PORT));
        final DatagramSocket s = sock;
        Servers.daemon("signal", () -> {
            byte[] b = new byte[2048];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    s.receive(p);
                    String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    requests.add(text);
                    String[] punch = new String[3];
                    byte[] r = answer(text, punch).getBytes(StandardCharsets.UTF_8);
                    s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                    if (punch[0] != null) punch(s, punch, p.getSocketAddress());
                } catch (Exception e) {
                    if (s.isClosed()) return;
                }
            }
        });
    }

    /** A relay agent: returns {the address peers join, the address the stream comes in on}. */
    static String[] agent() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        final DatagramSocket in = new DatagramSocket(new InetSocketAddress(lo, 0));
        final DatagramSocket out = new DatagramSocket(new InetSocketAddress(lo, 0));
        agents.add(in);
        agents.add(out);
        final Map<SocketAddress, Long> agentPeers = new LinkedHashMap<>();
        Servers.daemon("agent-out", () -> { // peers join the agent here
            byte[] b = new byte[2048];
            while (!out.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    out.receive(p);
                    if (p.getLength() >= 3 && b[0] == 0 && b[1] == 'P' && b[2] == 'S') {
                        synchronized (agentPeers) {
                            agentPeers.put(p.getSocketAddress(), System.currentTimeMillis());
                        }
                    }
                } catch (IOException e) {
                    if (out.isClosed()) return;
                }
            }
        });
        Servers.daemon("agent-in", () -> { // the live stream arrives here and goes to every peer
            byte[] b = new byte[65536];
            while (!in.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    in.receive(p);
                    agentBytes.addAndGet(p.getLength());
                    List<SocketAddress> to = new ArrayList<>();
                    synchronized (agentPeers) {
                        agentPeers.values().removeIf(t -> System.currentTimeMillis() - t > 15000);
                        to.addAll(agentPeers.keySet());
                    }
                    for (SocketAddress a : to) out.send(new DatagramPacket(b, p.getLength(), a));
                } catch (IOException e) {
                    if (in.isClosed()) return;
                }
            }
        });
        return new String[]{"127.0.0.1:" + out.getLocalPort(), "127.0.0.1:" + in.getLocalPort()};
    }

    public static synchronized void stop() {
        if (sock != null) sock.close();
        for (DatagramSocket d : agents) d.close();
        agents.clear();
        sock = null;
    }

    /** punch gets {control address, caller, channel} when a peer should be told of a caller. */
    static String answer(String text, String[] punch) throws Exception {
        JSONObject r = new JSONObject(text);
        String msg = r.getString("msg");
        JSONObject a = new JSONObject().put("msg", msg).put("seq", r.get("seq"));
        String error = "";
        synchronized (chans) {
            switch (msg) {
                case "GetPSAgent":
                    a.put("agent", new JSONArray(agent()));
                    break;
                case "RegChannel": {
                    int id = nextId++;
                    chans.put(id, new Channel(id, r.optString("name", "P2P " + id), r.getString("from")));
                    a.put("channel", id);
                    break;
                }
                case "RegPeer": {
                    JSONArray inf = r.getJSONArray("inf");
                    int ch = inf.getInt(3);
                    if (!chans.containsKey(ch)) {
                        error = "Invalid channel";
                    } else {
                        String from = r.getString("from");
                        peerMap.put(from, new Peer(from, inf.getString(0), inf.getString(1), inf.getString(2), ch));
                    }
                    break;
                }
                case "GetChannel": {
                    Channel c = chans.get(r.getInt("channel"));
                    if (c == null) {
                        error = "Invalid channel";
                        a.put("peers", 0);
                    } else {
                        int n = 0;
                        for (Peer p : peerMap.values()) if (p.channel == c.id && !p.from.equals(c.from)) n++;
                        a.put("peers", n).put("name", c.name);
                    }
                    break;
                }
                case "GetBootStrap": {
                    Channel c = chans.get(r.getInt("channel"));
                    String from = r.getString("from");
                    Peer pick = null;
                    if (c == null) {
                        error = "Invalid channel";
                    } else {
                        for (Peer p : peerMap.values()) {
                            if (p.channel != c.id || p.from.equals(from)) continue;
                            if (pick == null || p.from.equals(c.from)) pick = p;
                        }
                        if (pick == null) error = "No peer";
                    }
                    if (pick != null) {
                        a.put("peer", pick.wan);
                        punch[0] = pick.control;
                        punch[1] = from;
                        punch[2] = String.valueOf(c.id);
                    }
                    break;
                }
                case "UnRegPeer":
                    peerMap.remove(r.getString("from"));
                    break;
                case "UnRegChannel": {
                    int ch = r.getInt("channel");
                    if (chans.remove(ch) == null) error = "Invalid channel";
                    peerMap.values().removeIf(p -> p.channel == ch);
                    break;
                }
                default:
                    error = "Unknown msg";
            }
        }
        return a.put("error", error).toString();
    }

    /** Sent after the reply, and not to the caller's own socket (the app would drop its pending request). */
    private static void punch(DatagramSocket s, String[] punch, SocketAddress caller) {
        try {
            String[] hp = punch[0].split(":");
            InetSocketAddress to = new InetSocketAddress(hp[0], Integer.parseInt(hp[1]));
            if (to.equals(caller)) return;
            byte[] d = new JSONObject().put("msg", "UDPPunch").put("seq", 0).put("peer", punch[1])
                    .put("channel", Integer.parseInt(punch[2])).toString().getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(d, d.length, to));
        } catch (Exception ignored) { // no usable control address: the caller's own join still works
        }
    }
}
