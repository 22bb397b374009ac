// Stand-in for the public STUN servers (stun.ekiga.net / stun.voipstunt.com:3478): a classic
// RFC 3489 Binding responder with CHANGE-REQUEST support. It listens on all four of
// 127.0.0.1/127.0.0.2 x 3478/3479 (primary 127.0.0.1:3478, alternate 127.0.0.2:3479) and answers
// a Binding Request with MAPPED-ADDRESS, SOURCE-ADDRESS, CHANGED-ADDRESS and XOR-MAPPED-ADDRESS,
// sent from the address/port the change flags ask for.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public final class Stun {
    public static final String IP1 = "127.0.0.1", IP2 = "127.0.0.2";
    public static final int PORT1 = 3478, PORT2 = 3479;
    /** Binding requests answered. */
    public static final AtomicInteger requests = new AtomicInteger();
    /** [ip index][port index]. */
    private static DatagramSocket[][] socks;

    public static synchronized void start() throws IOException {
        if (socks != null) return;
        DatagramSocket[][] s = new DatagramSocket[2][2];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                s[i][j] = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(i == 0 ? IP1 : IP2), j == 0 ? PORT1 : PORT2));
            }
        }
        socks = s;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                final int ii = i, jj = j;
                Servers.daemon("stun", () -> serve(s, ii, jj));
            }
        }
    }

    public static synchronized void stop() {
        if (socks == null) return;
        for (DatagramSocket[] row : socks) for (DatagramSocket d : row) d.close();
        socks = null;
    }

    private static void serve(DatagramSocket[][] s, int ip, int port) {
        DatagramSocket me = s[ip][port];
        byte[] b = new byte[1500];
        while (!me.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                me.receive(p);
                int n = p.getLength();
                if (n < 20 || b[0] != 0 || b[1] != 1) continue; // Binding Request only
                int change = 0;
                // Only CHANGE-REQUEST is read from the attributes, and the reply below always goes
                // to the request's source address. An RFC 3489 server instead sends the response
                // to RESPONSE-ADDRESS when the request carries one, and answers an unknown
                // mandatory attribute with a 420 error response, where this stub ignores both.
                for (int o = 20; o + 4 <= n; ) { // attributes: find CHANGE-REQUEST
                    int type = (b[o] & 0xFF) << 8 | b[o + 1] & 0xFF, len = (b[o + 2] & 0xFF) << 8 | b[o + 3] & 0xFF;
                    if (type == 3 && len >= 4 && o + 8 <= n) change = b[o + 7] & 0x06;
                    o += 4 + (len + 3) / 4 * 4;
                }
                DatagramSocket from = s[(change & 4) != 0 ? 1 - ip : ip][(change & 2) != 0 ? 1 - port : port];
                DatagramSocket other = s[1 - ip][1 - port];
                InetSocketAddress client = (InetSocketAddress) p.getSocketAddress();
                byte[] r = new byte[20 + 4 * 12];
                r[0] = 1;
                r[1] = 1; // Binding Response
                r[3] = (byte) (r.length - 20);
                System.arraycopy(b, 4, r, 4, 16); // transaction id
                int o = 20;
                o = addr(r, o, 0x0001, client, null);
                o = addr(r, o, 0x0004, (InetSocketAddress) from.getLocalSocketAddress(), null);
                o = addr(r, o, 0x0005, (InetSocketAddress) other.getLocalSocketAddress(), null);
                addr(r, o, 0x0020, client, r);
                from.send(new DatagramPacket(r, r.length, client));
                requests.incrementAndGet();
            } catch (IOException e) {
                if (me.isClosed()) return;
            }
        }
    }

    /** An IPv4 address attribute; xorWith != null XORs port and address with bytes 4..7 (the magic cookie). */
    private static int addr(byte[] r, int o, int type, InetSocketAddress a, byte[] xorWith) {
        byte[] ip = a.getAddress().getAddress();
        int port = a.getPort();
        r[o] = (byte) (type >> 8);
        r[o + 1] = (byte) type;
        r[o + 3] = 8;
        r[o + 5] = 1; // IPv4
        r[o + 6] = (byte) (port >> 8 ^ (xorWith == null ? 0 : xorWith[4]));
        r[o + 7] = (byte) (port ^ (xorWith == null ? 0 : xorWith[5]));
        for (int i = 0; i < 4; i++) r[o + 8 + i] = (byte) (ip[i] ^ (xorWith == null ? 0 : xorWith[4 + i]));
        return o + 12;
    }
}
