package com.galvinix.dvbplayer;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Box;
import standin.Host;
import standin.HostApp;

/**
 * Base of the job tests: the app starts as its users start it (HostApp: stand-ins on loopback,
 * the box address set to this machine), and each test drives it from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, qualifiers = "w800dp-h450dp-land")
public abstract class JobTest {
    /** Stores the stand-in box's key where the app keeps the keys it has been given. */
    static void storeBoxKey() {
        DVBApp.app.getSharedPreferences("settingConfig", 0).edit()
                .putString(Box.SERIAL, CryptoUtils.bytes2String(Box.DEVICE_KEY)).commit();
    }

    /** Opens the desktop as the welcome screen does and waits for the box's channel list. */
    static ActivityDesktop desktopWithChannels() {
        ActivityDesktop desktop = Robolectric.buildActivity(ActivityDesktop.class,
                new Intent(DVBApp.app, ActivityDesktop.class)).setup().get();
        waitFor("channel list", () -> DVBApp.app.media_found_finish[0], 30000);
        return desktop;
    }

    static void waitFor(String what, BooleanSupplier cond, long ms) {
        assertTrue("waiting for " + what, Host.waitFor(cond, ms));
    }
}
