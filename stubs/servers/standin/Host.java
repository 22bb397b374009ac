// Host side of tests and the start command: starts the box stand-in (HTTP, FDDP, its UDP link)
// and the outside-server stand-ins once per JVM, keeps the device log where the logcat stand-in
// (stubs/device/logcat) reads it, puts the device on Wi-Fi (WIFI_SSID), grants what a user would
// grant, lets the app bind the UPnP service it declares (Robolectric hands a binding null unless
// the service is registered), lets the system MediaPlayer open its sources, and keeps the main
// looper running while it waits.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

public final class Host {
    public static Box box;
    public static BoxLink link;
    /** The Wi-Fi network the device is on. */
    public static final String WIFI_SSID = "HomeNet";

    public static synchronized void start(Application app) throws Exception {
        if (box == null) {
            box = new Box();
            box.start();
            link = new BoxLink(box);
            link.start();
            Servers.startAll();
            deviceLog();
        }
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(WIFI_SSID);
        shadowOf(wifi).setBSSID("0a:1b:2c:3d:4e:5f");
        shadowOf(wifi).setFrequency(2437);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class),
                Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get().onBind(null));
    }

    /** The app's log goes to /tmp/robolectric-log.<pid> too (and still where Robolectric shows it). */
    private static void deviceLog() throws IOException {
        File f = new File("/tmp/robolectric-log." + ProcessHandle.current().pid());
        f.deleteOnExit();
        final OutputStream file = new FileOutputStream(f);
        final PrintStream shown = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                file.write(b, off, len);
                if (shown != null) shown.write(b, off, len);
            }
        }, true);
    }

    /**
     * Robolectric's MediaPlayer (the system player) fetches nothing; the host opens its data source
     * as the platform player would: an http URL answering 200, or a file that is there, plays (as a
     * live stream, without a known duration); any other cannot be prepared.
     */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String src = (String) f.get(source);
            boolean ok;
            if (src.startsWith("http")) {
                HttpURLConnection c = (HttpURLConnection) new URL(src).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                ok = c.getResponseCode() == 200;
                c.disconnect();
            } else {
                ok = new File(src).isFile();
            }
            if (!ok) return null;
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 100);
            info.events.clear();                          // a live stream does not complete:
            info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });   // nothing ends it
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the main looper, its clock following real time, until cond holds; false if it doesn't
     * within ms.
     */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
