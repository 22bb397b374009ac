/*
 * Reusable dialog fragment showing an optional title, an optional message and up to three optional
 * buttons, each hidden when its text is null. setDialogInfo stores texts and a callback before the
 * dialog is shown, onCreateView builds the views from those fields, updateDialogInfo reapplies new
 * values to a view that already exists, and updateMsg changes only the message. Button 1 calls
 * button1OnClick, button 2 calls button2OnClick(0), a Back release calls button2OnClick(1), and
 * button 3 casts the callback to DialogButtonCallback3. Every button click dismisses the dialog
 * after its callback; onStart sets the window width to a fraction of the screen width.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class DialogCommom extends DialogFragment {
    private final String TAG = getClass().getSimpleName ();

    /**
     * The third button casts the callback to this type, so a dialog given a third title needs a
     * callback of this subclass.
     */
    public abstract static class DialogButtonCallback3 extends DialogButtonCallback {
        abstract void button3OnClick ();
    }
    /**
     * The argument to button2OnClick tells the source: 0 for the second button, 1 for the Back
     * key.
     */
    public abstract static class DialogButtonCallback {
        abstract void button1OnClick ();
        abstract void button2OnClick (int which);
    }

    private String title=null;
    private String message=null;
    private String button1Title=null;
    private String button2Title=null;
    private String button3Title=null;
    private DialogButtonCallback btnCallback = null;

    /**
     * Held so updateMsg can change the text in place; null until onCreateView has run.
     */
    private TextView txtMessage = null;

    /**
     * Call before the dialog is shown, since onCreateView reads these fields; any null text hides
     * its item.
     */
    public void setDialogInfo(String title, String message, String button1, String button2, String button3, DialogButtonCallback cb) {
        this.title = title;
        this.message = message;
        this.button1Title = button1;
        this.button2Title = button2;
        this.button3Title = button3;
        this.btnCallback = cb;
    }

    /**
     * Two-button form; the third button stays hidden.
     */
    public void setDialogInfo(String title, String message, String button1, String button2,DialogButtonCallback cb) {
        setDialogInfo(title, message, button1, button2,null, cb);
    }

    /**
     * Before the view exists only the field changes, and onCreateView shows the new text later.
     */
    public void updateMsg(String message) {
        this.message = message;
        if (txtMessage != null)
            txtMessage.setText(message);
    }

    /**
     * Requires the view to exist, since getView() is used directly; unlike onCreateView it sets
     * each item visible again, because an earlier build may have hidden it.
     */
    public void updateDialogInfo(String title, String message, String button1, String button2, String button3, DialogButtonCallback cb) {
        this.title = title;
        this.message = message;
        this.button1Title = button1;
        this.button2Title = button2;
        this.button3Title = button3;
        this.btnCallback = cb;
        View view = getView();
        TextView txt = view.findViewById(R.id.idDialogTitle);
        // A null title leaves the current title text in place.
        if (this.title != null)
            txt.setText(this.title);
        txtMessage = view.findViewById(R.id.idDialogMessage);
        // A null message hides only the text view here, not the surrounding message item.
        if (this.message == null) {
            txtMessage.setVisibility(View.GONE);
        } else {
            txtMessage.setText(this.message);
            txtMessage.setVisibility(View.VISIBLE);
            view.findViewById(R.id.idDialogMessageItem).setVisibility(View.VISIBLE);
        }
        Button btn = view.findViewById(R.id.idDialogBtn1);
        if (button1Title != null) {
            btn.setText(button1Title);
            // The listener reads btnCallback at click time, so the callback passed last is the one
            // called.
            btn.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick(View btn) {
                    if (btnCallback != null)
                        btnCallback.button1OnClick();
                    dismiss();
                }
            });
            btn.setVisibility(View.VISIBLE);
        } else
            btn.setVisibility(View.GONE);

        btn = view.findViewById(R.id.idDialogBtn2);
        if (button2Title != null) {
            btn.setText(this.button2Title);
            btn.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    if (btnCallback != null)
                        btnCallback.button2OnClick(0);
                    dismiss();
                }
            });
            btn.setVisibility(View.VISIBLE);
        } else
            btn.setVisibility(View.GONE);
        btn = view.findViewById(R.id.idDialogBtn3);
        if (button3Title != null) {
            btn.setText(this.button3Title);
            btn.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    if (btnCallback != null)
                        ((DialogButtonCallback3)btnCallback).button3OnClick();
                    dismiss();
                }
            });
            btn.setVisibility(View.VISIBLE);
        } else
            btn.setVisibility(View.GONE);
    }

    public void updateDialogInfo(String title, String message, String button1, String button2, DialogButtonCallback cb) {
        updateDialogInfo(title, message, button1, button2, null, cb);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.content_dialog, container, false);
        // Touching outside the dialog does not close it, so only the buttons or the Back key do.
        getDialog ().requestWindowFeature (Window.FEATURE_NO_TITLE);
        getDialog ().setCanceledOnTouchOutside (false);
        getDialog ().setOnKeyListener (new DialogInterface.OnKeyListener () {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The listener sees both the press and the release; the callback runs once, on
                // the release.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (btnCallback != null)
                        btnCallback.button2OnClick(1);
                }
                // Returning false lets the dialog's default Back handling still run after the
                // callback.
                return false;
            }
        });
        TextView txt = view.findViewById (R.id.idDialogTitle);
        if (this.title != null)
            txt.setText (this.title);
        else {
            ViewGroup l = view.findViewById (R.id.idDialogTitleItem);
            l.setVisibility (View.GONE);
        }
        txtMessage = view.findViewById (R.id.idDialogMessage);
        if (this.message == null) {
            ViewGroup l = view.findViewById (R.id.idDialogMessageItem);
            l.setVisibility (View.GONE);
        } else {
            txtMessage.setText (this.message);
        }
        Button btn = view.findViewById (R.id.idDialogBtn1);
        if (button1Title != null) {
            btn.setText (button1Title);
            btn.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick(View btn) {
                    if (btnCallback != null)
                        btnCallback.button1OnClick ();
                    // A failing dismiss is logged instead of thrown out of the click handler.
                    try {
                        dismiss ();
                    } catch (Exception e) {
                        Log.e (TAG, e.toString ());
                    }
                }
            });
        } else
            btn.setVisibility (View.GONE);

        btn = view.findViewById (R.id.idDialogBtn2);
        if (button2Title != null) {
            btn.setText (this.button2Title);
            btn.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    if (btnCallback != null)
                        btnCallback.button2OnClick (0);
                    dismiss ();
                }
            });
        } else
            btn.setVisibility (View.GONE);
        btn = view.findViewById (R.id.idDialogBtn3);
        if (button3Title != null) {
            btn.setText (this.button3Title);
            btn.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    if (btnCallback != null)
                        ((DialogButtonCallback3)btnCallback).button3OnClick();
                    dismiss ();
                }
            });
        } else
            btn.setVisibility (View.GONE);
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // With base 1 the fraction resource yields a plain factor; for example 0.8 on a
            // 1920-pixel-wide screen gives a 1536-pixel dialog, with height wrapping the content.
            float width = getResources().getFraction(R.fraction.commomDialogWidth, 1, 1);
            dialog.getWindow().setLayout((int)(metrics.widthPixels * width), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
