// Starts and stops the outside-server stand-ins on loopback (not the box, not the BLE box):
// Cloud (HTTP 80), LogSink (UDP 56789), BarrageRelay (TCP 6261), Signal (UDP 5053, and
// a relay agent per sharer), Stun (127.0.0.1/127.0.0.2 x 3478/3479), Xtream (HTTP 8080), DlnaRenderer (SSDP 1900,
// HTTP 49152) and Ingest (TCP 1936, 1935). Used by the tests and by the README's start command.
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class Servers {
    private static boolean started;

    public static synchronized void startAll() throws IOException {
        if (started) return;
        try {
            Cloud.start();
            LogSink.start();
            BarrageRelay.start();
            Signal.start();
            Stun.start();
            Xtream.start();
            DlnaRenderer.start();
            Ingest.start();
        } catch (IOException e) {
            stopAll();
            throw e;
        }
        started = true;
    }

    public static synchronized void stopAll() {
        Cloud.stop();
        LogSink.stop();
        BarrageRelay.stop();
        Signal.stop();
        Stun.stop();
        Xtream.stop();
        DlnaRenderer.stop();
        Ingest.stop();
        started = false;
    }

    /** Runs the stand-ins until the process is killed. */
    public static void main(String[] args) throws Exception {
        startAll();
        Thread.currentThread().join();
    }

    /** A started HTTP server on 127.0.0.1:port, handler running on daemon threads named name. */
    static HttpServer http(int port, String name, HttpHandler handler) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", handler);
        s.start();
        return s;
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
