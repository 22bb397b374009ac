// Stand-in for the libVLC Android library (the maker's fork), written for this project:
// reads the MPEG-TS the player receives (ISO/IEC 13818-1 PAT/PMT, ETSI EN 300 468 SDT/EIT),
// giving the elementary streams, the video size (H.264 SPS / MPEG-2 sequence header), the byte
// rate from the PCR, and the EPG. It decodes no pictures or sound.
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.IMedia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class TsDemux {
    interface Listener {
        void onTracks();

        void onVideoSize();
    }

    /** One elementary stream of the program. */
    static final class Es {
        final int pid, type;
        final String codec, codecName, language;

        Es(int pid, int type, String codec, String codecName, String language) {
            this.pid = pid;
            this.type = type;
            this.codec = codec;
            this.codecName = codecName;
            this.language = language;
        }
    }

    private static final class Service {
        final int sid;
        final boolean other;
        final TreeMap<Integer, Media.EPG_Event> events = new TreeMap<>();

        Service(int sid, boolean other) {
            this.sid = sid;
            this.other = other;
        }
    }

    private static final int[][] SAR = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11},
            {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

    private final Listener listener;
    private final byte[] pkt = new byte[188];
    private int pktLen;
    private long packets;
    private final Map<Integer, ByteArrayOutputStream> psi = new HashMap<>();
    private final Set<Long> seen = new HashSet<>();
    private int pmtPid = -1, program = -1, pmtVersion = -1;
    volatile List<Es> streams = new ArrayList<>();
    private int videoPid = -1, videoType;
    private final byte[] videoBuf = new byte[4096];
    private int videoLen;
    private long videoBytes;
    volatile int width, height, sarNum = 1, sarDen = 1;
    private final Map<Integer, String> serviceNames = new HashMap<>();
    private final Map<Integer, Service> services = new TreeMap<>();
    private int pcrPid = -1;
    private long pcrBase = -1, pcrBasePackets;
    volatile long byteRate;

    TsDemux(Listener listener) {
        this.listener = listener;
    }

    boolean hasProgram() {
        return pmtVersion >= 0;
    }

    String videoCodec() {
        for (Es es : streams) if (es.type == IMedia.Track.Type.Video) return es.codecName;
        return null;
    }

    /** Starts the byte rate measure again (after a seek). */
    void resetClock() {
        pcrBase = -1;
        pktLen = 0;
    }

    void feed(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (pktLen == 0 && b[i] != 0x47) continue;
            int n = Math.min(188 - pktLen, off + len - i);
            System.arraycopy(b, i, pkt, pktLen, n);
            pktLen += n;
            i += n - 1;
            if (pktLen == 188) {
                pktLen = 0;
                packets++;
                packet(pkt);
            }
        }
    }

    private void packet(byte[] p) {
        if ((p[1] & 0x80) != 0) return;
        boolean pusi = (p[1] & 0x40) != 0;
        int pid = ((p[1] & 0x1F) << 8) | (p[2] & 0xFF);
        int afc = (p[3] >> 4) & 3;
        int off = 4;
        if ((afc & 2) != 0) {
            int alen = p[4] & 0xFF;
            if (alen >= 7 && (p[5] & 0x10) != 0 && pid == pcrPid) pcr(p);
            off = 5 + alen;
        }
        if ((afc & 1) == 0 || off >= 188) return;
        if (pid == 0 || pid == pmtPid || pid == 0x11 || pid == 0x12) {
            psi(pid, p, off, pusi);
        } else if (pid == videoPid && width == 0) {
            video(p, off, pusi);
        }
    }

    private void pcr(byte[] p) {
        long pcr = ((p[6] & 0xFFL) << 25) | ((p[7] & 0xFF) << 17) | ((p[8] & 0xFF) << 9) | ((p[9] & 0xFF) << 1) | ((p[10] & 0xFF) >> 7);
        long d = pcr - pcrBase;
        if (pcrBase < 0 || d < 0 || d > 90000L * 60) {
            pcrBase = pcr;
            pcrBasePackets = packets;
        } else if (d >= 45000) {
            byteRate = (packets - pcrBasePackets) * 188 * 90000 / d;
        }
    }

    // Sections are gathered per PID; one starts only in a packet with payload_unit_start set.
    private void psi(int pid, byte[] p, int off, boolean pusi) {
        ByteArrayOutputStream buf = psi.get(pid);
        if (pusi) {
            int ptr = p[off++] & 0xFF;
            if (buf != null && off + ptr <= 188) {
                buf.write(p, off, ptr);
                drain(pid, buf);
            }
            off += ptr;
            buf = new ByteArrayOutputStream();
            psi.put(pid, buf);
        } else if (buf == null) {
            return;
        }
        if (off < 188) buf.write(p, off, 188 - off);
        drain(pid, buf);
    }

    private void drain(int pid, ByteArrayOutputStream buf) {
        byte[] d = buf.toByteArray();
        int i = 0;
        while (d.length - i >= 3 && (d[i] & 0xFF) != 0xFF) {
            int len = 3 + (((d[i + 1] & 0x0F) << 8) | (d[i + 2] & 0xFF));
            if (d.length - i < len) break;
            section(pid, d, i, len);
            i += len;
        }
        buf.reset();
        if (i == d.length || (d[i] & 0xFF) == 0xFF || d.length - i > 4096) {
            psi.remove(pid);
        } else {
            buf.write(d, i, d.length - i);
        }
    }

    private static int u16(byte[] d, int i) {
        return ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
    }

    private static boolean crcOk(byte[] d, int off, int len) {
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (d[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc == 0;
    }

    private void section(int pid, byte[] d, int s, int len) {
        int tid = d[s] & 0xFF;
        if ((d[s + 1] & 0x80) == 0 || len < 12) return;
        int ext = u16(d, s + 3), version = (d[s + 5] >> 1) & 0x1F, secNum = d[s + 6] & 0xFF;
        if ((d[s + 5] & 1) == 0) return;
        int tsid = tid >= 0x4E ? u16(d, s + 8) : 0;
        long key = ((long) tid << 45) | ((long) tsid << 29) | ((long) ext << 13) | (version << 8) | secNum;
        if (seen.contains(key) || !crcOk(d, s, len)) return;
        seen.add(key);
        int end = s + len - 4;
        if (pid == 0 && tid == 0x00) {
            for (int i = s + 8; i + 4 <= end; i += 4) {
                int prog = u16(d, i), p = u16(d, i + 2) & 0x1FFF;
                // Only the first PAT entry with a nonzero program number is followed, and later
                // PATs cannot change it; VLC's TS demuxer can select among several programs.
                if (prog != 0 && pmtPid < 0) {
                    pmtPid = p;
                    program = prog;
                }
            }
        } else if (pid == pmtPid && tid == 0x02 && ext == program && version != pmtVersion) {
            pmtVersion = version;
            pmt(d, s, end);
        } else if (pid == 0x11 && tid == 0x42) {
            for (int i = s + 11; i + 5 <= end; ) {
                int sid = u16(d, i), dlen = u16(d, i + 3) & 0x0FFF;
                for (int j = i + 5; j + 2 <= i + 5 + dlen && j + 2 <= end; j += 2 + (d[j + 1] & 0xFF)) {
                    if ((d[j] & 0xFF) == 0x48) {
                        int pl = d[j + 3] & 0xFF, nl = d[j + 4 + pl] & 0xFF;
                        synchronized (this) {
                            serviceNames.put(sid, text(d, j + 5 + pl, nl));
                        }
                    }
                }
                i += 5 + dlen;
            }
        } else if (pid == 0x12 && tid >= 0x4E && tid <= 0x6F) {
            eit(d, s, end, tid, ext);
        }
    }

    private void pmt(byte[] d, int s, int end) {
        pcrPid = u16(d, s + 8) & 0x1FFF;
        int i = s + 12 + (u16(d, s + 10) & 0x0FFF);
        List<Es> list = new ArrayList<>();
        int vpid = -1, vtype = 0;
        while (i + 5 <= end) {
            int st = d[i] & 0xFF, pid = u16(d, i + 1) & 0x1FFF, dl = u16(d, i + 3) & 0x0FFF;
            String lang = null;
            int kind = 0;
            for (int j = i + 5; j + 2 <= i + 5 + dl && j + 2 <= end; j += 2 + (d[j + 1] & 0xFF)) {
                int tag = d[j] & 0xFF, l = d[j + 1] & 0xFF;
                if ((tag == 0x0A || tag == 0x59 || tag == 0x56) && l >= 3 && lang == null) {
                    lang = new String(d, j + 2, 3, Charset.forName("ISO-8859-1")).trim();
                }
                if (tag == 0x6A || tag == 0x7A || tag == 0x59 || tag == 0x56 || tag == 0x7C) kind = tag;
            }
            Es es = null;
            int A = IMedia.Track.Type.Audio, V = IMedia.Track.Type.Video, T = IMedia.Track.Type.Text;
            // Stream types not listed below give no track and are never read, while VLC's TS
            // demuxer also handles others such as MPEG-4 Part 2 video (type 0x10).
            if (st == 0x1B) es = new Es(pid, V, "h264", "H264", null);
            else if (st == 0x24) es = new Es(pid, V, "hevc", "H.265 HEVC", null);
            else if (st == 0x01 || st == 0x02) es = new Es(pid, V, "mpgv", "MPEG-2 Video", null);
            else if (st == 0x42) es = new Es(pid, V, "cavs", "Chinese AVS", null);
            else if (st == 0x03 || st == 0x04) es = new Es(pid, A, "mpga", "MPEG Audio", lang);
            else if (st == 0x0F || st == 0x11 || kind == 0x7C) es = new Es(pid, A, "mp4a", "AAC", lang);
            else if (st == 0x81 || kind == 0x6A) es = new Es(pid, A, "a52", "AC3", lang);
            else if (st == 0x87 || kind == 0x7A) es = new Es(pid, A, "eac3", "E-AC3", lang);
            else if (st == 0x06 && kind == 0x59) es = new Es(pid, T, "dvbs", "DVB Subtitles", lang);
            else if (st == 0x06 && kind == 0x56) es = new Es(pid, T, "telx", "Teletext", lang);
            if (es != null) list.add(es);
            if (es != null && es.type == V && vpid < 0) {
                vpid = pid;
                vtype = st;
            }
            i += 5 + dl;
        }
        streams = list;
        if (vpid != videoPid) {
            videoPid = vpid;
            videoType = vtype;
            videoLen = 0;
            videoBytes = 0;
            width = 0;
            // Sizes are read for H.264 and MPEG-2; other codecs get a standard-definition frame.
            if (vpid >= 0 && vtype != 0x1B && vtype != 0x01 && vtype != 0x02) videoSize(720, 576, 1, 1);
        }
        listener.onTracks();
    }

    private void videoSize(int w, int h, int sn, int sd) {
        sarNum = sn > 0 && sd > 0 ? sn : 1;
        sarDen = sn > 0 && sd > 0 ? sd : 1;
        height = h;
        width = w;
        listener.onVideoSize();
    }

    // Looks for the first H.264 SPS (NAL type 7) or MPEG-2 sequence header (0xB3) in the video
    // PID's payload, keeping a small window of bytes between packets.
    private void video(byte[] p, int off, boolean pusi) {
        if (pusi && off + 9 <= 188 && p[off] == 0 && p[off + 1] == 0 && p[off + 2] == 1) {
            off += 9 + (p[off + 8] & 0xFF);
        }
        if (off >= 188) return;
        int n = 188 - off;
        videoBytes += n;
        if (videoLen + n > videoBuf.length) videoLen = 0;
        System.arraycopy(p, off, videoBuf, videoLen, n);
        videoLen += n;
        byte[] d = videoBuf;
        int i = 0;
        for (; i + 3 < videoLen; i++) {
            if (d[i] != 0 || d[i + 1] != 0 || d[i + 2] != 1) continue;
            int c = d[i + 3] & 0xFF;
            boolean h264 = videoType == 0x1B && (c & 0x1F) == 7, mpeg2 = videoType != 0x1B && c == 0xB3;
            if (!h264 && !mpeg2) continue;
            if (videoLen - i < 160) break;
            if (h264) {
                int[] r = sps(d, i + 4, videoLen);
                if (r != null) {
                    videoSize(r[0], r[1], r[2], r[3]);
                    return;
                }
            } else {
                int w = ((d[i + 4] & 0xFF) << 4) | ((d[i + 5] & 0xFF) >> 4);
                int h = ((d[i + 5] & 0x0F) << 8) | (d[i + 6] & 0xFF);
                int ar = (d[i + 7] & 0xFF) >> 4;
                int dw = ar == 2 ? 4 : ar == 3 ? 16 : ar == 4 ? 221 : 0, dh = ar == 2 ? 3 : ar == 3 ? 9 : 100;
                int sn = dw > 0 ? dw * h : 1, sd = dw > 0 ? dh * w : 1, g = gcd(sn, sd);
                videoSize(w, h, sn / g, sd / g);
                return;
            }
        }
        // Keeps from the pending start code (or the last 3 bytes) for the next packet.
        int keep = Math.min(videoLen, i + 3 < videoLen ? videoLen - i : 3);
        System.arraycopy(d, videoLen - keep, d, 0, keep);
        videoLen = keep;
        // After 8 MiB of video payload with no usable sequence header or SPS, the size is fixed at
        // 720x576 1:1, while VLC would report the size of the first frame it decodes.
        if (videoBytes > 8 * 1024 * 1024) videoSize(720, 576, 1, 1);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? Math.max(a, 1) : gcd(b, a % b);
    }

    /** Exp-Golomb bit reader over an RBSP (emulation prevention bytes removed). */
    private static final class Bits {
        final byte[] d;
        int pos;

        Bits(byte[] src, int off, int end) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int zeros = 0;
            for (int i = off; i < end; i++) {
                int b = src[i] & 0xFF;
                if (zeros >= 2 && b == 3) {
                    zeros = 0;
                    continue;
                }
                if (zeros >= 2 && b <= 1) break;
                zeros = b == 0 ? zeros + 1 : 0;
                o.write(b);
            }
            d = o.toByteArray();
        }

        int u(int n) {
            int v = 0;
            for (int k = 0; k < n; k++, pos++) v = (v << 1) | ((d[pos >> 3] >> (7 - (pos & 7))) & 1);
            return v;
        }

        int ue() {
            int z = 0;
            while (u(1) == 0) z++;
            return (1 << z) - 1 + u(z);
        }

        int se() {
            int v = ue();
            return (v & 1) != 0 ? (v + 1) / 2 : -(v / 2);
        }
    }

    // ITU-T H.264 7.3.2.1.1 up to the VUI's aspect ratio; returns {width, height, sarNum, sarDen}.
    private static int[] sps(byte[] src, int off, int end) {
        try {
            Bits b = new Bits(src, off, end);
            int profile = b.u(8);
            b.u(16);
            b.ue();
            int chroma = 1;
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
                    || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134) {
                chroma = b.ue();
                if (chroma == 3) b.u(1);
                b.ue();
                b.ue();
                b.u(1);
                if (b.u(1) == 1) {
                    for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                        if (b.u(1) == 0) continue;
                        int last = 8, next = 8;
                        for (int j = 0; j < (i < 6 ? 16 : 64); j++) {
                            if (next != 0) next = (last + b.se() + 256) % 256;
                            last = next == 0 ? last : next;
                        }
                    }
                }
            }
            b.ue();
            int poc = b.ue();
            if (poc == 0) {
                b.ue();
            } else if (poc == 1) {
                b.u(1);
                b.se();
                b.se();
                for (int n = b.ue(); n > 0; n--) b.se();
            }
            b.ue();
            b.u(1);
            int wmb = b.ue() + 1, hmap = b.ue() + 1, frameMbs = b.u(1);
            if (frameMbs == 0) b.u(1);
            b.u(1);
            int cl = 0, cr = 0, ct = 0, cb = 0;
            if (b.u(1) == 1) {
                cl = b.ue();
                cr = b.ue();
                ct = b.ue();
                cb = b.ue();
            }
            int cx = chroma == 1 || chroma == 2 ? 2 : 1, cy = (chroma == 1 ? 2 : 1) * (2 - frameMbs);
            int w = wmb * 16 - cx * (cl + cr), h = (2 - frameMbs) * hmap * 16 - cy * (ct + cb);
            int sn = 1, sd = 1;
            if (b.u(1) == 1 && b.u(1) == 1) {
                int idc = b.u(8);
                if (idc == 255) {
                    sn = b.u(16);
                    sd = b.u(16);
                } else if (idc > 0 && idc < SAR.length) {
                    sn = SAR[idc][0];
                    sd = SAR[idc][1];
                }
            }
            return w > 0 && h > 0 ? new int[]{w, h, sn, sd} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int bcd(int v) {
        return (v >> 4) * 10 + (v & 0x0F);
    }

    private void eit(byte[] d, int s, int end, int tid, int sid) {
        boolean other = tid == 0x4F || tid >= 0x60;
        for (int i = s + 14; i + 12 <= end; ) {
            int id = u16(d, i), mjd = u16(d, i + 2), dl = u16(d, i + 10) & 0x0FFF;
            // EN 300 468 annex C: MJD date, BCD hh:mm:ss, all ones when undefined.
            long start = (mjd - 40587L) * 86400 + bcd(d[i + 4] & 0xFF) * 3600 + bcd(d[i + 5] & 0xFF) * 60 + bcd(d[i + 6] & 0xFF);
            int dur = bcd(d[i + 7] & 0xFF) * 3600 + bcd(d[i + 8] & 0xFF) * 60 + bcd(d[i + 9] & 0xFF);
            String title = null, detail = "";
            for (int j = i + 12; j + 2 <= i + 12 + dl && j + 2 <= end; j += 2 + (d[j + 1] & 0xFF)) {
                if ((d[j] & 0xFF) == 0x4D && title == null) {
                    int nl = d[j + 5] & 0xFF, tl = d[j + 6 + nl] & 0xFF;
                    title = text(d, j + 6, nl);
                    detail = text(d, j + 7 + nl, tl);
                }
            }
            if (mjd != 0xFFFF && title != null) {
                synchronized (this) {
                    int key = sid << 1 | (other ? 1 : 0);
                    Service sv = services.get(key);
                    if (sv == null) services.put(key, sv = new Service(sid, other));
                    sv.events.put(id, new Media.EPG_Event(id, start, dur, title, detail));
                }
            }
            i += 12 + dl;
        }
    }

    synchronized Media.EPG[] getEPG() {
        if (services.isEmpty()) return null;
        Media.EPG[] out = new Media.EPG[services.size()];
        int n = 0;
        for (Service sv : services.values()) {
            Media.EPG e = new Media.EPG();
            String name = serviceNames.get(sv.sid);
            e.name = name != null ? name : "Service " + sv.sid;
            e.i_source_id = sv.sid;
            e.i_id = sv.other ? 0x4F : 0x4E;
            List<Media.EPG_Event> list = new ArrayList<>(sv.events.values());
            list.sort((a, b) -> Long.compare(a.i_start, b.i_start));
            e.event = list.toArray(new Media.EPG_Event[0]);
            e.i_event = e.event.length;
            out[n++] = e;
        }
        return out;
    }

    /** EN 300 468 annex A text: a leading byte below 0x20 names the character table. */
    static String text(byte[] d, int off, int len) {
        if (len <= 0) return "";
        String cs = "ISO-8859-1";
        int c = d[off] & 0xFF, skip = 0;
        if (c < 0x20) {
            skip = 1;
            if (c >= 0x01 && c <= 0x0B) cs = "ISO-8859-" + (c + 4);
            else if (c == 0x10 && len >= 3) {
                cs = "ISO-8859-" + (d[off + 2] & 0xFF);
                skip = 3;
            } else if (c == 0x11) cs = "UTF-16BE";
            else if (c == 0x13) cs = "GB2312";
            else if (c == 0x14) cs = "Big5";
            else if (c == 0x15) cs = "UTF-8";
        }
        String s;
        try {
            s = new String(d, off + skip, len - skip, Charset.forName(cs));
        } catch (RuntimeException e) {
            s = new String(d, off + skip, len - skip, Charset.forName("ISO-8859-1"));
        }
        return s.replace('\u008A', '\n').replaceAll("[\u0080-\u0089\u008B-\u009F]", "").trim();
    }

    // ISO 639-2 bibliographic codes that differ from the terminology ones Locale knows.
    private static final String B_CODES = "ger:de fre:fr dut:nl gre:el chi:zh cze:cs per:fa rum:ro slo:sk alb:sq "
            + "arm:hy baq:eu bur:my geo:ka ice:is mac:mk mao:mi may:ms tib:bo wel:cy";

    /** English name of an ISO 639-2 code ("deu", "ger" -> "German"); the code itself if unknown. */
    static String languageName(String code) {
        if (code == null || code.isEmpty()) return null;
        String c = code.toLowerCase(Locale.ROOT);
        int b = B_CODES.indexOf(c + ":");
        if (b >= 0) return new Locale(B_CODES.substring(b + 4, b + 6)).getDisplayLanguage(Locale.ENGLISH);
        for (String two : Locale.getISOLanguages()) {
            Locale l = new Locale(two);
            try {
                if (l.getISO3Language().equals(c)) return l.getDisplayLanguage(Locale.ENGLISH);
            } catch (RuntimeException ignored) {
            }
        }
        return code;
    }
}
