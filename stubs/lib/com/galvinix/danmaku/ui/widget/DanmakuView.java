// Stand-in for the maker's danmaku (comment-overlay) library: the overlay view (layout id sv_danmaku).
// It keeps the items it is given and draws their text in their colour and size: scrolling items
// cross right to left, fixed ones stay centred on a top or bottom line, each for its duration.
package com.galvinix.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.galvinix.danmaku.controller.DrawHandler;
import com.galvinix.danmaku.controller.IDanmakuView;
import com.galvinix.danmaku.danmaku.model.BaseDanmaku;
import com.galvinix.danmaku.danmaku.model.DanmakuTimer;
import com.galvinix.danmaku.danmaku.model.Displayer;
import com.galvinix.danmaku.danmaku.model.android.DanmakuContext;
import com.galvinix.danmaku.danmaku.model.android.Danmakus;
import com.galvinix.danmaku.danmaku.parser.BaseDanmakuParser;
import com.galvinix.danmaku.danmaku.util.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DanmakuView extends View implements IDanmakuView {
    private static final long FRAME_MS = 16;

    private static class Item {
        final BaseDanmaku d;
        long start;     // danmaku time it came on screen
        int line;
        float width, height;

        Item(BaseDanmaku d) {
            this.d = d;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Item> pending = new ArrayList<>();
    private final List<Item> shown = new ArrayList<>();
    private final DanmakuTimer timer = new DanmakuTimer();
    private DrawHandler.Callback callback;
    private DanmakuContext config = DanmakuContext.create();
    private boolean prepared, started, paused, looping, busy;
    private long clockBase;   // uptime at danmaku time 0 while running
    private long frozenTime;  // danmaku time before start and while paused
    private float pitch;      // line pitch: tallest item so far plus the margin

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        this.config = config;
        Danmakus items = parser.load(new Displayer(getResources().getDisplayMetrics().density));
        if (items != null) {
            for (BaseDanmaku d : items.items)
                pending.add(new Item(d));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepared = true;
                if (callback != null)
                    callback.prepared();
            }
        });
    }

    @Override
    public void enableDanmakuDrawingCache(boolean enable) {
        // Items are drawn straight from their text each frame; there is no cache to switch.
    }

    @Override
    public void start() {
        started = true;
        paused = false;
        frozenTime = 0;
        clockBase = SystemClock.uptimeMillis();
        loop();
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause() {
        if (started && !paused) {
            frozenTime = getCurrentTime();
            paused = true;
        }
    }

    @Override
    public void resume() {
        if (paused) {
            paused = false;
            clockBase = SystemClock.uptimeMillis() - frozenTime;
            loop();
        }
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        callback = null;
        prepared = started = paused = looping = busy = false;
        frozenTime = 0;
        pending.clear();
        shown.clear();
        postInvalidateOnAnimation();
    }

    @Override
    public long getCurrentTime() {
        if (!started || paused)
            return frozenTime;
        return SystemClock.uptimeMillis() - clockBase;
    }

    @Override
    public void addDanmaku(final BaseDanmaku item) {
        if (item == null)
            return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addDanmaku(item);
                }
            });
            return;
        }
        pending.add(new Item(item));
        loop();
    }

    private void loop() {
        if (!looping && started && !paused) {
            looping = true;
            handler.post(frame);
        }
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            looping = false;
            if (!started || paused)
                return;
            long now = getCurrentTime();
            boolean more = step(now);
            timer.currMillisecond = now;
            if (callback != null)
                callback.updateTimer(timer);
            postInvalidateOnAnimation();
            if (more) {
                looping = true;
                handler.postDelayed(this, FRAME_MS);
            } else if (busy) {
                busy = false;
                if (callback != null)
                    callback.drawingFinished();
            }
        }
    };

    /** Drops finished items and puts due ones on a line; returns whether any remain. */
    private boolean step(long now) {
        for (Iterator<Item> it = shown.iterator(); it.hasNext(); ) {
            Item s = it.next();
            if (now >= s.start + s.d.getDuration())
                it.remove();
        }
        for (Iterator<Item> it = pending.iterator(); it.hasNext(); ) {
            Item p = it.next();
            if (p.d.getTime() > now)
                continue;
            // one that found no free line within its own duration is dropped
            if (now - p.d.getTime() > p.d.getDuration() || (config.duplicateMerging && isShown(p))) {
                it.remove();
                continue;
            }
            measure(p);
            int line = findLine(p, now);
            if (line < 0)
                continue;
            p.line = line;
            p.start = now;
            it.remove();
            shown.add(p);
            busy = true;
            if (callback != null)
                callback.danmakuShown(p.d);
        }
        return !pending.isEmpty() || !shown.isEmpty();
    }

    private boolean isShown(Item p) {
        String text = String.valueOf(p.d.text);
        for (Item s : shown) {
            if (text.equals(String.valueOf(s.d.text)))
                return true;
        }
        return false;
    }

    private void measure(Item p) {
        paint.setTextSize(p.d.textSize * config.scaleTextSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        p.width = paint.measureText(String.valueOf(p.d.text)) + 2 * p.d.padding;
        p.height = fm.descent - fm.ascent + 2 * p.d.padding;
        pitch = Math.max(pitch, p.height + config.margin);
    }

    /** First free line for p within the type's maximum, -1 if it must wait. */
    private int findLine(Item p, long now) {
        int type = p.d.getType();
        int lines = Math.max(1, (int) ((getHeight() + config.margin) / pitch));
        Integer max = config.maxLines.get(type);
        if (max != null && max > 0)
            lines = Math.min(lines, max);
        boolean prevent = Boolean.TRUE.equals(config.preventOverlap.get(type));
        for (int l = 0; l < lines; l++) {
            if (lineFree(p, l, now, prevent))
                return l;
        }
        return prevent ? -1 : 0;
    }

    private boolean lineFree(Item p, int line, long now, boolean prevent) {
        float w = getWidth();
        for (Item s : shown) {
            if (s.line != line || s.d.getType() != p.d.getType())
                continue;
            if (p.d.getType() != BaseDanmaku.TYPE_SCROLL_RL)
                return false;
            // the one ahead must have fully entered ...
            if (x(s, now) + s.width > w)
                return false;
            // ... and, without overlap, not be caught before it has left
            float speed = (w + p.width) / p.d.getDuration();
            if (prevent && speed * (s.start + s.d.getDuration() - now) > w)
                return false;
        }
        return true;
    }

    private float x(Item s, long now) {
        if (s.d.getType() != BaseDanmaku.TYPE_SCROLL_RL)
            return (getWidth() - s.width) / 2;
        float w = getWidth();
        return w - (w + s.width) * (now - s.start) / s.d.getDuration();
    }

    private float y(Item s) {
        if (s.d.getType() == BaseDanmaku.TYPE_FIX_BOTTOM)
            return getHeight() - s.height - s.line * pitch;
        return s.line * pitch;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = getCurrentTime();
        for (Item s : shown)
            draw(canvas, s, x(s, now), y(s));
    }

    private void draw(Canvas canvas, Item s, float x, float y) {
        BaseDanmaku d = s.d;
        String text = String.valueOf(d.text);
        paint.setTextSize(d.textSize * config.scaleTextSize);
        float baseline = y + d.padding - paint.ascent();
        if (d.textShadowColor != 0 && config.style == DanmakuContext.DANMAKU_STYLE_STROKEN) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(config.styleValue);
            paint.setColor(d.textShadowColor);
            canvas.drawText(text, x + d.padding, baseline, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (d.textShadowColor != 0 && config.style == DanmakuContext.DANMAKU_STYLE_SHADOW) {
            paint.setShadowLayer(config.styleValue, 0, 0, d.textShadowColor);
        }
        paint.setColor(d.textColor);
        canvas.drawText(text, x + d.padding, baseline, paint);
        paint.clearShadowLayer();
        paint.setStrokeWidth(2);
        if (d.underlineColor != 0) {
            paint.setColor(d.underlineColor);
            canvas.drawLine(x, y + s.height, x + s.width, y + s.height, paint);
        }
        if (d.borderColor != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(d.borderColor);
            canvas.drawRect(x, y, x + s.width, y + s.height, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
