package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1 start and J2 find and connect a box. */
public class StartTest extends JobTest {
    @Test
    public void welcomeOpensTheDesktopWhichFindsTheBoxAndHandshakes() {
        storeBoxKey();
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        waitFor("the welcome screen to move on", () -> shadowOf(welcome).peekNextStartedActivity() != null, 15000);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ActivityDesktop.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(ActivityDesktop.class, next).setup();
        waitFor("handshake", () -> DVBApp.app.clientHandshaked, 30000);
        waitFor("channel list", () -> DVBApp.app.media_found_finish[0], 30000);
        assertEquals("127.0.0.1", DVBApp.app.peerIP);
        assertTrue(DVBApp.app.stbVersion.contains("api:"));
        assertEquals(13, DVBApp.app.mbChannelDiscovery[0].getMediaCount());
    }
}
