/*
 * Collects WiFi credentials for the box and sends them to it. On open it fills in the SSID from
 * the phone's hotspot, using wlan0's MAC as the BSSID, or else from the current WiFi connection,
 * where a frequency above 2500 MHz counts as 5 GHz. The connect button packs SSID, BSSID, key and
 * 5G flag into a 97-byte MSG_WIFI_CONNECT. For modelType 1 it goes through satMsgManager and the
 * dialog closes; otherwise it goes over BLE and a one-second timer polls MSG_WIFI_STATUS for up to
 * 60 s. A reply with an IP stops polling, closes BLE and reconnects to the server, while a timeout
 * posts what=13 to msgHandler to restore the button.
 */
package com.galvinix.dvbplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DialogWiFiConfig extends DialogFragment {
    private final String TAG = getClass().getSimpleName();

    private TimerTask task;
    long tick_start;
    private Timer timer;
    private EditText txtSSID = null;
    private EditText edtPassword = null;
    private ProgressBar pbLoading = null;
    private ImageButton btnWifiConnect = null;
    private String wifiSSID;    //SSID
    private String wifiBSSID;   //BSSID
    /**
     * Set to this in onCreateView so msgListener can dismiss the dialog.
     */
    DialogWiFiConfig dialog = null;
    private boolean is5Gwifi = false;
    int dismissType = 0;    //0-try connet, 1-wifi connected then not try.

    public DialogWiFiConfig() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_wifi_config, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        dialog = this;
        // Reset on each view creation so that, unless a status reply reports success, closing the
        // dialog reconnects to the server.
        dismissType = 0;

        WiFi_ApManager manager = new WiFi_ApManager(getActivity().getApplicationContext());
        if (manager.isWifiApEnabled()) {
            wifiSSID = manager.getApSSID();
            try {
                // In hotspot mode the phone's own wlan0 MAC serves as the BSSID; any exception,
                // such as no such interface, leaves wifiBSSID null.
                NetworkInterface intf = NetworkInterface.getByName("wlan0");
                byte[] mac = intf.getHardwareAddress();
                byte b0 = mac[0];
                byte b1 = mac[1];
                byte b2 = mac[2];
                byte b3 = mac[3];
                byte b4 = mac[4];
                byte b5 = mac[5];
                // Formatter prints a negative byte as unsigned, so a byte of -1 becomes "FF".
                wifiBSSID = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X", b0, b1, b2, b3, b4, b5);
                Log.e(TAG, CryptoUtils.bytes2String(intf.getHardwareAddress()));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            final WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo ci = wifiManager.getConnectionInfo();

            // This only warns; the code goes on, and the try block below catches any failure from
            // a null connection info or field.
            if (ci == null || ci.getSSID() == null || ci.getBSSID() == null) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.strNoWifiConnect), Toast.LENGTH_LONG).show();
            }
            try {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    // For example, 2437 MHz stays 2.4 GHz and 5180 MHz sets is5Gwifi; before
                    // Lollipop it stays false.
                    if (ci.getFrequency() > 2500)
                        is5Gwifi = true;
                }

                Log.w(TAG, "SSID "+ci.getSSID());
                wifiBSSID = ci.getBSSID().toUpperCase();
                // Drops the first and last characters, the double quotes that WifiInfo wraps
                // around a UTF-8 SSID, so "Home" in quotes becomes Home.
                wifiSSID = ci.getSSID().substring(1, ci.getSSID().length() - 1);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        Log.w(TAG, "SSID "+wifiSSID);
        Log.w(TAG, "BSSID "+wifiBSSID);

        txtSSID = view.findViewById(R.id.edt_wifi_name);
        txtSSID.setText(wifiSSID);

        edtPassword = view.findViewById(R.id.edt_wifi_password);

        pbLoading = view.findViewById(R.id.idPbLoading);

        btnWifiConnect = view.findViewById(R.id.btn_config_device);
        btnWifiConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reread here because the user may have edited the SSID field.
                wifiSSID = txtSSID.getText().toString();

                Log.w(TAG, "wifiSSID "+wifiSSID);
                String ssid_key = edtPassword.getText().toString();
                // layout: [0..31] SSID, [32..63] BSSID, [64..95] key, [96] 5G flag
                byte[] array = new byte[97];
                byte[] tmp = null;
                try {
                    tmp = wifiSSID.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The SSID is cut to 32 bytes; unused bytes stay zero, so shorter values are
                // zero-padded.
                System.arraycopy(tmp, 0, array, 0 ,(tmp.length > 32 ? 32 : tmp.length));
                if (wifiBSSID != null)
                    System.arraycopy(wifiBSSID.getBytes(), 0, array, 32 ,wifiBSSID.length());
                Log.w(TAG, ssid_key.length()+" "+ssid_key.getBytes());
                try {
                    tmp = ssid_key.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // A 40-byte passphrase, for example, is cut to its first 32 bytes.
                int keysize = tmp.length > 32 ? 32 : tmp.length;
                System.arraycopy(tmp, 0, array, 64, keysize);
                if (is5Gwifi)
                    array[96] = 1; //5g
                else
                    array[96] = 0;
                SatMsg msg = new SatMsg(SatMsg.MSG_WIFI_CONNECT, array);

                // Logs only the first 64 bytes, the SSID and BSSID slots.
                Log.e(TAG, "wifi connect "+CryptoUtils.bytes2String(Arrays.copyOf(array, 64)));
                // Model 1 sends once and closes at once; other models go over BLE, hide the button
                // behind a spinner and wait for a status reply.
                if (DVBApp.app.modelType == 1) {
                    DVBApp.app.satMsgManager.postMsg(0, msg);
                    dismiss();
                } else {
                    DVBApp.app.bleMsgManager.postMsg(0, msg);
                    startGetWiFiStatus();
                    pbLoading.setVisibility(View.VISIBLE);
                    btnWifiConnect.setVisibility(View.INVISIBLE);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        Log.w(TAG, "onDestroyView");
        super.onDestroyView();
        // Closes the BLE connection whenever the view goes away, whether or not the WiFi setup
        // finished.
        if (DVBApp.app.bleConn != null)
            DVBApp.app.bleConn.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w(TAG, "onResume");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A successful status reply sets dismissType to 1 and reconnects by itself, so it does not
        // reconnect a second time here.
        if (dismissType == 0)
            DVBApp.app.tryConnectServer(1000);
        stopGetWiFiStatus();
        super.onDismiss(dialog);
    }

    /**
     * The first button opens the system WiFi settings, and the result comes back in
     * onActivityResult.
     */
    public class DialogOpenWifiCallback extends DialogCommom.DialogButtonCallback {
        @Override
        public void button1OnClick() {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent, DVBApp.ACTIVITY_SYSTEM_WIFI_SET);
        }

        @Override
        public void button2OnClick(int which) {

        }
    }

    /**
     * Reads the connection again after the settings screen. wifiSSID is updated before the BSSID
     * check, but the SSID field changes only if a BSSID exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult");
        if (requestCode == DVBApp.ACTIVITY_SYSTEM_WIFI_SET) {
            final WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo ci = wifiManager.getConnectionInfo();
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                is5Gwifi = ci.getFrequency() > 2500;
            }
            wifiSSID = ci.getSSID().substring(1, ci.getSSID().length() - 1);
            if (ci.getBSSID() == null) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.strNoWifiConnect), Toast.LENGTH_LONG).show();
                return;
            }
            wifiBSSID = ci.getBSSID().toUpperCase();
            Log.w(TAG, "SSID "+wifiSSID);
            Log.w(TAG, "BSSID "+wifiBSSID);
            txtSSID.setText(wifiSSID);
        }
    }

    SatMsg.OnMsgResponseListener msgListener = new SatMsg.OnMsgResponseListener() {
        @Override
        public void onMsgResponse(SatMsg msg) {
            if (msg != null && msg.cmd == SatMsg.MSG_WIFI_STATUS && msg.data != null) {
                Log.e(TAG, "MSG_WIFI_STATUS:"+"data.len "+msg.data.length);

                if (msg.data.length <= 0)
                    return;

                Log.e(TAG, CryptoUtils.bytes2String(msg.data));
                if (msg.len == 1) {
                    Log.e(TAG, "wifi unconnect status:"+msg.data[0]);
                } else {
                    stopGetWiFiStatus();
                    String ip = (msg.data[1]&0xff) + "." + (msg.data[2]&0xff) + "." + (msg.data[3]&0xff) + "." + (msg.data[4]&0xff);
                    Log.e(TAG, "wifi ip:"+ip);
                    DVBApp.app.bleConn.close();
                    dismissType = 1;
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    // Blocks the calling thread for 1.5 s before the reconnect attempt.
                    CryptoUtils.sleepMs(1500);
                    DVBApp.app.tryConnectServer(1000);
                }
            }
        }
    };

    public Handler msgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 13: wifi status polling timed out
            if (msg.what == 13 && msg.arg1 == 0) {
                pbLoading.setVisibility(View.INVISIBLE);
                btnWifiConnect.setVisibility(View.VISIBLE);

                // Guards against the fragment being detached by the time the timeout arrives.
                if (getActivity()==null || getActivity().getApplicationContext()==null)
                    return true;

                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.strBoxConnectWifiFailed), Toast.LENGTH_LONG).show();
            }
            return true;
        }
    });

    /**
     * Stops any earlier timer first, so only one poller runs; with ticks every second from 1 s,
     * the 60 s window allows about 60 requests.
     */
    void startGetWiFiStatus() {
        tick_start = SystemClock.uptimeMillis();
        try {
            stopGetWiFiStatus();
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    // Past 60 s the timer cancels itself and reports the timeout on the handler
                    // thread instead of touching views here.
                    if ((SystemClock.uptimeMillis()-tick_start) > 60000) {
                        stopGetWiFiStatus();
                        Message msg = new Message();
                        msg.what = 13;
                        msg.arg1 = 0;
                        msgHandler.sendMessage(msg);
                        return;
                    }

                    SatMsg msg = new SatMsg(SatMsg.MSG_WIFI_STATUS);
                    msg.resend = false;
                    msg.msgListener = msgListener;
                    DVBApp.app.bleMsgManager.postMsg(0, msg);
                }
            };
            timer.schedule(task, 1000, 1000);
        } catch (IllegalStateException e) {
            Log.e(TAG, "timer error");
        }
    }

    /**
     * Does nothing when no timer is running, which lets onDismiss, the status listener and
     * startGetWiFiStatus call it without checks; cancelling from inside the task lets the current
     * run finish.
     */
    void stopGetWiFiStatus() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
