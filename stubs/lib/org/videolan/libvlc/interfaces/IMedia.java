// Stand-in for the libVLC Android library (the maker's fork), written for this project:
// a media item (URI and meta data) and the track descriptions the player reads from its stream.
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    Uri getUri();

    String getMeta(int id);

    class Meta {
        public static final int Title = 0;
        public static final int Publisher = 13;
    }

    class Track {
        public static class Type {
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public final int type;
        public final int profile;
        /** Short codec tag, e.g. "h264", "mp4a". */
        public final String codec;
        /** Codec name, e.g. "H264", "AAC", "AC3", "MPEG Audio". */
        public final String originalCodec;
        /** Language, when the stream names one. */
        public final String description;

        public Track(int type, String codec, String originalCodec, String description) {
            this.type = type;
            this.profile = 0;
            this.codec = codec;
            this.originalCodec = originalCodec;
            this.description = description;
        }
    }

    class VideoTrack extends Track {
        public static class Orientation {
            public static final int TopLeft = 0;
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        public final int orientation = Orientation.TopLeft;

        public VideoTrack(String codec, String originalCodec, int width, int height, int sarNum, int sarDen) {
            super(Type.Video, codec, originalCodec, null);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
        }
    }
}
