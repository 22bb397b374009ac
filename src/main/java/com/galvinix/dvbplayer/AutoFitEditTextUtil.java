package com.galvinix.dvbplayer;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Lets a touch outside the edit fields of a screen or dialog close the soft keyboard.
 */
public class AutoFitEditTextUtil {

    /**
     * Gives every view under root that is not an edit field (root included) a touch listener
     * that clears the focused edit and hides the keyboard. The touch is not consumed, so buttons
     * still click. Callers run this once per edit with the same root; the listener clears
     * whichever edit holds the focus, so the repeated calls change nothing.
     */
    public static void setNormalization(final Activity activity, final ViewGroup root, final AutoFitEditText edit) {
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    View focus = root.findFocus();
                    if (focus instanceof EditText) {
                        focus.clearFocus();
                    }
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                    }
                }
                return false;
            }
        };
        setListener(root, listener);
    }

    private static void setListener(View view, View.OnTouchListener listener) {
        if (view instanceof EditText) return;
        view.setOnTouchListener(listener);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setListener(group.getChildAt(i), listener);
            }
        }
    }
}
