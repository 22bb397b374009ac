// Stand-in for the maker's danmaku (comment-overlay) library: the view interface the app drives.
package com.galvinix.danmaku.controller;

import com.galvinix.danmaku.danmaku.model.BaseDanmaku;
import com.galvinix.danmaku.danmaku.model.android.DanmakuContext;
import com.galvinix.danmaku.danmaku.parser.BaseDanmakuParser;

public interface IDanmakuView {
    void setCallback(DrawHandler.Callback callback);

    void prepare(BaseDanmakuParser parser, DanmakuContext config);

    void enableDanmakuDrawingCache(boolean enable);

    void start();

    boolean isPrepared();

    boolean isPaused();

    void resume();

    void pause();

    void release();

    /** Danmaku time in ms: time since start(), not counting paused spans. */
    long getCurrentTime();

    void addDanmaku(BaseDanmaku item);
}
