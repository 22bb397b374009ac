package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.videolan.libvlc.interfaces.IMedia;

/** Start, and finding and connecting a box. */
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

    @Test
    public void aChannelListReadsAGroupTitleWithAComma() {
        M3UList list = new M3UList(null);
        // The group title contains a comma, so the channel name has to be taken from the comma
        // after the attributes, not the first comma in the line.
        list.parseM3U("#EXTM3U\n#EXTINF:-1 tvg-id=\"1\" group-title=\"Eutelsat 7,0E\",Sport Live\nhttp://127.0.0.1:8875/stream?prog=1\n");
        assertEquals("Sport Live", list.getMediaAt(0).getMeta(IMedia.Meta.Title));
        // The group title is read from meta slot 20.
        assertEquals("Eutelsat 7,0E", list.getMediaAt(0).getMeta(20));
    }
}
