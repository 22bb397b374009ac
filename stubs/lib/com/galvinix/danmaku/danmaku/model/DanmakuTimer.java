// Stand-in for the maker's danmaku (comment-overlay) library: the view's clock as handed to callbacks.
package com.galvinix.danmaku.danmaku.model;

public class DanmakuTimer {
    /** Danmaku time in ms (see IDanmakuView.getCurrentTime). */
    public long currMillisecond;
}
