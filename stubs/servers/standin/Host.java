// Host side of tests and the start command: starts the box stand-in (HTTP, FDDP, its UDP link)
// and the outside-server stand-ins once per JVM, puts the device on Wi-Fi, grants what a user
// would grant, lets the app bind the UPnP service it declares (Robolectric hands a binding null
// unless the service is registered), and keeps the main looper running while it waits.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class),
                Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get().onBind(null));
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
