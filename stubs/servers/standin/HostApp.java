// Host side of the start (Robolectric is the app's host here): before DVBApp starts, sets the
// settings a user of this machine would have set, so that no run calls a fixed address the code
// names: the box address (lastConnectDeviceIP) and the P2P heartbeat point at this machine. Then
// DVBApp starts as it always does.
package standin;

import com.galvinix.dvbplayer.DVBApp;

public class HostApp extends DVBApp {
    @Override
    public void onCreate() {
        getSharedPreferences("settingConfig", MODE_PRIVATE).edit()
                .putString("lastConnectDeviceIP", "127.0.0.1")
                .putString("pstream_heartbeat", "127.0.0.1:4842")
                .commit();
        super.onCreate();
    }
}
