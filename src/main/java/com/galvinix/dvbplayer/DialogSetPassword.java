/*
 * Changes the box lock key. The button handler checks that the new and confirm entries match and
 * are not empty, packs the new and old passwords into a 16-byte payload and posts a
 * MSG_SET_CHANNEL_LOCK_KEY SatMsg with msgListener attached. The listener reads the box reply: a
 * null reply or a non-zero status byte is reported as failure. Status 0 is reported as success
 * and, when the reply has at least nine bytes, bytes 1 to 8 are stored as DVBApp.app.boxLockKey.
 * Each result is shown as a toast through DVBApp.app.serviceHandler, and the dialog is closed
 * through the dialog field.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.UnsupportedEncodingException;

/**
 * Dialog that changes the box lock key with a MSG_SET_CHANNEL_LOCK_KEY SatMsg. On success it stores the key
 * returned by the box.
 */
public class DialogSetPassword extends DialogFragment {

    private final String TAG = getClass().getSimpleName();

    private EditText edtOldPwd = null;
    private EditText edtNewPwd = null;
    private EditText edtConfirmPwd = null;
    /**
     * Holds this fragment so the runnables in msgListener can dismiss it; it is set in
     * onCreateView, so it is null until the view is built.
     */
    private DialogSetPassword dialog;

    public DialogSetPassword() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_set_password, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Tapping outside the dialog closes it without sending anything.
        getDialog().setCanceledOnTouchOutside(true);
        dialog = this;
        edtOldPwd = view.findViewById(R.id.edtOldPwd);
        edtNewPwd = view.findViewById(R.id.edtNewPwd);
        edtConfirmPwd = view.findViewById(R.id.edtConfirmPwd);
        ImageButton imgBtnSetPwd = view.findViewById(R.id.btn_config_device);

        imgBtnSetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPwd = edtNewPwd.getText().toString();
                String confirmPwd = edtConfirmPwd.getText().toString();

                // The match is checked first, so two empty fields pass here and are caught by the
                // empty check below.
                if (!newPwd.equals(confirmPwd)) {
                    Toast.makeText(getActivity().getApplicationContext(),R.string.strPasswordNotSame,Toast.LENGTH_LONG).show();
                    return;
                }

                // The old password is not checked here; an empty old password is sent as eight
                // zero bytes and left for the box to judge.
                if (newPwd.length() == 0) {
                    Toast.makeText(getActivity().getApplicationContext(),R.string.strPasswordEmpty,Toast.LENGTH_LONG).show();
                    return;
                }

                // new password in bytes 0..7, old password in bytes 8..15
                byte[] sendData = new byte[16];
                byte[] tmpData;

                try {
                    tmpData = newPwd.getBytes("utf-8");
                    // Each password is cut to 8 UTF-8 bytes, so "123456789" sends "12345678"; a
                    // shorter one leaves the zero bytes of the new array.
                    System.arraycopy(tmpData, 0, sendData, 0, (tmpData.length > 8 ? 8 : tmpData.length));
                    tmpData = edtOldPwd.getText().toString().getBytes("utf-8");
                    System.arraycopy(tmpData, 0, sendData, 8, (tmpData.length > 8 ? 8 : tmpData.length));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                SatMsg msg = new SatMsg(SatMsg.MSG_SET_CHANNEL_LOCK_KEY, sendData);
                msg.msgListener = msgListener;
                DVBApp.app.satMsgManager.postMsg(0, msg);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float w = getResources().getFraction(R.fraction.setPasswdDialogWidth, 1, 1);
            dialog.getWindow().setLayout((int) (metrics.widthPixels * w), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Receives the box reply, or null on failure; every UI step is posted to
     * DVBApp.app.serviceHandler rather than run inside the callback.
     */
    SatMsg.OnMsgResponseListener msgListener = new SatMsg.OnMsgResponseListener() {
        @Override
        public void onMsgResponse(SatMsg msg) {
            if (msg == null) {
                try {
                    // The result is shown on the main thread through the app, so it also shows
                    // once the dialog has been closed.
                    DVBApp.app.serviceHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DVBApp.app, R.string.strPasswordChangeFailed, Toast.LENGTH_LONG).show();
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                return;
            }
            if (msg.cmd == SatMsg.MSG_SET_CHANNEL_LOCK_KEY) {
                // A reply with another cmd is ignored, and one with null or empty data is only
                // logged; in both cases the dialog stays open and no toast appears.
                if (msg.data == null)
                    Log.e(TAG, "MSG_SET_CHANNEL_LOCK_KEY:data null ");
                else {
                    Log.e(TAG, "MSG_SET_CHANNEL_LOCK_KEY:data.len " + msg.data.length);
                    if (msg.data.length > 0) {
                        // Status byte 0 means success, and the new key follows in bytes 1 to 8.
                        // The key is read only when all nine bytes are present, so a shorter
                        // success reply leaves boxLockKey unchanged but still reports success.
                        if(msg.data != null && msg.data[0] == 0) {
                            if(msg.data.length >= 9) {
                                byte[] tmp = new byte[8];
                                System.arraycopy(msg.data, 1, tmp, 0, 8);
                                DVBApp.app.boxLockKey = CryptoUtils.parseString(tmp, 0);
                            }
                            DVBApp.app.serviceHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DVBApp.app, R.string.strPasswordChangeOK, Toast.LENGTH_LONG).show();
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }
                            });
                        }
                        else {
                            // Any non-zero status byte is reported as failure, with the same toast
                            // as a null reply.
                            DVBApp.app.serviceHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DVBApp.app, R.string.strPasswordChangeFailed, Toast.LENGTH_LONG).show();
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    };
}
