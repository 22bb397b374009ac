/*
 * Shows a small dialog whose host name field is prefilled from setInfo, with two buttons. Each
 * button resets the desktop's FragmentChannel, starts an HttpDownload request carrying the
 * device's Android ID, and closes the dialog. One button sends a fixed usi value with first
 * argument 127; the other sends the typed host name, URL-encoded, with first argument 125. Results
 * go to the app's serviceHandler, not to this dialog. When type is 0, both buttons are hidden and
 * only the text field remains.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

public class DialogGetShare extends DialogFragment {
    private final String TAG = this.getClass().getSimpleName();
    private EditText edtHostName = null;
    private String code;
    private int type = 0;

    /**
     * Call before showing: a t of 0 hides both action buttons, and c prefills the host name field.
     */
    public void setInfo(int t, String c) {
        type = t;
        code = c;
    }

    public DialogGetShare() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_get_share, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        edtHostName = view.findViewById(R.id.edt_host_name);
        edtHostName.setText(code);

        ImageButton ibtnGetShare = view.findViewById(R.id.btn_get_luck);
        ibtnGetShare.setOnClickListener(view1 -> {
            // A new FragmentChannel is set on the activity before the request goes out; if the
            // host is not an ActivityDesktop, the cast throws, the error is only logged, and the
            // request is still sent.
            try {
                ((ActivityDesktop) getActivity()).fragmentChannel = new FragmentChannel();
            } catch (Exception e) { Log.e(TAG, e.toString()); }
            String url = "http://api.media-host.example/dvbpusi?androidId="+DVBApp.app.androidID+"&usi="+518875;
            (new HttpDownload(127, url, null, null, DVBApp.app.stbSN, true, DVBApp.app.serviceHandler)).start();
            dismiss();
        });

        ImageButton ibtnConfigDevice = view.findViewById(R.id.btn_config_device);
        ibtnConfigDevice.setOnClickListener(view12 -> {
            try {
                ((ActivityDesktop) getActivity()).fragmentChannel = new FragmentChannel();
            } catch (Exception e) { Log.e(TAG, e.toString()); }
            String hostName = edtHostName.getText().toString();
            // Uri.encode stops spaces or '&' in the typed name from breaking the query.
            String url = "http://api.media-host.example/dvbpusi?androidId="+DVBApp.app.androidID+"&usi="+Uri.encode(hostName);
            (new HttpDownload(125, url, null, null, DVBApp.app.stbSN, true, DVBApp.app.serviceHandler)).start();
            dismiss();
        });

        if(type == 0) {
            ibtnConfigDevice.setVisibility(View.INVISIBLE);
            ibtnGetShare.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Width is a resource fraction of the display width, e.g. a fraction of 0.9 on a 1000
            // px screen gives 900 px; the height wraps the content.
            float p = getResources().getFraction(R.fraction.getShareDialogWidth, 1, 1);
            dialog.getWindow().setLayout((int) (dm.widthPixels * p), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroyView() {
        Log.w(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w(TAG, "onResume");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
