/*
 * Shows an about screen with the app name and version, the device's IPv4 and IPv6 addresses, and a
 * debug line of display metrics, all built once in onCreate. Hidden gestures flip shared settings
 * held on DVBApp.app. Four taps on the version toggle debug mode and file logging through
 * LogcatFileManager. A long press on the logo flips liveType and saves it, and a long press on the
 * QR image turns on the advanced config flags. Static helpers read the system navigation bar
 * height and format a packed int as a dotted IPv4 string.
 */
package com.galvinix.dvbplayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ActivityAbout extends ActivityBase  {
    public final static String TAG = "ActivityAbout";
    /**
     * Counts taps on the version text. It is zeroed on every fourth tap and otherwise persists for
     * the life of this activity instance, so the taps need not come quickly.
     */
    int pressCount = 0;
    /**
     * Assigned in onCreate before any listener can fire; the version tap handler later writes
     * metrics into it or blanks it.
     */
    TextView txtDebug=null;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView txtAppVersion = findViewById(R.id.txtAppVersion);
        txtAppVersion.setText( getString(R.string.app_name)+" "+DVBApp.app.appVersion);
        // Tapping the version four times toggles debug mode
        txtAppVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics displayMetrics;
                pressCount++;
                // Only the fourth tap acts, and the count restarts so the next toggle again needs
                // four taps.
                if(pressCount==4){
                    pressCount=0;
                    DVBApp.app.debugMode=!DVBApp.app.debugMode;
                    if(DVBApp.app.debugMode){
                        // Turning debug on starts file logging and rewrites the debug line without
                        // the NAT prefix that onCreate shows.
                        startLogcatManager();
                        displayMetrics = new DisplayMetrics();
                        WindowManager windowManager = getWindowManager();
                        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                        Log.w(TAG,"win w "+ displayMetrics.widthPixels+" h "+displayMetrics.heightPixels+" dpi "+displayMetrics.densityDpi+" density "+ displayMetrics.density);
                        txtDebug.setText("Android api "+Build.VERSION.SDK_INT+" win w "+ displayMetrics.widthPixels+" " +
                                "h "+displayMetrics.heightPixels+" dpi "+displayMetrics.densityDpi+" density "+ displayMetrics.density+" "+Build.BRAND+" "+Build.MODEL);
                        Toast.makeText(getApplicationContext(), "Debug mode", Toast.LENGTH_LONG).show();
                        Log.w(TAG,"navigation_bar_height "+getNavigationBarHeight(getApplicationContext()));
                    }else {
                        stopLogcatManager();
                        txtDebug.setText(" ");
                        Toast.makeText(getApplicationContext(), "Debug mode Off", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        ImageButton ibtnLogo = findViewById(R.id.ibtnLogo);
        ibtnLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ibtnLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Any nonzero value becomes 0 and 0 becomes 1, e.g. 2 gives 0; the new value is
                // saved under the key liveType.
                DVBApp.app.liveType=(DVBApp.app.liveType==0)?1:0;
                DVBApp.app.saveInt("liveType",DVBApp.app.liveType);
                Toast.makeText(ActivityAbout.this.getApplicationContext(),"LiveType "+DVBApp.app.liveType, Toast.LENGTH_LONG).show();
                // Returning false leaves the long press unconsumed, so the click listener also
                // runs on release and the screen closes via onBackPressed.
                return false;
            }
        });
        TextView txtIP = findViewById(R.id.txtIP);
        txtIP.setText(getIpAddress());
        txtDebug = findViewById(R.id.txtDebug);
        ImageView imgQRcode = findViewById(R.id.imgQRcode);
        imgQRcode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Sets both shared flags to true; nothing in this activity clears them.
                DVBApp.app.p2pPortShow=true;
                DVBApp.app.autoConnectShow=true;
                Toast.makeText(ActivityAbout.this.getApplicationContext(), "Advanced config enable", Toast.LENGTH_LONG).show();
                return false;
            }
        });
        ImageView imgIP = findViewById(R.id.imgIP);
        imgIP.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        // The remaining steps only log the screen size, navigation bar height and metrics, then
        // fill the debug line with NAT type, API level, window size, density, brand and model.
        Display display = getWindowManager().getDefaultDisplay();
        int width= display.getWidth();
        int height= display.getHeight();
        System.out.println("width-display :"+width);
        System.out.println("heigth-display :"+height);
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        Log.w(TAG, "the screen size is " + outSize.toString());
        Log.w(TAG, "navigation_bar_height "+getNavigationBarHeight(this));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        Log.w(TAG,"win w "+ displayMetrics.widthPixels+" h "+displayMetrics.heightPixels+" dpi "+displayMetrics.densityDpi+" density "+ displayMetrics.density);

        txtDebug.setText("Nat "+DVBApp.app.nat_type+
                " Android api "
                +Build.VERSION.SDK_INT+" win w "+ displayMetrics.widthPixels+" " +
                "h "+displayMetrics.heightPixels+" dpi "+displayMetrics.densityDpi+" density "+ displayMetrics.density+" "+Build.BRAND+" "+Build.MODEL);
    }

    /**
     * getIdentifier returns 0 when the platform has no navigation_bar_height dimension, so -1
     * means no height is known rather than a real pixel size.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (identifier > 0) {
            return resources.getDimensionPixelSize(identifier);
        }
        return -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Returns the IPv4 and IPv6 text joined by one space; either part is empty when no address
     * qualifies, giving just " " if neither does.
     */
    public String getIpAddress() {
        String ipv4="";
        String ipv6="";
        try {
            // The break leaves only the inner loop, so each interface with a non-loopback IPv4
            // address overwrites ipv4 and the last such interface wins.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enAddress = networkInterface.getInetAddresses(); enAddress.hasMoreElements();) {
                    InetAddress inetAddress = enAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ipv4=inetAddress.getHostAddress();
                        break;
                    }
                }
            }
            // A second pass looks for IPv6, skipping loopback, link-local and multicast addresses,
            // with the same rule that the last interface wins.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enAddress = networkInterface.getInetAddresses(); enAddress.hasMoreElements();) {
                    InetAddress inetAddress = enAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && !inetAddress.isMulticastAddress() && inetAddress instanceof Inet6Address) {
                        ipv6=inetAddress.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException ex) {
            // A failure keeps whatever was found before it, so the result may hold only the IPv4
            // part.
            Log.e("FragmentPlayer", ex.toString());
        }
        Log.e(TAG, ipv4+" "+ipv6);
        return ipv4+" "+ipv6;
    }
    public static String int2Ip(int i) {
        byte[] b = int2byte(i);
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < 4; x++) {
            sb.append(b[x] & 0xFF);
            if (x < 3)
                sb.append(".");

        }
        return sb.toString();
    }

    /**
     * Splits num into four bytes from least to most significant; the sign-extended shift of the
     * top byte does no harm because the cast keeps only the low eight bits.
     */
    private static byte[] int2byte(int num) {
        byte[] result = new byte[4];
        result[0] = (byte) (num & 0xFF);
        result[1] = (byte) ((num & 0xFF00) >> 8);
        result[2] = (byte) ((num & 0xFF0000) >> 16);
        result[3] = (byte) ((num & 0xFF000000) >> 24);
        return result;
    }

    private void startLogcatManager(){
        // Logs go to a BDT-Logcat path inside the app's private files directory.
        String path=getFilesDir().getAbsolutePath()+ File.separator+"BDT-Logcat";
        Log.e(TAG,"log path "+path);
        LogcatFileManager.getInstance().start(path);
    }
    private void stopLogcatManager(){
        LogcatFileManager.getInstance().stop();
    }

}
