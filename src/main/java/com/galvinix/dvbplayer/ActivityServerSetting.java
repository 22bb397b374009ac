package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The box's softcam server accounts: 8 slots, each with host, port, user, password and an enable
 * switch. The slots are read from the box when the screen opens and a slot's Save button writes
 * it back; the line at the top shows the box's softcam status (DVBApp.app.dcamStatus).
 *
 * Box messages:
 * - MSG_SERVER_ACCOUNT (41), payload {op, slot, record}: op 0 reads the slot and the box replies
 *   {slot} followed by the stored record ({slot} alone for an empty slot); op 1 stores the record
 *   and the box replies {1}.
 * - The record is five NUL-terminated UTF-8 strings: host\0port\0user\0password\0enable\0, with
 *   enable "1" or "0". For example slot 2 of "srv.example", 12000, "u", "p", on is written as
 *   01 02 "srv.example" 00 "12000" 00 "u" 00 "p" 00 "1" 00.
 * - MSG_DCAM_ACTIVE (43), payload {slot, 1 on / 0 off}, reply {1}; it follows every saved write.
 *   Then MSG_DCAM_STATUS (42) is asked through DVBApp.getDcamStatus, whose reply ActivityDesktop
 *   stores in dcamStatus; the status line re-reads it every second.
 */
public class ActivityServerSetting extends ActivityBase {
    private static final String TAG = "ServerSettingActivity";
    private static final int SLOT_COUNT = 8;

    /**
     * One account slot as last read from or written to the box; inited is false until then.
     */
    public static class Camd_Config {
        public boolean inited;
        public String host = "";
        public String port = "";
        public String user = "";
        public String password = "";
        public boolean enable;
    }

    private final View[] slotViews = new View[SLOT_COUNT];
    private TextView txtStatus = null;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable statusUpdate = new Runnable() {
        @Override
        public void run() {
            String status = DVBApp.app.dcamStatus;
            txtStatus.setText(getString(R.string.strSrvStatus,
                    status == null ? getString(R.string.strNone) : status));
            uiHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setLayoutDirection(DVBApp.app.layoutDirection);
        setContentView(R.layout.activity_server_setting);
        updateTitle(getString(R.string.strServer));

        ViewGroup root = findViewById(R.id.serverSettingRoot);
        LinearLayout list = findViewById(R.id.idServerList);
        txtStatus = findViewById(R.id.idTxtDcamStatus);
        int[] editIds = {R.id.idEdSrvHost, R.id.idEdSrvPort, R.id.idEdSrvUser, R.id.idEdSrvPwd};
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            View item = getLayoutInflater().inflate(R.layout.item_server_account, list, false);
            list.addView(item);
            slotViews[slot] = item;
            ((TextView) item.findViewById(R.id.idTxtSrvSlot)).setText(getString(R.string.strSrvSlot, slot + 1));
            for (int id : editIds) {
                AutoFitEditText ed = item.findViewById(id);
                ed.setEnableSizeCache(false);
                AutoFitEditTextUtil.setNormalization(this, root, ed);
            }
            final int s = slot;
            item.findViewById(R.id.idBtnSrvSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSlot(s);
                }
            });
            showSlot(slot);
            readSlot(slot);
        }
        DVBApp.app.getDcamStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiHandler.post(statusUpdate);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHandler.removeCallbacks(statusUpdate);
    }

    private void showSlot(int slot) {
        Camd_Config c = DVBApp.app.camd_config.get(slot);
        View item = slotViews[slot];
        ((TextView) item.findViewById(R.id.idEdSrvHost)).setText(c.host);
        ((TextView) item.findViewById(R.id.idEdSrvPort)).setText(c.port);
        ((TextView) item.findViewById(R.id.idEdSrvUser)).setText(c.user);
        ((TextView) item.findViewById(R.id.idEdSrvPwd)).setText(c.password);
        ((CheckBox) item.findViewById(R.id.idCbSrvActive)).setChecked(c.enable);
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString().trim();
    }

    private void readSlot(final int slot) {
        SatMsg msg = new SatMsg(SatMsg.MSG_SERVER_ACCOUNT, new byte[]{0, (byte) slot});
        msg.msgListener = new SatMsg.OnMsgResponseListener() {
            @Override
            public void onMsgResponse(SatMsg reply) {
                if (reply == null || reply.data == null || reply.data.length < 1 || reply.data[0] != slot) {
                    Log.w(TAG, "read slot " + slot + " failed");
                    return;
                }
                final String[] f = parseRecord(reply.data, 1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Camd_Config c = DVBApp.app.camd_config.get(slot);
                        c.host = f[0];
                        c.port = f[1];
                        c.user = f[2];
                        c.password = f[3];
                        c.enable = "1".equals(f[4]);
                        c.inited = true;
                        showSlot(slot);
                    }
                });
            }
        };
        DVBApp.app.satMsgManager.postMsg(0, msg);
    }

    private void saveSlot(final int slot) {
        View item = slotViews[slot];
        final Camd_Config c = new Camd_Config();
        c.host = text(item, R.id.idEdSrvHost);
        c.port = text(item, R.id.idEdSrvPort);
        c.user = text(item, R.id.idEdSrvUser);
        c.password = text(item, R.id.idEdSrvPwd);
        c.enable = ((CheckBox) item.findViewById(R.id.idCbSrvActive)).isChecked();
        c.inited = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(slot);
        for (String s : new String[]{c.host, c.port, c.user, c.password, c.enable ? "1" : "0"}) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
            out.write(0);
        }
        SatMsg msg = new SatMsg(SatMsg.MSG_SERVER_ACCOUNT, out.toByteArray());
        msg.msgListener = new SatMsg.OnMsgResponseListener() {
            @Override
            public void onMsgResponse(SatMsg reply) {
                if (!acked(reply)) {
                    showResult(false);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DVBApp.app.camd_config.set(slot, c);
                    }
                });
                setActive(slot, c.enable);
            }
        };
        DVBApp.app.satMsgManager.postMsg(0, msg);
    }

    private void setActive(int slot, boolean on) {
        SatMsg msg = new SatMsg(SatMsg.MSG_DCAM_ACTIVE, new byte[]{(byte) slot, (byte) (on ? 1 : 0)});
        msg.msgListener = new SatMsg.OnMsgResponseListener() {
            @Override
            public void onMsgResponse(SatMsg reply) {
                boolean ok = acked(reply);
                if (ok) DVBApp.app.getDcamStatus();
                showResult(ok);
            }
        };
        DVBApp.app.satMsgManager.postMsg(0, msg);
    }

    private static boolean acked(SatMsg reply) {
        return reply != null && reply.data != null && reply.data.length > 0 && reply.data[0] == 1;
    }

    private void showResult(final boolean ok) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), ok ? R.string.strSrvSaved : R.string.strSrvSaveFailed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The five strings of a record starting at off; missing ones are empty. */
    private static String[] parseRecord(byte[] data, int off) {
        String[] f = {"", "", "", "", ""};
        int n = 0;
        for (int i = off; i < data.length && n < f.length; i++) {
            if (data[i] == 0) {
                f[n++] = new String(data, off, i - off, StandardCharsets.UTF_8);
                off = i + 1;
            }
        }
        return f;
    }
}
