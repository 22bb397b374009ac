/*
 * Edits one program's name, its vpid, apid and ppid values and its lock and hide flags, then
 * writes them into the ProgInfo in pi and passes it to ActivityChannelEdit.updateProg. The caller
 * must set pi before the dialog is shown, and onCreateView copies it into the fields and switches.
 * The two switches share one password guard: while DVBApp.app.lockKey differs from boxLockKey, a
 * flip is undone and DialogPassword is shown, and the flip is applied again only if the key
 * matches afterwards. pi itself changes only when the done button is pressed and all three PID
 * fields parse as numbers.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

public class DialogProgEdit extends DialogFragment {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Edited in place by the done handler, and then the same object is passed to updateProg.
     */
    public ActivityChannelEdit.ProgInfo pi = null;
    EditText edProgName = null;
    EditText edProgVPid = null;
    EditText edProgAPid = null;
    EditText edProgPPid = null;
    ImageButton ibtnDone = null;
    Switch swLock = null;
    Switch swHide = null;

    /**
     * A flip goes through unchecked only when DVBApp.app.lockKey is non-null and equal to
     * boxLockKey; otherwise the password path below runs.
     */
    CompoundButton.OnCheckedChangeListener hideCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.w(TAG, "CheckedChanged");
            if (DVBApp.app.lockKey == null || !DVBApp.app.lockKey.equals(DVBApp.app.boxLockKey)) {
                // The listener is removed before the switch is flipped back; otherwise setChecked
                // would call this method again and open a second password dialog.
                swHide.setOnCheckedChangeListener(null);
                // Undoes the user's tap. For example, if hide was off and the user turned it on,
                // the switch shows off again while the password is asked.
                swHide.setChecked(!swHide.isChecked());
                DialogPassword dialog = new DialogPassword();
                dialog.setPasswordExitCallback(new DialogPassword.PasswordExitCallback() {
                    @Override
                    public void done() {
                        if (DVBApp.app.lockKey != null && DVBApp.app.lockKey.equals(DVBApp.app.boxLockKey)) {
                            // The listener is still detached, so applying the flip again (back to
                            // on in the example) does not reopen the password dialog.
                            swHide.setChecked(!swHide.isChecked());
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.strLockPasswordError, Toast.LENGTH_SHORT).show();
                        }
                        // Reattached here and in cancel, so the guard is active again whichever
                        // way the password dialog ends.
                        swHide.setOnCheckedChangeListener(hideCheckedListener);
                    }

                    @Override
                    public void cancel() {
                        swHide.setOnCheckedChangeListener(hideCheckedListener);
                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), dialog.getClass().getSimpleName());
            }
        }
    };

    /**
     * Same guard as hideCheckedListener, applied to swLock.
     */
    CompoundButton.OnCheckedChangeListener lockCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.w(TAG, "CheckedChanged");
            if (DVBApp.app.lockKey == null || !DVBApp.app.lockKey.equals(DVBApp.app.boxLockKey)) {
                swLock.setOnCheckedChangeListener(null);
                swLock.setChecked(!swLock.isChecked());
                DialogPassword dialog = new DialogPassword();
                dialog.setPasswordExitCallback(new DialogPassword.PasswordExitCallback() {
                    @Override
                    public void done() {
                        if (DVBApp.app.lockKey != null && DVBApp.app.lockKey.equals(DVBApp.app.boxLockKey)) {
                            swLock.setChecked(!swLock.isChecked());
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.strLockPasswordError, Toast.LENGTH_SHORT).show();
                        }
                        swLock.setOnCheckedChangeListener(lockCheckedListener);
                    }

                    @Override
                    public void cancel() {
                        swLock.setOnCheckedChangeListener(lockCheckedListener);
                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), dialog.getClass().getSimpleName());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rebuilt by the framework after its activity was recreated, the dialog has no pi: the
        // program it edited went with the old activity, so the dialog closes.
        if (pi == null) {
            dismissAllowingStateLoss();
            return null;
        }
        View view = inflater.inflate(R.layout.content_prog_edit, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        edProgName = view.findViewById(R.id.edProgName);
        edProgVPid = view.findViewById(R.id.edProgVPid);
        edProgAPid = view.findViewById(R.id.edProgAPid);
        edProgPPid = view.findViewById(R.id.edProgPPid);
        swLock = view.findViewById(R.id.idProgEditLock);
        swHide = view.findViewById(R.id.idProgEditHide);

        edProgName.setText(pi.name);
        // Locale.US formats the numbers with ASCII digits whatever the device locale is.
        edProgVPid.setText(String.format(Locale.US, "%d", pi.vpid));
        edProgAPid.setText(String.format(Locale.US, "%d", pi.apid));
        edProgPPid.setText(String.format(Locale.US, "%d", pi.ppid));

        // The switches are loaded before the listeners are attached, so showing pi's stored flags
        // does not trigger the password check.
        swLock.setChecked(pi.lock);
        swHide.setChecked(pi.hide);

        swLock.setOnCheckedChangeListener(lockCheckedListener);
        swHide.setOnCheckedChangeListener(hideCheckedListener);

        Log.w(TAG, pi.name + " lock " + pi.lock + " hide " + pi.hide);

        ibtnDone = view.findViewById(R.id.btnProgOk);
        ibtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PID fields are read before pi changes. If one is not a number, pi is left as
                // it was, the user is told, and the dialog stays open.
                try {
                    // Integer.parseInt throws on empty text, non-digits or values outside int
                    // range; for example, an empty audio field ends in the catch with pi
                    // untouched.
                    int vpid = Integer.parseInt(edProgVPid.getText().toString());
                    int apid = Integer.parseInt(edProgAPid.getText().toString());
                    int ppid = Integer.parseInt(edProgPPid.getText().toString());
                    pi.name = edProgName.getText().toString();
                    pi.vpid = vpid;
                    pi.apid = apid;
                    pi.ppid = ppid;
                    pi.lock = swLock.isChecked();
                    pi.hide = swHide.isChecked();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    Toast.makeText(getActivity().getApplicationContext(), R.string.strKeyFormatError, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog closes before updateProg runs, and the activity receives the edited
                // pi object.
                dismiss();
                //update TvProgram
                ((ActivityChannelEdit) getActivity()).updateProg(pi);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            // With base and pbase both 1, getFraction returns the resource's ratio as is; for
            // example, 50% gives 0.5.
            float dialogWidthRatio = getResources().getFraction(R.fraction.sattpEditDialogWidth, 1, 1);

            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // For example, a 1920-pixel-wide display and a ratio of 0.5 give a width of 960, and
            // the height follows the content.
            int width = (int) (dm.widthPixels * dialogWidthRatio);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
