/*
 * Runs a receive thread for one UDP peer and hands the bytes it gathers to the caller through
 * recv(). The thread, send() and close() share the socket and the connected and closed flags. The
 * object's monitor guards the socket handoff and status changes, and cacheStream is the buffer
 * between the receive thread and recv(). A closed instance is never opened again.
 */
package com.galvinix.dvbplayer;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;

/**
 * UDP link to the box (port 6666). open() starts a thread that creates and connects the socket,
 * reports what=0 (WM_NET_STATUS_CHANGE) arg1=1 to the handler, then collects incoming datagrams
 * for recv(). When the box's port turns out unreachable the link counts as lost (arg1=0) until a
 * datagram arrives again (arg1=1); close() reports arg1=0 if the link was up.
 */
public class SatUdpConn implements ConnInterface {
    private static final String TAG = "SatUdpConn";

    private final String ip;
    private final int port;
    private Handler handler = null;
    private volatile DatagramSocket socket = null;
    private volatile boolean connected = false;
    private volatile boolean closed = false;
    /**
     * Guards against a second receive thread; it stays true even when the socket could not be
     * made, so open() does not retry.
     */
    private boolean opened = false;
    private final ByteArrayOutputStream cacheStream = new ByteArrayOutputStream();

    public SatUdpConn(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * Always returns 0. A non-null handler is stored even when the thread already runs, so a later
     * call can redirect status messages.
     */
    @Override
    public synchronized int open(Handler handler) {
        if (handler != null) {
            this.handler = handler;
        }
        if (opened || closed) {
            return 0;
        }
        opened = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket s;
                try {
                    s = new DatagramSocket();
                    s.connect(InetAddress.getByName(ip), port);
                    // The 500 ms timeout makes the loop recheck closed at least twice a second.
                    s.setSoTimeout(500);
                } catch (Exception e) {
                    Log.e(TAG, "open " + ip + ":" + port + " " + e.toString());
                    return;
                }
                // Checked under the lock that close() takes: either close() sees the socket and
                // closes it, or this thread sees closed and closes it itself.
                synchronized (SatUdpConn.this) {
                    if (closed) {
                        s.close();
                        return;
                    }
                    socket = s;
                }
                setStatus(true);
                byte[] buf = new byte[65536];
                while (!closed) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        // Datagrams are appended without boundaries, so two 12-byte datagrams come
                        // out of recv() as one 24-byte array.
                        cacheStream.write(p.getData(), 0, p.getLength());
                        setStatus(true);
                    } catch (SocketTimeoutException e) {
                        // check closed
                    } catch (PortUnreachableException e) {
                        Log.w(TAG, "port unreachable " + ip + ":" + port);
                        setStatus(false);
                    } catch (Exception e) {
                        if (!closed) {
                            Log.e(TAG, e.toString());
                            setStatus(false);
                            // The pause keeps a socket that keeps failing from spinning the loop.
                            CryptoUtils.sleepMs(500);
                        }
                    }
                }
            }
        }, TAG).start();
        return 0;
    }

    /**
     * Compares and sets under the lock, then sends outside it, so each change is reported once. An
     * up after close() is ignored, so a late datagram cannot report the link up again.
     */
    private void setStatus(boolean up) {
        Handler h;
        synchronized (this) {
            if (connected == up || (up && closed)) {
                return;
            }
            connected = up;
            h = handler;
        }
        if (h != null) {
            h.sendMessage(h.obtainMessage(DVBApp.WM_NET_STATUS_CHANGE, up ? 1 : 0, 0));
        }
    }

    @Override
    public void close() {
        DatagramSocket s;
        synchronized (this) {
            closed = true;
            s = socket;
        }
        if (s != null) {
            s.close();
        }
        // Reports down only if the link was up.
        setStatus(false);
    }

    @Override
    public void send(byte[] msg) {
        DatagramSocket s = socket;
        if (s == null || closed || msg == null) {
            Log.w(TAG, "send: not open");
            return;
        }
        try {
            s.send(new DatagramPacket(msg, msg.length));
        } catch (PortUnreachableException e) {
            setStatus(false);
        } catch (Exception e) {
            Log.e(TAG, "send " + e.toString());
        }
    }

    @Override
    public byte[] recv() {
        // ByteArrayOutputStream locks on itself, so the receive thread's write cannot fall between
        // toByteArray() and reset() and be lost.
        synchronized (cacheStream) {
            if (cacheStream.size() == 0) {
                return null;
            }
            byte[] data = cacheStream.toByteArray();
            cacheStream.reset();
            return data;
        }
    }

    @Override
    public boolean getConnStatus() {
        return connected;
    }
}
