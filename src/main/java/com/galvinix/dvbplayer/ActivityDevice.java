package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Box information (serial number, firmware version, network settings and link type), the box's
 * IP configuration (DialogIpConfig, SatMsg 56) and factory reset (SatMsg 31). Once the box
 * confirms the reset, the screen finishes with result 1, on which ActivityDesktop looks for the
 * box again.
 */
public class ActivityDevice extends ActivityBase {
    private static final String TAG = "DeviceActivity";
    private DialogCommom waitDialog = null;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    // The network fields are filled by DVBApp from the SatMsg 24 reply, so they are shown again
    // every second while the screen is visible.
    private final Runnable infoUpdate = new Runnable() {
        @Override
        public void run() {
            showInfo();
            uiHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setLayoutDirection(DVBApp.app.layoutDirection);
        setContentView(R.layout.activity_device);
        updateTitle(getString(R.string.strDevice));

        findViewById(R.id.idBtnIpConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogIpConfig dialog = new DialogIpConfig();
                dialog.cb = new DialogIpConfig.IPconfigCallback() {
                    @Override
                    public void exit() {
                        showInfo();
                    }
                };
                dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
            }
        });
        findViewById(R.id.idBtnFactoryReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogCommom dialog = new DialogCommom();
                dialog.setDialogInfo(getString(R.string.strPrompt), getString(R.string.strDevResetTips),
                        getString(R.string.strOk), getString(R.string.strCancel),
                        new DialogCommom.DialogButtonCallback() {
                            @Override
                            void button1OnClick() {
                                factoryReset();
                            }

                            @Override
                            void button2OnClick(int which) {
                            }
                        });
                dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
            }
        });
        // Asks the box for its current network settings; DVBApp stores them from the reply.
        DVBApp.app.satMsgManager.postMsg(0, new SatMsg(SatMsg.MSG_WIFI_STATUS));
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiHandler.post(infoUpdate);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHandler.removeCallbacks(infoUpdate);
    }

    private void showInfo() {
        DVBApp app = DVBApp.app;
        setValue(R.id.idTxtDevSN, app.stbSN);
        setValue(R.id.idTxtDevVersion, app.localBoxVer != null ? app.localBoxVer : app.stbVersion);
        setValue(R.id.idTxtDevIP, app.peerIP6 == null || app.peerIP6.isEmpty() || app.peerIP == null
                ? app.peerIP : app.peerIP + "\n" + app.peerIP6);
        setValue(R.id.idTxtDevMask, app.ipMask);
        setValue(R.id.idTxtDevGateway, app.ipGateway);
        setValue(R.id.idTxtDevDns, app.ipDns);
        setValue(R.id.idTxtDevDhcp, getResources().getStringArray(R.array.sa_on_off)[app.ipDHCP ? 1 : 0]);
        // 0 is Wi-Fi and 1 cable, as FragmentBar shows them.
        setValue(R.id.idTxtDevNetType, app.boxNetType == 0 ? getString(R.string.strDevNetWifi)
                : app.boxNetType == 1 ? getString(R.string.strDevNetCable) : null);
    }

    private void setValue(int id, String value) {
        ((TextView) findViewById(id)).setText(value == null ? "-" : value);
    }

    private void factoryReset() {
        waitDialog = new DialogCommom();
        waitDialog.setDialogInfo(getString(R.string.strPrompt), getString(R.string.strWait), null, null, null);
        waitDialog.show(getSupportFragmentManager(), waitDialog.getClass().getSimpleName());
        SatMsg msg = new SatMsg(SatMsg.MSG_FACTORY_RESET);
        msg.msgListener = new SatMsg.OnMsgResponseListener() {
            @Override
            public void onMsgResponse(final SatMsg reply) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (reply != null) {
                            Log.w(TAG, "factory reset done");
                            setResult(1);
                            finish();
                            return;
                        }
                        try {
                            waitDialog.dismiss();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        Toast.makeText(getApplicationContext(), R.string.strDevResetFailed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        DVBApp.app.satMsgManager.postMsg(0, msg);
    }
}
