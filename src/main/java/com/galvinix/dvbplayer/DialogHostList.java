/*
 * Shows a dialog listing saved host devices and shared devices, where the user can connect to one,
 * share a host, or edit an entry. On creation the list is seeded from the app's shared-device
 * list, and one HTTP lookup is started for each entry of the app's host-device list. Replies reach
 * msgHandler, parseHostInfo writes the returned address and name into the matching global
 * DeviceInfo, and that entry is then inserted at the top of the list. The adapter renders each
 * DeviceInfo and wires per-row buttons, and the connect button rewrites the global peer state and
 * restarts discovery. dialogPause is false only between onResume and onPause, and lookup replies
 * that arrive outside that window are dropped.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogHostList extends DialogFragment {
    private static final String TAG = "DialogHostList";
    /**
     * Set to this instance in onCreateView and passed to DialogHostConfig.setDevInfo by the edit
     * button.
     */
    DialogHostList dialogHostList;
    HostListAdapter hostAdapter = null;
    public ListView lvHostList;
    /**
     * Rows in display order, holding the same DeviceInfo objects as the app's global lists,
     * because addAll and add copy references only.
     */
    public List<DVBApp.DeviceInfo> hostList = new ArrayList<>();
    /**
     * Starts true, so lookup replies that arrive before the first onResume are ignored.
     */
    boolean dialogPause = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_host, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        dialogHostList = this;

        lvHostList = v.findViewById(R.id.idHostList);

        // Only shared devices are shown at first; host devices join the list one by one as their
        // lookups succeed.
        hostList.addAll(DVBApp.app.shareDeviceList);

        hostAdapter = new HostListAdapter();
        lvHostList.setAdapter(hostAdapter);

        ImageButton btnConfigTips = v.findViewById(R.id.btn_config_tips);

        btnConfigTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogTips tips = new DialogTips();

                tips.setDialogInfo(getString(R.string.strSatAnywhere), getString(R.string.strOutsideTips));

                tips.show(getActivity().getSupportFragmentManager(), tips.getClass().getSimpleName());
            }
        });
        ImageButton btnShareList = v.findViewById(R.id.btn_share_list);
        btnShareList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogShareList dialogShareList = new DialogShareList();

                dialogShareList.show(getActivity().getSupportFragmentManager(), dialogShareList.getClass().getSimpleName());

                // The list is closed once the share dialog opens, and it is rebuilt from the app
                // lists the next time it is created.
                DialogHostList.this.dismiss();
            }
        });

        ImageButton btnShareCode = v.findViewById(R.id.idGetShare);
        btnShareCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogGetShare dialogGetShare = new DialogGetShare();

                dialogGetShare.setInfo(1, "");

                dialogGetShare.show(getActivity().getSupportFragmentManager(), dialogGetShare.getClass().getSimpleName());
                DialogHostList.this.dismiss();
            }
        });

        lvHostList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Frame 2 of the current stack is the caller of getStackTrace, so this logs that
                // method's name and line.
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " line " + Thread.currentThread().getStackTrace()[2].getLineNumber());
                selectedIndex = position;
                Log.w(TAG, "selectedIndex " + selectedIndex);
                // getChildAt indexes visible children only, so the adapter position is offset by
                // the first visible position; for example, position 7 with first visible 5 gives
                // child 2.
                View btnOK = lvHostList.getChildAt(selectedIndex - lvHostList.getFirstVisiblePosition()).findViewById(R.id.host_edit);
                btnOK.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // One lookup per saved host, carrying its token, URL-encoded key and share flag; the
        // handler expects the device serial back in the reply bundle's "param" entry so it can
        // match the reply.
        for (int i = 0; i < DVBApp.app.hostDeviceList.size(); i++) {
            DVBApp.DeviceInfo deviceInfo = DVBApp.app.hostDeviceList.get(i);
            HttpDownload httpDownload = new HttpDownload(119, "http://api.stbservice.example/dvbpipq?androidId=" + DVBApp.app.androidID + "&token=" + deviceInfo.token +
                    "&wkey=" + Uri.encode(deviceInfo.password) + "&share=" + (deviceInfo.isShare ? 1 : 0),
                    null, null, deviceInfo.sn, true, msgHandler, deviceInfo.sn);
            httpDownload.start();
        }

        return v;
    }

    /**
     * Handler(Callback) binds to the Looper of the thread that builds this fragment, so callbacks
     * run on that thread and can update the adapter.
     */
    public Handler msgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A reply handled while paused is consumed and lost, not queued, so that host only
            // appears the next time the dialog is opened.
            if(dialogPause == true){
                return true;
            }

            switch (msg.what) {
                case DVBApp.WM_HTTP_DOWNLOAD_FINISH:
                    if(msg.arg1 == 119){
                        Bundle bundle = msg.getData();
                        String macaddr = bundle.getString("param");
                        Log.w(TAG, "ret " + msg.arg2 + " sn " + macaddr);
                        // arg2 of 0 is treated as success, and obj is read as the raw JSON body
                        // bytes.
                        if (msg.arg2 == 0 && msg.obj != null) {
                            int idx = parseHostInfo(macaddr, (byte[]) msg.obj);
                            // parseHostInfo returns -1 on a parse error or when no serial matches,
                            // and the range check also covers a host list that changed meanwhile;
                            // successful hosts are prepended, so they end up in reverse reply
                            // order above the shared devices.
                            if (idx >= 0 && idx < DVBApp.app.hostDeviceList.size()) {
                                hostList.add(0, DVBApp.app.hostDeviceList.get(idx));
                                hostAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Adapter positions are indices into hostList, and each item id is simply its position.
     */
    class HostListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return hostList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public DVBApp.DeviceInfo getItem(int position) {
            return hostList.get(position);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A fresh row stores its ViewHolder as the view tag in the holder's constructor, so a
            // recycled row gets it back from getTag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_host, null);
                viewHolder = new ViewHolder(convertView);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            DVBApp.DeviceInfo item = getItem(pos);

            // Keeping the icon and texts unfocusable leaves D-pad focus only on the row's buttons.
            viewHolder.imgHost.setFocusable(false);
            viewHolder.text_name.setFocusable(false);
            viewHolder.text_address.setFocusable(false);

            // Only host entries get the host icon and a usable share button; INVISIBLE keeps the
            // icon's space so rows stay aligned.
            if(item.isHost){
                viewHolder.imgHost.setVisibility(View.VISIBLE);
                viewHolder.btnShare.setImageResource(R.drawable.ic_share);
            }else{
                viewHolder.imgHost.setVisibility(View.INVISIBLE);
                viewHolder.btnShare.setImageResource(R.drawable.ic_share_disable);
            }

            // A disabled entry always shows "----", while an enabled entry shows it only when its
            // name is empty.
            if(item.enable){
                viewHolder.btnConnect.setImageResource(R.drawable.ic_connect);
                if(item.name.length() > 0){
                    viewHolder.text_name.setText(item.name);
                }else{
                    viewHolder.text_name.setText("----");
                }
            }else{
                viewHolder.btnConnect.setImageResource(R.drawable.ic_connect_disable);
                viewHolder.text_name.setText("----");
            }

            int color;
            // The highlight color is used only when the entry's IPv4 address, IPv6 address and
            // port all equal the current peer's; a match on the address with a different port
            // still gets the normal color.
            if(item.ip.equals(DVBApp.app.peerIP) && item.ip6.equals(DVBApp.app.peerIP6) && item.port.equals(DVBApp.app.peerPort)) {
                color = getResources().getColor(R.color.colorExpiredScamText);
            }else {
                color = getResources().getColor(R.color.colorItemText);
            }
            viewHolder.text_name.setTextColor(color);
            viewHolder.text_address.setTextColor(color);

            viewHolder.btnShare.setEnabled(item.isHost);
            viewHolder.btnConnect.setEnabled(item.enable);

            // Both branches set focusability and key listeners on every bind, so a recycled row
            // never keeps the other mode's settings.
            if(DVBApp.app.isTV) {
                viewHolder.btnShare.setFocusable(true);
                viewHolder.btnConnect.setFocusable(true);
                viewHolder.btnEdit.setFocusable(true);
                viewHolder.btnShare.setOnKeyListener(itemKeyListener);
                viewHolder.btnConnect.setOnKeyListener(itemKeyListener);
                viewHolder.btnEdit.setOnKeyListener(itemKeyListener);
            } else {
                viewHolder.btnShare.setFocusable(false);
                viewHolder.btnConnect.setFocusable(false);
                viewHolder.btnEdit.setFocusable(false);
                viewHolder.btnShare.setOnKeyListener(null);
                viewHolder.btnConnect.setOnKeyListener(null);
                viewHolder.btnEdit.setOnKeyListener(null);
            }
            // The IPv4 address is shown when it is non-empty and isIP6OK is false; otherwise the
            // IPv6 address is shown, so an entry with an empty IPv4 address displays ip6:port.
            if((!item.isIP6OK) && item.ip.length() != 0) {
                viewHolder.text_address.setText(item.ip + ":" + item.port);
            }else {
                viewHolder.text_address.setText(item.ip6 + ":" +item.port);
            }

            // The position travels in the tag because the listener reads it at click time, and
            // each bind replaces both the tag and the listener on recycled rows.
            viewHolder.btnConnect.setTag(pos);
            viewHolder.btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    Log.w(TAG, "connect " + (int)v.getTag());

                    // The entry's address, port, key and token become the global peer, and the UDP
                    // connection is closed so nothing keeps talking to the old peer.
                    DVBApp.DeviceInfo deviceInfo = hostList.get(position);
                    DVBApp.app.wanLanMode = true;
                    DVBApp.app.peerIP = deviceInfo.ip;
                    DVBApp.app.peerIP6 = deviceInfo.ip6;
                    DVBApp.app.peerPort = deviceInfo.port;
                    DVBApp.app.deviceKey = deviceInfo.password;
                    DVBApp.app.stbToken = deviceInfo.token;
                    DVBApp.app.udpConn.close();
                    DVBApp.app.dcamStatus = null;
                    // Slot 0 holds the IPv4 playlist URI and slot 1 the bracketed IPv6 form; the
                    // discovery arrays below use the same two slots.
                    DVBApp.app.uri[0] = Uri.parse("http://" + DVBApp.app.peerIP + ":" + DVBApp.app.peerPort +"/group2.m3u");
                    DVBApp.app.uri[1] = Uri.parse("http://[" + DVBApp.app.peerIP6 + "]:" + DVBApp.app.peerPort +"/group2.m3u");
                    // If the activity is not an ActivityDesktop, the cast exception is only logged
                    // and the rest of the connect steps still run.
                    try {
                        ActivityDesktop activityDesktop = (ActivityDesktop) DialogHostList.this.getActivity();
                        activityDesktop.fragmentChannel = new FragmentChannel();
                    }catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                    DVBApp.app.ipIdx = 0;
                    // Old groups and channels are cleared before browsing so that results from the
                    // previous peer don't mix with the new ones.
                    DVBApp.app.mediaGroupList[0].clear();
                    DVBApp.app.mbChannelDiscovery[0].listClear();

                    if(DVBApp.app.peerIP.length() > 0) {
                        DVBApp.app.mbGroupDiscovery[0].browse(DVBApp.app.uri[0], 0, 5000);
                    }

                    DVBApp.app.mediaGroupList[1].clear();
                    DVBApp.app.mbChannelDiscovery[1].listClear();

                    // The IPv6 browse needs more than two characters, so an empty value or "::"
                    // skips it, while an empty IPv4 address skips the slot 0 browse above.
                    if(DVBApp.app.peerIP6.length() > 2) {
                        DVBApp.app.mbGroupDiscovery[1].browse(DVBApp.app.uri[1], 0, 5000);
                    }
                    DVBApp.app.tryGetSatlist(4000);

                    // The dialog closes right after the requests are started and does not wait for
                    // any results.
                    DialogHostList.this.dismiss();
                }
            });

            viewHolder.btnShare.setTag(pos);
            viewHolder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.w(TAG, "share " + (int)v.getTag());

                    int pos = (int)v.getTag();
                    DVBApp.DeviceInfo deviceInfo = hostList.get(pos);

                    // Four getRand(256) values, each formatted as two lowercase hex digits; for
                    // example 10, 255, 0, 3 gives "0aff0003".
                    String str = String.format("%02x%02x%02x%02x",
                            CryptoUtils.getRand(256), CryptoUtils.getRand(256), CryptoUtils.getRand(256), CryptoUtils.getRand(256));
                    {
                        String usd;

                        // The same token goes into this JSON payload and into the stoken parameter
                        // of the first request, which ties the two requests together.
                        usd = "{\"ip\":\"" + deviceInfo.ip + "\",\"ip6\":\"" + deviceInfo.ip6 + "\",\"port\":\"" + deviceInfo.port + "\",\"wkey\":\"" + deviceInfo.password + "\",\"stoken\":\"" + str + "\"}";

                        // payload is 4 zero bytes followed by the JSON, base64-encoded and prefixed with "usd="
                        byte[] ret_byte_text = usd.getBytes();
                        byte[] ret_byte_tmp = new byte[ret_byte_text.length + 4];
                        System.arraycopy(ret_byte_text, 0, ret_byte_tmp, 4, ret_byte_text.length);

                        // NO_WRAP keeps the Base64 output on one line with no trailing newline, so
                        // it can follow the prefix directly.
                        byte[] encode_usd_byte = Base64.encode(ret_byte_tmp, Base64.NO_WRAP);
                        byte[] ret_encode_usd = new byte[encode_usd_byte.length + 4];
                        byte[] pre_str = "usd=".getBytes();
                        System.arraycopy(pre_str, 0, ret_encode_usd, 0, 4);
                        System.arraycopy(encode_usd_byte, 0, ret_encode_usd, 4, encode_usd_byte.length);

                        // Both share requests report to the app's serviceHandler, not to
                        // msgHandler, so this dialog never sees their results.
                        HttpDownload httpDownloadShare = new HttpDownload(121, "http://api.stbservice.example/dvbpipq?androidId=" + DVBApp.app.androidID + "&token=" + deviceInfo.token +
                                "&wkey=" + Uri.encode(deviceInfo.password) + "&share=" + (deviceInfo.isShare ? 1 : 0) + "&stoken=" + str,
                                null, null, deviceInfo.sn, true, DVBApp.app.serviceHandler);
                        httpDownloadShare.start();

                        // This request is tagged with the app's own serial, not the shared
                        // device's, and carries the prefixed payload as its last argument.
                        HttpDownload httpDownloadUsd = new HttpDownload(126, "http://api.stbservice.example/dvbpusi?androidId=" + DVBApp.app.androidID,
                                null, null, DVBApp.app.stbSN, true, DVBApp.app.serviceHandler, ret_encode_usd);
                        httpDownloadUsd.start();
                    }
                }
            });
            viewHolder.btnEdit.setTag(pos);
            viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int)v.getTag();
                    Log.w(TAG, "edit " + (int)v.getTag());

                    DialogHostConfig dialogHostConfig = new DialogHostConfig();
                    // The live DeviceInfo from the row is passed, not a copy.
                    dialogHostConfig.setDevInfo(hostList.get(pos), dialogHostList);
                    dialogHostConfig.show(getActivity().getSupportFragmentManager(), dialogHostConfig.getClass().getSimpleName());
                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views so each bind avoids repeated findViewById lookups.
         */
        class ViewHolder {

            ImageView imgHost;
            TextView text_name;
            TextView text_address;
            ImageButton btnConnect;
            ImageButton btnShare;
            ImageButton btnEdit;

            ViewHolder (View view) {
                this.imgHost = view.findViewById(R.id.host_type);
                this.text_name = view.findViewById(R.id.host_name);
                this.text_address = view.findViewById(R.id.host_address);
                this.btnConnect = view.findViewById(R.id.host_connect);
                this.btnShare = view.findViewById(R.id.host_share);
                this.btnEdit = view.findViewById(R.id.host_edit);
                view.setTag(this);
            }
        }
    }
    /**
     * A single listener instance is shared by the buttons of every row in TV mode.
     */
    ItemKeyListener itemKeyListener = new ItemKeyListener();
    /**
     * -1 means no row has been selected yet; onItemSelected updates it.
     */
    private int selectedIndex = -1;

    class ItemKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " line " + Thread.currentThread().getStackTrace()[2].getLineNumber());

            // When an up or down key is released, focus returns to the selected row's edit button
            // and the event is consumed; all other keys return false so default handling
            // continues.
            if (((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                Log.w(TAG, "selectedIndex " + selectedIndex + " " + lvHostList.getFirstVisiblePosition());

                // With nothing selected yet, row 0 is used.
                selectedIndex = (selectedIndex != -1 ? selectedIndex : 0);

                View btnOK = lvHostList.getChildAt(selectedIndex - lvHostList.getFirstVisiblePosition()).findViewById(R.id.host_edit);
                btnOK.requestFocus();
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * "ip" and "name" are required, and a missing one throws a JSONException that ends in -1;
     * "ip6" is optional and defaults to empty. The first host whose serial matches is updated, the
     * list is saved, and its index is returned. new String decodes with the platform default
     * charset.
     */
    private int parseHostInfo(String machineCode, byte[] bytesJson) {
        String json=new String(bytesJson);
        Log.w(TAG, json);

        try {
            JSONObject jsonObject = new JSONObject(json);

            String ip = jsonObject.getString("ip");
            String stbName = jsonObject.getString("name");
            String ip6 = "";
            try {
                ip6 = jsonObject.getString("ip6");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for(int i = 0; i < DVBApp.app.hostDeviceList.size(); i++){
                DVBApp.DeviceInfo deviceInfo = DVBApp.app.hostDeviceList.get(i);
                if(deviceInfo.sn.equals(machineCode)){
                    deviceInfo.ip = ip;
                    deviceInfo.ip6 = ip6;
                    deviceInfo.name = stbName;
                    DVBApp.app.saveHostDeviceList();
                    return i;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sets the width as a resource fraction of the screen width and lets the height wrap its
     * content; for example, 1920 px with a fraction of 0.6 gives 1152 px.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            float h = getResources().getFraction(R.fraction.hostListDialogWidth, 1, 1);
            int width = (int) (dm.widthPixels * h);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onPause() {
        // Set before super.onPause, so any reply handled after this point is dropped.
        dialogPause = true;

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replies are accepted only from this point on.
        dialogPause = false;
    }

    /**
     * Refreshes each row from the global lists, matching by serial and stopping at the first
     * match: host rows take only the port from hostDeviceList, while shared rows take name,
     * address, port, key and enable from shareDeviceList. Rows with no match stay unchanged.
     */
    public void update(){

        DVBApp.DeviceInfo deviceInfo;

        for(int pos = 0; pos < hostList.size(); pos++) {
            deviceInfo = hostList.get(pos);
            if(deviceInfo.isHost){
                for (int i = 0; i < DVBApp.app.hostDeviceList.size(); i++) {
                    DVBApp.DeviceInfo tmpDeviceInfo = DVBApp.app.hostDeviceList.get(i);
                    if (deviceInfo.sn.equals(tmpDeviceInfo.sn)) {
                        deviceInfo.port = tmpDeviceInfo.port;
                        break;
                    }
                }
            }else {
                for(int i = 0; i < DVBApp.app.shareDeviceList.size(); i++){
                    DVBApp.DeviceInfo tmpDeviceInfo = DVBApp.app.shareDeviceList.get(i);
                    if(deviceInfo.sn.equals(tmpDeviceInfo.sn)){
                        deviceInfo.name = tmpDeviceInfo.name;
                        deviceInfo.ip = tmpDeviceInfo.ip;
                        deviceInfo.port = tmpDeviceInfo.port;
                        deviceInfo.password = tmpDeviceInfo.password;
                        deviceInfo.enable = tmpDeviceInfo.enable;
                        break;
                    }
                }
            }
        }
        // Invalidation makes the list rebuild every visible row, so it picks up the changed
        // fields.
        hostAdapter.notifyDataSetInvalidated();
    }
}
