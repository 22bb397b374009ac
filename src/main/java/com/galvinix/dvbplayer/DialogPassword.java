/*
 * Asks for a password, stores it in DVBApp.app.lockKey and reports to an optional
 * PasswordExitCallback: done() when the button is pressed, cancel() when the dialog is dismissed
 * in any other way.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

public class DialogPassword extends DialogFragment
{
    private final String TAG = this.getClass().getSimpleName();

    private EditText edtPassword = null;

    /**
     * Stays 0 until the button is pressed, then becomes 1; onDismiss uses it to tell confirmation
     * from cancellation.
     */
    private int exitType = 0;

    public interface PasswordExitCallback{
        void done();
        void cancel();
    }

    private PasswordExitCallback exitCallback;

    public void setPasswordExitCallback(PasswordExitCallback cb){
        exitCallback = cb;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.content_password, container,  false);
        Dialog dlg = getDialog();
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        edtPassword = root.findViewById(R.id.edt_host_name);

        ImageButton btnConfig = root.findViewById(R.id.btn_config_device);

        btnConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitType = 1;
                // lockKey is written before done() runs, so the callback can read the new value.
                DVBApp.app.lockKey = edtPassword.getText().toString();
                if(exitCallback != null)
                    exitCallback.done();
                // exitType is already 1 here, so the onDismiss this triggers does not also call
                // cancel().
                dismiss();
            }
        });

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A back press, an outside tap or any other dismissal keeps exitType at 0 and leads to
        // cancel(); a null callback is skipped.
        if(exitType == 0){
            if(exitCallback != null)
                exitCallback.cancel();
        }
        super.onDismiss(dialog);
    }

}
