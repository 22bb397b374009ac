// Stand-in for the maker's danmaku (comment-overlay) library: makes items for a DanmakuContext.
package com.galvinix.danmaku.danmaku.model.android;

import com.galvinix.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {
    /** Screen time of a scrolling item at speed factor 1, and of a fixed one. */
    public static final long SCROLL_DURATION = 4000;
    public static final long FIX_DURATION = 4000;

    private final DanmakuContext context;

    DanmakuFactory(DanmakuContext context) {
        this.context = context;
    }

    /** Returns null for a type the view cannot show. */
    public BaseDanmaku createDanmaku(int type) {
        switch (type) {
            case BaseDanmaku.TYPE_SCROLL_RL:
                return new BaseDanmaku(type, (long) (SCROLL_DURATION * context.scrollSpeedFactor));
            case BaseDanmaku.TYPE_FIX_TOP:
            case BaseDanmaku.TYPE_FIX_BOTTOM:
                return new BaseDanmaku(type, FIX_DURATION);
            default:
                return null;
        }
    }
}
