/*
 * Checks first-time setup of a box that is not on the network: the app finds it over BLE, sends it
 * the Wi-Fi name and password, then reconnects to it over UDP. NewBoxApp starts Host and takes the
 * box off the LAN before the app's own onCreate runs, so the app begins with no UDP link.
 */
package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import standin.BleBox;
import standin.Host;
import standin.HostApp;

/** BLE pairing and the box's Wi-Fi setup, with a box new from its carton: on no network yet. */
@Config(application = PairingTest.NewBoxApp.class)
public class PairingTest extends JobTest {
    public static class NewBoxApp extends HostApp {
        @Override
        public void onCreate() {
            try {
                // Host starts before super.onCreate, so the box already exists when the app starts
                // up.
                Host.start(this);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Host.box.onLan = false;
            super.onCreate();
        }
    }

    @Test
    public void bluetoothPairingSendsTheWiFiSettingsAndTheAppReconnectsOverTheLan() {
        // The BLE box is stopped in the finally block, so a failed assertion does not leave it
        // running.
        BleBox ble = BleBox.install(Host.box);
        try {
            ActivityDesktop desktop = ConnectTest.desktop();
            desktop.findViewById(R.id.idDesktopSearchBluetooth).performClick();
            DialogDeviceList list = ConnectTest.deviceList();
            View row = ConnectTest.onlyRow(list);
            assertEquals(BleBox.ADDRESS, text(row, R.id.device_address));
            // Before pairing there is no UDP connection, because the box is off the LAN.
            assertFalse(DVBApp.app.udpConn.getConnStatus());

            list.lvDeviceList.performItemClick(row, 0, 0);
            waitFor("the Wi-Fi dialog after the handshake over BLE", () -> wifiDialog(desktop) != null, 30000);
            readable((DialogFragment) wifiDialog(desktop));
            View dialog = wifiDialog(desktop).getView();
            assertEquals(Host.WIFI_SSID, text(dialog, R.id.edt_wifi_name));
            ((EditText) dialog.findViewById(R.id.edt_wifi_password)).setText("s3cret-pass");
            dialog.findViewById(R.id.btn_config_device).performClick();
            // Reconnection counts only once UDP is up, the handshake is done and the channel list
            // holds the box's 13 channels.
            waitFor("the app connected over UDP", () -> DVBApp.app.udpConn.getConnStatus() && DVBApp.app.clientHandshaked
                    && DVBApp.app.mbChannelDiscovery[0].getMediaCount() == 13, 40000);
            assertEquals(Host.WIFI_SSID, Host.box.wifiSsid);
            assertEquals("s3cret-pass", Host.box.wifiPassword);
            assertFalse(DVBApp.app.bleConn.getConnStatus());
        } finally {
            ble.stop();
        }
    }

    /**
     * Returns null until the dialog has a view, so polling callers never get a fragment whose view
     * is not yet built.
     */
    static Fragment wifiDialog(ActivityDesktop desktop) {
        Fragment f = desktop.getSupportFragmentManager().findFragmentByTag(DialogWiFiConfig.class.getSimpleName());
        return f != null && f.getView() != null ? f : null;
    }
}
