/*
 * Lays the EPG out on one coordinate grid. An event starting at time t sits (t - timeStart) *
 * pxPerMs px from the grid's left, and row r sits r * rowHeight down. offX and offY shift that
 * content under the fixed channel column and time bar. recalculateAndRedraw rebuilds rows, the
 * time span, the selection and the scroll, and setEPGData, setCurrentChUrl and onSizeChanged each
 * call it. Flings and animated scrolls run through the OverScroller stepped in computeScroll, and
 * every offset change goes through scrollGrid, which clamps it and redraws.
 */
package com.galvinix.dvbplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.Media;

/**
 * EPG grid: channel names down the left, a time bar along the top, one row of event cells per
 * channel laid out over time and a red line at the current time. Dragging or flinging scrolls, a
 * tap on a cell or a channel fires the listener, the D-pad moves the selected event and
 * centre/enter opens it. The top-left corner shows the date at the left edge; tapping it asks the
 * listener to reset, which calls recalculateAndRedraw.
 */
public class EPGView extends View {
    private static final String TAG = "EPGView";
    private static final long HALF_HOUR = 30 * 60 * 1000L;
    private static final int COLOR_BG = 0xFF101820;
    private static final int COLOR_BAR = 0xFF1E272E;
    private static final int COLOR_CORNER = 0xFF00695C;
    private static final int COLOR_CHANNEL = 0xFF263238;
    private static final int COLOR_CHANNEL_CUR = 0xFF1565C0;
    private static final int COLOR_EVENT = 0xFF37474F;
    private static final int COLOR_EVENT_NOW = 0xFF4E6A78;
    private static final int COLOR_EVENT_SEL = 0xFFFFB300;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_SEL = 0xFF000000;
    private static final int COLOR_NOW_LINE = 0xFFE53935;

