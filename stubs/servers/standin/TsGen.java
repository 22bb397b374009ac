// Stand-in part of the DVB receiver box: builds the endless single-programme MPEG-TS the box
// streams for one channel (ISO/IEC 13818-1, ETSI EN 300 468): PAT, PMT, SDT, EIT present/following
// and schedule, TDT, PCR, and null/filler PES payload for the video, two audio and subtitle PIDs.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class TsGen {
    static final int TICK_MS = 50;
    private static final String[] TITLES = {"Morning News", "Weather", "Documentary", "Feature Film",
            "Sports Review", "Music Hour", "Talk Show", "Kids Time", "Evening News", "Late Movie"};

    private final int sid, tsid, onid, pmt, vpid, mpaPid, ac3Pid, subPid, pcrPid;
    private final boolean scrambled;
    private final String name, provider;
    private final int[] cc = new int[8192];
    private long tick;

    TsGen(int sid, int tsid, int onid, int pmt, int vpid, int mpaPid, int ac3Pid, int subPid, int pcrPid,
          boolean scrambled, String name, String provider) {
        this.sid = sid;
        this.tsid = tsid;
        this.onid = onid;
        this.pmt = pmt;
        this.vpid = vpid;
        this.mpaPid = mpaPid;
        this.ac3Pid = ac3Pid;
        this.subPid = subPid;
        this.pcrPid = pcrPid;
        this.scrambled = scrambled;
        this.name = name;
        this.provider = provider;
    }

    /** The packets of the next 50 ms: PSI every second tick, EIT schedule and TDT once a second. */
    byte[] next(long nowMs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(188 * 80);
        // The PCR comes only from the call count, 4500 ticks of 90 kHz per call, so it matches
        // real time only if next is called every 50 ms; a real box's PCR follows its encoder
        // clock.
        long pcr = (90L * TICK_MS * tick) & 0x1FFFFFFFFL;
        long pts = (pcr + 63000) & 0x1FFFFFFFFL;       // PTS runs 0.7 s ahead of the PCR
        if (tick % 2 == 0) {
            section(out, 0, pat());
            section(out, pmt, pmtSection());
            section(out, 0x11, sdt());
            for (byte[] s : eit(nowMs, true)) section(out, 0x12, s);
        }
        if (tick % 20 == 0) {
            for (byte[] s : eit(nowMs, false)) section(out, 0x12, s);
            section(out, 0x14, tdt(nowMs));
        }
        pcrPacket(out, pcr);
        if (vpid != 0) {
            // The video stream holds only an access unit delimiter, an SPS and filler bytes, with
            // no PPS or coded slices, so a decoder gets no picture from it, unlike a real box,
            // which carries coded H.264 pictures on this PID.
            byte[] es = new byte[5600];
            // access unit delimiter, SPS (Baseline 3.0, 720x576), then a filler NAL
            byte[] aud = {0, 0, 0, 1, 9, (byte) 0xF0, 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1E, (byte) 0xF4, 0x05,
                    (byte) 0xA0, (byte) 0x93, 0x20, 0, 0, 1, 0x0C};
            System.arraycopy(aud, 0, es, 0, aud.length);
            for (int i = aud.length; i < es.length - 1; i++) es[i] = (byte) 0xFF;
            es[es.length - 1] = (byte) 0x80;
            pes(out, vpid, 0xE0, pts, es);
        }
        // Both audio PIDs carry 900 zero bytes per PES, with no MPEG audio or AC-3 sync word, so
        // nothing decodes from them; a real box sends audio frames here.
        pes(out, mpaPid, 0xC0, pts, new byte[900]);
        pes(out, ac3Pid, 0xBD, pts, new byte[900]);
        if (tick % 20 == 0) pes(out, subPid, 0xBD, pts, new byte[]{0x20, 0x00, (byte) 0xFF});
        tick++;
        return out.toByteArray();
    }

    // ---- PSI/SI sections ----

    private byte[] pat() {
        byte[] b = {(byte) (sid >> 8), (byte) sid, (byte) (0xE0 | pmt >> 8), (byte) pmt};
        return psi(0x00, tsid, 0, 0, b);
    }

    private byte[] pmtSection() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        w16(b, 0xE000 | pcrPid);
        // The CA descriptor names a CA PID one above the subtitle PID, but no ECM packets are ever
        // sent on that PID, unlike a real scrambled service, which carries its ECMs there.
        byte[] prog = scrambled ? new byte[]{0x09, 4, 0x0B, 0x00, (byte) (0xE0 | (subPid + 1) >> 8), (byte) (subPid + 1)} : new byte[0];
        w16(b, 0xF000 | prog.length);
        b.write(prog, 0, prog.length);
        if (vpid != 0) es(b, 0x1B, vpid, new byte[0]);
        es(b, 0x03, mpaPid, lang("eng", 0));
        byte[] ac3 = cat(new byte[]{0x6A, 1, 0}, lang("deu", 0));
        es(b, 0x06, ac3Pid, ac3);
        es(b, 0x06, subPid, new byte[]{0x59, 8, 'e', 'n', 'g', 0x10, 0, 1, 0, 1});
        return psi(0x02, sid, 0, 0, b.toByteArray());
    }

    private byte[] sdt() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        w16(b, onid);
        b.write(0xFF);
        w16(b, sid);
        b.write(0xFC | 0x02 | 0x01);                    // EIT schedule and present/following here
        byte[] pn = text(provider), sn = text(name);
        byte[] d = new byte[5 + pn.length + sn.length];
        d[0] = 0x48;
        d[1] = (byte) (d.length - 2);
        d[2] = (byte) (vpid != 0 ? 0x01 : 0x02);
        d[3] = (byte) pn.length;
        System.arraycopy(pn, 0, d, 4, pn.length);
        d[4 + pn.length] = (byte) sn.length;
        System.arraycopy(sn, 0, d, 5 + pn.length, sn.length);
        w16(b, 0x8000 | (scrambled ? 0x1000 : 0) | d.length);   // running
        b.write(d, 0, d.length);
        return psi(0x42, tsid, 0, 0, b.toByteArray());
    }

    /** One channel's events: 16 slots of 30 or 60 minutes, starting two hours before the current hour. */
    private List<long[]> events(long nowMs) {
        List<long[]> ev = new ArrayList<>();
        long t = (nowMs / 3600000L) * 3600000L - 2 * 3600000L;
        for (int i = 0; i < 16; i++) {
            long slot = t / 1800000L;
            long dur = ((slot + sid) % 3 == 0) ? 3600000L : 1800000L;
            ev.add(new long[]{t, dur, (slot + sid) % TITLES.length, slot & 0xFFFF});
            t += dur;
        }
        return ev;
    }

    private List<byte[]> eit(long nowMs, boolean pf) {
        List<long[]> ev = events(nowMs);
        List<byte[]> secs = new ArrayList<>();
        int version = (int) ((ev.get(0)[0] / 1800000L) % 32);
        if (pf) {
            int cur = 0;
            for (int i = 0; i < ev.size(); i++) {
                if (ev.get(i)[0] <= nowMs && nowMs < ev.get(i)[0] + ev.get(i)[1]) cur = i;
            }
            for (int s = 0; s < 2; s++) {
                byte[] e = event(ev.get(cur + s), nowMs);
                secs.add(psi(0x4E, sid, s, 1, cat(eitHead(1, 0x4E), e), version));
            }
            return secs;
        }
        long midnight = (nowMs / 86400000L) * 86400000L;
        int lastSeg = -1;
        List<ByteArrayOutputStream> segs = new ArrayList<>();
        for (long[] e : ev) {
            if (e[0] < midnight) continue;
            int seg = (int) ((e[0] - midnight) / (3 * 3600000L));
            if (seg > 31) break;
            while (segs.size() <= seg) segs.add(null);
            if (segs.get(seg) == null) segs.set(seg, new ByteArrayOutputStream());
            byte[] b = event(e, nowMs);
            segs.get(seg).write(b, 0, b.length);
            lastSeg = seg;
        }
        for (int seg = 0; seg <= lastSeg; seg++) {              // a segment without events gets an empty section
            byte[] evs = segs.get(seg) == null ? new byte[0] : segs.get(seg).toByteArray();
            secs.add(psi(0x50, sid, seg * 8, lastSeg * 8, cat(eitHead(seg * 8, 0x50), evs), version));
        }
        return secs;
    }

    private byte[] eitHead(int segLast, int lastTable) {
        return new byte[]{(byte) (tsid >> 8), (byte) tsid, (byte) (onid >> 8), (byte) onid, (byte) segLast, (byte) lastTable};
    }

    private byte[] event(long[] e, long nowMs) {
        String title = TITLES[(int) e[2]];
        String detail = title + " on " + name + ", " + (e[1] / 60000) + " minutes.";
        byte[] t = text(title), x = text(detail);
        byte[] d = new byte[7 + t.length + x.length];
        d[0] = 0x4D;
        d[1] = (byte) (d.length - 2);
        d[2] = 'e';
        d[3] = 'n';
        d[4] = 'g';
        d[5] = (byte) t.length;
        System.arraycopy(t, 0, d, 6, t.length);
        d[6 + t.length] = (byte) x.length;
        System.arraycopy(x, 0, d, 7 + t.length, x.length);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        w16(b, (int) e[3]);
        byte[] st = mjdBcd(e[0]);
        b.write(st, 0, 5);
        long m = e[1] / 60000;
        b.write(bcd((int) (m / 60)));
        b.write(bcd((int) (m % 60)));
        b.write(0);
        boolean running = e[0] <= nowMs && nowMs < e[0] + e[1];
        w16(b, (running ? 0x8000 : 0x2000) | (scrambled ? 0x1000 : 0) | d.length);
        b.write(d, 0, d.length);
        return b.toByteArray();
    }

    private byte[] tdt(long nowMs) {
        byte[] t = mjdBcd(nowMs);
        return new byte[]{0x70, 0x70, 5, t[0], t[1], t[2], t[3], t[4]};
    }

    private static byte[] mjdBcd(long ms) {
        long days = Math.floorDiv(ms, 86400000L);
        long sec = (ms - days * 86400000L) / 1000;
        int mjd = (int) (days + 40587);
        return new byte[]{(byte) (mjd >> 8), (byte) mjd, bcd((int) (sec / 3600)), bcd((int) (sec / 60 % 60)), bcd((int) (sec % 60))};
    }

    private static byte bcd(int v) {
        return (byte) ((v / 10) << 4 | v % 10);
    }

    private static byte[] psi(int table, int ext, int secNo, int lastSec, byte[] body) {
        return psi(table, ext, secNo, lastSec, body, 0);
    }

    /** A long-form section with its CRC32/MPEG-2. */
    private static byte[] psi(int table, int ext, int secNo, int lastSec, byte[] body, int version) {
        int len = 5 + body.length + 4;
        byte[] s = new byte[3 + len];
        s[0] = (byte) table;
        s[1] = (byte) (0xB0 | len >> 8);
        s[2] = (byte) len;
        s[3] = (byte) (ext >> 8);
        s[4] = (byte) ext;
        s[5] = (byte) (0xC1 | (version & 31) << 1);
        s[6] = (byte) secNo;
        s[7] = (byte) lastSec;
        System.arraycopy(body, 0, s, 8, body.length);
        int crc = crc32(s, s.length - 4);
        s[s.length - 4] = (byte) (crc >> 24);
        s[s.length - 3] = (byte) (crc >> 16);
        s[s.length - 2] = (byte) (crc >> 8);
        s[s.length - 1] = (byte) crc;
        return s;
    }

    private static int crc32(byte[] d, int n) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= (d[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    private static void es(ByteArrayOutputStream b, int type, int pid, byte[] info) {
        b.write(type);
        w16(b, 0xE000 | pid);
        w16(b, 0xF000 | info.length);
        b.write(info, 0, info.length);
    }

    private static byte[] lang(String code, int type) {
        return new byte[]{0x0A, 4, (byte) code.charAt(0), (byte) code.charAt(1), (byte) code.charAt(2), (byte) type};
    }

    /** DVB text: plain for ASCII, else the UTF-8 selector 0x15 and UTF-8 bytes (at most 200). */
    private static byte[] text(String s) {
        byte[] u = s.getBytes(StandardCharsets.UTF_8);
        if (u.length > 200) u = java.util.Arrays.copyOf(u, 200);
        return u.length == s.length() ? u : cat(new byte[]{0x15}, u);
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void w16(ByteArrayOutputStream b, int v) {
        b.write(v >> 8);
        b.write(v);
    }

    // ---- packetising ----

    private void section(ByteArrayOutputStream out, int pid, byte[] sec) {
        byte[] data = cat(new byte[]{0}, sec);          // pointer_field
        int off = 0;
        boolean first = true;
        while (off < data.length) {
            byte[] p = header(pid, first, false);
            int n = Math.min(184, data.length - off);
            System.arraycopy(data, off, p, 4, n);
            for (int i = 4 + n; i < 188; i++) p[i] = (byte) 0xFF;
            out.write(p, 0, 188);
            off += n;
            first = false;
        }
    }

    private void pes(ByteArrayOutputStream out, int pid, int streamId, long pts, byte[] payload) {
        int hdr = 14;
        byte[] d = new byte[hdr + payload.length];
        d[2] = 1;
        d[3] = (byte) streamId;
        int plen = 8 + payload.length;
        d[4] = (byte) (plen >> 8);
        d[5] = (byte) plen;
        d[6] = (byte) 0x80;
        d[7] = (byte) 0x80;
        d[8] = 5;
        d[9] = (byte) (0x21 | (pts >> 29) & 0x0E);
        d[10] = (byte) (pts >> 22);
        d[11] = (byte) (0x01 | (pts >> 14) & 0xFE);
        d[12] = (byte) (pts >> 7);
        d[13] = (byte) (0x01 | (pts << 1) & 0xFE);
        System.arraycopy(payload, 0, d, hdr, payload.length);
        int off = 0;
        boolean first = true;
        while (off < d.length) {
            int n = Math.min(184, d.length - off);
            // For a scrambled channel, each PES packet gets the even-key scrambling bits, yet its
            // payload stays unencrypted, unlike a real scrambled service, whose payload is
            // encrypted.
            byte[] p = header(pid, first, scrambled);
            if (n < 184) {                               // stuff the last packet through an adaptation field
                int af = 184 - n;                        // bytes taken by the adaptation field
                p[3] = (byte) (p[3] | 0x20);
                p[4] = (byte) (af - 1);
                if (af > 1) p[5] = 0;
                for (int i = 6; i < 4 + af; i++) p[i] = (byte) 0xFF;
            }
            System.arraycopy(d, off, p, 188 - n, n);
            out.write(p, 0, 188);
            off += n;
            first = false;
        }
    }

    private void pcrPacket(ByteArrayOutputStream out, long base) {
        byte[] p = new byte[188];
        p[0] = 0x47;
        p[1] = (byte) (pcrPid >> 8 & 0x1F);
        p[2] = (byte) pcrPid;
        p[3] = (byte) (0x20 | ((cc[pcrPid] - 1) & 0x0F)); // adaptation only: the counter stays
        p[4] = (byte) 183;
        p[5] = 0x10;
        p[6] = (byte) (base >> 25);
        p[7] = (byte) (base >> 17);
        p[8] = (byte) (base >> 9);
        p[9] = (byte) (base >> 1);
        p[10] = (byte) ((base & 1) << 7 | 0x7E);
        p[11] = 0;
        for (int i = 12; i < 188; i++) p[i] = (byte) 0xFF;
        out.write(p, 0, 188);
    }

    private byte[] header(int pid, boolean start, boolean scramble) {
        byte[] p = new byte[188];
        p[0] = 0x47;
        p[1] = (byte) ((start ? 0x40 : 0) | pid >> 8 & 0x1F);
        p[2] = (byte) pid;
        p[3] = (byte) ((scramble ? 0x80 : 0) | 0x10 | (cc[pid] & 0x0F));
        cc[pid] = (cc[pid] + 1) & 0x0F;
        return p;
    }
}
