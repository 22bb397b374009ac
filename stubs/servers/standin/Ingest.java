// Stand-in for the live-upload ingest servers (live.example / stream.service.example /
// stream.tvrelay.example on TCP 1936, and RTMP's 1935): accepts connections and counts the
// bytes that arrive. It plays and forwards nothing.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class Ingest {
    public static final int TCP_PORT = 1936, RTMP_PORT = 1935;
    /** Bytes received on all connections, and connections accepted. */
    public static final AtomicLong bytes = new AtomicLong();
    public static final AtomicInteger connections = new AtomicInteger();
    /** The port the latest connection came in on. */
    public static volatile int lastPort;
    private static ServerSocket tcp, rtmp;
    private static final java.util.Set<Socket> open = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static synchronized void start() throws IOException {
        if (tcp != null) return;
        tcp = listen(TCP_PORT);
        rtmp = listen(RTMP_PORT);
    }

    public static synchronized void stop() {
        for (ServerSocket s : new ServerSocket[]{tcp, rtmp}) {
            try {
                if (s != null) s.close();
            } catch (IOException ignored) {
            }
        }
        for (Socket c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        tcp = rtmp = null;
    }

    private static ServerSocket listen(int port) throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Servers.daemon("ingest", () -> {
            while (!ss.isClosed()) {
                try {
                    // Each connection is only read and nothing is ever written back. A real RTMP
                    // server answers the client's C0/C1 handshake with S0/S1/S2, so a client
                    // waiting for that reply stalls here.
                    final Socket c = ss.accept();
                    connections.incrementAndGet();
                    lastPort = port;
                    open.add(c);
                    Servers.daemon("ingest-conn", () -> {
                        byte[] b = new byte[16384];
                        try (Socket s = c; InputStream in = s.getInputStream()) {
                            for (int n; (n = in.read(b)) > 0; ) bytes.addAndGet(n);
                        } catch (IOException ignored) {
                        }
                        open.remove(c);
                    });
                } catch (IOException e) {
                    if (ss.isClosed()) return;
                }
            }
        });
        return ss;
    }
}
