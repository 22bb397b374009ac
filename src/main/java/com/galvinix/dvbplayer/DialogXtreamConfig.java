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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.Media;

public class DialogXtreamConfig extends DialogFragment {
    public static class XtreamDownload implements HttpDownload.FileDownloadCallback {
        public int id = -1;

        @Override
        public void start(int size) {

        }

        @Override
        public void process(int process) {

        }

        @Override
        public void error(int type) {

        }

        @Override
        public void finish(Object buf) {
            if (id == 0)
                DVBApp.app.xtreamGroup = parseGroup((byte[]) buf, 0);
            else if (id == 1)
                DVBApp.app.xtreamGroupVod = parseGroup((byte[]) buf, 1);
            else if (id == 3)
                DVBApp.app.xtreamChannel = parseChannel((byte[]) buf);
            else if (id == 4)
                DVBApp.app.xtreamChannelVod = parseChannel((byte[]) buf);
            if (DVBApp.app.xtreamGroup.size() > 0 || DVBApp.app.xtreamGroupVod.size() > 0){
                if (DVBApp.app.xtreamBackup) {
                    backupXtream(DVBApp.app.xtream_url, DVBApp.app.xtream_name, DVBApp.app.xtream_password, DVBApp.app.androidID, DVBApp.app.serviceHandler);
                    DVBApp.app.xtreamBackup = false;
                }
            }
        }
    }

