/*
 * Fetches a list of shared hosts over HTTP, shows it in a dialog and, on a tap, points the app's
 * global connection state at the chosen host. onCreateView starts a download tagged 127, and the
 * refresh button starts the same download again. The response arrives as a message to msgHandler,
 * which strips a four-byte header from the Base64-decoded body and hands the rest to
 * parseShareList, which refills DVBApp.app.satAnyWhereList. ShareListAdapter reads that shared
 * list directly, so each change to it is followed by notifyDataSetChanged. The item click listener
 * copies the chosen entry into DVBApp.app, restarts group discovery for both address families and
 * dismisses the dialog.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogShareList extends DialogFragment {
    private static final String TAG = "DialogShareList";
    DialogShareList dialogShareList;
    public ListView   lvHostList;
    ShareListAdapter shareAdapter = null;

    /**
     * Starts true and is cleared only in onResume, so msgHandler drops any result that arrives
     * before the dialog is resumed or while it is paused; a dropped result is not requested again.
     */
    boolean dialogPause = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_share_list, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        dialogShareList = this;
        lvHostList = view.findViewById(R.id.idHostList);
        shareAdapter = new ShareListAdapter();
        lvHostList.setAdapter(shareAdapter);

        ImageButton btnRefresh = view.findViewById(R.id.idGetShare);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the shared list and notifying first removes the old rows at once, so if
                // the new request yields nothing the handler's empty-list check shows the failure
                // toast.
                DVBApp.app.satAnyWhereList.clear();
                shareAdapter.notifyDataSetChanged();
                // get share list
                HttpDownload httpDownload = new HttpDownload(127,
                        "http://api.share-host.example/dvbpusi?androidId=" + DVBApp.app.androidID
                                + "&usi=518876",
                        null, null, DVBApp.app.stbSN, true, msgHandler);
                httpDownload.start();
            }
        });

        lvHostList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DVBApp.ShareInfo info = shareAdapter.getItem(position);

                // The peer fields must be set before the URIs below are built, since both URIs are
                // formed from them; the adapter also compares rows against these same fields to
                // pick the highlight color.
                DVBApp.app.wanLanMode = true;
                DVBApp.app.peerIP = info.ip;
                DVBApp.app.peerIP6 = info.ip6;
                DVBApp.app.peerPort = info.port;
                DVBApp.app.deviceKey = info.password;
                DVBApp.app.stbToken = info.token;
                DVBApp.app.udpConn.close();
                DVBApp.app.dcamStatus = null;

                // Index 0 holds the IPv4 playlist URI and index 1 the IPv6 one, which wraps the
                // address in square brackets as URL syntax requires.
                DVBApp.app.uri[0] = Uri.parse("http://" + DVBApp.app.peerIP + ":" + DVBApp.app.peerPort + "/group2.m3u");
                DVBApp.app.uri[1] = Uri.parse("http://[" + DVBApp.app.peerIP6 + "]:" + DVBApp.app.peerPort + "/group2.m3u");
                // A failure here, such as the activity not being an ActivityDesktop, is only
                // logged and the setup continues.
                try {
                    ((ActivityDesktop) getActivity()).fragmentChannel = new FragmentChannel();
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }

                // Each slot's groups and channels are cleared even when its address is empty, so a
                // host without IPv4 or IPv6 leaves that slot empty rather than holding the
                // previous host's entries; browsing starts only for a non-empty address.
                DVBApp.app.ipIdx = 0;
                DVBApp.app.mediaGroupList[0].clear();
                DVBApp.app.mbChannelDiscovery[0].listClear();
                if (DVBApp.app.peerIP.length() > 0)
                    DVBApp.app.mbGroupDiscovery[0].browse(DVBApp.app.uri[0], 0, 5000);

                DVBApp.app.mediaGroupList[1].clear();
                DVBApp.app.mbChannelDiscovery[1].listClear();

                if (DVBApp.app.peerIP6.length() > 0)
                    DVBApp.app.mbGroupDiscovery[1].browse(DVBApp.app.uri[1], 0, 5000);

                DVBApp.app.tryGetSatlist(4000);
                dismiss();
            }
        });
        // The first request goes out as soon as the view is built, with the same tag 127 that
        // msgHandler checks in arg1.
        HttpDownload httpDownload = new HttpDownload(127,
            "http://api.share-host.example/dvbpusi?androidId=" + DVBApp.app.androidID
                    + "&usi=518876",
            null, null, DVBApp.app.stbSN, true, msgHandler);
        httpDownload.start();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // With base and pbase both 1 the resource's fraction comes back unscaled and is
            // applied to the screen width; a fraction of 0.5 on a 1080-pixel-wide screen gives a
            // 540-pixel dialog, with height wrapping its content.
            float dialogWidth = getResources().getFraction(R.fraction.hostListDialogWidth, 1, 1);
            dialog.getWindow().setLayout((int)(metrics.widthPixels * dialogWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    @Override
    public void onPause() {
        dialogPause = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        dialogPause = false;
    }

    /**
     * Serves rows straight from the shared DVBApp.app.satAnyWhereList, so the count and items
     * follow the list's current contents on each call.
     */
    class ShareListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return DVBApp.app.satAnyWhereList.size();
        }

        @Override
        public DVBApp.ShareInfo getItem(int position) {
            return DVBApp.app.satAnyWhereList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // A recycled row already carries its ViewHolder as its tag, set in the ViewHolder
            // constructor, so the view lookups happen only when a row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_share, null);
                mHolder = new ViewHolder(convertView);
            }else{
                mHolder = (ViewHolder) convertView.getTag();
            }

            DVBApp.ShareInfo info;
            info = getItem(position);
            mHolder.text_loc.setText(info.loc);
            if (info.name.length() > 0) {
                mHolder.text_name.setText(info.name);
            }else
                mHolder.text_name.setText("----");

            // highlight the host currently connected to
            int color;
            // A row is highlighted only when IPv4 address, IPv6 address and port all match the
            // current peer, so the same IPv4 address on a different port is not highlighted.
            if (info.ip.equals(DVBApp.app.peerIP) && info.ip6.equals(DVBApp.app.peerIP6) && info.port.equals(DVBApp.app.peerPort))
                color = getResources().getColor(R.color.colorExpiredScamText);
            else
                color = getResources().getColor(R.color.colorItemText);

            mHolder.text_name.setTextColor(color);
            mHolder.text_address.setTextColor(color);

            // Only the first two groups of an address are shown and the rest masked: a.b.c.d shows
            // as a.b.*.*, and an IPv6 address as its first two groups followed by six starred
            // ones. An IPv6 string with fewer than two colon-separated parts, including an empty
            // one, throws on parts[1] and the address is left blank.
            if (info.ip.length() == 0) {
                try {
                    String[] parts = info.ip6.split(":");
                    mHolder.text_address.setText(String.format("%s:%s:*:*:*:*:*:*", parts[0], parts[1]));
                } catch (Exception e) {
                    mHolder.text_address.setText("");
                }
            } else {
                String[] parts = info.ip.split("\\.");
                mHolder.text_address.setText(String.format("%s.%s.*.*", parts[0], parts[1]));
            }

            return convertView;
        }

        class ViewHolder {
            TextView text_loc;
            TextView text_name;
            TextView text_address;
            ViewHolder(View v){
                text_loc = v.findViewById(R.id.host_zone);
                text_name = v.findViewById(R.id.host_name);
                text_address = v.findViewById(R.id.host_address);
                v.setTag(this);
            }
        }
    }

    public Handler msgHandler = new Handler(
        new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The toast and list refresh below need a resumed dialog, so results are discarded
                // while dialogPause is set.
                if (dialogPause)
                    return true;

                if(msg.what == DVBApp.WM_HTTP_DOWNLOAD_FINISH){
                    if(msg.arg1 == 127){
                        byte[] data = (byte[]) msg.obj;

                        // A body of four bytes or fewer is not decoded, but the empty-list toast
                        // below still runs.
                        if (data != null && data.length > 4) {
                            try {
                                byte[] dataBase64 = Base64.decode(data, Base64.NO_WRAP);

                                // The first four decoded bytes form a big-endian header; masking
                                // each shifted byte stops sign extension of negative bytes, and
                                // magicCode's top two bytes are folded into cmdID, so cmdID equals
                                // 1 only for header bytes 00 00 00 01.
                                int magicCode = (dataBase64[0] << 24) & 0xFF000000 | (dataBase64[1] << 16) & 0x00FF0000;
                                int cmdID = (dataBase64[2] << 8) & 0x0000FF00 | magicCode | (dataBase64[3] & 0x000000FF);

                                Log.w(TAG, "share list " + dataBase64.length + " bytes"); // its keys stay out of the log
                                // If decoding yields fewer than four bytes the negative array size
                                // throws, and the catch below logs it.
                                byte[] bodyData = new byte[dataBase64.length - 4];
                                System.arraycopy(dataBase64, 4, bodyData, 0, bodyData.length);

                                if (cmdID == 1) {
                                    parseShareList(bodyData);
                                    shareAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }

                        // This runs after every response tagged 127, so a failed download, an
                        // unexpected header or a parse error all end in the toast when no hosts
                        // are listed.
                        if (DVBApp.app.satAnyWhereList.size() == 0) {
                            Toast.makeText(getContext(), R.string.strGetShareFailed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return true;
            }
        }
    );

    int parseShareList(byte[] data)
    {
        // new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
        String strEntity = new String(data);
        // Clearing first means a parse that fails partway keeps the entries already added, and the
        // -1 it then returns is not checked by the handler.
        DVBApp.app.satAnyWhereList.clear();
        // format: JSON array of objects with ip, ip6, loc, port, sn, wkey and optional gtoken

        JSONArray satList;
        try {
            satList = new JSONArray(strEntity);
            for (int i = 0; i < satList.length(); i++) {
                DVBApp.ShareInfo info = new DVBApp.ShareInfo();
                JSONObject singleSat = satList.getJSONObject(i);
                // ip, port, wkey, loc and sn are required: a missing one throws JSONException and
                // ends the whole parse, while gtoken and ip6 fall back to empty strings.
                info.ip = singleSat.getString("ip");
                info.port = singleSat.getString("port");
                info.password = singleSat.getString("wkey");
                info.loc = singleSat.getString("loc");
                info.token = "";
                try {
                    info.token = singleSat.getString("gtoken");
                } catch (JSONException e) {
                    info.token = "";
                }

                try {
                    info.ip6 = singleSat.getString("ip6");
                } catch (JSONException e) {
                    info.ip6 = "";
                }

                // The display name is the first eight characters of the string CryptoUtils builds
                // from the MD5 digest of sn, so the serial itself is not shown.
                info.name = CryptoUtils.bytes2String(CryptoUtils.getMD5(singleSat.getString("sn").getBytes()));
                info.name = info.name.substring(0, 8);

                // An entry is dropped only when the local device lacks IPv6 support and the host
                // offers IPv6 alone, that is, an empty ip with an ip6 longer than two characters.
                if ((DVBApp.app.localSupportIPv6) ||(info.ip6.length() <= 2) || (info.ip.length() != 0)){
                    DVBApp.app.satAnyWhereList.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
}
