// Stand-in for the maker's danmaku (comment-overlay) library: a set of items, as a parser returns them.
package com.galvinix.danmaku.danmaku.model.android;

import com.galvinix.danmaku.danmaku.model.BaseDanmaku;

import java.util.ArrayList;
import java.util.List;

public class Danmakus {
    public final List<BaseDanmaku> items = new ArrayList<>();
}
