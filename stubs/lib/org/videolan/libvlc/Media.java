// Stand-in for the libVLC Android library (the maker's fork), written for this project:
// a media item: its URI, meta slots, options (":sout=..." among them), and what the player
// learns from its stream (tracks, duration, the EPG from the stream's EIT tables).
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    final ILibVLC libVLC;
    private final Uri uri;
    private final String[] meta = new String[32];
    final List<String> options = new ArrayList<>();
    volatile Track[] tracks = new Track[0];
    volatile long duration = 0;
    volatile TsDemux demux;

    public Media(ILibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public Media(ILibVLC libVLC, String path) {
        this(libVLC, Uri.fromFile(new File(path)));
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /** An unset Title reads as the last part of the URI, as an unparsed item's name does. */
    @Override
    public synchronized String getMeta(int id) {
        if (id < 0 || id >= meta.length) return null;
        if (meta[id] == null && id == Meta.Title) {
            String seg = uri.getLastPathSegment();
            return seg != null ? seg : uri.toString();
        }
        return meta[id];
    }

    public synchronized void setMeta(int id, String value) {
        if (id >= 0 && id < meta.length) meta[id] = value;
    }

    public synchronized void addOption(String option) {
        options.add(option);
    }

    synchronized List<String> getOptions() {
        return new ArrayList<>(options);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** Length in ms; 0 while unknown or for a live stream. */
    public long getDuration() {
        return duration;
    }

    public int getTrackCount() {
        return tracks.length;
    }

    public Track getTrack(int idx) {
        Track[] t = tracks;
        return idx >= 0 && idx < t.length ? t[idx] : null;
    }

    /** The EIT tables seen in the stream so far, one per service; null when none. */
    public EPG[] getEPG() {
        TsDemux d = demux;
        return d != null ? d.getEPG() : null;
    }

    public void release() {
    }

    /** Events of one service. i_id is the EIT table id (0x4E this stream, 0x4F another one). */
    public static class EPG {
        public String name;
        public long sat_id;
        public long tp_id;
        public int i_source_id;
        public int i_event;
        public int i_id;
        public EPG_Event[] event;
    }

    public static class EPG_Event {
        /** Start, seconds since the epoch (UTC). */
        public long i_start;
        public String name;
        public int i_id;
        private final int duration;
        private final String detail;

        public EPG_Event(int id, long start, int duration, String name, String detail) {
            this.i_id = id;
            this.i_start = start;
            this.duration = duration;
            this.name = name;
            this.detail = detail;
        }

        public String getTitle() {
            return name;
        }

        public String getDetail() {
            return detail;
        }

        /** Epoch ms. */
        public long getStart() {
            return i_start * 1000;
        }

        public long getEnd() {
            return (i_start + duration) * 1000;
        }
    }
}
