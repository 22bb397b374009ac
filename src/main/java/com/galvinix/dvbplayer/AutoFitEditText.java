package com.galvinix.dvbplayer;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Edit whose text size shrinks so the text fits the width on one line, never below the
 * minimum size (px). The size set from XML or setTextSize is the largest one used.
 */
public class AutoFitEditText extends EditText {
    private float maxTextSize;
    private float minTextSize;
    private boolean enableSizeCache;
    private boolean ready;
    private final HashMap<String, Float> sizeCache = new HashMap<>();

    public AutoFitEditText(Context context) {
        this(context, null);
    }

    public AutoFitEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AutoFitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());
        enableSizeCache = true;
        ready = true;
    }

    public void setEnableSizeCache(boolean enable) {
        enableSizeCache = enable;
        sizeCache.clear();
        refit();
    }

    public void setMinTextSize(float size) {
        minTextSize = size;
        sizeCache.clear();
        refit();
    }

    public float get_minTextSize() {
        return minTextSize;
    }

    @Override
    public void setTextSize(int unit, float size) {
        // A size set by the caller becomes the upper bound of the fitting.
        if (!ready) {
            super.setTextSize(unit, size);
            return;
        }
        maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        sizeCache.clear();
        super.setTextSize(unit, size);
        refit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) refit();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit();
    }

    /**
     * Picks the largest size between get_minTextSize() and the set size at which the text (or the
     * hint when empty) fits the inner width, by bisection to half a pixel.
     */
    private void refit() {
        // onTextChanged already runs inside the super constructor, before the fields are set.
        if (!ready) return;
        int avail = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (avail <= 0) return;
        CharSequence cs = getText();
        if (cs == null || cs.length() == 0) cs = getHint();
        String text = cs == null ? "" : cs.toString();
        String key = avail + "|" + text;
        Float cached = enableSizeCache ? sizeCache.get(key) : null;
        float size;
        if (cached != null) {
            size = cached;
        } else {
            TextPaint paint = new TextPaint(getPaint());
            float lo = Math.min(get_minTextSize(), maxTextSize);
            float hi = maxTextSize;
            paint.setTextSize(hi);
            if (paint.measureText(text) <= avail) {
                size = hi;
            } else {
                while (hi - lo > 0.5f) {
                    float mid = (lo + hi) / 2;
                    paint.setTextSize(mid);
                    if (paint.measureText(text) <= avail) lo = mid; else hi = mid;
                }
                size = lo;
            }
            if (enableSizeCache) sizeCache.put(key, size);
        }
        if (size != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
