// Stand-in for the maker's danmaku (comment-overlay) library: source of the items a view preloads.
package com.galvinix.danmaku.danmaku.parser;

import com.galvinix.danmaku.danmaku.model.Displayer;
import com.galvinix.danmaku.danmaku.model.android.Danmakus;

public abstract class BaseDanmakuParser {
    private Displayer displayer = new Displayer(1.0f);

    protected abstract Danmakus parse();

    /** Called by the view's prepare: sets the displayer and returns the parsed items. */
    public Danmakus load(Displayer displayer) {
        this.displayer = displayer;
        return parse();
    }

    public Displayer getDisplayer() {
        return displayer;
    }
}
