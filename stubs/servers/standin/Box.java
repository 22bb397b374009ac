// Stand-in for the DVB receiver box (a device, plain): the box the app finds by FDDP multicast,
// commands with SatMsg (handle(), which the link layer standin.BoxLink calls for every command but
// the handshake cmds 0 and 10) and reads over HTTP on 8875 (BoxHttp: M3U lists, JSON lists, MPEG-TS
// streams from TsGen). It keeps satellites, transponders, channels, settings, softcam accounts and
// motor state in memory and changes them per command; what the dish or aerial "receives" is a fixed
// table of services per transponder and per terrestrial/cable frequency, and a satellite may carry a
// transponder not stored that only a blind scan finds.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Box {
    public static final String SERIAL = "47580a3c91d2e6f4";
    public static final byte[] DEVICE_KEY = {0x3a, 0x71, (byte) 0xc4, 0x0e, 0x59, (byte) 0xd2, 0x13, (byte) 0x8b,
            0x67, (byte) 0xf0, 0x25, (byte) 0x9e, 0x4d, (byte) 0xb8, 0x06, 0x7c};
    static final int HTTP_PORT = 8875;
    private static final String MAC = "0C1A2B3C4D5E";
    private static final String TOKEN = "b7e21f0a4c9d3e68";
    private static final int MSYS_DVBC = 1, MSYS_DVBT = 3;
    private static final int RADIO = 1, CA = 2, LOCK = 4, AIR = 8, F1 = 16, F2 = 32;
    private static final long EVENT_MS = 200;

    /** Model reported by cmd 1: 0 satellite box (SSH, firmware update), 2 DVB-S/T/C box (DVB-T/C, motor). */
    public volatile int modelType = 0;
    /** Firmware version reported by cmd 1; a firmware update (cmd 33) can raise it. */
    public volatile String version = "20230601";
    /** The last Wi-Fi settings received (cmd 27). */
    public volatile String wifiSsid, wifiPassword;
    /** False: the box is on no network yet (no FDDP, its UDP link silent; BLE only) until cmd 27. */
    public volatile boolean onLan = true;
    /** The favourite groups its programme list (/proglist) reports. */
    public volatile int favGroups = 4;
    /** Remote-control key codes received (cmd 55), in order. */
    public final List<Integer> remoteKeys = Collections.synchronizedList(new ArrayList<Integer>());

    static class Sat {
        int id, lon, lnb1 = 9750, lnb2 = 10600, k22 = 2, power = 1, d10, d11, dver, dpos, msys;
        String name;
        final List<Tp> unlisted = new ArrayList<>();     // on air, not stored: found by a blind scan
    }

    static class Tp {
        int id, satId, freq, sr, pol;
        final List<Svc> air = new ArrayList<>();
    }

    static class Svc {
        String name;
        int sid, base, flags;
    }

    static class Chan {
        int id, tpId, sid, pmt, vpid, mpa, ac3, sub, apid, pcr;
        String name, svcName;
        boolean ca, lock, hide;
        long fav;
    }

    private static class Search {
        long start;
        final List<Object[]> events = new ArrayList<>();   // {air Tp, satIdx, satCnt, name, stored Tp} or {Svc, its Tp event}
        int applied, stopAt = -1;
    }

    final List<Sat> sats = new ArrayList<>();
    final List<Tp> tps = new ArrayList<>();
    final List<Chan> chans = new ArrayList<>();
    private final List<Tp> terrestrial = new ArrayList<>(), cable = new ArrayList<>();
    private int nextSat, nextTp, nextChan;
    private final Map<String, Object> config = new HashMap<>();
    private final Map<Integer, Integer> motorStore = new HashMap<>();
    private byte[][] accounts = new byte[8][];
    private int activeSlot = -1;
    public String lockKey;
    String deviceKey = "", boxName = "GalviNix Box";
    int playStatus;
    private Search search;
    private Tp tuned;
    private long busyUntil, wifiUpAt, sshUpAt;
    private volatile long clockOffset;
    private int netType = 1, sshStatus, motorPos, motorDir;
    private long motorStart;
    private Integer westLimit, eastLimit;
    private static final byte[] FACTORY_IP = {1, 127, 0, 0, 1, (byte) 255, 0, 0, 0, 127, 0, 0, 1, 127, 0, 0, 1};
    private final byte[] ipConfig = new byte[FACTORY_IP.length];   // cmd 56: dhcp, ip, mask, gateway, dns
    private volatile int updState, updTotal, updCurrent;
    private volatile long burnStart;
    private final BoxHttp http = new BoxHttp(this);
    private volatile MulticastSocket fddp;

    public Box() {
        reset();
        terrestrial.add(air(0, 474000, 8, 0, "TerraOne", 4001, 0, "Terra News", 4002, 0, "Terra Radio", 4003, RADIO));
        terrestrial.add(air(0, 522000, 8, 0, "Local TV", 4101, 0, "Regional 2", 4102, 0));
        terrestrial.add(air(0, 618000, 8, 0, "Movies T", 4201, CA));
        cable.add(air(0, 538000, 6875, 0, "Cable One", 5001, 0, "Cable Sport", 5002, CA));
        cable.add(air(0, 546000, 6875, 0, "City TV", 5101, 0, "Cable Radio", 5102, RADIO));
        cable.add(air(0, 562000, 6875, 0, "Info Kanal", 5201, 0));
    }

    /** The factory state: the channel database below, default settings and network, no accounts. */
    private void reset() {
        resetDb();
        System.arraycopy(FACTORY_IP, 0, ipConfig, 0, FACTORY_IP.length);
        config.clear();
        config.put("network>http_port", 8875L);
        config.put("network>ssh_enable", 0L);
        config.put("network>ssh_user", "root");
        config.put("network>ssh_pwd", "root");
        config.put("network>ssh_host", "");
        config.put("network>ssh_fport", 8875L);
        config.put("dvbt>country", 0L);
        config.put("dvbt>antennaPower", 0L);
        config.put("dvbt>lcn", 0L);
        lockKey = "0000";
        deviceKey = "";
        accounts = new byte[8][];
        activeSlot = -1;
        sshStatus = 0;
    }

    /** The factory channel database: three satellites with their transponders and channels. */
    private void resetDb() {
        sats.clear();
        tps.clear();
        chans.clear();
        nextSat = 1;
        nextTp = 1;
        nextChan = 1;
        Sat a = sat("Astra 1KR", 192, 0, 0, 0);
        addAir(a, 11494, 22000, 0, "Channel One HD", 1001, F1, "News 24", 1002, F1, "Shop Direct", 1003, AIR);
        addAir(a, 11361, 22000, 0, "Sport Live", 1101, CA, "Movie Max", 1102, CA | LOCK, "Classic Radio", 1103, RADIO);
        addAir(a, 12188, 27500, 0, "Kids TV", 1201, 0, "Jazz FM", 1202, RADIO | F2);
        a.unlisted.add(air(a.id, 10714, 22000, 0, "Astra Info", 1301, 0, "Radio Nord", 1302, RADIO));
        Sat h = sat("Hot Bird 13E", 130, 1, 0, 0);
        addAir(h, 10992, 27500, 1, "Euro News", 2001, 0, "Music Box", 2002, F2);
        addAir(h, 11623, 27500, 1, "Cinema Uno", 2101, CA, "Radio Azzurra", 2102, RADIO);
        Sat t = sat("Thor 0.8W", 3600 - 8, 2, 1, 3);
        addAir(t, 10872, 24500, 1, "Nordic Sport", 3001, CA, "Fjord TV", 3002, 0);
        addAir(t, 11325, 24500, 0);
        motorStore.clear();
        motorStore.put(3, -8);
        motorPos = -8;
        motorDir = 0;
        westLimit = eastLimit = null;
        search = null;
        tuned = null;
    }

    private Sat sat(String name, int lon, int d10, int dver, int dpos) {
        Sat s = new Sat();
        s.id = nextSat++;
        s.name = name;
        s.lon = lon;
        s.d10 = d10;
        s.dver = dver;
        s.dpos = dpos;
        sats.add(s);
        return s;
    }

    /** An on-air transponder/frequency: services given as name, sid, flags triples. */
    private Tp air(int satId, int freq, int sr, int pol, Object... svc) {
        Tp t = new Tp();
        t.satId = satId;
        t.freq = freq;
        t.sr = sr;
        t.pol = pol;
        for (int i = 0; i + 2 < svc.length; i += 3) {
            Svc s = new Svc();
            s.name = (String) svc[i];
            s.sid = (Integer) svc[i + 1];
            s.flags = (Integer) svc[i + 2];
            s.base = 0x100 + 0x20 * t.air.size();
            t.air.add(s);
        }
        return t;
    }

    private void addAir(Sat s, int freq, int sr, int pol, Object... svc) {
        Tp t = air(s.id, freq, sr, pol, svc);
        t.id = nextTp++;
        tps.add(t);
        for (Svc v : t.air) {
            if ((v.flags & AIR) == 0) addChan(v, t);
        }
    }

    private Chan addChan(Svc v, Tp t) {
        for (Chan c : chans) {
            if (c.tpId == t.id && c.sid == v.sid) return c;
        }
        Chan c = new Chan();
        c.id = nextChan++;
        c.tpId = t.id;
        c.sid = v.sid;
        c.name = c.svcName = v.name;
        c.pmt = v.base;
        c.vpid = (v.flags & RADIO) != 0 ? 0 : v.base + 1;
        c.mpa = v.base + 2;
        c.ac3 = v.base + 3;
        c.sub = v.base + 4;
        c.apid = c.mpa;
        c.pcr = c.vpid != 0 ? c.vpid : c.mpa;
        c.ca = (v.flags & CA) != 0;
        c.lock = (v.flags & LOCK) != 0;
        c.fav = (v.flags & (F1 | F2)) / F1;
        chans.add(c);
        return c;
    }

    Sat satById(long id) {
        for (Sat s : sats) if (s.id == id) return s;
        return null;
    }

    Tp tpById(long id) {
        for (Tp t : tps) if (t.id == id) return t;
        return null;
    }

    Chan chanById(long id) {
        for (Chan c : chans) if (c.id == id) return c;
        return null;
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public void start() throws java.io.IOException {
        http.start();
        fddp = new MulticastSocket(6667);
        fddp.setSoTimeout(500);
        java.net.NetworkInterface lo = java.net.NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        if (lo != null && lo.supportsMulticast()) fddp.setNetworkInterface(lo);   // sent from 127.0.0.1, as announced
        fddp.joinGroup(new java.net.InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0), null);
        Thread t = new Thread(this::fddpLoop, "box-fddp");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        http.stop();
        MulticastSocket s = fddp;
        fddp = null;
        if (s != null) s.close();
    }

    /** The channel names in list order (hidden ones included). */
    public synchronized List<String> channelNames() {
        List<String> r = new ArrayList<>();
        for (Chan c : chans) r.add(c.name);
        return r;
    }

    // ---- FDDP: type-1 (box) notifies every 1.5 s and on every search ----

    private void fddpLoop() {
        byte[] buf = new byte[1024];
        long last = 0;
        MulticastSocket s = fddp;
        try {
            InetAddress group = InetAddress.getByName("239.255.255.250");
            while (fddp == s) {
                boolean answer = false;
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    s.receive(in);
                    answer = in.getLength() >= 1 && buf[0] == 0x01;
                } catch (SocketTimeoutException e) {
                    // periodic notify below
                }
                if (onLan && (answer || System.currentTimeMillis() - last > 1500)) {
                    byte[] n = notifyMsg();
                    s.send(new DatagramPacket(n, n.length, group, 6667));
                    last = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            if (fddp == s) e.printStackTrace();
        }
    }

    private byte[] notifyMsg() {
        byte[] name, url = ("http://127.0.0.1:" + HTTP_PORT + "/group2.m3u").getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            name = boxName.getBytes(StandardCharsets.UTF_8);
        }
        int len = 3 + name.length + 3 + url.length + 3;
        byte[] m = new byte[21 + len];
        m[1] = (byte) (System.nanoTime() & 0xFF);
        m[2] = 1;
        System.arraycopy(SERIAL.getBytes(StandardCharsets.US_ASCII), 0, m, 3, 16);
        m[19] = (byte) (len >> 8);
        m[20] = (byte) len;
        int p = 21;
        m[p] = 2;
        m[p + 1] = (byte) (name.length + 1);
        System.arraycopy(name, 0, m, p + 2, name.length);
        p += 3 + name.length;
        m[p] = 4;
        m[p + 1] = (byte) (url.length + 1);
        System.arraycopy(url, 0, m, p + 2, url.length);
        p += 3 + url.length;
        m[p] = 3;
        m[p + 1] = 1;
        m[p + 2] = 10;
        return m;
    }

    // ---- SatMsg commands ----

    public synchronized byte[] handle(int cmd, byte[] p) {
        if (p == null) p = new byte[0];
        advanceSearch();
        switch (cmd) {
            case 1:
                return ("version:" + version + " api:0066 mac:" + MAC + " type:" + modelType + " b:0 token:" + TOKEN
                        + " s:1 r:1\0").getBytes(StandardCharsets.US_ASCII);
            case 4:
                return signal();
            case 24:
                return wifiStatus();
            case 27:
                wifiSsid = str(p, 0, 32);
                wifiPassword = str(p, 64, 32);
                netType = 0;
                wifiUpAt = System.currentTimeMillis() + 1500;
                onLan = true;
                return ok();
            case 29:
                startSearch(p);
                return null;                              // posted with read=false
            case 30:
                if (search != null && search.stopAt < 0) search.stopAt = search.applied;
                return ok();
            case 31:
                reset();
                return ok();
            case 33:
                startUpdate(p);
                return ok();
            case 34:
                return updateStatus();
            case 35:
                progEdit(p);
                return ok();
            case 36:
                return ok();
            case 37:
                return searchReply(p);
            case 38:
                return satEdit(p);
            case 39:
                return tpEdit(p);
            case 40:
                updatePids(p);
                return ok();
            case 41:
                return account(p);
            case 42:
                return dcamStatus();
            case 43:
                if (p.length >= 2 && p[0] >= 0 && p[0] < 8) {
                    if (p[1] != 0) activeSlot = p[0];
                    else if (activeSlot == p[0]) activeSlot = -1;
                    return ok();
                }
                return new byte[]{0};
            case 45:
                if (p.length >= 4) clockOffset = (le32(p, 0) & 0xFFFFFFFFL) * 1000 - System.currentTimeMillis();
                return ok();
            case 47:
                shell(new String(p, StandardCharsets.UTF_8).trim());
                return new byte[]{0};
            case 48:
                if (p.length > 0 && p[0] == 1) return new byte[]{(byte) (System.currentTimeMillis() < busyUntil ? 1 : 0)};
                for (Chan c : chans) c.name = c.svcName;
                busyUntil = System.currentTimeMillis() + 1000;
                return ok();
            case 50:
                writeConfig(p);
                return ok();
            case 51:
                deviceKey = str(p, 0, 8);
                return ok();
            case 52:
                return lockKey(p);
            case 53:
                if (p.length >= 5) sort(p[0], be32(p, 1));
                busyUntil = System.currentTimeMillis() + 1000;
                return ok();
            case 54:                                      // tunnel restart: the stand-in has no tunnel
                return ok();
            case 55:
                if (p.length >= 4) remoteKeys.add(le32(p, 0));
                return ok();
            case 56:
                if (p.length >= 17) System.arraycopy(p, 0, ipConfig, 0, 17);
                return ok();
            case 60:
                motor(p);
                return ok();
            case 61:
                return readConfig(p);
            case 62:
                tune(p);
                return ok();
            case 63:
                return ssh(p);
            default:
                return new byte[0];
        }
    }

    private static byte[] ok() {
        return new byte[]{1};
    }

    private byte[] signal() {
        int pos = motorNow();
        if (motorDir != 0) return new byte[]{12, 0, 0};
        Tp t = tuned;
        if (t == null) return new byte[]{0, 0, 0};
        Sat s = satById(t.satId);
        boolean lock = s == null || (s.power != 0 && (s.dver == 0 || Math.abs(pos - motorTarget(s)) <= 3));
        if (!lock) return new byte[]{18, 0, 0};
        return new byte[]{(byte) (62 + t.freq % 29), (byte) (55 + (t.sr / 100) % 31), 1};
    }

    private byte[] wifiStatus() {
        if (System.currentTimeMillis() < wifiUpAt) return new byte[]{2};
        byte[] r = new byte[19];
        r[0] = 1;
        r[1] = 127;
        r[4] = 1;
        System.arraycopy(ipConfig, 5, r, 5, 12);
        r[17] = (byte) netType;
        r[18] = ipConfig[0];
        return r;
    }

    private void shell(String cmd) {
        if (cmd.startsWith("echo -n \"") && cmd.endsWith("\"> /home/gx/satip_name")) {
            boxName = cmd.substring(9, cmd.length() - 22).replace("\\\"", "\"").replace("\\$", "$")
                    .replace("\\`", "`").replace("\\\\", "\\");
        } else if (cmd.endsWith("_deinit") || cmd.endsWith("_init")) {
            if (cmd.startsWith("dvbt") || cmd.startsWith("dvbc")) tuned = null;
        }
    }

    // ---- user config (50 write, 61 read): [0] type 0 int / 1 string, [1..32] key, [33..] value ----

    private void writeConfig(byte[] p) {
        if (p.length < 33) return;
        String key = str(p, 1, 32);
        if (p[0] == 0) config.put(key, p.length >= 37 ? be32(p, 33) & 0xFFFFFFFFL : 0L);
        else config.put(key, str(p, 33, p.length - 33));
    }

    private byte[] readConfig(byte[] p) {
        byte[] head = Arrays.copyOf(p, 33);
        String key = str(head, 1, 32);
        Object v = config.get(key);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(head, 0, 33);
        if (head[0] == 0) {
            long n = cfgLong(key);
            b.write((int) (n >> 24));
            b.write((int) (n >> 16));
            b.write((int) (n >> 8));
            b.write((int) n);
        } else {
            byte[] s = (v instanceof String ? (String) v : "").getBytes(StandardCharsets.UTF_8);
            b.write(s, 0, s.length);
            b.write(0);
        }
        return b.toByteArray();
    }

    /** A user setting as the box holds it (Long or String, null if never set), as cmd 61 reads it. */
    public synchronized Object config(String key) {
        return config.get(key);
    }

    /** Sets a user setting, as cmd 50 writes it. */
    public synchronized void config(String key, Object value) {
        config.put(key, value);
    }

    private long cfgLong(String key) {
        Object v = config.get(key);
        return v instanceof Long ? (Long) v : 0;
    }

    private byte[] ssh(byte[] p) {
        int op = p.length > 0 ? p[0] : 2;
        if (op == 0) {
            sshStatus = 0;
            config.put("network>ssh_enable", 0L);
        } else if (op == 1) {
            sshStatus = 1;
            sshUpAt = System.currentTimeMillis() + 2000;
            config.put("network>ssh_enable", 1L);
        }
        if (sshStatus == 1 && System.currentTimeMillis() >= sshUpAt) {
            sshStatus = "".equals(config.getOrDefault("network>ssh_host", "")) ? -1 : 7;
        }
        return new byte[]{(byte) sshStatus};
    }

    private byte[] lockKey(byte[] p) {
        byte[] r = new byte[9];
        if (p.length < 16) {
            r[0] = 2;                                     // read
        } else if (str(p, 8, 8).equals(lockKey)) {
            lockKey = str(p, 0, 8);
        } else {
            return new byte[]{1};
        }
        byte[] k = lockKey.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(k, 0, r, 1, Math.min(8, k.length));
        return r;
    }

    // ---- softcam accounts (41, 42, 43) ----

    private byte[] account(byte[] p) {
        if (p.length < 2 || p[1] < 0 || p[1] >= 8) return new byte[]{0};
        int slot = p[1];
        if (p[0] == 1) {
            accounts[slot] = Arrays.copyOfRange(p, 2, p.length);
            return ok();
        }
        byte[] rec = accounts[slot] == null ? new byte[0] : accounts[slot];
        byte[] r = new byte[1 + rec.length];
        r[0] = (byte) slot;
        System.arraycopy(rec, 0, r, 1, rec.length);
        return r;
    }

    private byte[] dcamStatus() {
        if (activeSlot < 0) return new byte[4];
        String text = "Slot " + (activeSlot + 1);
        byte[] rec = accounts[activeSlot];
        if (rec != null) {
            String host = str(rec, 0, rec.length);
            if (host.matches("[\\x20-\\x7e]+")) text += " " + host;
        }
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[4 + t.length + 1];
        r[0] = (byte) (1 << activeSlot);
        System.arraycopy(t, 0, r, 4, t.length);
        return r;
    }

    String dcamText() {
        byte[] d = dcamStatus();
        return d.length > 4 ? str(d, 4, d.length - 4) : "";
    }

    // ---- satellites (38) and transponders (39) ----

    private byte[] satEdit(byte[] p) {
        if (p.length < 2) return new byte[]{0};
        if (p[0] == 0) {                                 // {0, count, ids...}: delete, read=false
            for (int i = 0; i < (p[1] & 0xFF) && 6 + 4 * i <= p.length; i++) deleteSat(be32(p, 2 + 4 * i));
            return null;
        }
        if (p.length < 31) return null;
        Sat s = p[0] == 2 ? new Sat() : satById(be32(p, 1));
        if (s == null) return null;
        s.name = str(p, 5, 16);
        s.lon = ((p[21] & 0xFF) << 8) | (p[22] & 0xFF);
        s.lnb1 = ((p[23] & 0xFF) << 8) | (p[24] & 0xFF);
        s.lnb2 = ((p[25] & 0xFF) << 8) | (p[26] & 0xFF);
        s.k22 = p[27];
        s.d10 = p[28];
        s.d11 = p[29];
        s.power = p[30];
        if (p.length >= 32) s.dver = p[31];
        if (p[0] != 2) return null;                      // edit and antenna set: read=false
        byte[] r = new byte[20];
        if (sats.size() < 199) {
            s.id = nextSat++;
            sats.add(s);
            w32(r, 0, s.id);
            System.arraycopy(p, 5, r, 4, 16);
        }
        return r;
    }

    private void deleteSat(int id) {
        Sat s = satById(id);
        if (s == null) return;
        sats.remove(s);
        for (Tp t : new ArrayList<>(tps)) if (t.satId == id) deleteTp(t.id);
    }

    private void deleteTp(int id) {
        Tp t = tpById(id);
        if (t == null) return;
        tps.remove(t);
        chans.removeIf(c -> c.tpId == id);
        if (tuned == t) tuned = null;
    }

    private byte[] tpEdit(byte[] p) {
        if (p.length >= 6 && p[0] == 0) {
            for (int i = 0; i < (p[1] & 0xFF) && 6 + 4 * i <= p.length; i++) deleteTp(be32(p, 2 + 4 * i));
            return null;
        }
        if (p.length < 18) return null;
        Sat s = satById(be32(p, 14));
        if (s == null) return p[0] == 2 ? new byte[17] : null;
        Tp t = p[0] == 2 ? null : tpById(be32(p, 1));
        int freq = be32(p, 5), sr = be32(p, 9), pol = p[13];
        if (t == null && p[0] != 2) return null;
        if (t == null) {
            t = air(s.id, freq, sr, pol, "TP " + freq + " TV", 100 + freq % 900 * 10, 0,
                    "TP " + freq + " Radio", 101 + freq % 900 * 10, RADIO);
            t.id = nextTp++;
            tps.add(t);
        }
        t.freq = freq;
        t.sr = sr;
        t.pol = pol;
        if (p[0] != 2) return null;
        byte[] r = new byte[17];
        w32(r, 0, t.id);
        w32(r, 4, freq);
        w32(r, 8, sr);
        r[12] = (byte) pol;
        w32(r, 13, s.id);
        return r;
    }

    // ---- channel edit (35), sort (53), PIDs (40) ----

    private void progEdit(byte[] p) {
        if (p.length >= 53 && p[0] == 1) {
            Chan c = chanById(be32(p, 1));
            if (c == null) return;
            c.fav = be32(p, 5) & 0xFFFFFFFFL;
            c.vpid = be16(p, 9);
            int apid = be16(p, 11);
            if (apid != c.mpa && apid != c.ac3) c.mpa = apid;
            c.apid = apid;
            c.pcr = be16(p, 13);
            c.name = str(p, 19, 32);
            c.hide = p[51] != 0;
            c.lock = p[52] != 0;
            int pos = be32(p, 15) - 1;
            if (pos >= 0 && pos < chans.size() && chans.indexOf(c) != pos) {
                chans.remove(c);
                chans.add(pos, c);
            }
        } else if (p.length >= 2 && p[0] == 0) {
            for (int i = 0; i < (p[1] & 0xFF) && 6 + 4 * i <= p.length; i++) {
                Chan c = chanById(be32(p, 2 + 4 * i));
                if (c != null) chans.remove(c);
            }
        }
    }

    private void sort(int type, int satId) {
        List<Integer> slots = new ArrayList<>();
        List<Chan> part = new ArrayList<>();
        for (int i = 0; i < chans.size(); i++) {
            Tp t = tpById(chans.get(i).tpId);
            if (satId == 0 || (t != null && t.satId == satId)) {
                slots.add(i);
                part.add(chans.get(i));
            }
        }
        Comparator<Chan> byName = (a, b) -> a.name.compareToIgnoreCase(b.name);
        Comparator<Chan> cmp = type == 0 ? byName : type == 1 ? byName.reversed()
                : type == 2 ? Comparator.comparingInt((Chan c) -> tpById(c.tpId) == null ? 0 : tpById(c.tpId).freq)
                : Comparator.comparing((Chan c) -> c.ca);
        part.sort(cmp);
        for (int i = 0; i < slots.size(); i++) chans.set(slots.get(i), part.get(i));
    }

    /** {op, 1, pid(2)[, prog(4)]}: op 4 selects the programme's audio PID, 3 its subtitle PID, 0 stops one. */
    synchronized void updatePids(byte[] p) {
        if (p.length < 4) return;
        int pid = be16(p, 2);
        if (p[0] == 4 && p.length >= 8) {
            Chan c = chanById(be32(p, 4));
            if (c != null && (pid == c.mpa || pid == c.ac3)) c.apid = pid;
        }
    }

    // ---- tuning (62), signal, motor (60) ----

    private void tune(byte[] p) {
        if (p.length >= 5 && p[0] == 0) {
            tuned = tpById(be32(p, 1));
            if (tuned != null) driveTo(satById(tuned.satId));
        } else if (p.length >= 15 && p[0] == 1) {
            tuned = find(cable, khz(be32(p, 7)), be32(p, 3));
        } else if (p.length >= 6 && p[0] == 2) {
            tuned = find(terrestrial, khz(be32(p, 2)), 0);
        }
    }

    void tuneChannel(Chan c) {
        tuned = tpById(c.tpId);
        if (tuned != null) driveTo(satById(tuned.satId));
    }

    private static int khz(int f) {
        return f < 10000 ? f * 1000 : f;
    }

    private static Tp find(List<Tp> muxes, int freq, int symb) {
        for (Tp t : muxes) {
            if (Math.abs(t.freq - freq) <= 1000 && (symb == 0 || Math.abs(t.sr - symb) <= 200)) return t;
        }
        return null;
    }

    /** Where the dish must point for a satellite: its stored position (DiSEqC 1.2), else its longitude seen from the site (USALS). */
    private int motorTarget(Sat s) {
        if (s.dver == 1 && motorStore.containsKey(s.dpos)) return motorStore.get(s.dpos);
        long site = cfgLong("coordinate>longitude");
        if (cfgLong("coordinate>longitude_direct") != 0) site = -site;
        return (s.lon <= 1800 ? s.lon : s.lon - 3600) - (int) site;
    }

    private void driveTo(Sat s) {
        if (s != null && s.dver != 0) {
            motorNow();
            motorDir = 0;
            motorPos = motorTarget(s);
        }
    }

    /** The dish position in tenths of a degree (east positive); a running drive moves 1 degree/s. */
    private int motorNow() {
        if (motorDir != 0) {
            long t = System.currentTimeMillis();
            int pos = motorPos + motorDir * (int) ((t - motorStart) / 100);
            motorStart = t - (t - motorStart) % 100;
            motorPos = clampMotor(pos);
        }
        return motorPos;
    }

    private int clampMotor(int pos) {
        if (westLimit != null && pos < westLimit) pos = westLimit;
        if (eastLimit != null && pos > eastLimit) pos = eastLimit;
        return Math.max(-800, Math.min(800, pos));
    }

    private void motor(byte[] p) {
        if (p.length < 5) return;
        Sat s = satById(be32(p, 0));
        int op = p[4], arg = p.length > 5 ? p[5] & 0xFF : 0;
        motorNow();
        switch (op) {
            case 0:
                motorDir = 0;
                break;
            case 1:
            case 2: {
                int dir = op == 1 ? -1 : 1;                   // 1 west, 2 east
                if (arg == 1) {
                    motorDir = dir;
                    motorStart = System.currentTimeMillis();
                } else {
                    motorDir = 0;
                    motorPos = clampMotor(motorPos + dir);
                }
                break;
            }
            case 3:
                westLimit = motorPos;
                break;
            case 4:
                eastLimit = motorPos;
                break;
            case 5:
                westLimit = eastLimit = null;
                break;
            case 6:
                motorStore.put(arg, motorPos);
                if (s != null) s.dpos = arg;
                break;
            case 7:
                motorDir = 0;
                if (motorStore.containsKey(arg)) motorPos = motorStore.get(arg);
                break;
            case 8:
                motorDir = 0;
                if (p.length >= 11) {                         // USALS: site and satellite position
                    config.put("coordinate>longitude", (long) be16(p, 6));
                    config.put("coordinate>longitude_direct", (long) p[5]);
                    config.put("coordinate>latitude", (long) be16(p, 9));
                    config.put("coordinate>latitude_direct", (long) p[8]);
                    if (s != null) motorPos = clampMotor(motorTarget(s));
                } else {
                    motorStore.put(arg, motorPos);
                    if (s != null) s.dpos = arg;
                }
                break;
            default:
                break;
        }
    }

    // ---- channel search (29 start, 37 progress, 30 stop) ----

    private void startSearch(byte[] p) {
        if (p.length < 2) return;
        Search se = new Search();
        se.start = System.currentTimeMillis();
        int mode = p[0], filter = p[1] & 0xFF;
        if (mode >= 1 && mode <= 3 && p.length >= 3) {
            List<Tp> list = new ArrayList<>();
            List<Sat> satList = new ArrayList<>();
            for (int i = 0; i < (p[2] & 0xFF) && 7 + 4 * i <= p.length; i++) {
                int id = le32(p, 3 + 4 * i);
                if (mode == 3) {
                    Tp t = tpById(id);
                    if (t != null) list.add(t);
                } else {
                    List<Tp> onSat = new ArrayList<>();
                    for (Tp t : tps) if (t.satId == id) onSat.add(t);
                    Sat s = satById(id);
                    if (mode == 2 && s != null) {                // blind scan: every transponder on air, by frequency
                        for (Tp a : s.unlisted) if (onSat.stream().noneMatch(t -> t.freq == a.freq)) onSat.add(a);
                        onSat.sort(Comparator.comparingInt(t -> t.freq));
                    }
                    list.addAll(onSat);
                }
            }
            for (Tp t : list) {
                Sat s = satById(t.satId);
                if (!satList.contains(s)) satList.add(s);
            }
            for (Tp t : list) {
                Sat s = satById(t.satId);
                addEvents(se, t, t.id != 0 ? t : null, satList.indexOf(s) + 1, satList.size(), s.name, filter, s.power != 0);
            }
        } else if (mode == 4 || mode == 5) {
            List<Tp> found = new ArrayList<>();
            if (mode == 4) found.addAll(terrestrial);
            else if (p.length >= 7 && find(terrestrial, khz(be32(p, 3)), 0) != null) found.add(find(terrestrial, khz(be32(p, 3)), 0));
            for (Tp a : found) addEvents(se, a, null, 1, 1, "DVB-T", filter, true);
        } else if (mode >= 6 && mode <= 8 && p.length >= 17) {
            int symb = be32(p, 5), start = khz(be32(p, 9)), end = khz(be32(p, 13));
            for (Tp a : cable) {
                boolean in = mode == 8 ? a.freq >= start - 1000 && a.freq <= end + 1000
                        : mode == 7 && p[3] != 0 ? find(cable, start, symb) != null : Math.abs(a.freq - start) <= 1000;
                if (in && Math.abs(a.sr - symb) <= 200) addEvents(se, a, null, 1, 1, "DVB-C", filter & 3 | 0xC0, true);
            }
        }
        search = se;
    }

    private void addEvents(Search se, Tp air, Tp db, int satIdx, int satCnt, String name, int filter, boolean signal) {
        Object[] tpEvent = {air, satIdx, satCnt, name, db};
        se.events.add(tpEvent);
        if (!signal) return;
        for (Svc v : air.air) {
            boolean radio = (v.flags & RADIO) != 0, ca = (v.flags & CA) != 0;
            if ((filter & (ca ? 2 : 1)) == 0 || ((filter >> 6) & (radio ? 2 : 1)) == 0) continue;
            se.events.add(new Object[]{v, tpEvent});
        }
    }

    /** Applies the search events whose time has come: tunes each transponder, stores each programme. */
    private void advanceSearch() {
        Search se = search;
        if (se == null) return;
        int k = se.stopAt >= 0 ? se.stopAt : (int) Math.min(se.events.size(), (System.currentTimeMillis() - se.start) / EVENT_MS);
        for (; se.applied < k; se.applied++) {
            Object[] e = se.events.get(se.applied);
            if (e[0] instanceof Tp) {
                Tp air = (Tp) e[0];
                if (e[4] == null) e[4] = air.satId != 0 ? storeTp(air.satId, air)
                        : dbMux(air, "DVB-T".equals(e[3]) ? MSYS_DVBT : MSYS_DVBC, (String) e[3]);
                tuned = (Tp) e[4];
            } else {
                addChan((Svc) e[0], (Tp) ((Object[]) e[1])[4]);
            }
        }
    }

    /** The stored transponder for a found terrestrial/cable frequency, under its DVB-T or DVB-C group. */
    private Tp dbMux(Tp air, int msys, String name) {
        Sat g = null;
        for (Sat s : sats) if (s.msys == msys) g = s;
        if (g == null) {
            g = sat(name, 0, 0, 0, 0);
            g.msys = msys;
        }
        return storeTp(g.id, air);
    }

    /** The stored transponder of that frequency under the satellite or group, else a new one. */
    private Tp storeTp(int satId, Tp air) {
        for (Tp t : tps) if (t.satId == satId && t.freq == air.freq) return t;
        Tp t = air(satId, air.freq, air.sr, air.pol);
        t.air.addAll(air.air);
        t.id = nextTp++;
        tps.add(t);
        return t;
    }

    private byte[] searchReply(byte[] p) {
        Search se = search;
        if (se == null) return new byte[]{0, 100, 0};
        int tpCur = p.length >= 8 ? be32(p, 0) : 0, progCur = p.length >= 8 ? be32(p, 4) : 0;
        int total = se.stopAt >= 0 ? se.stopAt : se.events.size();
        List<Object[]> tpEv = new ArrayList<>(), progEv = new ArrayList<>();
        List<Integer> progTp = new ArrayList<>();
        for (int i = 0; i < se.applied; i++) {
            Object[] e = se.events.get(i);
            if (e[0] instanceof Tp) {
                tpEv.add(e);
            } else {
                progEv.add(e);
                progTp.add(tpEv.size() - 1);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0);
        b.write(0);
        int flags = 0, used = Math.min(tpCur, tpEv.size()) + Math.min(progCur, progEv.size());
        if (tpCur < tpEv.size()) {
            Object[] e = tpEv.get(tpCur);
            Tp t = (Tp) e[0];
            byte[] rec = new byte[27];
            byte[] n = ((String) e[3]).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(n, 0, rec, 0, Math.min(15, n.length));
            rec[16] = (byte) (int) (Integer) e[2];
            rec[17] = (byte) (int) (Integer) e[1];
            rec[18] = (byte) t.pol;
            wle32(rec, 19, t.freq);
            wle32(rec, 23, t.sr);
            b.write(rec, 0, 27);
            flags |= 2;
            used++;
        }
        if (progCur < progEv.size() && progTp.get(progCur) < tpCur + ((flags & 2) != 0 ? 1 : 0)) {
            Svc v = (Svc) progEv.get(progCur)[0];
            b.write((v.flags & CA) != 0 ? 1 : 0);
            b.write((v.flags & RADIO) != 0 ? 2 : 1);
            byte[] n = Arrays.copyOf(v.name.getBytes(StandardCharsets.UTF_8), 32);
            b.write(n, 0, 32);
            byte[] sig = signal();
            b.write(sig[2]);
            b.write(sig[0]);
            b.write(sig[1]);
            flags |= 4;
            used++;
        }
        byte[] r = b.toByteArray();
        r[0] = (byte) flags;
        r[1] = (byte) (total == 0 ? 100 : Math.min(100, used * 100 / total));
        if (se.applied < total && r[1] >= 100) r[1] = 99;
        return r;
    }

    // ---- firmware update (33 start, 34 status) ----

    private void startUpdate(byte[] p) {
        if (p.length < 81) return;
        final String url = str(p, 0, 64);
        final byte[] md5 = Arrays.copyOfRange(p, 64, 80);
        final boolean dbReset = p[80] != 0;
        updState = 1;
        updTotal = 0;
        updCurrent = 0;
        Thread t = new Thread(() -> download(url, md5, dbReset), "box-update");
        t.setDaemon(true);
        t.start();
    }

    private void download(String url, byte[] md5, boolean dbReset) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
            updTotal = Math.max(0, c.getContentLength());
            MessageDigest d = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[16384];
            try (InputStream in = c.getInputStream()) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    d.update(buf, 0, n);
                    updCurrent += n;
                    if (updTotal < updCurrent) updTotal = updCurrent;
                }
            }
            if (!Arrays.equals(md5, new byte[16]) && !Arrays.equals(md5, d.digest())) throw new java.io.IOException("md5");
            burnStart = System.currentTimeMillis();
            updState = 2;
            Thread.sleep(2000);
            synchronized (this) {
                String digits = url.replaceAll("^.*?(\\d+)\\D*$", "$1");
                if (digits.matches("\\d{1,18}") && (!version.matches("\\d{1,18}") || Long.parseLong(digits) > Long.parseLong(version))) {
                    version = digits;
                }
                if (dbReset) resetDb();
            }
        } catch (Exception e) {
            updState = 3;
        }
    }

    private byte[] updateStatus() {
        byte[] r = new byte[9];
        r[0] = (byte) updState;
        int cur = updCurrent;
        if (updState == 2) cur = (int) Math.min(updTotal, (long) updTotal * (System.currentTimeMillis() - burnStart) / 2000);
        wle32(r, 1, updTotal);
        wle32(r, 5, cur);
        return r;
    }

    // ---- HTTP side (called by BoxHttp) ----

    synchronized String groupM3u(String host) {
        advanceSearch();
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        b.append("#EXTINF:-1,All Channels\nhttp://").append(host).append("/channels/all.m3u\n");
        for (Sat s : sats) {
            if (!inGroup("sat" + s.id).isEmpty()) {
                b.append("#EXTINF:-1,").append(clean(s.name)).append("\nhttp://").append(host).append("/channels/sat").append(s.id).append(".m3u\n");
            }
        }
        for (int f = 1; f <= 4; f++) {
            if (!inGroup("fav" + f).isEmpty()) {
                b.append("#EXTINF:-1,Favourites ").append(f).append("\nhttp://").append(host).append("/channels/fav").append(f).append(".m3u\n");
            }
        }
        return b.toString();
    }

    /** One group's channel list; "list" is every channel, hidden ones too (/channellist.m3u). */
    synchronized String channelM3u(String host, String group) {
        advanceSearch();
        List<Chan> list = "list".equals(group) ? chans : inGroup(group);
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (Chan c : list) {
            Tp t = tpById(c.tpId);
            Sat s = t == null ? null : satById(t.satId);
            if (s == null) continue;
            b.append("#EXTINF:-1 tvg-id=\"").append(c.sid).append("\" group-title=\"").append(clean(s.name)).append("\",")
                    .append(clean(c.name)).append('\n').append(channelUrl(host, c, t, s)).append('\n');
        }
        return b.toString();
    }

    private List<Chan> inGroup(String group) {
        List<Chan> r = new ArrayList<>();
        for (Chan c : chans) {
            if (c.hide) continue;
            Tp t = tpById(c.tpId);
            if (group.equals("all") || (group.startsWith("sat") && t != null && group.equals("sat" + t.satId))
                    || (group.startsWith("fav") && group.length() > 3 && ((c.fav >> (group.charAt(3) - '1')) & 1) != 0)) {
                r.add(c);
            }
        }
        return r;
    }

    private static String clean(String s) {
        return s.replace(',', ' ').replace('"', '\'').replace('\n', ' ');
    }

    private String channelUrl(String host, Chan c, Tp t, Sat s) {
        String pol = s.msys == MSYS_DVBT ? "t" : s.msys == MSYS_DVBC ? "c" : String.valueOf("hvlr".charAt(t.pol & 3));
        String pids = "0,17,18,20," + c.pmt + (c.vpid != 0 ? "," + c.vpid : "") + "," + c.mpa + "," + c.ac3 + "," + c.sub;
        return "http://" + host + "/stream?prog=" + c.id + "&sat=" + s.id + "&tp=" + t.id + "&sid=" + c.sid
                + "&freq=" + t.freq + "&sr=" + t.sr + "&pol=" + pol + "&longitude=" + s.lon + "&vpid=" + c.vpid
                + "&apid=" + c.apid + "&pids=" + pids + "&ca=" + (c.ca ? 1 : 0) + "&lock=" + (c.lock ? 1 : 0) + "&fav=" + c.fav;
    }

    public synchronized String progList() {
        advanceSearch();
        StringBuilder b = new StringBuilder("{\"proglist\":[");
        for (int i = 0; i < chans.size(); i++) {
            Chan c = chans.get(i);
            Tp t = tpById(c.tpId);
            b.append(i == 0 ? "" : ",").append("{\"name\":").append(json(c.name)).append(",\"id\":").append(c.id)
                    .append(",\"vpid\":").append(c.vpid).append(",\"apid\":").append(c.apid).append(",\"ppid\":").append(c.pcr)
                    .append(",\"fav\":").append(c.fav).append(",\"pos\":").append(i + 1).append(",\"satid\":").append(t == null ? 0 : t.satId)
                    .append(",\"scramble\":").append(c.ca ? 1 : 0)
                    .append(",\"flag\":").append((c.hide ? 1 : 0) | (c.lock ? 2 : 0) | (c.ca ? 4 : 0)).append('}');
        }
        b.append("],\"grouplist\":[{\"id\":0,\"name\":\"All\"}");
        for (Sat s : sats) b.append(",{\"id\":").append(s.id).append(",\"name\":").append(json(s.name)).append('}');
        b.append("],\"favGroup\":[");
        for (int f = 1; f <= favGroups; f++) b.append(f == 1 ? "" : ",").append("{\"id\":").append(f).append(",\"name\":\"Favourites ").append(f).append("\"}");
        return b.append("]}").toString();
    }

    public synchronized String satList() {
        advanceSearch();
        StringBuilder b = new StringBuilder("{\"satlist\":[");
        for (int i = 0; i < sats.size(); i++) {
            Sat s = sats.get(i);
            b.append(i == 0 ? "" : ",").append("{\"id\":").append(s.id).append(",\"name\":").append(json(s.name))
                    .append(",\"longitude\":\"").append(s.lon <= 1800 ? s.lon + "E" : (3600 - s.lon) + "W").append('"')
                    .append(",\"lnb1\":").append(s.lnb1).append(",\"lnb2\":").append(s.lnb2).append(",\"k22\":").append(s.k22)
                    .append(",\"lnbPower\":").append(s.power).append(",\"diseqc10\":").append(s.d10).append(",\"diseqc11\":").append(s.d11)
                    .append(",\"diseqc_ver\":").append(s.dver).append(",\"diseqc12_pos\":").append(s.dpos).append(",\"msys\":").append(s.msys)
                    .append(",\"tplist\":[");
            int n = 0;
            for (Tp t : tps) {
                if (t.satId != s.id) continue;
                b.append(n++ == 0 ? "" : ",").append("{\"id\":").append(t.id).append(",\"frq\":").append(t.freq)
                        .append(",\"sym\":").append(t.sr).append(",\"pol\":\"").append("HVLR".charAt(t.pol & 3)).append("\"}");
            }
            b.append("]}");
        }
        return b.append("]}").toString();
    }

    synchronized String stbStatus() {
        byte[] s = signal();
        return "{\"lock\":" + s[2] + ",\"quality\":" + s[1] + ",\"strength\":" + s[0] + ",\"netType\":" + netType
                + ",\"scam\":" + json(dcamText()) + ",\"playStatus\":" + playStatus + "}";
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** The generator for a stream request, or null with playStatus set (1 wrong device key, 2 wrong lock key). */
    synchronized TsGen openStream(Map<String, String> q) {
        Chan c = null;
        try {
            c = chanById(Long.parseLong(q.getOrDefault("prog", "-1")));
        } catch (NumberFormatException e) {
            // no such programme
        }
        if (c == null) throw new java.util.NoSuchElementException("prog");
        if (!deviceKey.isEmpty() && !deviceKey.equals(q.get("wkey"))) {
            playStatus = 1;
            return null;
        }
        if (c.lock && !lockKey.equals(q.get("lkey"))) {
            playStatus = 2;
            return null;
        }
        playStatus = 0;
        tuneChannel(c);
        Tp t = tpById(c.tpId);
        Sat s = satById(t.satId);
        return new TsGen(c.sid, t.id, s.id, c.pmt, c.vpid, c.mpa, c.ac3, c.sub, c.pcr, c.ca && activeSlot < 0,
                c.name, s.name);
    }

    // ---- byte helpers ----

    static String str(byte[] d, int off, int max) {
        int end = off;
        while (end < d.length && end < off + max && d[end] != 0) end++;
        return off >= d.length ? "" : new String(d, off, end - off, StandardCharsets.UTF_8);
    }

    private static int be32(byte[] d, int o) {
        return (d[o] & 0xFF) << 24 | (d[o + 1] & 0xFF) << 16 | (d[o + 2] & 0xFF) << 8 | (d[o + 3] & 0xFF);
    }

    private static int be16(byte[] d, int o) {
        return (d[o] & 0xFF) << 8 | (d[o + 1] & 0xFF);
    }

    private static int le32(byte[] d, int o) {
        return (d[o] & 0xFF) | (d[o + 1] & 0xFF) << 8 | (d[o + 2] & 0xFF) << 16 | (d[o + 3] & 0xFF) << 24;
    }

    private static void w32(byte[] d, int o, int v) {
        d[o] = (byte) (v >> 24);
        d[o + 1] = (byte) (v >> 16);
        d[o + 2] = (byte) (v >> 8);
        d[o + 3] = (byte) v;
    }

    private static void wle32(byte[] d, int o, int v) {
        d[o] = (byte) v;
        d[o + 1] = (byte) (v >> 8);
        d[o + 2] = (byte) (v >> 16);
        d[o + 3] = (byte) (v >> 24);
    }

    /** Starts the box on loopback (HTTP 8875, FDDP); the SatMsg link on UDP 6666 is standin.BoxLink's. */
    public static void main(String[] args) throws Exception {
        Box box = new Box();
        box.start();
        System.out.println("box " + SERIAL + " on http://127.0.0.1:" + HTTP_PORT + "/group2.m3u");
        Thread.currentThread().join();
    }
}
