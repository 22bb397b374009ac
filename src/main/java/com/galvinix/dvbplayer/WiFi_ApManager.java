/*
 * Asks the system WifiManager, through reflection by method name, whether this device's hotspot is
 * on and what its SSID is; the method is looked up again on every call.
 */
package com.galvinix.dvbplayer;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads this device's own hotspot state through WifiManager's hidden hotspot methods, which are
 * reached by reflection. Any failure counts as "hotspot off" / no SSID.
 */
public class WiFi_ApManager {
    private static final String TAG = "WiFi_ApManager";
    private WifiManager wifiManager;

    public WiFi_ApManager(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiApEnabled() {
        try {
            Method method = WifiManager.class.getMethod("isWifiApEnabled");
            // A null result fails on unboxing and lands in the catch, which gives false.
            return (Boolean) method.invoke(wifiManager);
        } catch (Throwable e) {
            Log.w(TAG, "isWifiApEnabled " + e.toString());
            return false;
        }
    }

    public String getApSSID() {
        try {
            Method method = WifiManager.class.getMethod("getWifiApConfiguration");
            // When there is no configuration or its SSID is null, the method falls through to
            // return an empty string.
            WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);
            if (config != null && config.SSID != null)
                return config.SSID;
        } catch (Throwable e) {
            Log.w(TAG, "getApSSID " + e.toString());
        }
        return "";
    }
}
