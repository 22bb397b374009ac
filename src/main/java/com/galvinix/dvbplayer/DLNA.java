package com.galvinix.dvbplayer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Casts to a DLNA renderer. DVBApp binds the cling service with serviceConnection at start, which
 * searches the LAN for renderers; DialogDeviceList lists getDlnaList() and sets upnpDevice. The
 * actions go to upnpDevice as UPnP SOAP requests, one after another on a worker thread.
 */
public class DLNA {
    private static final String TAG = "DLNA";
    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    public Device upnpDevice = null;
    private AndroidUpnpServiceImpl.Binder upnpService = null;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // a host that binds no real service hands over null
            if (!(service instanceof AndroidUpnpServiceImpl.Binder)) {
                Log.w(TAG, "no upnp service from " + name);
                return;
            }
            upnpService = (AndroidUpnpServiceImpl.Binder) service;
            upnpService.search();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            upnpService = null;
        }
    };

    /**
     * The renderers found so far. Each call also starts a new search, so a renderer that came up
     * later shows the next time the list is opened.
     */
    public List<Device> getDlnaList() {
        if (upnpService == null)
            return new ArrayList<>();
        List<Device> list = upnpService.getDevices();
        upnpService.search();
        return list;
    }

    /** Sets the renderer's URI (no metadata), then starts it; Play is not sent if that fails. */
    public void play(final String url) {
        final Device device = upnpDevice;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (action(device, AV_TRANSPORT, "SetAVTransportURI",
                        "<CurrentURI>" + escape(url) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"))
                    action(device, AV_TRANSPORT, "Play", "<Speed>1</Speed>");
            }
        });
    }

    public void stop() {
        final Device device = upnpDevice;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                action(device, AV_TRANSPORT, "Stop", "");
            }
        });
    }

    /** percent: 0..100 of the renderer's master volume. */
    public void setVolume(final int percent) {
        final Device device = upnpDevice;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                action(device, RENDERING_CONTROL, "SetVolume",
                        "<Channel>Master</Channel><DesiredVolume>" + percent + "</DesiredVolume>");
            }
        });
    }

    /** Sends one SOAP action on instance 0; true when the renderer answers 200. */
    private static boolean action(Device device, String serviceType, String action, String args) {
        URL control = device == null ? null : device.getControlURL(serviceType);
        if (control == null) {
            Log.w(TAG, action + ": no renderer or no " + serviceType);
            return false;
        }
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + serviceType + "\"><InstanceID>0</InstanceID>" + args
                + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection conn = null;
        try {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) control.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            int code = conn.getResponseCode();
            if (code == 200)
                return true;
            Log.w(TAG, action + " failed " + code + " " + read(conn.getErrorStream()));
        } catch (Exception e) {
            Log.e(TAG, action + " " + e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return false;
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
