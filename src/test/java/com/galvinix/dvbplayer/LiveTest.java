/*
 * Drives live upload and P2P viewing through the desktop screen: each test plays a channel, then
 * presses the live button in the tools dialog. Ingest counts the bytes it receives and records the
 * port of the latest upload, which tells the relay (TCP_PORT) apart from a given RTMP URL
 * (RTMP_PORT). Signal holds the channels registered with the signalling server and the raw
 * requests it got. The P2P tests act as a remote viewer with their own UDP sockets, and the last
 * test plays the far side of a pending UDP request.
 */
package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.interfaces.IMedia;

import standin.Ingest;
import standin.LanPlayer;
import standin.Signal;

/** Live upload (relay, another URL, P2P source) and P2P viewing. */
public class LiveTest extends DesktopJobTest {
    @Test
    public void liveUploadReachesTheDefaultRelayAndAnotherUrl() {
        ActivityDesktop d = desktop();
        playFirstChannel(d);
        click(toolsDialog(d), R.id.ibtnLive);
        // Ingest.bytes is shared by every upload, so the wait below measures growth from this
        // snapshot instead of from zero.
        long before = Ingest.bytes.get();
        readable(fragment(d, DialogLiveConfig.class, 5000));
        click(fragment(d, DialogLiveConfig.class, 5000).getView(), R.id.btnLiveConfigOk); // no URL: the default relay
        // Both conditions must hold: the upload reached the relay port, not the RTMP one, and
        // brought more than 50000 bytes since the snapshot.
        waitFor("the stream at the relay", () -> Ingest.lastPort == Ingest.TCP_PORT && Ingest.bytes.get() > before + 50000, 20000);
        assertTrue(DVBApp.app.liveFlag);
        // The live button toggles, so with an upload running the same click stops it; the wait
        // relies on the stopped toast being the latest one.
        click(toolsDialog(d), R.id.ibtnLive); // stops it
        waitFor("stop shown", () -> d.getString(R.string.strLiveStoped).equals(ShadowToast.getTextOfLatestToast()), 10000);

        click(toolsDialog(d), R.id.ibtnLive);
        View cfg = fragment(d, DialogLiveConfig.class, 5000).getView();
        ((EditText) cfg.findViewById(R.id.edUrlVal)).setText("rtmp://live.example/app");
        ((EditText) cfg.findViewById(R.id.edSteamVal)).setText("key1");
        // A fresh snapshot is needed because the first upload already raised the count.
        long before2 = Ingest.bytes.get();
        click(cfg, R.id.btnLiveConfigOk);
        waitFor("the stream at the RTMP server", () -> Ingest.lastPort == Ingest.RTMP_PORT && Ingest.bytes.get() > before2 + 50000, 20000);
    }

    @Test
    public void leavingTheAppStopsTheUploadToTheRelay() {
        storeBoxKey();
        // Built with openDesktop rather than desktop() so the test holds the controller and can
        // pause the activity itself.
        ActivityController<ActivityDesktop> c = openDesktop();
        ActivityDesktop d = c.get();
        waitFor("channel list", () -> DVBApp.app.media_found_finish[0], 30000);
        playFirstChannel(d);
        click(toolsDialog(d), R.id.ibtnLive);
        long before = Ingest.bytes.get();
        click(fragment(d, DialogLiveConfig.class, 5000).getView(), R.id.btnLiveConfigOk);
        waitFor("the stream at the relay", () -> Ingest.bytes.get() > before + 50000, 20000);
        // Pausing alone must end the upload: the player fragment has to drop its liveTCP link
        // before stop() runs.
        c.pause();
        waitFor("the upload stopped", () -> d.fragmentPlayer.liveTCP == null, 10000);
        c.stop();
    }

