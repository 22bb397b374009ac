/*
 * Checks the manual connection path: with auto-connect off, the box is found on the LAN and listed
 * in the device dialog, but nothing connects until the user picks its row. The static helpers open
 * the desktop with the stored box key, wait for the device dialog and its list, and build the one
 * row the list shows.
 */
package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/** Picking the box by hand from the Device list. */
public class ConnectTest extends JobTest {
    static ActivityDesktop desktop() {
        storeBoxKey();
        return openDesktop().get();
    }

    /** The one row the device list shows, once it shows it. */
    static View onlyRow(DialogDeviceList dialog) {
        ListView list = dialog.lvDeviceList;
        // The count must be exactly one, and getView with no recycled view builds a fresh row
        // whose text fields can be read.
        waitFor("one device in the list", () -> list.getAdapter().getCount() == 1, 20000);
        return list.getAdapter().getView(0, null, list);
    }

    static DialogDeviceList deviceList() {
        // The dialog and its ListView are both needed, because the dialog can be registered on
        // DVBApp.app before its list exists.
        waitFor("the device list", () -> DVBApp.app.deviceListDialog != null
                && DVBApp.app.deviceListDialog.lvDeviceList != null, 5000);
        return DVBApp.app.deviceListDialog;
    }

    @Test
    public void deviceButtonListsTheBoxAndChoosingItConnects() {
        DVBApp.app.autoConnect = false;   // Settings: auto-connect Off, so only the user's pick connects
        ActivityDesktop desktop = desktop();
        waitFor("the box found on the LAN", () -> !DVBApp.app.serverList.isEmpty(), 20000);
        View search = desktop.findViewById(R.id.idDesktopSearchBluetooth);
        // The device button is only used after the search indicator is gone, when the LAN search
        // is over.
        waitFor("the search over", () -> search.getVisibility() == View.GONE, 5000);
        keyDown(desktop, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("the help bar", () -> desktop.fragmentHelp.getView() != null, 10000);
        desktop.fragmentHelp.getView().findViewById(R.id.ibtnDevice).performClick();
        DialogDeviceList dialog = deviceList();
        View row = onlyRow(dialog);
        assertEquals("GalviNix Box", text(row, R.id.device_name));
        assertEquals("127.0.0.1", text(row, R.id.device_address));
        // Listing the box must not connect by itself: the handshake stays false until the row is
        // clicked.
        assertFalse(DVBApp.app.clientHandshaked);

        dialog.lvDeviceList.performItemClick(row, 0, 0);
        waitFor("the handshake over UDP", () -> DVBApp.app.udpConn.getConnStatus() && DVBApp.app.clientHandshaked, 20000);
        waitFor("the box's channel list", () -> DVBApp.app.mbChannelDiscovery[0].getMediaCount() == 13, 20000);
    }
}
