// Stand-in for the receiver box's link layer (a device; plain): the SatMsg command protocol on
// UDP 127.0.0.1:6666, framed and sealed exactly as the app's SatMsgManager/CryptoUtils do it.
//
// One Session per client address (BleBox uses the same Session per GATT connection):
//   cmd 0 (clear)  -> new session; reply = 8-byte serial (Box.SERIAL as bytes) + our 128-byte DH value
//   cmd 10 (clear) -> shared secret from the app's 128-byte value; empty clear reply; from then on
//                     frames must be sealed with the session key and Box.DEVICE_KEY as the per-box key
//   other cmds     -> box.handle(cmd, payload) (payload never null); null -> no reply, else a
//                     sealed reply with the same cmd. Frames that fail authentication are dropped;
//                     a client the box has no session for gets an empty clear cmd 0 (DVBApp then
//                     starts the handshake again).
//
// The per-box key: after the cmd 10 reply the app looks the key up in its preferences
// ("settingConfig", DVBApp.getSnKey) and otherwise asks the cloud's `challenge`, an activation
// check whose stand-in always refuses. A test that wants the app to talk to this box must store,
// from test code, in SharedPreferences "settingConfig":
//     key   = Box.SERIAL in lower-case hex (16 chars, the form DVBApp.setStbSN gives the serial)
//     value = Box.DEVICE_KEY as 32 lower-case hex chars
// e.g. prefs.edit().putString(Box.SERIAL.toLowerCase(), CryptoUtils.bytes2String(Box.DEVICE_KEY)).commit();
//
// Start: new BoxLink(box).start() (box started separately), or main() starting a Box and its link.
package standin;

import com.galvinix.dvbplayer.CryptoUtils;
import com.galvinix.dvbplayer.SatMsg;
import com.galvinix.dvbplayer.SatMsgManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxLink {
    public static final int PORT = 6666;

    private final Box box;
    private final Map<SocketAddress, Session> sessions = new HashMap<>();
    private volatile DatagramSocket socket;
    private SocketAddress last;

    public BoxLink(Box box) {
        this.box = box;
    }

    public void start() throws IOException {
        final DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        socket = s;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[65536];
                while (!s.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        if (!box.onLan) {
                            continue;
                        }
                        byte[] in = new byte[p.getLength()];
                        System.arraycopy(p.getData(), 0, in, 0, in.length);
                        Session session;
                        synchronized (BoxLink.this) {
                            session = sessions.get(p.getSocketAddress());
                            if (session == null) {
                                session = new Session(box);
                                sessions.put(p.getSocketAddress(), session);
                            }
                            last = p.getSocketAddress();
                        }
                        for (byte[] r : session.receive(in)) {
                            s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                        }
                    } catch (Exception e) {
                        if (!s.isClosed()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, "BoxLink");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    /** An unsolicited frame to the last client (sealed if its session has the keys). */
    public void send(int cmd, byte[] payload) throws IOException {
        SocketAddress to;
        Session session;
        synchronized (this) {
            to = last;
            session = to == null ? null : sessions.get(to);
        }
        if (session != null && socket != null) {
            byte[] f = session.frame(cmd, payload);
            socket.send(new DatagramPacket(f, f.length, to));
        }
    }

    /** One client's link: joins the bytes it is given into frames and returns the reply frames. */
    public static class Session {
        private final Box box;
        private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
        private CryptoUtils crypto = null;

        public Session(Box box) {
            this.box = box;
        }

        public synchronized List<byte[]> receive(byte[] in) {
            rx.write(in, 0, in.length);
            List<byte[]> out = new ArrayList<>();
            for (byte[] f : SatMsgManager.takeFrames(rx)) {
                byte[] r = process(f);
                if (r != null) {
                    out.add(r);
                }
            }
            return out;
        }

        private synchronized byte[] frame(int cmd, byte[] payload) {
            return SatMsgManager.encodeFrame(cmd, payload, crypto);
        }

        private byte[] process(byte[] f) {
            int cmd = f[1] & 0xff;
            SatMsg m = SatMsgManager.decodeFrame(f, crypto);
            if (m != null && cmd == 0) {
                crypto = new CryptoUtils();
                byte[] r = new byte[8 + 128];
                System.arraycopy(CryptoUtils.hexStrToBytes(Box.SERIAL), 0, r, 0, 8);
                System.arraycopy(crypto.getPublicKey(), 0, r, 8, 128);
                return SatMsgManager.encodeFrame(0, r, null);
            }
            if (crypto == null) {
                return SatMsgManager.encodeFrame(0, null, null);
            }
            if (m != null && cmd == 10 && !crypto.isReady() && m.len == 128) {
                crypto.getSecretKey(m.data);
                byte[] r = SatMsgManager.encodeFrame(10, null, null);
                crypto.updateSecretKey();
                crypto.setSaltMAC(Box.DEVICE_KEY);
                return r;
            }
            if (m == null || cmd == 10 || !crypto.isReady()) {
                return null;
            }
            byte[] r = box.handle(cmd, m.data == null ? new byte[0] : m.data);
            return r == null ? null : SatMsgManager.encodeFrame(cmd, r, crypto);
        }
    }

    public static void main(String[] args) throws Exception {
        Box box = new Box();
        box.start();
        new BoxLink(box).start();
        Thread.currentThread().join();
    }
}
