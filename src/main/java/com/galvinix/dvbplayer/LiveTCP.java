/*
 * Copies a live byte stream from a local source to a TCP relay on a thread of its own. open() sets
 * running and starts a thread that runs push() and hands its result to the ExecExit callback.
 * close() clears running and closes whichever input and socket push() has stored, which unblocks
 * its read or receive so that the thread ends.
 */
package com.galvinix.dvbplayer;

import android.util.Log;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Pushes the local live transcode to a TCP relay. src is where the transcode comes out: an
 * http URL that is fetched, or udp://[host]:port that is received on that port. dst is
 * tcp://host:port/key; the relay first gets one line "key name" (name URL-encoded), then the
 * stream bytes. exit(0) follows close(), exit(-1) an error or the end of the source.
 */
public class LiveTCP {
    private static final String TAG = "LiveTCP";

    public interface ExecExit {
        void exit(int ret);
    }

    private String name;
    private String src;
    private String dst;
    private ExecExit execExit;
    private volatile boolean running = false;
    /**
     * Written by the push thread and read by close() on the caller's thread, hence volatile. input
     * is the UDP socket or the HTTP stream, whichever push() opened.
     */
    private volatile Socket socket;
    private volatile Closeable input;

    public LiveTCP(String name, String src, String dst, ExecExit execExit) {
        this.name = name;
        this.src = src;
        this.dst = dst;
        this.execExit = execExit;
    }

    public void open() {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = push();
                // Runs on the push thread, not on the caller's; with a null callback nobody is
                // told.
                if (execExit != null)
                    execExit.exit(ret);
            }
        }).start();
    }

    public void close() {
        running = false;
        closeQuietly(input);
        closeQuietly(socket);
    }

    private int push() {
        try {
            URI uri = new URI(dst);
            socket = new Socket();
            // A ten-second connect timeout; a failure lands in the catch and ends with -1.
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 10000);
            OutputStream out = socket.getOutputStream();
            String key = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
            // URLEncoder turns spaces into '+' and encodes newlines, so the encoded name holds
            // neither and the newline ends the line.
            out.write((key + " " + URLEncoder.encode(name == null ? "" : name, "UTF-8") + "\n").getBytes("UTF-8"));
            if (src.startsWith("udp://")) {
                int port = Integer.parseInt(src.replaceFirst("^udp://[^:]*:(\\d+).*$", "$1"));
                DatagramSocket udp = new DatagramSocket(port);
                input = udp;
                byte[] buf = new byte[65536];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                while (running) {
                    udp.receive(packet);
                    out.write(buf, 0, packet.getLength());
                    // receive() shrinks the packet length to the datagram just read; restoring it
                    // stops the next datagram from being cut to that size.
                    packet.setLength(buf.length);
                }
            } else {
                HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                InputStream in = conn.getInputStream();
                input = in;
                byte[] buf = new byte[16384];
                int n;
                // running is only checked between reads; a blocked read ends when close() closes
                // the stream or the ten-second read timeout throws.
                while (running && (n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } catch (Exception e) {
            // After close() the closed streams throw, but running is false then, so that exception
            // is not logged.
            if (running)
                Log.e(TAG, "live " + e.toString());
        } finally {
            closeQuietly(input);
            closeQuietly(socket);
        }
        // running still true means the copy ended by itself (source end or error) and gives -1;
        // false means close() stopped it and gives 0.
        return running ? -1 : 0;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }
}
