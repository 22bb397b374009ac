package com.galvinix.dvbplayer;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends SatMsg requests to the box one at a time from a worker thread over the connection it
 * holds (SatUdpConn or SatBleConn; the caller opens it) and hands each reply (same cmd) to the
 * request's msgListener (on the worker thread; null after the last try times out), else its
 * msgHandler, else the service handler, both as WM_SAT_MESSAGE. Frames from the box that answer
 * nothing in flight also go to the service handler. Replies carry sendChannel 0 over UDP and 1
 * over BLE. read=false sends without waiting; resend=false sends once, otherwise up to 3 times.
 *
 * Frame (numbers big-endian), built by the static methods the box side uses too:
 *   0xA5 | cmd (1) | flags (1; 1 = sealed) | n = payload length (2) | body
 *   clear body:  payload (n)
 *   sealed body: nonce (8) | AES-128-CTR payload (n) | tag (8)   (CryptoUtils.seal, tag covers the head)
 * cmd 0 and 10 (the key exchange) always go clear; other commands are sealed once CryptoUtils has
 * the session key and the per-box key, and from then on only sealed frames (or 0/10) are accepted.
 * BLE delivers frames in 20-byte pieces; recv() pieces are joined until a frame is complete.
 *
 * Also a classic STUN (RFC 3489) client for the NAT type and the external address.
 */
public class SatMsgManager {
    private static final String TAG = "SatMsgManager";
    public static final int MAGIC = 0xA5;
    public static final int HEAD_LEN = 5;
    private static final int TRIES = 3;

    private volatile ConnInterface conn;
    private final Handler serviceHandler;
    private final List<SatMsg> msgList = new ArrayList<>();
    private final ByteArrayOutputStream rxBuf = new ByteArrayOutputStream();
    private boolean taskStarted = false;

    public SatMsgManager(ConnInterface conn, Handler service) {
        this.conn = conn;
        this.serviceHandler = service;
    }

    public void postMsg(int ch, SatMsg msg) {
        synchronized (msgList) {
            msgList.add(msg);
            msgList.notifyAll();
        }
    }

    public void clearMsgList() {
        synchronized (msgList) {
            msgList.clear();
        }
    }

    public void changeConnInterface(ConnInterface conn) {
        this.conn = conn;
    }

