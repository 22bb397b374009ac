// Stand-in for the maker's danmaku (comment-overlay) library: its clock helper.
package com.galvinix.danmaku.danmaku.util;

public class SystemClock {
    /** Milliseconds since boot, not counting deep sleep. */
    public static long uptimeMillis() {
        return android.os.SystemClock.uptimeMillis();
    }
}
