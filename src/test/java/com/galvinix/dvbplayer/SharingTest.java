/*
 * Drives the desktop against local test servers to check three sharing paths: barrage comments
 * sent to and received from a socket relay, announcing and playing restreams over the LAN, and
 * casting to a DLNA renderer. Each test gets the desktop through desktop(), acts on it, then polls
 * with waitFor on counters or state the servers expose as static fields. Counts are read before
 * each action and compared after it, so the checks hold even when earlier tests have already
 * connected clients or logged messages. drawnText renders a view off screen and reads back the
 * text it drew.
 */
package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.fourthline.cling.model.meta.Device;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;
import org.videolan.libvlc.interfaces.IMedia;

import standin.BarrageRelay;
import standin.DlnaRenderer;
import standin.LanPlayer;

/** Barrage, LAN sharing, DLNA cast. */
public class SharingTest extends DesktopJobTest {
    @Test
    public void barrageCommentGoesThroughTheRelayAndOthersAreDrawn() throws Exception {
        ActivityDesktop d = desktop();
        // Baseline of relay clients, so the wait below expects exactly one new connection from
        // this desktop rather than an absolute count.
        int clients = BarrageRelay.clientCount();
        click(toolsDialog(d), R.id.ibtnBarrage);
        waitFor("relay connection", () -> BarrageRelay.clientCount() == clients + 1, 10000);

        View b = d.fragmentBarrage.getView();
        click(b, R.id.imgTxtBig);
        click(b, R.id.imgTxtPosTop);
        click(b, R.id.imgTxtColor4);
        // The four clicks pick the style the JSON checks below expect: big text gives size 1, top
        // position gives "top", colour 4 gives 0xFF00FF00, and the user-defined room takes the
        // value typed next.
        click(b, R.id.ibtnUserDefine);
        ((EditText) b.findViewById(R.id.edtRoomVal)).setText("7");
        ((EditText) b.findViewById(R.id.idEdtMessageInput)).setText("hello \"room\" \\o/");
        // Index of the first message this send should add; the relay may already hold messages
        // from other tests.
        int sentBefore = BarrageRelay.messages.size();
        click(b, R.id.idImgMessageSend);
        waitFor("comment at the relay", () -> BarrageRelay.messages.size() > sentBefore, 5000);
        JSONObject sent = new JSONObject(BarrageRelay.messages.get(sentBefore));
        // The text carries quotes and a backslash, so this checks that JSON escaping round-trips
        // unchanged.
        assertEquals("hello \"room\" \\o/", sent.getString("text"));
        assertEquals("top", sent.getString("pos"));
        assertEquals(1, sent.getInt("size"));
        assertEquals(0xFF00FF00, sent.getInt("color"));
        assertEquals(7, sent.getInt("room"));

        // another player in room 7 comments
        try (Socket other = new Socket("127.0.0.1", BarrageRelay.PORT)) {
            // A second connected client confirms the relay registered this socket before anything
            // is written to it.
            waitFor("second client", () -> BarrageRelay.clientCount() == clients + 2, 5000);
            OutputStream out = other.getOutputStream();
            // Reuses the parsed message, so room 7 and the style stay and only text and id are
            // replaced; JSONObject.put returns the same object, letting the calls chain.
            out.write(sent.put("text", "from another player").put("id", "other").toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            View danmaku = b.findViewById(R.id.sv_danmaku);
            // Polls the danmaku view's drawn text until the relayed comment appears.
            waitFor("the comment drawn", () -> drawnText(danmaku).contains("from another player"), 8000);
        }
    }

    @Test
    public void announcesOurRestreamAndPlaysAnotherPlayersFromTheDeviceList() throws Exception {
        LanPlayer.start();
        ActivityDesktop d = desktop();
        // Cleared after the desktop exists, so only announcements made once the channel plays can
        // satisfy the wait.
        LanPlayer.announced.clear();
        playFirstChannel(d);
        String ours = "http://" + FragmentPlayer.getLocalIpAddress() + ":21314/stream";
        waitFor("our restream announced", () -> LanPlayer.announced.containsKey(ours), 10000);
        // The announcement maps our restream URL to the name of the channel now playing.
        assertEquals(DVBApp.app.currentChannelName, LanPlayer.announced.get(ours));
        try (InputStream in = new URL(ours).openStream()) {
            assertEquals(0x47, in.read()); // MPEG-TS sync byte
        }

        View help = helpBar(d);
        assertEquals(View.VISIBLE, help.findViewById(R.id.ibtnDevice).getVisibility());
        click(help, R.id.ibtnDevice);
        ListView devices = fragment(d, DialogDeviceList.class, 5000).lvDeviceList;
        // Linear search for the row whose title matches the other player; if none matches, i ends
        // at getCount() and the assertion below fails.
        int i = 0;
        while (i < devices.getCount() && !LanPlayer.NAME.equals(((IMedia) devices.getItemAtPosition(i)).getMeta(IMedia.Meta.Title))) i++;
        assertTrue("the other player listed", i < devices.getCount());
        devices.performItemClick(null, i, i);
        waitFor("its restream listed", () -> channelList(d).getCount() == 1, 10000);
        // Snapshot of the other player's served counter, so the wait sees a fetch caused by this
        // click.
        long served = LanPlayer.served.get();
        channelList(d).performItemClick(null, 0, 0);
        waitFor("its restream played", () -> LanPlayer.served.get() > served && d.isPlaying(), 15000);
        assertEquals(LanPlayer.URL, DVBApp.app.currentChannelURL);
    }

    @Test
    public void castsTheChannelToTheRendererWithVolumeAndStop() {
        ActivityDesktop d = desktop();
        playFirstChannel(d);
        String channel = DVBApp.app.currentChannelURL;
        click(helpBar(d), R.id.ibtnDlna);
        ListView renderers = fragment(d, DialogDeviceList.class, 5000).lvDeviceList;
        assertEquals(1, renderers.getCount());
        assertEquals(DlnaRenderer.FRIENDLY_NAME, ((Device) renderers.getItemAtPosition(0)).getDisplayString());
        renderers.performItemClick(null, 0, 0);
        waitFor("renderer playing", () -> "PLAYING".equals(DlnaRenderer.transportState), 10000);
        // The cast URI is the channel URL with a wkey parameter appended.
        assertTrue(DlnaRenderer.currentUri.startsWith(channel + "&wkey="));
        waitFor("renderer fetching the stream", () -> DlnaRenderer.bytesFetched.get() > 0, 10000);

        // a drag up on the right half sets the volume, which the renderer follows
        int w = d.getWindow().getDecorView().getWidth(), h = d.getWindow().getDecorView().getHeight();
        long t = SystemClock.uptimeMillis();
        d.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.75f, h * 0.7f, 0));
        d.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.75f, h * 0.5f, 0));
        d.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w * 0.75f, h * 0.3f, 0));
        d.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, w * 0.75f, h * 0.3f, 0));
        AudioManager am = d.getSystemService(AudioManager.class);
        // Integer percent of the music stream, e.g. 10 of 15 gives 66; it must differ from 50
        // before the renderer is expected to report it.
        int percent = am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertTrue(percent != 50);
        waitFor("renderer volume " + percent, () -> DlnaRenderer.volume == percent, 10000);

        click(helpBar(d), R.id.ibtnDlna);
        // Clicking the DLNA button again while casting raises a DialogCommom whose first button
        // stops the cast.
        click(fragment(d, DialogCommom.class, 5000).getView(), R.id.idDialogBtn1);
        waitFor("renderer stopped", () -> "STOPPED".equals(DlnaRenderer.transportState), 10000);
        assertFalse(DVBApp.app.dlnaEnable);
    }

    /** The text lines the view draws now. */
    private static String drawnText(View v) {
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
        // gets a 1×1 target.
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        v.draw(c);
        ShadowCanvas sc = shadowOf(c);
        StringBuilder s = new StringBuilder();
        // ShadowCanvas records each drawText call; the texts are joined one per line so callers
        // can search with contains.
        for (int i = 0; i < sc.getTextHistoryCount(); i++) s.append(sc.getDrawnTextEvent(i).text).append('\n');
        return s.toString();
    }
}
