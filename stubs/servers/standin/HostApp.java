// Host side of the start (Robolectric is the app's host here): before DVBApp starts, starts the
// stand-ins (Host), gives the device the ANDROID_ID every device has (Robolectric leaves it unset)
// and sets the settings a user of this machine would have set, so that no run calls a fixed
// address the code names: the box address (lastConnectDeviceIP) and the P2P heartbeat point at
// this machine. Then DVBApp starts as it always does.
package standin;

import android.provider.Settings;

import com.galvinix.dvbplayer.DVBApp;

public class HostApp extends DVBApp {
    @Override
    public void onCreate() {
        try {
            Host.start(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d2a7c4b391");
        getSharedPreferences("settingConfig", MODE_PRIVATE).edit()
                .putString("lastConnectDeviceIP", "127.0.0.1")
                .putString("pstream_heartbeat", "127.0.0.1:4842")
                .commit();
        super.onCreate();
    }
}
