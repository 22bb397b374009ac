package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One HTTP GET (or POST when a body is given) on its own worker thread. The reply is kept in
 * memory, or saved as dir/name when both are given. The result goes to the handler as message
 * 2 (DVBApp.WM_HTTP_DOWNLOAD_FINISH): arg1 the id, arg2 0 on success or the HTTP status (-1 for
 * a network error), obj the body bytes (null for a saved file or on failure), and the param
 * string under "param" in the data bundle. The callback form reports start, progress (bytes so
 * far), error and finish (the File, or the bytes) on the worker thread.
 */
public class HttpDownload {
    private static final String TAG = "HttpDownload";

    public interface FileDownloadCallback {
        void start(int size);
        void process(int progress);
        void error(int code);
        void finish(Object result);
    }

    // Cleared by a caller to drop the reports of a download it no longer wants.
    public volatile FileDownloadCallback callback;
    public int timeout = 10000;

    private int id;
    private String url;
    private File dir;
    private String name;
    private String sn;
    private boolean cloud;
    private Handler handler;
    private byte[] postBody;
    private String param;

    public HttpDownload(int id, String url, File dir, String name, String sn, boolean cloud, Handler h) {
        this.id = id;
        this.url = url;
        this.dir = dir;
        this.name = name;
        this.sn = sn;
        this.cloud = cloud;
        this.handler = h;
    }

    public HttpDownload(int id, String url, File dir, String name, String sn, boolean cloud, Handler h, byte[] postBody) {
        this(id, url, dir, name, sn, cloud, h);
        this.postBody = postBody;
    }

    public HttpDownload(int id, String url, File dir, String name, String sn, boolean cloud, Handler h, String param) {
        this(id, url, dir, name, sn, cloud, h);
        this.param = param;
    }

    public HttpDownload(String url, File dir, String name, FileDownloadCallback cb) {
        this(0, url, dir, name, null, false, null);
        this.callback = cb;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private void download() {
        int ret = -1;
        Object result = null;
        HttpURLConnection conn = null;
        try {
            String u = url;
            // The maker's cloud is told which box the request is for by its serial number.
            if (cloud && sn != null) {
                u += (u.indexOf('?') < 0 ? "?" : "&") + "sn=" + URLEncoder.encode(sn, "UTF-8");
            }
            conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (postBody != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setFixedLengthStreamingMode(postBody.length);
                OutputStream os = conn.getOutputStream();
                os.write(postBody);
                os.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                ret = code;
                throw new IOException("http status " + code);
            }
            int size = conn.getContentLength();
            FileDownloadCallback cb = callback;
            if (cb != null)
                cb.start(size);
            File file = null;
            File part = null;
            OutputStream out;
            if (dir != null && name != null) {
                file = new File(dir, name);
                part = new File(dir, name + ".part");
                out = new FileOutputStream(part);
            } else {
                out = new ByteArrayOutputStream(size > 0 ? size : 4096);
            }
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[16384];
            int total = 0;
            int reported = 0;
            try {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    total += n;
                    cb = callback;
                    if (cb != null && total - reported >= 65536) {
                        reported = total;
                        cb.process(total);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            cb = callback;
            if (cb != null && reported != total)
                cb.process(total);
            if (file != null) {
                // The file appears whole or not at all, since its MD5 is checked on later starts.
                if (!part.renameTo(file))
                    throw new IOException("rename " + part);
                result = file;
            } else {
                result = ((ByteArrayOutputStream) out).toByteArray();
            }
            ret = 0;
        } catch (Exception e) {
            Log.e(TAG, "id " + id + " " + url + " " + e.toString());
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        FileDownloadCallback cb = callback;
        if (cb != null) {
            if (ret == 0)
                cb.finish(result);
            else
                cb.error(ret);
        }
        if (handler != null) {
            Message msg = handler.obtainMessage(DVBApp.WM_HTTP_DOWNLOAD_FINISH, id, ret,
                    result instanceof byte[] ? result : null);
            if (param != null) {
                Bundle bundle = new Bundle();
                bundle.putString("param", param);
                msg.setData(bundle);
            }
            handler.sendMessage(msg);
        }
    }
}
