// Host side of tests and the start command: starts the box stand-in (HTTP, FDDP, its UDP link)
// and the outside-server stand-ins once per JVM, puts the device on Wi-Fi, grants what a user
// would grant, lets the system MediaPlayer open its sources, and keeps the main looper running
// while it waits.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

public final class Host {
    public static Box box;
    public static BoxLink link;

    public static synchronized void start(Application app) throws Exception {
        if (box == null) {
            box = new Box();
            box.start();
            link = new BoxLink(box);
            link.start();
            Servers.startAll();
        }
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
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
