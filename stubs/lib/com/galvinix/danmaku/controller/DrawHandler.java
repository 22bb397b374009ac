// Stand-in for the maker's danmaku (comment-overlay) library: holds the view's callback type.
package com.galvinix.danmaku.controller;

import com.galvinix.danmaku.danmaku.model.BaseDanmaku;
import com.galvinix.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {
    /** Called on the main thread by the danmaku view. */
    public interface Callback {
        /** prepare() has loaded the parser's items; the view may be started. */
        void prepared();

        /** The danmaku clock has advanced. */
        void updateTimer(DanmakuTimer timer);

        /** An item has just come on screen. */
        void danmakuShown(BaseDanmaku danmaku);

        /** Every item given so far has been shown and has left the screen. */
        void drawingFinished();
    }
}
