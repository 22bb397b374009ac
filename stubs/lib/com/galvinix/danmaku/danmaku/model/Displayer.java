// Stand-in for the maker's danmaku (comment-overlay) library: display facts the parser hands out.
package com.galvinix.danmaku.danmaku.model;

public class Displayer {
    private final float density;

    public Displayer(float density) {
        this.density = density;
    }

    public float getDensity() {
        return density;
    }
}