    /**
     * Sizes in px, fixed at construction from the screen density.
     */
    private final float chWidth, rowHeight, barHeight, pad, pxPerMs;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.US);
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("MM-dd", Locale.US);
    private final GestureDetector detector;
    private final OverScroller scroller;

    private EPGData epgData = null;
    private EPGClickListener clickListener = null;
    private String currentChUrl = null;
    // Events per channel row, read once per recalculation so the indexes the listener gets stay
    // those of EPGData.getEvents.
    private final List<List<Media.EPG_Event>> rows = new ArrayList<>();
    /**
     * The time span of all events, its start rounded down to a half hour; at least one half hour
     * wide.
     */
    private long timeStart, timeEnd;
    /**
     * Scroll offsets in px into the content, kept between 0 and maxX() or maxY() by scrollGrid.
     */
    private float offX, offY;
    /**
     * Indexes into rows and into a row's list, where -1 means none; currentRow is the row of
     * currentChUrl.
     */
    private int selRow = -1, selEvent = -1, currentRow = -1;

    public EPGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        chWidth = 120 * d;
        rowHeight = 48 * d;
        barHeight = 32 * d;
        pad = 6 * d;
        // 4 dp per minute, so an hour is 240 dp wide.
        pxPerMs = 4 * d / 60000f;
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        scroller = new OverScroller(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so a touch holds the grid; returning true lets the
                // detector report the scroll, fling or tap that follows.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the finger's move since the last call, positive towards left and
                // up, so adding them moves the content with the finger.
                scrollGrid(offX + dx, offY + dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocities are negated because a finger moving right must lower offX; the bounds
                // match the clamp range of scrollGrid.
                scroller.fling((int) offX, (int) offY, -(int) vx, -(int) vy,
                        0, (int) maxX(), 0, (int) maxY());
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }
        });
        setFocusable(true);
    }

    public void setEPGData(EPGData data) {
        epgData = data;
        recalculateAndRedraw(false);
    }

    public void setEPGClickListener(EPGClickListener listener) {
        clickListener = listener;
    }

    /**
     * Marks the row whose channel has the sat=, tp= and sid= values of this URL, and moves the
     * selection there.
     */
    public void setCurrentChUrl(String url) {
        currentChUrl = url;
        recalculateAndRedraw(false);
    }

    /**
     * Re-reads the data, selects the event on air in the current channel's row (else the first
     * row) and scrolls the current time near the left edge, smoothly when withAnimation is set.
     */
    public void recalculateAndRedraw(boolean withAnimation) {
        rows.clear();
        // Starts as an inverted range; with no events at all it stays inverted and the check below
        // catches it.
        timeStart = Long.MAX_VALUE;
        timeEnd = Long.MIN_VALUE;
        int count = epgData == null ? 0 : epgData.getChannelCount();
        for (int i = 0; i < count; i++) {
            List<Media.EPG_Event> events = epgData.getEvents(i);
            if (events == null) events = Collections.emptyList();
            rows.add(events);
            for (Media.EPG_Event e : events) {
                timeStart = Math.min(timeStart, e.getStart());
                timeEnd = Math.max(timeEnd, e.getEnd());
            }
        }
        long now = System.currentTimeMillis();
        if (timeStart > timeEnd) {
            timeStart = timeEnd = now;
        }
        // Rounds down to a multiple of 30 minutes since the epoch, e.g. an earliest start of
        // 12:47:10 UTC gives 12:30 UTC.
        timeStart -= timeStart % HALF_HOUR;
        timeEnd = Math.max(timeEnd, timeStart + HALF_HOUR);

        currentRow = findRow(currentChUrl);
        selRow = currentRow >= 0 ? currentRow : (rows.isEmpty() ? -1 : 0);
        selEvent = selRow < 0 ? -1 : eventAt(selRow, now);
        Log.w(TAG, "channels " + count + " current row " + currentRow + " sel " + selEvent);

        // Puts now a quarter of the grid width from the left. With density 2, now 45 minutes after
        // timeStart is 2700000 ms * 8/60000 = 360 px; an 800 px wide grid subtracts 200, giving
        // 160.
        float tx = clamp((now - timeStart) * pxPerMs - (getWidth() - chWidth) / 4, maxX());
        // Centres the selected row vertically; with no rows selRow is -1 and the negative value
        // clamps to 0.
        float ty = clamp(selRow * rowHeight - (getHeight() - barHeight - rowHeight) / 2, maxY());
        // Stops a fling that would otherwise keep moving the grid away from the new target.
        scroller.forceFinished(true);
        if (withAnimation) {
            // A 400 ms scroll that computeScroll steps frame by frame.
            scroller.startScroll((int) offX, (int) offY, (int) (tx - offX), (int) (ty - offY), 400);
            postInvalidateOnAnimation();
        } else {
            scrollGrid(tx, ty);
        }
    }

    private int findRow(String url) {
        if (url == null || epgData == null) return -1;
        try {
            Uri uri = Uri.parse(url);
            // A missing parameter gives null, parseLong then throws, and the catch turns that into
            // -1.
            long sat = Long.parseLong(uri.getQueryParameter("sat"));
            long tp = Long.parseLong(uri.getQueryParameter("tp"));
            long sid = Long.parseLong(uri.getQueryParameter("sid"));
            for (int i = 0; i < rows.size(); i++) {
                Media.EPG c = epgData.getChannel(i);
                if (c != null && c.sat_id == sat && c.tp_id == tp && c.i_source_id == sid) return i;
            }
        } catch (Exception e) {
            Log.w(TAG, "no sat/tp/sid in " + url);
        }
        return -1;
    }

    /** The event on air at t, else the first one after it, else the last; -1 for an empty row. */
    private int eventAt(int row, long t) {
        List<Media.EPG_Event> events = rows.get(row);
        // Takes the first event in list order that ends after t; that is the one on air or the
        // next only when the row is ordered by time.
        for (int i = 0; i < events.size(); i++) {
            if (t < events.get(i).getEnd()) return i;
        }
        return events.size() - 1;
    }

    private float maxX() {
        // Content width minus the visible grid width; 0 when all events fit.
        return Math.max(0, (timeEnd - timeStart) * pxPerMs - (getWidth() - chWidth));
    }

    private float maxY() {
        return Math.max(0, rows.size() * rowHeight - (getHeight() - barHeight));
    }

    private static float clamp(float v, float max) {
        return Math.max(0, Math.min(v, max));
    }

    private void scrollGrid(float x, float y) {
        offX = clamp(x, maxX());
        offY = clamp(y, maxY());
        invalidate();
    }

    private float timeToX(long t) {
        return chWidth + (t - timeStart) * pxPerMs - offX;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // maxX, maxY and the starting scroll depend on the view size, which is 0 until the first
        // layout.
        recalculateAndRedraw(false);
    }

    @Override
    public void computeScroll() {
        // True while a fling or animated scroll still moves; each step asks for another frame.
        if (scroller.computeScrollOffset()) {
            scrollGrid(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void tap(float x, float y) {
        // In the time bar only the corner reacts.
        if (y < barHeight) {
            if (x < chWidth && clickListener != null) clickListener.onResetButtonClicked();
            return;
        }
        // With rowHeight 96, barHeight 64 and offY 100, a tap at y 200 gives (200 - 64 + 100) / 96
        // = 2.46, so row 2.
        int r = (int) ((y - barHeight + offY) / rowHeight);
        if (r < 0 || r >= rows.size()) return;
        if (x < chWidth) {
            if (clickListener != null) clickListener.onChannelClicked(r, epgData.getChannel(r));
            return;
        }
        // Converts x back to a time; a tap in a gap between events finds no cell and does nothing.
        long t = timeStart + (long) ((x - chWidth + offX) / pxPerMs);
        List<Media.EPG_Event> events = rows.get(r);
        for (int i = 0; i < events.size(); i++) {
            Media.EPG_Event e = events.get(i);
            if (e.getStart() <= t && t < e.getEnd()) {
                selRow = r;
                selEvent = i;
                invalidate();
                if (clickListener != null) clickListener.onEventClicked(r, i, e);
                return;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (selRow >= 0) {
            List<Media.EPG_Event> events = rows.get(selRow);
            switch (keyCode) {
                // Left and right step within the row; at the row's ends the key is left to super.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (selEvent > 0) return select(selRow, selEvent - 1);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (selEvent + 1 < events.size()) return select(selRow, selEvent + 1);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up and down keep the time from selectedTime, so the new row selects the
                    // event that overlaps it.
                    if (selRow > 0) return select(selRow - 1, eventAt(selRow - 1, selectedTime()));
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (selRow + 1 < rows.size()) return select(selRow + 1, eventAt(selRow + 1, selectedTime()));
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // An empty selected row has selEvent -1, so Enter is not consumed here.
                    if (selEvent >= 0 && clickListener != null) {
                        clickListener.onEventClicked(selRow, selEvent, events.get(selEvent));
                        return true;
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The time a move up or down keeps: the selected event's visible start, else the left edge. */
    private long selectedTime() {
        long left = timeStart + (long) (offX / pxPerMs);
        if (selEvent < 0) return left;
        Media.EPG_Event e = rows.get(selRow).get(selEvent);
        // Gives the event's start, or the left edge if the event starts earlier, but always before
        // its end. For an event from 10:00 to 11:00 with the left edge at 10:20 this is 10:20, so
        // the row above selects what is on air at 10:20.
        return Math.min(Math.max(e.getStart(), left), e.getEnd() - 1);
    }

    /** Selects an event and scrolls just enough to show it. */
    private boolean select(int row, int event) {
        selRow = row;
        selEvent = event;
        float x = offX, y = offY;
        float top = row * rowHeight, gridH = getHeight() - barHeight, gridW = getWidth() - chWidth;
        // Scrolls up to the row's top when it is above the view, or down until its bottom fits.
        if (top < y) y = top;
        else if (top + rowHeight > y + gridH) y = top + rowHeight - gridH;
        if (event >= 0) {
            Media.EPG_Event e = rows.get(row).get(event);
            float l = (e.getStart() - timeStart) * pxPerMs, r = (e.getEnd() - timeStart) * pxPerMs;
            if (l < x) x = l;
            else if (r > x + gridW) x = Math.min(l, r - gridW);
        }
        scrollGrid(x, y);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        long now = System.currentTimeMillis();
        paint.setColor(COLOR_BG);
        canvas.drawRect(0, 0, w, h, paint);
        int first = (int) (offY / rowHeight);
        int last = Math.min(rows.size() - 1, (int) ((offY + h - barHeight) / rowHeight));

        canvas.save();
        // Clipped to the grid so cells scrolled left or up don't cover the channel column or the
        // time bar.
        canvas.clipRect(chWidth, barHeight, w, h);
        for (int r = first; r <= last; r++) {
            float top = barHeight + r * rowHeight - offY;
            List<Media.EPG_Event> events = rows.get(r);
            for (int i = 0; i < events.size(); i++) {
                Media.EPG_Event e = events.get(i);
                float left = timeToX(e.getStart()), right = timeToX(e.getEnd());
                if (right < chWidth || left > w) continue;
                boolean sel = r == selRow && i == selEvent;
                int bg = sel ? COLOR_EVENT_SEL
                        : (e.getStart() <= now && now < e.getEnd()) ? COLOR_EVENT_NOW : COLOR_EVENT;
                // The 1 px insets leave gaps between cells. When the event began before the left
                // edge, the text starts at the grid's edge so the title stays in view.
                drawCell(canvas, left + 1, top + 1, right - 1, top + rowHeight - 1,
                        Math.max(left, chWidth), bg, e.getTitle(), sel ? COLOR_TEXT_SEL : COLOR_TEXT);
            }
        }
        float nowX = timeToX(now);
        if (nowX >= chWidth && nowX <= w) {
            paint.setColor(COLOR_NOW_LINE);
            canvas.drawRect(nowX - 1, barHeight, nowX + 1, h, paint);
        }
        canvas.restore();

        canvas.save();
        canvas.clipRect(0, barHeight, chWidth, h);
        for (int r = first; r <= last; r++) {
            float top = barHeight + r * rowHeight - offY;
            Media.EPG c = epgData.getChannel(r);
            drawCell(canvas, 0, top + 1, chWidth - 1, top + rowHeight - 1, 0,
                    r == currentRow ? COLOR_CHANNEL_CUR : COLOR_CHANNEL, c == null ? null : c.name, COLOR_TEXT);
        }
        canvas.restore();

        paint.setColor(COLOR_BAR);
        canvas.drawRect(0, 0, w, barHeight, paint);
        canvas.save();
        canvas.clipRect(chWidth, 0, w, barHeight);
        long leftTime = timeStart + (long) (offX / pxPerMs);
        // The first tick is leftTime rounded down in 30-minute steps from timeStart, e.g. 70
        // minutes past timeStart gives 60.
        for (long t = leftTime - (leftTime - timeStart) % HALF_HOUR; timeToX(t) < w; t += HALF_HOUR) {
            float x = timeToX(t);
            paint.setColor(COLOR_TEXT);
            canvas.drawRect(x, barHeight * 2 / 3, x + 1, barHeight, paint);
            drawText(canvas, x + pad, 0, barHeight, timeFmt.format(t));
        }
        if (nowX >= chWidth && nowX <= w) {
            paint.setColor(COLOR_NOW_LINE);
            canvas.drawRect(nowX - 1, barHeight * 2 / 3, nowX + 1, barHeight, paint);
        }
        canvas.restore();
        // Drawn last so it sits over the column and the bar; the date is that of the grid's left
        // edge.
        drawCell(canvas, 0, 0, chWidth - 1, barHeight - 1, 0, COLOR_CORNER,
                dateFmt.format(leftTime), COLOR_TEXT);
    }

    /** A filled cell with its text clipped to it, the text starting at textX. */
    private void drawCell(Canvas canvas, float l, float t, float r, float b, float textX,
                          int bg, String text, int fg) {
        // Skips cells with no width, such as events no wider than the 2 px the insets take.
        if (r <= l) return;
        paint.setColor(bg);
        canvas.drawRect(l, t, r, b, paint);
        if (text == null) return;
        canvas.save();
        canvas.clipRect(l, t, r - pad / 2, b);
        paint.setColor(fg);
        drawText(canvas, textX + pad, t, b, text);
        canvas.restore();
    }

    private void drawText(Canvas canvas, float x, float t, float b, String text) {
        // Places the baseline so the box from ascent to descent is centred between t and b; ascent
        // is negative.
        canvas.drawText(text, x, (t + b - paint.ascent() - paint.descent()) / 2, paint);
    }
}
