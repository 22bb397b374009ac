// Stand-in for the maker's log sink (api.streamlog.example, UDP 56789): receives the batched
// logcat lines LogcatFileManager streams and keeps them.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LogSink {
    public static final int PORT = 56789;
    /** Every non-empty line received, oldest first (at most 10000 kept). */
    public static final List<String> lines = new CopyOnWriteArrayList<>();
    private static DatagramSocket sock;

    public static synchronized void start() throws IOException {
        if (sock != null) return;
        final DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        sock = s;
        Servers.daemon("logsink", () -> {
            byte[] b = new byte[2048];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    s.receive(p);
                    for (String l : new String(b, 0, p.getLength(), StandardCharsets.UTF_8).split("\n")) {
                        if (!l.isEmpty()) lines.add(l);
                    }
                    while (lines.size() > 10000) lines.remove(0);
                } catch (IOException e) {
                    if (s.isClosed()) return;
                }
            }
        });
    }

    public static synchronized void stop() {
        if (sock != null) sock.close();
        sock = null;
    }
}
