// Stand-in for the libVLC Android library (the maker's fork), written for this project:
// a player that does the work short of decoding pictures and sound. play() fetches the media's
// URL (http/https, file, udp) on its own thread, reads the MPEG-TS it receives for tracks, video
// size and EPG, passes the bytes to the ":sout" outputs and to record(path), and reports
// libVLC's event numbers on the main looper. FFmpegExec runs an ffmpeg binary when one is found,
// else copies the stream from its input to its output itself.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    private static final String TAG = "MediaPlayer";
    // libvlc_state_t
    private static final int OPENING = 1, PLAYING = 3, PAUSED = 4, STOPPED = 5, ENDED = 6;
    /** Bytes per second assumed until the stream's PCR gives its rate. */
    private static final long DEFAULT_RATE = 250000;

    public static class Event {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int PositionChanged = 268;
        public static final int EndReached = 265, TimeChanged = 267, ESAdded = 276;

        public final int type;
        private final long arg1, arg2;
        private final float argf;

        Event(int type, long arg1, long arg2, float argf) {
            this.type = type;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.argf = argf;
        }

        public int getEsChangedType() {
            return (int) arg1;
        }

        public int getEsChangedID() {
            return (int) arg2;
        }

        public float getBuffering() {
            return argf;
        }

        public float getPositionChanged() {
            return argf;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final ILibVLC libVLC;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private volatile EventListener listener;
    private Media media;
    private Session session;
    private volatile int generation;
    private volatile int state;
    private volatile int audioTrack = -1, spuTrack = -1;
    private final Object recordLock = new Object();
    private FileOutputStream recordOut;
    private final Object ffmpegLock = new Object();
    private Process ffmpeg;
    private Closeable[] copying;
    private boolean ffmpegExit;

    private final long caching;

    public MediaPlayer(ILibVLC libVLC) {
        this.libVLC = libVLC;
        long ms = 1000;
        if (libVLC instanceof LibVLC) {
            for (String o : ((LibVLC) libVLC).options) {
                if (o.startsWith("--network-caching=")) ms = Long.parseLong(o.substring(18));
            }
        }
        caching = Math.max(1, ms);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public synchronized void play() {
        if (session != null && state == PAUSED) {
            session.resumePlay();
            return;
        }
        if (session != null && state != ENDED || media == null) return;
        audioTrack = -1;
        spuTrack = -1;
        // Only the state is set to opening here and no Opening event is posted, unlike libVLC,
        // which reports Opening to the listener before buffering starts.
        state = OPENING;
        session = new Session(media, ++generation);
        session.start();
    }

    /**
     * Pausing posts no Paused event in this stub, unlike libVLC, which sends one when the player
     * pauses; only resuming through play() posts Playing again.
     */
    public synchronized void pause() {
        if (session != null && state == PLAYING) {
            state = PAUSED;
            session.pausePlay();
        }
    }

    /**
     * Stopping posts no Stopped event here, unlike libVLC, which reports Stopped. The generation
     * bump also makes post() drop any events of the old session still queued on the main looper.
     */
    public void stop() {
        Session s;
        synchronized (this) {
            s = session;
            session = null;
            generation++;
            if (s != null || state != 0) state = STOPPED;
        }
        if (s != null) s.close();
        record(null);
    }

    public void release() {
        listener = null;
        stop();
        FFmpegExit();
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    /** libVLC's state numbers: 1 opening, 3 playing, 4 paused, 5 stopped, 6 ended. */
    public int getPlayerState() {
        return state;
    }

    public synchronized long getTime() {
        return session != null ? session.timeMs() : 0;
    }

    public synchronized float getPosition() {
        return session != null ? session.position() : 0;
    }

    /** Seeks an HTTP body with a length (by Range request) or a file; a live stream ignores it. */
    public synchronized void setPosition(float pos) {
        if (session != null) session.seek = Math.max(0f, Math.min(pos, 1f));
    }

    /**
     * The ratio is ignored in this stub, which renders no pictures; libVLC applies it to the video
     * it draws.
     */
    public void setAspectRatio(String aspect) {
    }

    /**
     * The scale is ignored here; libVLC uses it to size the video it draws on the surface.
     */
    public void setScale(float scale) {
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        Session s = session;
        if (s == null) return null;
        TsDemux d = s.demux;
        String codec = d.videoCodec();
        return codec != null && d.width > 0 ? new IMedia.VideoTrack(codec, codec, d.width, d.height, d.sarNum, d.sarDen) : null;
    }

    // Audio and subtitle tracks: ids are the PIDs, the first entry is {-1, "Disable"}.
    private TrackDescription[] tracks(int type) {
        Session s = session;
        if (s == null) return null;
        List<TrackDescription> list = new ArrayList<>();
        list.add(new TrackDescription(-1, "Disable"));
        for (TsDemux.Es es : s.demux.streams) {
            if (es.type != type) continue;
            String lang = TsDemux.languageName(es.language);
            list.add(new TrackDescription(es.pid, lang != null ? lang : "Track " + list.size()));
        }
        return list.size() > 1 ? list.toArray(new TrackDescription[0]) : null;
    }

    public TrackDescription[] getAudioTracks() {
        return tracks(IMedia.Track.Type.Audio);
    }

    public int getAudioTracksCount() {
        TrackDescription[] t = getAudioTracks();
        return t != null ? t.length : 0;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /**
     * Any id is stored and true returned without checking that such a track exists, and no audio
     * is switched since nothing is decoded; libVLC returns false when it cannot select the track.
     */
    public boolean setAudioTrack(int id) {
        audioTrack = id;
        return true;
    }

    public TrackDescription[] getSpuTracks() {
        return tracks(IMedia.Track.Type.Text);
    }

    public int getSpuTracksCount() {
        TrackDescription[] t = getSpuTracks();
        return t != null ? t.length : 0;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    /**
     * As with audio, any id is kept and true returned without checking it; libVLC returns false
     * when the subtitle track cannot be selected.
     */
    public boolean setSpuTrack(int id) {
        spuTrack = id;
        return true;
    }

    /** Writes the received stream to path from now on; null stops and closes the file. */
    public boolean record(String path) {
        synchronized (recordLock) {
            if (recordOut != null) {
                try {
                    recordOut.close();
                } catch (IOException ignored) {
                }
                recordOut = null;
            }
            if (path == null) return true;
            try {
                recordOut = new FileOutputStream(path);
                return true;
            } catch (IOException e) {
                Log.w(TAG, "record " + e);
                return false;
            }
        }
    }

    /**
     * Runs args (args[0] "ffmpeg") and blocks until it ends: 0 when it ended well or FFmpegExit
     * stopped it, -2 when it failed after running 10 s or more (a lost connection, to be
     * retried), -1 when it failed sooner. With no ffmpeg binary the stream is copied as "-c copy"
     * asks, without remuxing: the "-i" URL is read and its bytes sent over TCP to the host and
     * port of the last argument (the output URL; 1935, RTMP's, when it names none).
     */
    public int FFmpegExec(String[] args) {
        Process p = null;
        synchronized (ffmpegLock) {
            ffmpegExit = false;
            try {
                p = new ProcessBuilder(args).redirectErrorStream(true).start();
                ffmpeg = p;
            } catch (IOException e) {
                Log.w(TAG, "no ffmpeg, copying: " + e.getMessage());
            }
        }
        long t0 = clock();
        int ret;
        try {
            InputStream in = p != null ? p.getInputStream() : null;
            byte[] b = new byte[4096];
            while (in != null && in.read(b) >= 0) {
                // its console output is not kept
            }
            ret = p != null ? p.waitFor() : copy(args);
        } catch (IOException | InterruptedException e) {
            if (p != null) p.destroy();
            ret = 1;
        }
        synchronized (ffmpegLock) {
            ffmpeg = null;
            copying = null;
            if (ffmpegExit || ret == 0) return 0;
        }
        return clock() - t0 >= 10000 ? -2 : -1;
    }

    private int copy(String[] args) throws IOException {
        String input = null;
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("-i")) input = args[i + 1];
        Uri out = Uri.parse(args[args.length - 1]);
        try (InputStream in = new URL(input).openStream();
             java.net.Socket to = new java.net.Socket(out.getHost(), out.getPort() > 0 ? out.getPort() : 1935)) {
            synchronized (ffmpegLock) {
                if (ffmpegExit) return 0;
                copying = new Closeable[]{in, to};
            }
            java.io.OutputStream os = to.getOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) >= 0; ) os.write(b, 0, n);
            return 0;
        }
    }

    public void FFmpegExit() {
        synchronized (ffmpegLock) {
            ffmpegExit = true;
            if (ffmpeg != null) ffmpeg.destroy();
            for (Closeable c : copying != null ? copying : new Closeable[0]) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // Wall-clock ms (Robolectric's SystemClock only moves with its looper).
    private static long clock() {
        return System.nanoTime() / 1000000;
    }

    private void post(final int gen, final Event e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (gen == generation && l != null) l.onEvent(e);
            }
        });
    }

    /** One play of a media: reads its source on its own thread until the end or stop(). */
    private final class Session extends Thread implements TsDemux.Listener {
        final Media media;
        final int gen;
        final TsDemux demux = new TsDemux(this);
        private volatile StreamOutput output;
        private volatile Closeable source;
        private volatile boolean closed, paused;
        volatile float seek = -1;
        private long offset, total = -1;
        private boolean seekable, started;
        private volatile long bytes;
        private long paceBytes, paceStart, playedMs, resumedAt;

        Session(Media media, int gen) {
            super("libvlc-play");
            this.media = media;
            this.gen = gen;
            output = StreamOutput.fromOptions(media.getOptions()); // served once play() returns
            media.demux = demux;
            media.tracks = new IMedia.Track[0];
            media.duration = 0;
        }

        private long rate() {
            long r = demux.byteRate;
            return r > 0 ? r : DEFAULT_RATE;
        }

        /** Bytes of a finite source played: from paceBytes at paceStart on, at the byte rate, up to what was read. */
        synchronized long played() {
            if (!started) return offset;
            long p = paused ? paceBytes : paceBytes + (clock() - paceStart) * rate() / 1000;
            return Math.min(p, bytes);
        }

        synchronized long timeMs() {
            if (!started) return 0;
            if (total > 0) return played() * 1000 / rate();
            return playedMs + (state == PLAYING ? clock() - resumedAt : 0);
        }

        float position() {
            return total > 0 ? Math.min(1f, (float) played() / total) : 0f;
        }

        synchronized void pausePlay() {
            paceBytes = played();
            paused = true;
            playedMs += clock() - resumedAt;
        }

        synchronized void resumePlay() {
            paused = false;
            state = PLAYING;
            resumedAt = clock();
            paceStart = resumedAt;
            notifyAll();
            post(gen, new Event(Event.Playing, 0, 0, 0));
        }

        // Outputs are closed at once, so a following play can bind the same port.
        void close() {
            synchronized (this) {
                closed = true;
                notifyAll();
                if (output != null) output.close();
            }
            closeSource();
            interrupt();
        }

        private void closeSource() {
            Closeable c = source;
            if (c != null) {
                try {
                    c.close();
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }

        private boolean current() {
            return !closed && gen == generation;
        }

        @Override
        public void run() {
            String url = media.getUri().toString();
            byte[] buf = new byte[188 * 360];
            int fill = 0;
            long lastTick = clock() - 1000, lastBuffering = lastTick;
            try {
                Reader in = open(url, 0);
                boolean eof = false;
                while (!closed) {
                    if (seek >= 0 && seekable) {
                        long to = (long) (seek * total) / 188 * 188;
                        seek = -1;
                        closeSource();
                        in = open(url, to);
                        fill = 0;
                        eof = false;
                        demux.resetClock();
                        synchronized (this) {
                            paceStart = clock();
                            paceBytes = bytes;
                        }
                    }
                    synchronized (this) {
                        while (paused && !closed) wait();
                    }
                    long now = clock();
                    if (started && now - lastTick >= 500) {
                        lastTick = now;
                        if (total > 0) media.duration = total * 1000 / rate();
                        post(gen, new Event(Event.TimeChanged, 0, 0, 0));
                        post(gen, new Event(Event.PositionChanged, 0, 0, position()));
                    }
                    // A finite source is read ahead of its playing by at most the network cache,
                    // and at its end the cache plays out before the end is reached.
                    if (started && total > 0 && (eof || bytes - played() > caching * rate() / 1000)) {
                        if (eof && played() >= bytes) break;
                        Thread.sleep(50);
                        continue;
                    }
                    if (eof) break;
                    int n = in.read(buf, fill, buf.length - fill);
                    if (n < 0) {
                        pass(buf, fill);
                        fill = 0;
                        if (!started && bytes > 0 && current()) begin();
                        eof = true;
                        continue;
                    }
                    bytes += n;
                    fill += n;
                    // Outputs and recordings are given whole 188-byte packets.
                    int use = fill - fill % 188;
                    if (use == 0) continue;
                    pass(buf, use);
                    System.arraycopy(buf, use, buf, 0, fill - use);
                    fill -= use;
                    if (!started) {
                        // As libVLC, playing starts once the network cache holds --network-caching
                        // ms of the stream (by its PCR byte rate), or 512 KB when no rate is known.
                        long got = bytes - offset, rate = demux.byteRate;
                        float filled = Math.max(got / (512f * 1024), rate > 0 ? got * 1000f / rate / caching : 0);
                        if (demux.hasProgram() && filled >= 1) {
                            begin();
                        } else if (now - lastBuffering >= 200) {
                            lastBuffering = now;
                            post(gen, new Event(Event.Buffering, 0, 0, Math.min(99f, filled * 100)));
                        }
                    }
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                if (current()) Log.w(TAG, url + ": " + e);
            } finally {
                closeSource();
                if (output != null) output.close();
            }
            // A failure to open or read the source also ends here with state ENDED and an
            // EndReached event, unlike libVLC, which reports EncounteredError for such a failure.
            synchronized (MediaPlayer.this) {
                if (!current()) return;
                state = ENDED;
                post(gen, new Event(Event.EndReached, 0, 0, 0));
            }
        }

        private void pass(byte[] buf, int len) throws IOException {
            demux.feed(buf, 0, len);
            if (output != null) output.write(buf, 0, len);
            synchronized (recordLock) {
                if (recordOut != null && gen == generation) recordOut.write(buf, 0, len);
            }
        }

        private void begin() {
            synchronized (this) {
                started = true;
                resumedAt = paceStart = clock();
                paceBytes = offset;
            }
            if (total > 0) media.duration = total * 1000 / rate();
            if (current()) state = PLAYING;
            post(gen, new Event(Event.Playing, 0, 0, 0));
            post(gen, new Event(Event.Buffering, 0, 0, 100f));
        }

        private void mediaTracks() {
            List<IMedia.Track> list = new ArrayList<>();
            for (TsDemux.Es es : demux.streams) {
                if (es.type == IMedia.Track.Type.Video) {
                    list.add(new IMedia.VideoTrack(es.codec, es.codecName, demux.width, demux.height, demux.sarNum, demux.sarDen));
                } else {
                    list.add(new IMedia.Track(es.type, es.codec, es.codecName, TsDemux.languageName(es.language)));
                }
            }
            media.tracks = list.toArray(new IMedia.Track[0]);
        }

        // The first audio stream is selected unless the selected one is still there.
        @Override
        public void onTracks() {
            mediaTracks();
            int firstAudio = -1;
            boolean keep = false;
            for (TsDemux.Es es : demux.streams) {
                if (es.type == IMedia.Track.Type.Audio && firstAudio < 0) firstAudio = es.pid;
                if (es.type == IMedia.Track.Type.Audio && es.pid == audioTrack) keep = true;
                post(gen, new Event(Event.ESAdded, es.type, es.pid, 0));
            }
            if (!keep && gen == generation) audioTrack = firstAudio;
        }

        @Override
        public void onVideoSize() {
            mediaTracks();
            if (gen == generation) vout.layout(demux.width, demux.height, demux.sarNum, demux.sarDen);
        }

        private Reader open(String url, long from) throws IOException {
            offset = from;
            bytes = from;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
            if (scheme.equals("http") || scheme.equals("https")) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("User-Agent", LibVLC.userAgent(libVLC));
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
                source = new Closeable() {
                    @Override
                    public void close() {
                        c.disconnect();
                    }
                };
                int code = c.getResponseCode();
                if (code >= 400) throw new IOException("HTTP " + code);
                long len = c.getContentLengthLong();
                if (code != 206) offset = bytes = 0;
                total = len > 0 ? offset + len : -1;
                seekable = total > 0 && (code == 206 || "bytes".equals(c.getHeaderField("Accept-Ranges")));
                return stream(c.getInputStream());
            }
            if (scheme.equals("udp")) return datagrams(uri);
            File f = new File(scheme.equals("file") ? uri.getPath() : url);
            FileInputStream in = new FileInputStream(f);
            source = in;
            total = f.length();
            seekable = true;
            if (from > 0) in.getChannel().position(from);
            return stream(in);
        }

        private Reader stream(final InputStream in) {
            return new Reader() {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return in.read(b, off, len);
                }
            };
        }

        // udp://@:port or udp://@host:port (host a group to join, or a local address)
        private Reader datagrams(Uri uri) throws IOException {
            String hp = uri.toString().substring(6);
            if (hp.startsWith("@")) hp = hp.substring(1);
            int c = hp.lastIndexOf(':');
            String host = c > 0 ? hp.substring(0, c).replace("[", "").replace("]", "") : "";
            int port = c >= 0 ? Integer.parseInt(hp.substring(c + 1).replaceAll("[^0-9].*", "")) : 1234;
            InetAddress addr = host.isEmpty() ? null : InetAddress.getByName(host);
            final DatagramSocket sock;
            if (addr != null && addr.isMulticastAddress()) {
                MulticastSocket ms = new MulticastSocket(port);
                ms.joinGroup(addr);
                sock = ms;
            } else {
                sock = new DatagramSocket(null);
                sock.setReuseAddress(true);
                sock.bind(new InetSocketAddress(addr, port));
            }
            sock.setReceiveBufferSize(1 << 20);
            source = sock;
            total = -1;
            seekable = false;
            final DatagramPacket pkt = new DatagramPacket(new byte[65536], 65536);
            return new Reader() {
                @Override
                public int read(byte[] b, int boff, int blen) throws IOException {
                    sock.receive(pkt);
                    byte[] d = pkt.getData();
                    int off = 0, len = pkt.getLength();
                    // An RTP header in front of the TS packets is skipped.
                    if (len > 12 && (d[0] & 0xC0) == 0x80 && d[12] == 0x47) {
                        off = 12;
                        len -= 12;
                    }
                    len = Math.min(len, blen);
                    System.arraycopy(d, off, b, boff, len);
                    return len;
                }
            };
        }
    }

    private interface Reader {
        int read(byte[] b, int off, int len) throws IOException;
    }

    /** Keeps the surfaces and reports the stream's video size to the layout listener. */
    private final class VideoOutput implements IVLCVout {
        private volatile OnNewVideoLayoutListener layoutListener;

        // The surfaces stay as they are: no pictures are drawn on them.
        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            layoutListener = onNewVideoLayoutListener;
            Session s = session;
            if (s != null && s.demux.width > 0) {
                layout(s.demux.width, s.demux.height, s.demux.sarNum, s.demux.sarDen);
            }
        }

        @Override
        public void detachViews() {
            layoutListener = null;
        }

        @Override
        public boolean areViewsAttached() {
            return layoutListener != null;
        }

        /**
         * The size is ignored in this stub; libVLC passes it to its video output to fit the
         * picture to the window.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }

        void layout(final int w, final int h, final int sarNum, final int sarDen) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    OnNewVideoLayoutListener l = layoutListener;
                    if (l != null) l.onNewVideoLayout(VideoOutput.this, w, h, w, h, sarNum, sarDen);
                }
            });
        }
    }
}
