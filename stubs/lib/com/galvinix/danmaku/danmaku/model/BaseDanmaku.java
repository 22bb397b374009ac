// Stand-in for the maker's danmaku (comment-overlay) library: one comment line and its style.
package com.galvinix.danmaku.danmaku.model;

public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_FIX_BOTTOM = 4;
    public static final int TYPE_FIX_TOP = 5;

    public CharSequence text;
    /** Space in px around the text, inside the border. */
    public int padding;
    public int priority;
    public boolean isLive;
    /** Text size in px (scaled by DanmakuContext.setScaleTextSize when drawn). */
    public float textSize;
    public int textColor;
    /** Outline/shadow colour per the context's style; 0 = none. */
    public int textShadowColor;
    /** 0 = no underline. */
    public int underlineColor;
    /** 0 = no border. */
    public int borderColor;

    private final int type;
    private final long duration;
    private long time;

    public BaseDanmaku(int type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    /** How long the item stays on screen, in ms. */
    public long getDuration() {
        return duration;
    }

    /** Danmaku time at which the item is due to show. */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
