/*
 * Shows upgrade progress in one of two modes, chosen by updateType before the view is created. In
 * mode 0 it polls the box for firmware update status through satMsgManager. Each reply schedules
 * the next poll, and once burning reaches 100% a 30-second restart countdown opens; when it ends,
 * the UDP link closes and device discovery restarts. In any other mode it downloads an APK with
 * HttpDownload, whose callback posts progress to the same updateHandler, and the finished file is
 * checked against the given MD5 before it goes to the desktop handler. All view updates run in
 * updateHandler, keyed by msg.what: WM_SAT_MESSAGE for status replies, 0 for countdown ticks and 1
 * for download events.
 */
package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DialogUpdate extends DialogFragment {
    private final String TAG = getClass().getSimpleName();
    private TextView txtMessage = null;
    private TextView txtPercent = null;
    private ProgressBar pbProgress = null;
    private TextView txtDetail = null;

    /**
     * Mode 0 polls firmware status and shows a fixed downloading text; any other value downloads
     * app_url and shows app_desc as the message.
     */
    private int updateType = 0;
    private String app_url;
    private String app_md5;
    private String app_desc;

    private Timer timer, timerCount;
    private TimerTask task, taskCount;
    long tick_start;
    DialogCommom dialog;

    private String strTips;

    public DialogUpdate() {
    }

    /**
     * Must be called before the view is created, because onCreateView reads type, desc and url
     * there; md5 is read only when a download finishes.
     */
    public void setUpdateInfo(int type, String url, String md5, String desc) {
        updateType = type;
        app_desc = desc;
        app_url = url;
        app_md5 = md5;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_upgrade, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        txtMessage = view.findViewById(R.id.idDialogMessage);
        if (updateType == 0)
            txtMessage.setText(R.string.strUpdradeDownloading);
        else
            txtMessage.setText(app_desc);
        pbProgress = view.findViewById(R.id.idUpgradeProgressBar);
        pbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.pb_gray2));
        pbProgress.setMax(100);

        txtPercent = view.findViewById(R.id.idUpgradePercent);
        txtPercent.setText("0%");

        txtDetail = view.findViewById(R.id.idUpgradeDetail);

        // Mode 0 makes its first status request after 1000 ms; every later request is scheduled by
        // updateHandler after each reply.
        if (updateType == 0)
            startGetUpdateStatus(1000);
        else
            new HttpDownload(app_url, Environment.getExternalStorageDirectory(), "dvbplayer.apk",
                    new UpdateDownloadCallback(updateHandler)).start();

        return view;
    }

    /**
     * Turns download events into what=1 messages, with arg1 marking the event: 0 start (total in
     * arg2), 1 progress (bytes so far in arg2, total in obj), 2 finished (file in obj), 3 error
     * (code in arg2).
     */
    public class UpdateDownloadCallback implements HttpDownload.FileDownloadCallback {
        Handler handler;
        int total_size;

        UpdateDownloadCallback(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void start(int size) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = 0;
            msg.arg2 = size;
            // Kept because progress events carry only the current size, while the handler needs
            // the total to work out a percentage.
            total_size = size;
            Log.e(TAG, "http finish ");
            if (handler != null)
                handler.sendMessage(msg);
        }

        @Override
        public void process(int size) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = 1;
            msg.arg2 = size;
            // The total travels boxed in obj, and the handler unboxes it with an (int) cast.
            msg.obj = total_size;
            if (handler != null)
                handler.sendMessage(msg);
        }

        @Override
        public void finish(Object obj) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = 2;
            msg.arg2 = 0;
            msg.obj = obj;
            Log.e(TAG, "http finish ");
            if (handler != null)
                handler.sendMessage(msg);
        }

        @Override
        public void error(int no) {
            Log.e(TAG, "file download err " + no);
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = 3;
            msg.arg2 = no;
            if (handler != null)
                handler.sendMessage(msg);
        }
    }

    //fetch firmware upgrade status
    void get_update_status() {
        // The reply comes back to updateHandler as a WM_SAT_MESSAGE whose SatMsg cmd is
        // MSG_UPDATE_STATUS.
        SatMsg msg = new SatMsg(SatMsg.MSG_UPDATE_STATUS);
        msg.msgHandler = updateHandler;
        DVBApp.app.satMsgManager.postMsg(0, msg);
    }

    /**
     * Each call creates a fresh one-shot Timer, so polling keeps going only while the handler
     * keeps calling this after each reply.
     */
    void startGetUpdateStatus(int delay_ms) {
        try {
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    get_update_status();
                }
            };
            timer.schedule(task, delay_ms);
        } catch (IllegalStateException e) {
            Log.e(TAG, "timer error");
        }
    }

    /**
     * Seconds left in the restart countdown; the timer thread decrements it, and the handler
     * receives each value through msg.arg1.
     */
    int count = 30;
    /**
     * The countdown starts even if showing the dialog throws, so the restart sequence still runs
     * after 30 seconds.
     */
    void showRestartDialog() {
        count = 30;
        dialog = new DialogCommom();
        try {
            // Kept so each tick can rebuild the text as the tips plus " (Ns)".
            strTips = getString(R.string.strBoxRestarting);
            dialog.setDialogInfo(getString(R.string.strUpgrade),
                getString(R.string.strBoxRestarting)+String.format(Locale.US, " (%ds)", count),
                    null,
                    null,
                    null);
            dialog.show(getActivity().getSupportFragmentManager(), dialog.getClass().getSimpleName());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        startCountTime();
    }

    void startCountTime() {
        tick_start = SystemClock.uptimeMillis();
        try {
            timerCount = new Timer();
            taskCount = new TimerTask() {
                @Override
                public void run() {
                    count--;
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = count;
                    updateHandler.sendMessage(msg);
                    // the countdown ends at 0: the timer and its thread stop there
                    if (count == 0)
                        timerCount.cancel();
                }
            };
            // The first tick comes after 1 s, then one each second, so count reaches 0 after about
            // 30 s, and the final what=0 message with arg1 0 starts the restart.
            timerCount.schedule(taskCount, 1000, 1000);
        } catch (IllegalStateException e) {
            Log.e(TAG, "timer error");
        }
    }

    public Handler updateHandler =
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Status reply layout: data[0] is the state, data[1..4] the total and data[5..8]
                // the current amount, both little-endian.
                if (msg.what == DVBApp.WM_SAT_MESSAGE) {
                    SatMsg satMsg = (SatMsg) msg.obj;
                    if (satMsg.cmd == SatMsg.MSG_UPDATE_STATUS && satMsg.data != null) {
                        byte[] data = satMsg.data;
                        // State 0 neither redraws nor schedules another poll.
                        if (data[0] == 0) {
                        } else if (data[0] > 2) {    //failed
                            Log.e(TAG, "updateType "+data[0]+" "+CryptoUtils.bytes2String(data));
                            showFailedDialog();
                        } else {
                            if (data[0] == 2)
                                txtMessage.setText(R.string.strUpdradeBurning);
                            // Assembles the low byte first and masks each byte so sign extension
                            // cannot leak in; for example 0x10,0x27,0x00,0x00 gives 10000.
                            long total = data[4]<<24&0xff000000|data[3]<<16&0xff0000|data[2]<<8&0xff00|data[1]&0xff;
                            long current = data[8]<<24&0xff000000|data[7]<<16&0xff0000|data[6]<<8&0xff00|data[5]&0xff;
                            Log.w(TAG, "current "+current+" total "+total);
                            long process = 0;
                            if (total != 0) {
                                // With current 2500 and total 10000 this is 25; a total of 0
                                // leaves the progress at 0.
                                process = current*100/total;
                            }
                            Log.w(TAG, "process "+process);
                            pbProgress.setProgress((int) process);
                            txtPercent.setText(String.format(Locale.US, "%d%%", (int) process));
                            txtDetail.setText(String.format(Locale.US, "%d/%d", current, total));
                            // Polling goes on every 300 ms below 100%, and in state 1 even at
                            // 100%, so only state 2 at 100% stops it.
                            if (process < 100 || data[0] == 1)
                                startGetUpdateStatus(300);
                            // The restart countdown is opened first and this dialog closed after
                            // it; any exception from dismiss is only logged.
                            if (process == 100 && data[0] == 2) {
                                showRestartDialog();
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        }
                    }
                } else if (msg.what == 0) {
                    if (msg.arg1 != 0) {
                        dialog.updateMsg(strTips+String.format(Locale.US, " (%ds)", msg.arg1));
                    } else {
                        try {
                            if(dialog != null)
                                dialog.dismiss();
                            dismiss();
                        } catch (Exception e) {}
                        DVBApp.app.udpConn.close();
                        CryptoUtils.sleepMs(500);
                        DVBApp.app.discoverDeviceRestart();
                        DVBApp.app.needAskToSearch = true;
                        DVBApp.app.currentChannelNum = -1;
                    }
                    // Only this branch reports the message as handled; the others fall through to
                    // return false.
                    return true;
                } else if (msg.what == 1) {
                    switch (msg.arg1) {
                        case 0:
                            pbProgress.setProgress(0);
                            txtPercent.setText(String.format(Locale.US, "%d%%", 0));
                            txtDetail.setText(String.format(Locale.US, "%d/%d", 0, msg.arg2));
                            break;
                        case 1:
                            // Using 100L keeps the multiplication in long, so large sizes cannot
                            // overflow int; 512000 of 1024000 bytes gives 50.
                            long proc = (msg.arg2*100L/(int)msg.obj);
                            pbProgress.setProgress((int)(proc));
                            txtPercent.setText(String.format(Locale.US, "%d%%", (int)(proc)));
                            txtDetail.setText(String.format(Locale.US, "%d/%d", msg.arg2, (int)msg.obj));
                            break;
                        case 2:
                            pbProgress.setProgress(100);
                            txtPercent.setText(String.format(Locale.US, "%d%%", 100));
                            // a file whose MD5 is not the one given is deleted, not handed over
                            String md5 = fileMd5((File) msg.obj);
                            if (md5 == null || !md5.equalsIgnoreCase(app_md5)) {
                                ((File) msg.obj).delete();
                                txtMessage.setText(R.string.strUpgradeFailed);
                                break;
                            }
                            // hand the downloaded file over to the desktop handler
                            Message msgUpdate = new Message();
                            msgUpdate.what = DVBApp.WM_NOTICE_UPDATE_APP;
                            msgUpdate.obj = msg.obj;
                            DVBApp.app.desktopMsgHandler.sendMessage(msgUpdate);
                            break;
                        default:
                            break;
                    }
                }

                return false;
            }
        });

    /** Lower-case hex MD5 of the file, or null if it cannot be read. */
    private String fileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[16384];
            // Stops when read returns -1 at end of file, or 0.
            for (int n; (n = in.read(buf)) > 0; )
                md.update(buf, 0, n);
            return CryptoUtils.bytes2String(md.digest());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * The dialog has only the Exit button wired, and it closes the owning activity.
     */
    void showFailedDialog() {
        DialogUpgradeFailedCallback fcallback = new DialogUpgradeFailedCallback();
        DialogCommom dialog = new DialogCommom();

        try {
            dialog.setDialogInfo(getString(R.string.strUpgrade),
                    getString(R.string.strUpgradeFailed),
                    null,
                    getString(R.string.strExit),
                    fcallback);
            dialog.show(getActivity().getSupportFragmentManager(), dialog.getClass().getSimpleName());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The first button does nothing; the second finishes the activity that owns this dialog.
     */
    public class DialogUpgradeFailedCallback extends DialogCommom.DialogButtonCallback {
        @Override
        public void button1OnClick() {

        }

        @Override
        public void button2OnClick(int which) {
            getDialog().getOwnerActivity().finish();
        }
    }
}