    private static final int XSTREAM_USERNAME_LEN = 24;
    private static final int XSTREAM_PASSWORD_LEN = 24;
    private static final int XSTREAM_URL_LEN = 64;
    private static final int XTREAM_CUSTOM_MAX = 8;
    private static final int XTREAM_DATA_LEN = 632;
    private static final int  XTREAM_ITEM_LEN = (4 * 28);
    private final String TAG = this.getClass().getSimpleName();
    private EditText edtURL = null;
    private EditText edtName = null;
    private EditText edtPassword = null;
    private Switch swEnable = null;
    private TextView txtExpire = null;
    private ConstraintLayout clExpireItem;
    public boolean downloadList = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_xtream_config, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        edtName = view.findViewById(R.id.edt_host_name);
        edtName.setText(DVBApp.app.xtream_name);
        edtURL = view.findViewById(R.id.edt_host_ip);
        edtURL.setText(DVBApp.app.xtream_url);
        edtPassword = view.findViewById(R.id.edt_host_password);
        edtPassword.setText(DVBApp.app.xtream_password);
        swEnable = view.findViewById(R.id.sw_host_share);
        swEnable.setChecked(DVBApp.app.xtreamEnable);
        txtExpire = view.findViewById(R.id.txt_expire_value);
        clExpireItem = view.findViewById(R.id.idHostExpireTimeItem);
        if (DVBApp.app.xtream_expire != null && DVBApp.app.xtream_expire.length() > 0) {
            clExpireItem.setVisibility(View.VISIBLE);
            txtExpire.setText(DVBApp.app.xtream_expire);
        }
        ImageButton btnOK = view.findViewById(R.id.btn_config_device);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DVBApp.app.xtream_url = edtURL.getText().toString();
                DVBApp.app.saveString("xtream_url", DVBApp.app.xtream_url);
                DVBApp.app.xtream_name = edtName.getText().toString();
                DVBApp.app.saveString("xtream_name", DVBApp.app.xtream_name);
                DVBApp.app.xtream_password = edtPassword.getText().toString();
                DVBApp.app.saveString("xtream_password", DVBApp.app.xtream_password);
                DVBApp.app.xtreamEnable = swEnable.isChecked();
                DVBApp.app.saveBoolean("xtreamEnable", DVBApp.app.xtreamEnable);
                DVBApp.app.xtreamBackup = true;
                releaseXtreamList();
                if (downloadList) {
                    String categoryUrl = "";
                    if (DVBApp.app.xtreamGroup == null || DVBApp.app.xtreamGroup.size()==0) {
                        XtreamDownload down = new XtreamDownload();
                        down.id = 0;
                        categoryUrl = (DVBApp.app.xtream_url.startsWith("http://")) ? DVBApp.app.xtream_url : "http://" + DVBApp.app.xtream_url;
                        categoryUrl += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password + "&" + "action=get_live_categories";
                        HttpDownload httpDownload = new HttpDownload(categoryUrl, null, null, down);
                        httpDownload.start();
                    }
                    if (DVBApp.app.xtreamGroupVod == null || DVBApp.app.xtreamGroupVod.size()==0) {
                        XtreamDownload down = new XtreamDownload();
                        down.id = 1;
                        categoryUrl = (DVBApp.app.xtream_url.startsWith("http://")) ? DVBApp.app.xtream_url : "http://" + DVBApp.app.xtream_url;
                        categoryUrl += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password + "&" + "action=get_vod_categories";
                        HttpDownload httpDownload = new HttpDownload(categoryUrl, null, null, down);
                        httpDownload.start();
                    }
                    if (DVBApp.app.xtreamChannel == null || DVBApp.app.xtreamChannel.size() == 0) {
                        XtreamDownload down = new XtreamDownload();
                        down.id = 3;
                        categoryUrl = (DVBApp.app.xtream_url.startsWith("http://")) ? DVBApp.app.xtream_url : "http://" + DVBApp.app.xtream_url;
                        categoryUrl += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password + "&" + "action=get_live_streams";
                        HttpDownload httpDownload = new HttpDownload(categoryUrl, null, null, down);
                        httpDownload.start();
                    }
                    if (DVBApp.app.xtreamChannelVod == null || DVBApp.app.xtreamChannelVod.size() == 0) {
                        XtreamDownload down = new XtreamDownload();
                        down.id = 4;
                        categoryUrl = (DVBApp.app.xtream_url.startsWith("http://")) ? DVBApp.app.xtream_url : "http://" + DVBApp.app.xtream_url;
                        categoryUrl += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password + "&" + "action=get_vod_streams";
                        HttpDownload httpDownload = new HttpDownload(categoryUrl, null, null, down);
                        httpDownload.start();
                    }
                    Message msg = new Message();
                    msg.what = DVBApp.WM_GET_XTREAM_LIST;
                    msg.arg1 = 1;
                    Log.e(TAG, "WM_GET_XTREAM_LIST");
                    DVBApp.app.desktopMsgHandler.sendMessage(msg);
                }
                DialogXtreamConfig.this.dismiss();
            }
        });

        ImageButton btnLogin = view.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DVBApp.app.xtream_url = edtURL.getText().toString();
                DVBApp.app.saveString("xtream_url", DVBApp.app.xtream_url);
                DVBApp.app.xtream_name = edtName.getText().toString();
                DVBApp.app.saveString("xtream_name", DVBApp.app.xtream_name);
                DVBApp.app.xtream_password = edtPassword.getText().toString();
                DVBApp.app.saveString("xtream_password", DVBApp.app.xtream_password);
                DVBApp.app.xtreamBackup = true;
                clExpireItem.setVisibility(View.VISIBLE);
                txtExpire.setText("");
                releaseXtreamList();
                String userUrl = (DVBApp.app.xtream_url.startsWith("http://")) ? DVBApp.app.xtream_url : "http://" + DVBApp.app.xtream_url;
                userUrl += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password;
                HttpDownload httpDownload = new HttpDownload(356, userUrl, null, null, null, false, DVBApp.app.serviceHandler);
                httpDownload.start();
                String categoryUrl = "";
                if (DVBApp.app.xtreamGroup == null || DVBApp.app.xtreamGroup.size()==0) {
                    XtreamDownload down = new XtreamDownload();
                    down.id = 0;
                    categoryUrl = (DVBApp.app.xtream_url.startsWith("http://")) ? DVBApp.app.xtream_url : "http://" + DVBApp.app.xtream_url;
                    categoryUrl += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password + "&" + "action=get_live_categories";
                    httpDownload = new HttpDownload(categoryUrl, null, null, down);
                    httpDownload.start();
                }
                if (DVBApp.app.xtreamGroupVod == null || DVBApp.app.xtreamGroupVod.size()==0) {
                    XtreamDownload down = new XtreamDownload();
                    down.id = 1;
                    categoryUrl = (DVBApp.app.xtream_url.startsWith("http://")) ? DVBApp.app.xtream_url : "http://" + DVBApp.app.xtream_url;
                    categoryUrl += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password + "&" + "action=get_vod_categories";
                    httpDownload = new HttpDownload(categoryUrl, null, null, down);
                    httpDownload.start();
                }
                if (DVBApp.app.xtreamChannel == null || DVBApp.app.xtreamChannel.size() == 0) {
                    XtreamDownload down = new XtreamDownload();
                    down.id = 3;
                    categoryUrl = (DVBApp.app.xtream_url.startsWith("http://")) ? DVBApp.app.xtream_url : "http://" + DVBApp.app.xtream_url;
                    categoryUrl += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password + "&" + "action=get_live_streams";
                    httpDownload = new HttpDownload(categoryUrl, null, null, down);
                    httpDownload.start();
                }
                if (DVBApp.app.xtreamChannelVod == null || DVBApp.app.xtreamChannelVod.size() == 0) {
                    XtreamDownload down = new XtreamDownload();
                    down.id = 4;
                    categoryUrl = (DVBApp.app.xtream_url.startsWith("http://")) ? DVBApp.app.xtream_url : "http://" + DVBApp.app.xtream_url;
                    categoryUrl += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password + "&" + "action=get_vod_streams";
                    httpDownload = new HttpDownload(categoryUrl, null, null, down);
                    httpDownload.start();
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.getActivity().getWindowManager()
                    .getDefaultDisplay().getMetrics(metrics);
            float percent = getResources().getFraction(R.fraction.hostConfigDialogWidth,
                    1, 1);
            int width = (int) (metrics.widthPixels * percent);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void releaseXtreamList() {
        for (int i = 0; i < DVBApp.app.xtreamGroup.size(); i++)
            DVBApp.app.xtreamGroup.get(i).release();
        DVBApp.app.xtreamGroup.clear();
        for (int i = 0; i < DVBApp.app.xtreamGroupVod.size(); i++)
            DVBApp.app.xtreamGroupVod.get(i).release();
        DVBApp.app.xtreamGroupVod.clear();
        for (int i = 0; i < DVBApp.app.xtreamChannel.size(); i++)
            DVBApp.app.xtreamChannel.get(i).release();
        DVBApp.app.xtreamChannel.clear();
        for (int i = 0; i < DVBApp.app.xtreamChannelVod.size(); i++)
            DVBApp.app.xtreamChannelVod.get(i).release();
        DVBApp.app.xtreamChannelVod.clear();
    }

    public void updateUser(String info) {
        if (txtExpire != null) {
            if (info == null)
                txtExpire.setText("Failed to login.");
            else
                txtExpire.setText(info);
        }
    }

    public static void backupXtream(String url, String name, String pwd, String mac, Handler handler) {
        byte[] buf = new byte[XTREAM_DATA_LEN];
        byte[] vetor;
        long unsigned;
        System.arraycopy(url.getBytes(), 0, buf, 8, (url.length() > 64 ? 64 : url.length()));
        System.arraycopy(name.getBytes(), 0, buf, 72, (name.length() > 64 ? 64 : name.length()));
        System.arraycopy(pwd.getBytes(), 0, buf, 96, (pwd.length() > 64 ? 64 : pwd.length()));
        CRC32 crc32 = new CRC32();
        crc32.update(buf, 4, XTREAM_DATA_LEN - 4);
        unsigned = crc32.getValue();
        Log.w("crc32", " " +  unsigned);
        buf[0] = (byte) (unsigned & 0xff);
        buf[1] = (byte) ((unsigned >> 8) & 0xff);
        buf[2] = (byte) ((unsigned >> 16) & 0xff);
        buf[3] = (byte) ((unsigned >> 24) & 0xff);
        vetor = new byte[XTREAM_DATA_LEN - 8];
        System.arraycopy(buf, 8, vetor, 0, vetor.length);
        Log.w("Xtream1", String.valueOf(vetor.length));
        byte[] encrypted = CryptoUtils.des(vetor, "KEY_HERE".getBytes());
        String strVetor = CryptoUtils.bytes2String(encrypted);
        Log.w("Xtream2", encrypted.length + " " + strVetor);
        System.arraycopy(vetor, 0, buf, 8, vetor.length);

        byte[] orgbuf = new byte[encrypted.length + (buf.length - vetor.length)];
        System.arraycopy(buf, 0, orgbuf, 0, buf.length - vetor.length);
        System.arraycopy(encrypted, 0, orgbuf, buf.length - vetor.length, encrypted.length);

        Log.w("Xtream", CryptoUtils.bytes2String(orgbuf));
        byte[] base64str = Base64.encode(orgbuf, Base64.NO_WRAP);
        String sendstr = "data=" + URLEncoder.encode(new String(base64str));
        Log.w("Xtream", sendstr);
        HttpDownload httpDownload = new HttpDownload(333, "http://backup.example/dxs", null, null, mac, true, handler, sendstr.getBytes());
        httpDownload.start();
    }

    public static List<Media> parseGroup(byte[] buf, int actionIdx) {
        List<Media> list = new ArrayList<>();
        String jsonStr = new String(buf);
        String action[] = {"get_live_streams", "get_vod_streams", "get_series"};
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject dataJsonObj = jsonArray.getJSONObject(i);
                String category_id = dataJsonObj.getString("category_id");
                String category_name = dataJsonObj.getString("category_name");
                String xtream_url = (DVBApp.app.xtream_url.startsWith("http://")) ? DVBApp.app.xtream_url : "http://" + DVBApp.app.xtream_url;
                xtream_url += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password + "&" + "action=" + action[actionIdx];
                Media media = new Media(DVBApp.app.libVLC, Uri.parse(xtream_url));
                media.setMeta(0, category_name);
                media.setMeta(20, category_id);
                media.setMeta(24, "3");
                list.add(media);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List<Media> parseChannel(byte[] buf) {
        List<Media> list = new ArrayList<>();
        String jsonStr = new String(buf);
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject dataJsonObj = jsonArray.getJSONObject(i);
                String stream_id = dataJsonObj.getString("stream_id");
                String name = dataJsonObj.getString("name");
                String stream_type = dataJsonObj.getString("stream_type");
                String category_id = dataJsonObj.getString("category_id");
                String container_extension = "ts";
                try {
                    container_extension = dataJsonObj.getString("container_extension");
                } catch (Exception e) {

                }
                String xtream_url = (DVBApp.app.xtream_url.startsWith("http://")) ? DVBApp.app.xtream_url : "http://" + DVBApp.app.xtream_url;
                xtream_url += ("/" + stream_type + "/" + DVBApp.app.xtream_name + "/" + DVBApp.app.xtream_password + "/" + stream_id + "." + container_extension);
                Media media = new Media(DVBApp.app.libVLC, Uri.parse(xtream_url));
                media.setMeta(0, name);
                media.setMeta(20, category_id);
                list.add(media);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static String parseUser(byte[] buf) {
        String date = "";
        if (buf == null || buf.length == 0)
            return null;
        String jsonStr = new String(buf);
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONObject userinfoJsonObj = jsonObj.getJSONObject("user_info");
            String value = userinfoJsonObj.getString("exp_date");
            try {
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
                date = s.format(Long.parseLong(value) * 1000);
                Log.w("date:", date);
            } catch (NumberFormatException e) {
                date = value;
            }
        } catch (Exception e) {
            Log.e("ParseUser", e.toString());
        }
        return date;
    }
}
