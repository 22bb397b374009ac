// Stand-in for the libVLC Android library (the maker's fork), written for this project:
// the video output the player's surfaces are attached to. No pictures are decoded; the output
// reports the video layout read from the stream.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                              int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void setSubtitlesView(SurfaceView subtitlesSurfaceView);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
