// Stand-in for the libVLC Android library (the maker's fork), written for this project:
// the stream outputs a media's ":sout=" option names. The received stream is passed on as it
// came (no re-encoding, transcode parts are ignored): std{access=file} writes it to a file,
// std{access=http} serves it to HTTP clients on the given port, udp{dst} / std{access=udp}
// sends it in datagrams of seven TS packets.
package org.videolan.libvlc;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StreamOutput {
    private static final String TAG = "StreamOutput";
    private static final Pattern MODULE = Pattern.compile("\\b(std|standard|udp)\\{([^{}]*)\\}");
    private static final byte[] END = new byte[0];

    private final List<OutputStream> files = new ArrayList<>();
    private final List<HttpOut> servers = new ArrayList<>();
    private DatagramSocket udp;
    private final List<InetSocketAddress> udpDst = new ArrayList<>();
    private final byte[] udpBuf = new byte[7 * 188];
    private int udpLen;

    /** Null when the options name no output. */
    static StreamOutput fromOptions(List<String> options) {
        StreamOutput out = null;
        for (String opt : options) {
            if (!opt.startsWith(":sout=")) continue;
            Matcher m = MODULE.matcher(opt);
            while (m.find()) {
                String body = m.group(2);
                // The mux parameter is never read, so the received TS is passed on unchanged to
                // every output, while VLC's standard output muxes into whatever format mux= names.
                String access = "udp".equals(m.group(1)) ? "udp" : param(body, "access");
                int d = body.indexOf("dst=");
                if (access == null || d < 0) continue;
                String dst = body.substring(d + 4).replace("\"", "").trim();
                if (out == null) out = new StreamOutput();
                try {
                    out.add(access, dst);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "output " + access + " " + dst + ": " + e);
                }
            }
        }
        return out;
    }

    private static String param(String body, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=([a-z0-9]+)").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static InetSocketAddress address(String hostPort) {
        int c = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, c), Integer.parseInt(hostPort.substring(c + 1)));
    }

    private void add(String access, String dst) throws IOException {
        // An access value other than file, udp or one starting with http adds no output and logs
        // nothing, while VLC's standard output has further access modules.
        if (access.equals("file")) {
            files.add(new FileOutputStream(dst));
        } else if (access.equals("udp")) {
            if (udp == null) udp = new DatagramSocket();
            udpDst.add(address(dst));
        } else if (access.startsWith("http")) {
            // dst is host:port[/path]; the port is served on every address of this machine.
            int slash = dst.indexOf('/');
            String hostPort = slash >= 0 ? dst.substring(0, slash) : dst;
            int port = Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1));
            servers.add(new HttpOut(port, slash >= 0 ? dst.substring(slash) : null));
        }
    }

    synchronized void write(byte[] b, int off, int len) {
        for (OutputStream f : files) {
            try {
                f.write(b, off, len);
            } catch (IOException e) {
                Log.w(TAG, "file " + e);
            }
        }
        if (!servers.isEmpty()) {
            byte[] copy = new byte[len];
            System.arraycopy(b, off, copy, 0, len);
            for (HttpOut s : servers) s.send(copy);
        }
        for (int i = off; udp != null && i < off + len; ) {
            int n = Math.min(udpBuf.length - udpLen, off + len - i);
            System.arraycopy(b, i, udpBuf, udpLen, n);
            udpLen += n;
            i += n;
            if (udpLen == udpBuf.length) {
                udpLen = 0;
                for (InetSocketAddress a : udpDst) {
                    try {
                        udp.send(new DatagramPacket(udpBuf, udpBuf.length, a));
                    } catch (IOException e) {
                        Log.w(TAG, "udp " + e);
                    }
                }
            }
        }
    }

    synchronized void close() {
        for (OutputStream f : files) {
            try {
                f.close();
            } catch (IOException ignored) {
            }
        }
        files.clear();
        for (HttpOut s : servers) s.close();
        servers.clear();
        if (udp != null) udp.close();
        udp = null;
    }

    /** Serves the stream from the moment a client connects, one queue per client. */
    private static final class HttpOut implements Runnable {
        private final ServerSocket server;
        private final String path;
        private final List<BlockingQueue<byte[]>> clients = new CopyOnWriteArrayList<>();

        HttpOut(int port, String path) throws IOException {
            this.path = path;
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            new Thread(this, "sout-http-" + port).start();
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            serve(s);
                        }
                    }, "sout-http-client").start();
                } catch (IOException e) {
                    break;
                }
            }
        }

        private void serve(Socket s) {
            BlockingQueue<byte[]> q = new ArrayBlockingQueue<>(1024);
            try {
                s.setSoTimeout(10000);
                InputStream in = s.getInputStream();
                StringBuilder head = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0 && head.length() < 8192) {
                    head.append((char) c);
                    if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) break;
                }
                String[] req = head.toString().split(" ");
                OutputStream out = s.getOutputStream();
                if (req.length < 2 || (path != null && !req[1].split("\\?")[0].equals(path))) {
                    out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                    return;
                }
                out.write("HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                if (req[0].equals("HEAD")) return;
                clients.add(q);
                out.flush();
                while (true) {
                    byte[] b = q.take();
                    if (b == END) break;
                    out.write(b);
                }
            } catch (IOException | InterruptedException e) {
                Log.w(TAG, "http client " + e);
            } finally {
                clients.remove(q);
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }

        void send(byte[] b) {
            for (BlockingQueue<byte[]> q : clients) {
                // A client that falls 1024 chunks behind is dropped.
                if (!q.offer(b)) {
                    clients.remove(q);
                    q.clear();
                    q.offer(END);
                }
            }
        }

        void close() {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            for (BlockingQueue<byte[]> q : clients) {
                q.clear();
                q.offer(END);
            }
        }
    }
}