    @Test
    public void p2pLiveRegistersTheChannelStreamsToPeersAndShowsTheirCount() throws Exception {
        ActivityDesktop d = desktop();
        // the hidden switch: a long press on the About screen's logo turns live upload to P2P
        Robolectric.buildActivity(ActivityAbout.class).setup().get().findViewById(R.id.ibtnLogo).performLongClick();
        playFirstChannel(d);
        // The live button is pressed only after the app reports a NAT type above zero.
        waitFor("NAT type", () -> DVBApp.app.nat_type > 0, 20000);
        click(toolsDialog(d), R.id.ibtnLive);
        readable(fragment(d, DialogP2PConfig.class, 5000));
        click(fragment(d, DialogP2PConfig.class, 5000).getView(), R.id.btnLiveConfigOk);
        String name = DVBApp.app.currentChannelName;
        // The name is read while the channel plays, because the test learns the channel id only
        // from what the server stored.
        waitFor("channel registered", () -> Signal.channels().stream().anyMatch(c -> c.name.equals(name)), 20000);
        Signal.Channel ch = Signal.channels().stream().filter(c -> c.name.equals(name)).findFirst().get();
        String[] src = ch.from.split(":");
        InetSocketAddress streamer = new InetSocketAddress(src[0], Integer.parseInt(src[1]));

        // a viewer registers with the signalling server and joins the streamer every 2 s
        try (DatagramSocket viewer = new DatagramSocket(); DatagramSocket signal = new DatagramSocket()) {
            // In this hand-built RegPeer, from and the last address in inf carry the viewer
            // socket's port, the middle address carries the signal socket's port, and ch.id closes
            // the list.
            byte[] reg = ("{\"msg\":\"RegPeer\",\"seq\":1,\"from\":\"127.0.0.1:" + viewer.getLocalPort() + "\",\"inf\":[\"PB\",\"127.0.0.1:"
                    + signal.getLocalPort() + "\",\"127.0.0.1:" + viewer.getLocalPort() + "\"," + ch.id + "]}").getBytes(StandardCharsets.UTF_8);
            signal.send(new DatagramPacket(reg, reg.length, new InetSocketAddress("127.0.0.1", Signal.PORT)));
            byte[] join = "\0PSJOIN".getBytes(StandardCharsets.US_ASCII), b = new byte[2048];
            // A 50 ms timeout keeps each receive short, so the lambda returns to waitFor often and
            // can resend the join on time.
            viewer.setSoTimeout(50);
            // One-element arrays carry state between polls, since the lambda may only capture
            // effectively final locals.
            long[] joined = {0};
            boolean[] got = {false};
            TextView count = d.findViewById(R.id.idDesktopLivePeerCount);
            waitFor("the stream at the viewer and the peer count shown", () -> {
                try {
                    // joined starts at 0, so the first poll sends at once; after a send at time t,
                    // the next goes at the first poll after t+2000.
                    if (System.currentTimeMillis() - joined[0] > 2000) {
                        joined[0] = System.currentTimeMillis();
                        viewer.send(new DatagramPacket(join, join.length, streamer));
                    }
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    viewer.receive(p);
                    // The or-assignment keeps got true once any datagram began with 0x47, even if
                    // later ones do not.
                    got[0] |= b[0] == 0x47; // MPEG-TS
                } catch (SocketTimeoutException e) {
                    // nothing yet
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                // The stream alone is not enough: the peer count label must also be visible and
                // read 1/1.
                return got[0] && count.getVisibility() == View.VISIBLE && "1/1".equals(count.getText().toString());
            }, 45000);
        }
    }

    @Test
    public void watchesAP2PChannelOfTheLiveList() throws Exception {
        // The returned number must later equal the app's channel URL and appear in its
        // GetBootStrap request.
        int shared = LanPlayer.shareP2P();
        ActivityDesktop d = desktop();
        waitFor("NAT type", () -> DVBApp.app.nat_type > 0, 20000);
        ListView lv = channelList(d);
        Spinner groups = fragment(d, FragmentChannel.class, 5000).getView().findViewById(R.id.idMainGroup);
        int live = 0;
        while (!d.getString(R.string.strLive).equals(((Map<?, ?>) groups.getItemAtPosition(live)).get("name"))) live++;
        // The loop above stops at the first spinner item whose name entry equals the live group
        // string.
        groups.setSelection(live);
        int[] item = {-1};
        waitFor("the P2P channel listed", () -> {
            for (int i = 0; i < lv.getCount(); i++)
                if (LanPlayer.NAME.equals(((IMedia) lv.getItemAtPosition(i)).getMeta(IMedia.Meta.Title))) item[0] = i;
            return item[0] >= 0;
        }, 15000);
        // No view is passed; the row index serves as both position and id.
        lv.performItemClick(null, item[0], item[0]);
        waitFor("the P2P stream playing", d::isPlaying, 30000);
        assertEquals(String.valueOf(shared), DVBApp.app.currentChannelURL);
        assertTrue(Signal.requests.stream().anyMatch(r -> r.contains("GetBootStrap") && r.contains("\"channel\":" + shared)));
    }

    @Test
    public void aPunchWhileARequestWaitsLeavesTheRequestItsAnswer() throws Exception {
        // The request is posted only once the message manager's task has started.
        waitFor("the signalling link", () -> DVBApp.app.udpMsgManager.taskStarted, 30000);
        try (DatagramSocket streamer = new DatagramSocket(9236)) { // where the app's pstreamer answers
            streamer.setSoTimeout(10000);
            String[] answer = {null};
            // With toLocal set to 1 the request arrives at the socket bound above; the listener
            // keeps the response as text for the wait.
            UdpMsgManager.UdpMsg m = new UdpMsgManager.UdpMsg();
            m.toLocal = 1;
            m.request = "{\"msg\":\"GetPeerCount\",\"seq\":7}";
            m.msgListener = msg -> answer[0] = String.valueOf(msg.response);
            DVBApp.app.udpMsgManager.postMsg(m);
            DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
            // Receiving the request yields the app socket's address, which both replies are sent
            // to.
            streamer.receive(request);
            // a peer's punch comes in before the answer
            for (String s : new String[]{"{\"msg\":\"UDPPunch\",\"seq\":0,\"peer\":\"127.0.0.1:4000\"}",
                    "{\"msg\":\"GetPeerCount\",\"seq\":7,\"count\":2}"}) {
                // Sent in order: the punch with seq 0 first, then the answer carrying seq 7 like
                // the request.
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                streamer.send(new DatagramPacket(b, b.length, request.getSocketAddress()));
            }
            waitFor("the answer", () -> answer[0] != null, 10000);
            // A count of 2 shows the listener got the answer, not the punch, which has no count.
            assertEquals(2, new JSONObject(answer[0]).getInt("count"));
        }
    }
}
