// Stand-in for the maker's danmaku (comment-overlay) library: display settings for a danmaku view.
package com.galvinix.danmaku.danmaku.model.android;

import java.util.HashMap;
import java.util.Map;

public class DanmakuContext {
    public static final int DANMAKU_STYLE_NONE = 0;
    /** Shadow: values[0] = radius. */
    public static final int DANMAKU_STYLE_SHADOW = 1;
    /** Outline: values[0] = stroke width. */
    public static final int DANMAKU_STYLE_STROKEN = 2;

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory(this);

    public int style = DANMAKU_STYLE_NONE;
    public float styleValue;
    public boolean duplicateMerging;
    /** Multiplies a scrolling item's screen time: larger is slower. */
    public float scrollSpeedFactor = 1.0f;
    public float scaleTextSize = 1.0f;
    /** Per item type; a type not in the map gets as many lines as fit. */
    public final Map<Integer, Integer> maxLines = new HashMap<>();
    /** Per item type; true = an item waits for a free line instead of overlapping. */
    public final Map<Integer, Boolean> preventOverlap = new HashMap<>();
    /** Vertical gap in px between lines. */
    public int margin;

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setDanmakuStyle(int style, float... values) {
        this.style = style;
        styleValue = values.length > 0 ? values[0] : 0;
        return this;
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        duplicateMerging = enabled;
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> pairs) {
        maxLines.clear();
        if (pairs != null)
            maxLines.putAll(pairs);
        return this;
    }

    public DanmakuContext preventOverlapping(Map<Integer, Boolean> pairs) {
        preventOverlap.clear();
        if (pairs != null)
            preventOverlap.putAll(pairs);
        return this;
    }

    public DanmakuContext setDanmakuMargin(int margin) {
        this.margin = margin;
        return this;
    }
}
