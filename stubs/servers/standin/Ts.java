// Stand-in stream source for the cloud and Xtream stand-ins: writes a small MPEG-TS (PAT, PMT,
// one H.264-typed video PID 0x100 with PCR and one MPEG-audio PID 0x101 "eng", 40 ms frames of
// PES with PTS and filler payload; every 10th video frame carries a 1280x720 sequence parameter
// set, so a player knows the picture size). It carries no real pictures or sound.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

public final class Ts {
    private final int[] cc = new int[0x2000];
    private long frame;

    /** Writes frames (<= 0: until the reader leaves or alive turns false); paced = real time. */
    public static void stream(OutputStream out, int frames, boolean paced, BooleanSupplier alive) throws IOException {
        Ts ts = new Ts();
        for (int i = 0; (frames <= 0 || i < frames) && alive.getAsBoolean(); i++) {
            out.write(ts.frame());
            if (paced) {
                out.flush();
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        out.flush();
    }

    public static byte[] bytes(int frames) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            stream(b, frames, false, () -> true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    byte[] frame() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (frame % 10 == 0) {
            b.writeBytes(psi(0, new byte[]{0, (byte) 0xB0, 0, 0, 1, (byte) 0xC1, 0, 0, 0, 1, (byte) 0xF0, 0}));
            b.writeBytes(psi(0x1000, new byte[]{2, (byte) 0xB0, 0, 0, 1, (byte) 0xC1, 0, 0, (byte) 0xE1, 0, (byte) 0xF0, 0,
                    0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0,
                    0x03, (byte) 0xE1, 0x01, (byte) 0xF0, 6, 0x0A, 4, 'e', 'n', 'g', 0}));
        }
        long pts = 90000 + frame * 3600;
        b.writeBytes(pes(0x100, 0xE0, pts, frame % 10 == 0));
        b.writeBytes(pes(0x101, 0xC0, pts, false));
        frame++;
        return b.toByteArray();
    }

    private byte[] header(int pid, boolean start, boolean adapt) {
        int c = cc[pid];
        cc[pid] = (c + 1) & 15;
        return new byte[]{0x47, (byte) ((start ? 0x40 : 0) | pid >> 8), (byte) pid, (byte) ((adapt ? 0x30 : 0x10) | c)};
    }

    private byte[] psi(int pid, byte[] sec) {
        int len = sec.length + 4 - 3;
        sec[1] = (byte) (0xB0 | len >> 8);
        sec[2] = (byte) len;
        byte[] p = new byte[188];
        java.util.Arrays.fill(p, (byte) 0xFF);
        System.arraycopy(header(pid, true, false), 0, p, 0, 4);
        p[4] = 0;
        System.arraycopy(sec, 0, p, 5, sec.length);
        int crc = crc(sec);
        for (int i = 0; i < 4; i++) p[5 + sec.length + i] = (byte) (crc >> (24 - 8 * i));
        return p;
    }

    private byte[] pes(int pid, int sid, long pts, boolean sps) {
        boolean video = sid == 0xE0;
        byte[] p = new byte[188];
        System.arraycopy(header(pid, true, video), 0, p, 0, 4);
        int o = 4;
        if (video) { // adaptation field with PCR = PTS - 100 ms
            long pcr = pts - 9000;
            p[o++] = 7;
            p[o++] = 0x10;
            p[o++] = (byte) (pcr >> 25);
            p[o++] = (byte) (pcr >> 17);
            p[o++] = (byte) (pcr >> 9);
            p[o++] = (byte) (pcr >> 1);
            p[o++] = (byte) ((pcr & 1) << 7 | 0x7E);
            p[o++] = 0;
        }
        int pesLen = 188 - o - 6;
        byte[] h = {0, 0, 1, (byte) sid, (byte) (pesLen >> 8), (byte) pesLen, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) ((pts >> 14) | 1), (byte) (pts >> 7), (byte) ((pts << 1) | 1)};
        System.arraycopy(h, 0, p, o, h.length);
        o += h.length;
        if (video) { // access unit delimiter, the SPS (baseline, 80x45 macroblocks), then zero filler
            System.arraycopy(new byte[]{0, 0, 0, 1, 9, (byte) 0xF0}, 0, p, o, 6);
            if (sps) System.arraycopy(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1F, (byte) 0xDA, 1, 0x40, 0x16, (byte) 0xE4}, 0, p, o + 6, 13);
        } else { // MPEG-1 layer II frame header, then zero filler
            p[o] = (byte) 0xFF;
            p[o + 1] = (byte) 0xFD;
            p[o + 2] = (byte) 0x84;
            p[o + 3] = 0x04;
        }
        return p;
    }

    static int crc(byte[] d) {
        int crc = 0xFFFFFFFF;
        for (byte x : d) {
            crc ^= (x & 0xFF) << 24;
            for (int i = 0; i < 8; i++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }
}
