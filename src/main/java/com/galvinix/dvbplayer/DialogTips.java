/*
 * Shows a small titled message dialog whose text the caller supplies through setDialogInfo before
 * the view is built; onCreateView copies that text into the layout once, and onStart then sizes
 * the window to 80% of the display width with the height following the content.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class DialogTips extends DialogFragment {
    private final String TAG = this.getClass().getSimpleName();
    private String title = null;
    private String message = null;
    private TextView txtMessage = null;

    public DialogTips() {
    }

    /**
     * Must be called before onCreateView, which reads both fields only once. A null title becomes
     * "DVBPlayer"; a null message is stored as is and later hides the message line.
     */
    public void setDialogInfo(String title, String message) {
        if (title != null)
            this.title = title;
        else
            this.title = "DVBPlayer";
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vContent = inflater.inflate(R.layout.content_tips, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        TextView txtTitle = vContent.findViewById(R.id.idDialogTitle);
        // Repeats the title fallback for the case where setDialogInfo was never called.
        if (title == null)
            txtTitle.setText("DVBPlayer");
        else
            txtTitle.setText(title);

        txtMessage = vContent.findViewById(R.id.idDialogMessage);
        if (message == null)
            txtMessage.setVisibility(View.GONE);
        else
            txtMessage.setText(message);

        return vContent;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            Window window = dialog.getWindow();
            // The width is 80% of the display width, e.g. 1080 px gives 864 px; the height wraps
            // the content.
            window.setLayout((int) (dm.widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