    /**
     * Starts the worker once; it runs while the app runs. The connection is opened by whoever
     * creates it (DVBApp.tryConnectServer, DialogDeviceList), with the service handler.
     */
    public synchronized void taskStart() {
        if (taskStarted) {
            return;
        }
        taskStarted = true;
        final DVBApp owner = DVBApp.app;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (owner == null || owner.appRunning) {
                    SatMsg msg = null;
                    synchronized (msgList) {
                        if (msgList.isEmpty()) {
                            try {
                                msgList.wait(20);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        if (!msgList.isEmpty()) {
                            msg = msgList.remove(0);
                        }
                    }
                    if (msg == null) {
                        receive(-1);
                    } else {
                        exchange(msg);
                    }
                }
            }
        }, TAG);
        worker.setDaemon(true);
        worker.start();
    }

    private void exchange(SatMsg msg) {
        byte[] payload = msg.data == null ? new byte[0] : Arrays.copyOf(msg.data, Math.min(msg.len, msg.data.length));
        int waitMs = (conn instanceof SatBleConn) ? 3000 : 1500;
        int tries = msg.resend ? TRIES : 1;
        for (int t = 0; t < tries; t++) {
            ConnInterface c = conn;
            if (c == null) {
                break;
            }
            rxBuf.reset();
            c.send(encodeFrame(msg.cmd, payload, crypto()));
            if (!msg.read) {
                return;
            }
            for (int w = 0; w < waitMs; w += 10) {
                SatMsg reply = receive(msg.cmd);
                if (reply != null) {
                    if (msg.msgListener != null) {
                        callListener(msg.msgListener, reply);
                    } else if (msg.msgHandler != null) {
                        msg.msgHandler.sendMessage(msg.msgHandler.obtainMessage(DVBApp.WM_SAT_MESSAGE, reply));
                    } else {
                        toService(reply);
                    }
                    return;
                }
                CryptoUtils.sleepMs(10);
            }
            Log.w(TAG, "cmd " + msg.cmd + " no reply, try " + (t + 1));
        }
        if (msg.read && msg.msgListener != null) {
            callListener(msg.msgListener, null);
        }
    }

    /** Takes what the connection received; returns the first frame of cmd want, passes on the rest. */
    private SatMsg receive(int want) {
        ConnInterface c = conn;
        byte[] in = c == null ? null : c.recv();
        if (in == null) {
            return null;
        }
        rxBuf.write(in, 0, in.length);
        SatMsg found = null;
        for (byte[] frame : takeFrames(rxBuf)) {
            SatMsg m = decodeFrame(frame, crypto());
            if (m == null) {
                Log.w(TAG, "frame dropped, cmd " + (frame[1] & 0xff));
                continue;
            }
            m.sendChannel = (c instanceof SatBleConn) ? 1 : 0;
            if (found == null && m.cmd == want) {
                found = m;
            } else {
                toService(m);
            }
        }
        return found;
    }

    private void callListener(SatMsg.OnMsgResponseListener l, SatMsg reply) {
        try {
            l.onMsgResponse(reply);
        } catch (Exception e) {
            Log.e(TAG, "listener " + e.toString());
        }
    }

    private void toService(SatMsg m) {
        if (serviceHandler != null) {
            serviceHandler.sendMessage(serviceHandler.obtainMessage(DVBApp.WM_SAT_MESSAGE, m));
        }
    }

    private static CryptoUtils crypto() {
        return DVBApp.app == null ? null : DVBApp.app.crypto;
    }

    /** One frame for cmd and data (null = empty); sealed when crypto is ready and cmd is not 0/10. */
    public static byte[] encodeFrame(int cmd, byte[] data, CryptoUtils crypto) {
        if (data == null) {
            data = new byte[0];
        }
        boolean seal = crypto != null && cmd != 0 && cmd != 10 && crypto.isReady();
        byte[] head = {(byte) MAGIC, (byte) cmd, (byte) (seal ? 1 : 0), (byte) (data.length >> 8), (byte) data.length};
        byte[] body = seal ? crypto.seal(head, data) : null;
        if (body == null) {
            head[2] = 0;
            body = data;
        }
        byte[] out = Arrays.copyOf(head, HEAD_LEN + body.length);
        System.arraycopy(body, 0, out, HEAD_LEN, body.length);
        return out;
    }

    /** Removes the complete frames at the front of rx and returns them; bytes before a frame start are skipped. */
    public static List<byte[]> takeFrames(ByteArrayOutputStream rx) {
        byte[] b = rx.toByteArray();
        List<byte[]> frames = new ArrayList<>();
        int off = 0;
        while (off < b.length) {
            int n = b.length - off;
            if ((b[off] & 0xff) != MAGIC || (n >= HEAD_LEN && b[off + 2] != 0 && b[off + 2] != 1)) {
                off++;
                continue;
            }
            if (n < HEAD_LEN) {
                break;
            }
            int size = HEAD_LEN + ((b[off + 3] & 0xff) << 8 | (b[off + 4] & 0xff))
                    + (b[off + 2] == 1 ? CryptoUtils.NONCE_LEN + CryptoUtils.TAG_LEN : 0);
            if (n < size) {
                break;
            }
            frames.add(Arrays.copyOfRange(b, off, off + size));
            off += size;
        }
        rx.reset();
        rx.write(b, off, b.length - off);
        return frames;
    }

    /**
     * A frame from takeFrames as a SatMsg (cmd, len, data; data null when empty), or null when it
     * does not authenticate: sealed without keys or with a wrong tag, or clear (other than cmd 0
     * and 10) while crypto is ready.
     */
    public static SatMsg decodeFrame(byte[] f, CryptoUtils crypto) {
        int cmd = f[1] & 0xff;
        int n = (f[3] & 0xff) << 8 | (f[4] & 0xff);
        byte[] data;
        if (f[2] == 1) {
            data = crypto == null ? null : crypto.unseal(Arrays.copyOf(f, HEAD_LEN), f, HEAD_LEN, f.length - HEAD_LEN);
            if (data == null) {
                return null;
            }
        } else {
            if (crypto != null && crypto.isReady() && cmd != 0 && cmd != 10) {
                return null;
            }
            data = Arrays.copyOfRange(f, HEAD_LEN, HEAD_LEN + n);
        }
        SatMsg m = new SatMsg();
        m.cmd = cmd;
        m.len = data.length;
        m.data = data.length > 0 ? data : null;
        return m;
    }

    public static class IP_PORT {
        public String ip;
        public int port;
    }

    /**
     * RFC 3489 NAT discovery from localPort (bound here and released before returning) against the
     * STUN server h1:p1; the symmetric test goes to its CHANGED-ADDRESS, or h2:p2 when it gives
     * none. Returns 1 public, 2 full cone, 3 restricted cone, 4 port restricted, 5 symmetric;
     * 0 when no server answers, 6 behind a firewall without NAT. out gets the mapped address.
     */
    public int DetectNatType2(String h1, int p1, String h2, int p2, int localPort, IP_PORT out) {
        out.ip = "0.0.0.0";
        out.port = 0;
        try (DatagramSocket s = new DatagramSocket(localPort)) {
            s.setSoTimeout(500);
            InetSocketAddress server = new InetSocketAddress(h1, p1);
            InetSocketAddress[] r1 = stunRequest(s, server, 0);
            if (r1 == null || r1[0] == null) {
                return 0;
            }
            out.ip = r1[0].getAddress().getHostAddress();
            out.port = r1[0].getPort();
            boolean noNat = r1[0].getPort() == s.getLocalPort()
                    && NetworkInterface.getByInetAddress(r1[0].getAddress()) != null;
            if (stunRequest(s, server, 6) != null) {
                return noNat ? 1 : 2;
            }
            if (noNat) {
                return 6;
            }
            InetSocketAddress other = r1[1] != null ? r1[1] : new InetSocketAddress(h2, p2);
            InetSocketAddress[] r2 = stunRequest(s, other, 0);
            if (r2 == null || r2[0] == null) {
                return 0;
            }
            if (!r2[0].equals(r1[0])) {
                return 5;
            }
            return stunRequest(s, server, 2) != null ? 3 : 4;
        } catch (Exception e) {
            Log.e(TAG, "DetectNatType2 " + e.toString());
            return 0;
        }
    }

    /** The external address of localPort (bound here and released) seen by STUN server h:p; 0.0.0.0:0 on failure. */
    public void DetectExtIpPort(String h, int p, int localPort, IP_PORT out) {
        out.ip = "0.0.0.0";
        out.port = 0;
        try (DatagramSocket s = new DatagramSocket(localPort)) {
            s.setSoTimeout(500);
            InetSocketAddress[] r = stunRequest(s, new InetSocketAddress(h, p), 0);
            if (r != null && r[0] != null) {
                out.ip = r[0].getAddress().getHostAddress();
                out.port = r[0].getPort();
            }
        } catch (Exception e) {
            Log.e(TAG, "DetectExtIpPort " + e.toString());
        }
    }

    /**
     * A Binding Request (CHANGE-REQUEST flags change: 4 IP, 2 port) sent up to 3 times; returns
     * {MAPPED-ADDRESS, CHANGED-ADDRESS} of the matching Binding Response, or null.
     */
    private static InetSocketAddress[] stunRequest(DatagramSocket s, InetSocketAddress to, int change) throws Exception {
        byte[] req = new byte[change != 0 ? 28 : 20];
        req[1] = 0x01;
        req[3] = (byte) (req.length - 20);
        for (int i = 4; i < 20; i++) {
            req[i] = (byte) CryptoUtils.getRand(256);
        }
        if (change != 0) {
            req[21] = 0x03;
            req[23] = 4;
            req[27] = (byte) change;
        }
        byte[] buf = new byte[512];
        for (int t = 0; t < 3; t++) {
            s.send(new DatagramPacket(req, req.length, to));
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    int len = p.getLength();
                    if (len < 20 || buf[0] != 0x01 || buf[1] != 0x01 || CryptoUtils.memcmp(buf, 4, req, 4, 16) != 0) {
                        continue;
                    }
                    InetSocketAddress[] r = new InetSocketAddress[2];
                    int end = Math.min(len, 20 + ((buf[2] & 0xff) << 8 | (buf[3] & 0xff)));
                    for (int pos = 20; pos + 4 <= end; ) {
                        int type = (buf[pos] & 0xff) << 8 | (buf[pos + 1] & 0xff);
                        int alen = (buf[pos + 2] & 0xff) << 8 | (buf[pos + 3] & 0xff);
                        if ((type == 0x0001 || type == 0x0005) && alen >= 8 && pos + 12 <= end) {
                            int port = (buf[pos + 6] & 0xff) << 8 | (buf[pos + 7] & 0xff);
                            InetAddress ip = InetAddress.getByAddress(Arrays.copyOfRange(buf, pos + 8, pos + 12));
                            r[type == 0x0001 ? 0 : 1] = new InetSocketAddress(ip, port);
                        }
                        pos += 4 + alen;
                    }
                    return r;
                }
            } catch (SocketTimeoutException e) {
                // next try
            }
        }
        return null;
    }
}
