/*
 * Shows and edits the SSH host, user, port and password kept in DVBApp.app, sends start and stop
 * requests as MSG_SSH_CONTROL messages, and shows the reported status as a colored light. The
 * static getSSHConfig fills DVBApp.app from MSG_GET_USER_CONFIG replies, and setSSHConfig writes
 * the edited fields back with MSG_UPDATE_USER_CONFIG; both use a 33-byte header made of a type
 * byte and a key. Every message goes through DVBApp.app.satMsgManager.postMsg, and replies come
 * back to listeners attached to each message. While the dialog is open, a Timer repaints the light
 * from sshStatus and sends a new status query every 2 seconds, and onDismiss stops it.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DialogSSHConfig extends DialogFragment {
    private final String TAG = this.getClass().getSimpleName();
    AutoFitEditText edHost = null;
    AutoFitEditText edUser = null;
    AutoFitEditText edPort = null;
    AutoFitEditText edPwd = null;
    ImageView imgSshStatus = null;
    Button btnEnable;

    /**
     * Last status byte reported by the device, 0 before any reply. The status reply listener
     * writes it, and the timer's UI update reads it.
     */
    int sshStatus = 0;

    /**
     * One Timer and TimerTask per dialog instance. A TimerTask can be scheduled only once, and
     * onDismiss cancels both.
     */
    Timer timer = new Timer();
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // The task runs on the Timer thread, so view changes are posted to the UI thread. They
            // use whatever sshStatus holds when they run, so the query sent below may only show up
            // on a later run.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 0 hides the light; 7 shows green, -1 shows red, and any other value shows
                    // yellow. The status is a signed byte, so a reply byte 0xFF reads as -1.
                    if (sshStatus == 0) {
                        imgSshStatus.setVisibility(View.INVISIBLE);
                    } else {
                        imgSshStatus.setVisibility(View.VISIBLE);
                        if (sshStatus == 7) {
                            imgSshStatus.setImageResource(R.drawable.ic_light_green);
                        } else if (sshStatus == -1) {
                            imgSshStatus.setImageResource(R.drawable.ic_light_red);
                        } else {
                            imgSshStatus.setImageResource(R.drawable.ic_light_yellow);
                        }
                    }
                }
            });
            updateSSHStatus();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_ssh_config, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // cl is the root handed to AutoFitEditTextUtil.setNormalization for each of the four
        // fields below, which all get the same focus and sizing settings.
        ConstraintLayout cl = view.findViewById(R.id.sshConfigRoot);
        edHost = view.findViewById(R.id.edHostVal);
        edHost.setFocusableInTouchMode(true);
        edHost.setFocusable(true);
        edHost.setEnableSizeCache(false);
        edHost.setMaxHeight(660);
        edHost.setMinTextSize(60.0f);
        AutoFitEditTextUtil.setNormalization(getActivity(), cl, edHost);

        edUser = view.findViewById(R.id.edUserVal);
        edUser.setFocusableInTouchMode(true);
        edUser.setFocusable(true);
        edUser.setEnableSizeCache(false);
        edUser.setMaxHeight(660);
        edUser.setMinTextSize(60.0f);
        AutoFitEditTextUtil.setNormalization(getActivity(), cl, edUser);

        edPort = view.findViewById(R.id.edPortVal);
        edPort.setFocusableInTouchMode(true);
        edPort.setFocusable(true);
        edPort.setEnableSizeCache(false);
        edPort.setMaxHeight(660);
        edPort.setMinTextSize(60.0f);
        AutoFitEditTextUtil.setNormalization(getActivity(), cl, edPort);

        edPwd = view.findViewById(R.id.edPwdVal);
        edPwd.setFocusableInTouchMode(true);
        edPwd.setFocusable(true);
        edPwd.setEnableSizeCache(false);
        edPwd.setMaxHeight(660);
        edPwd.setMinTextSize(60.0f);
        AutoFitEditTextUtil.setNormalization(getActivity(), cl, edPwd);

        // The fields show what DVBApp.app holds at this moment; a getSSHConfig reply that arrives
        // later does not refresh them.
        edHost.setText(DVBApp.app.sshHost);
        edUser.setText(DVBApp.app.sshUser);
        edPort.setText(String.format(Locale.US, "%d", DVBApp.app.sshFport));
        edPwd.setText(DVBApp.app.sshPwd);

        imgSshStatus = view.findViewById(R.id.btnLiveConfigOk);

        btnEnable = view.findViewById(R.id.btnEnable);
        btnEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MSG_SSH_CONTROL carries one byte: 0 stops, 1 starts and 2 queries the status (see
                // updateSSHStatus).
                byte data[] = new byte[1];
                // Stopping sends only control byte 0. Starting first writes the edited fields with
                // setSSHConfig and adds a share device, then sends byte 1.
                if (DVBApp.app.sshEnable) {
                    DVBApp.app.sshEnable = false;
                    data[0] = 0;
                    btnEnable.setText(R.string.strStart);
                } else {
                    DVBApp.app.sshEnable = true;
                    data[0] = 1;
                    btnEnable.setText(R.string.strStop);
                    // If the port field is not a number, setSSHConfig stops at the port, and the
                    // start request below still goes out with the previous DVBApp.app.sshFport.
                    setSSHConfig();
                    // A host that contains a colon is passed as the second argument of
                    // addShareDevice, and any other host as the first.
                    if (DVBApp.app.sshHost.contains(":")) {
                        DVBApp.app.addShareDevice("", DVBApp.app.sshHost, String.format(Locale.US, "%d", DVBApp.app.sshFport), "", "SSH", "");
                    } else {
                        DVBApp.app.addShareDevice(DVBApp.app.sshHost, "", String.format(Locale.US, "%d", DVBApp.app.sshFport), "", "SSH", "");
                    }
                }
                DVBApp.app.satMsgManager.postMsg(0, new SatMsg(SatMsg.MSG_SSH_CONTROL, data));
                // The fields are editable only while SSH is marked stopped, so the values written
                // at start stay on screen unchanged while it runs.
                ui_enable(!DVBApp.app.sshEnable);
            }
        });

        // The button label and field state follow DVBApp.app.sshEnable as it stands when the view
        // is created.
        if (DVBApp.app.sshEnable) {
            btnEnable.setText(R.string.strStop);
            ui_enable(false);
        } else {
            btnEnable.setText(R.string.strStart);
            ui_enable(true);
        }

        // The first run is immediate, then one every 2000 ms.
        timer.schedule(task, 0, 2000);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            float dialogWidthRatio = getResources().getFraction(R.fraction.sshConfigDialogWidth, 1, 1);
            // Screen width times the sshConfigDialogWidth ratio; the height wraps the content.
            int width = (int) (dm.widthPixels * dialogWidthRatio);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (timer != null) {
            // Cancelling the Timer stops future runs, but a run already in progress still
            // finishes.
            timer.cancel();
        }
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Sends query byte 2; the first byte of the reply becomes sshStatus, and an empty or missing
     * reply keeps the previous status.
     */
    private void updateSSHStatus() {
        byte data[] = new byte[1];
        data[0] = 2;
        SatMsg msg = new SatMsg(SatMsg.MSG_SSH_CONTROL, data);
        msg.msgListener = new SatMsg.OnMsgResponseListener() {
            @Override
            public void onMsgResponse(SatMsg satMsg) {
                if (satMsg.data == null || satMsg.data.length == 0) {
                    // failed to get response message
                } else {
                    sshStatus = satMsg.data[0];
                    Log.w(TAG, "onMsgResponse sshStatus " + sshStatus);
                }
            }
        };
        DVBApp.app.satMsgManager.postMsg(0, msg);
    }

    /**
     * Sends MSG_GET_USER_CONFIG read requests and fills DVBApp.app from the asynchronous replies. The
     * layout is 33 bytes: byte 0 is the value type (0 for a 4-byte number, 1 for a string) and the
     * ASCII key starts at byte 1, zero padded, so a key must fit in 32 bytes. A failed reply
     * leaves the previous value. Only the enable request sets resend.
     */
    static void getSSHConfig() {
        byte data[] = new byte[33];
        data[0] = 0;
        byte a[] = "network>ssh_enable".getBytes();
        System.arraycopy(a, 0, data, 1, a.length);
        SatMsg msg = new SatMsg(SatMsg.MSG_GET_USER_CONFIG, data);
        msg.resend = true;
        msg.msgListener = new SatMsg.OnMsgResponseListener() {
            @Override
            public void onMsgResponse(SatMsg satMsg) {
                if (satMsg.data == null || satMsg.data.length == 0) {
                    // failed to get response message
                } else {
                    Log.w("ssh", CryptoUtils.bytes2String(satMsg.data));
                    // The reply is read as the header followed by a 4-byte value, most significant
                    // byte first, in bytes 33 to 36. For example, 00 00 00 01 gives 1, and any
                    // nonzero value marks SSH enabled.
                    long b3 = (satMsg.data[33] & 0xFF) << 24 & 0xFFFFFFFF;
                    long b2 = (satMsg.data[34] & 0xFF) << 16;
                    long b1 = (satMsg.data[35] & 0xFF) << 8;
                    long b0 = satMsg.data[36] & 0xFF;
                    long val = b3 | b2 | b1 | b0;
                    Log.w("ssh", "ssh en " + val);
                    DVBApp.app.sshEnable = (val != 0);
                }
            }
        };
        DVBApp.app.satMsgManager.postMsg(0, msg);

        data = new byte[33];
        data[0] = 1;
        a = "network>ssh_user".getBytes();
        System.arraycopy(a, 0, data, 1, a.length);
        msg = new SatMsg(SatMsg.MSG_GET_USER_CONFIG, data);
        msg.msgListener = new SatMsg.OnMsgResponseListener() {
            @Override
            public void onMsgResponse(SatMsg satMsg) {
                if (satMsg.data == null || satMsg.data.length == 0) {
                    // failed to get response message
                } else {
                    Log.w("ssh", CryptoUtils.bytes2String(satMsg.data));
                    // String values are parsed starting at byte 33, right after the header.
                    DVBApp.app.sshUser = CryptoUtils.parseString(satMsg.data, 33);
                }
            }
        };
        DVBApp.app.satMsgManager.postMsg(0, msg);

        data = new byte[33];
        data[0] = 1;
        a = "network>ssh_pwd".getBytes();
        System.arraycopy(a, 0, data, 1, a.length);
        msg = new SatMsg(SatMsg.MSG_GET_USER_CONFIG, data);
        msg.msgListener = new SatMsg.OnMsgResponseListener() {
            @Override
            public void onMsgResponse(SatMsg satMsg) {
                if (satMsg.data == null || satMsg.data.length == 0) {
                    // failed to get response message
                } else {
                    DVBApp.app.sshPwd = CryptoUtils.parseString(satMsg.data, 33);
                }
            }
        };
        DVBApp.app.satMsgManager.postMsg(0, msg);

        data = new byte[33];
        data[0] = 1;
        a = "network>ssh_host".getBytes();
        System.arraycopy(a, 0, data, 1, a.length);
        msg = new SatMsg(SatMsg.MSG_GET_USER_CONFIG, data);
        msg.msgListener = new SatMsg.OnMsgResponseListener() {
            @Override
            public void onMsgResponse(SatMsg satMsg) {
                if (satMsg.data == null || satMsg.data.length == 0) {
                    // failed to get response message
                } else {
                    DVBApp.app.sshHost = CryptoUtils.parseString(satMsg.data, 33);
                }
            }
        };
        DVBApp.app.satMsgManager.postMsg(0, msg);

        data = new byte[33];
        data[0] = 0;
        a = "network>ssh_fport".getBytes();
        System.arraycopy(a, 0, data, 1, a.length);
        msg = new SatMsg(SatMsg.MSG_GET_USER_CONFIG, data);
        msg.msgListener = new SatMsg.OnMsgResponseListener() {
            @Override
            public void onMsgResponse(SatMsg satMsg) {
                if (satMsg.data == null || satMsg.data.length == 0) {
                    // failed to get response message
                } else {
                    // Same 4-byte read as for ssh_enable. The int cast keeps the low 32 bits, so
                    // bytes 00 00 00 16 give port 22.
                    long b3 = (satMsg.data[33] & 0xFF) << 24 & 0xFFFFFFFF;
                    long b2 = (satMsg.data[34] & 0xFF) << 16;
                    long b1 = (satMsg.data[35] & 0xFF) << 8;
                    long b0 = satMsg.data[36] & 0xFF;
                    DVBApp.app.sshFport = (int) (b3 | b2 | b1 | b0);
                }
            }
        };
        DVBApp.app.satMsgManager.postMsg(0, msg);
    }

    /**
     * Writes each value with MSG_UPDATE_USER_CONFIG, using the same 33-byte header as getSSHConfig. A string
     * value's UTF-8 bytes follow the header, so the user "root" gives a 37-byte message and an
     * empty string gives a bare 33-byte header. Each DVBApp.app field is updated before its
     * message is posted.
     */
    private void setSSHConfig() {
        // Values are written in the order user, password, host, port. An exception in any step
        // skips the remaining ones, and the values already set in DVBApp.app and already posted
        // stay as they are.
        try {
            byte data[], a[];
            String val;
            byte v[];
            SatMsg msg;
            long lval;

            val = edUser.getText().toString();
            DVBApp.app.sshUser = val;
            v = val.getBytes("utf-8");
            // The UTF-8 byte count, not the character count, sizes the message; for example, a
            // 3-character value with one 2-byte character adds 4 bytes.
            data = new byte[v.length + 33];
            data[0] = 1;
            a = "network>ssh_user".getBytes();
            System.arraycopy(a, 0, data, 1, a.length);
            System.arraycopy(v, 0, data, 33, v.length);
            Log.w(TAG, "ssh " + CryptoUtils.bytes2String(data));
            msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
            DVBApp.app.satMsgManager.postMsg(0, msg);

            val = edPwd.getText().toString();
            DVBApp.app.sshPwd = val;
            v = val.getBytes("utf-8");
            data = new byte[v.length + 33];
            data[0] = 1;
            a = "network>ssh_pwd".getBytes();
            System.arraycopy(a, 0, data, 1, a.length);
            System.arraycopy(v, 0, data, 33, v.length);
            msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
            DVBApp.app.satMsgManager.postMsg(0, msg);

            val = edHost.getText().toString();
            DVBApp.app.sshHost = val;
            v = val.getBytes("utf-8");
            data = new byte[v.length + 33];
            data[0] = 1;
            a = "network>ssh_host".getBytes();
            System.arraycopy(a, 0, data, 1, a.length);
            System.arraycopy(v, 0, data, 33, v.length);
            msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
            DVBApp.app.satMsgManager.postMsg(0, msg);

            val = edPort.getText().toString();
            // parseInt throws on empty or non-numeric text. The catch then leaves sshFport
            // unchanged and sends no port message.
            DVBApp.app.sshFport = Integer.parseInt(val);
            lval = DVBApp.app.sshFport;
            // Numbers use type 0 and a fixed 37-byte message, with the value most significant byte
            // first; for example, 2222 becomes 00 00 08 AE.
            data = new byte[37];
            data[0] = 0;
            a = "network>ssh_fport".getBytes();
            System.arraycopy(a, 0, data, 1, a.length);
            data[33] = (byte) ((lval >> 24) & 0xFF);
            data[34] = (byte) ((lval >> 16) & 0xFF);
            data[35] = (byte) ((lval >> 8) & 0xFF);
            data[36] = (byte) (lval & 0xFF);
            msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
            DVBApp.app.satMsgManager.postMsg(0, msg);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Enables or disables the four text fields together; the start and stop button always stays
     * active.
     */
    private void ui_enable(boolean en) {
        edHost.setEnabled(en);
        edUser.setEnabled(en);
        edPort.setEnabled(en);
        edPwd.setEnabled(en);
    }
}
