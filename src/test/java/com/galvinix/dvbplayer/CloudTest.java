/*
 * Drives the desktop, the welcome screen and the WAN dialogs against the Cloud, Host and Box test
 * classes, and checks what the app does with cloud data: app and box updates, the welcome image,
 * cloud live and VOD groups, the WAN host list and public shares. Each test sets fields on Cloud
 * or Host before it opens the desktop. It then polls app state in DVBApp.app, or views found
 * through the fragment manager, with waitFor. The @After method puts the version and tunnel fields
 * back for the next test, and openGetShare, assertWanConnected and dialog are steps that several
 * tests share.
 */
package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Box;
import standin.Cloud;
import standin.Host;

/** Cloud info and updates, cloud live/VOD groups, WAN hosts, public shares. */
public class CloudTest extends JobTest {
    /**
     * Runs after every test, because tests raise Cloud.appVersion or Cloud.boxVersion or turn the
     * tunnel off. Setting Cloud.boxVersion and Host.box.version to one value makes the cloud and
     * the box agree on the box version again.
     */
    @After
    public void noUpdatePending() {
        Cloud.appVersion = "4.9";
        Cloud.boxVersion = Host.box.version = "20230601";
        Cloud.tunnel = true;
    }

    @Test
    public void cloudInfoBringsTheWelcomeImageAndTheAppUpdate() {
        // With the cloud app version set to 5.0, the desktop shows the app-upgrade prompt. Its
        // first button should open the APK under Cloud.BASE with ACTION_VIEW.
        Cloud.appVersion = "5.0";
        ActivityDesktop desktop = openDesktop().get();
        View prompt = dialog(desktop, desktop.getString(R.string.strAppUpgradeTips));
        prompt.findViewById(R.id.idDialogBtn1).performClick();
        Intent browser = shadowOf(desktop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Cloud.BASE + "/app/dvbplayer.apk", browser.getDataString());

        // the next start shows the downloaded image; a tap on it opens its page over the desktop
        waitFor("welcome image", () -> new File(DVBApp.app.getFilesDir(), "welcome_player").exists(), 10000);
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        ImageView page = (ImageView) ((ViewPager) welcome.findViewById(R.id.idWelcomeViewPage)).getChildAt(0);
        // A 96-pixel-wide bitmap on the first pager page shows that the welcome screen loaded the
        // image file downloaded from the cloud.
        assertEquals(96, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        page.performClick();
        // The tap starts two activities in order: first the browser on the image's page, then the
        // desktop, which is why getNextStartedActivity is read twice.
        assertEquals("http://www.welcome-site.example/", shadowOf(welcome).getNextStartedActivity().getDataString());
        assertEquals(ActivityDesktop.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cloudInfoWithoutATunnelStillLetsTheBoxConnect() {
        // With no tunnel offered by the cloud info, the stored box key must still lead to a
        // completed handshake within 30 seconds.
        Cloud.tunnel = false;
        storeBoxKey();
        desktopWithChannels();
        waitFor("the handshake", () -> DVBApp.app.clientHandshaked, 30000);
    }

    @Test
    public void boxFirmwareUpdateRunsToTheRestartCountdown() {
        // The cloud offers a box version above the one the reset method gives Host.box, so the
        // desktop asks to upgrade once the box is known.
        Cloud.boxVersion = "20991231";
        storeBoxKey();
        ActivityDesktop desktop = desktopWithChannels();
        dialog(desktop, desktop.getString(R.string.strUpgradeTips)).findViewById(R.id.idDialogBtn1).performClick();
        DialogUpdate update = fragment(desktop, DialogUpdate.class, 10000);
        dialog(desktop, desktop.getString(R.string.strBoxRestarting));
        // Once the restart dialog shows, the box reports the cloud's version, so the update
        // reached it before the countdown began.
        assertEquals("20991231", Host.box.version);
        waitFor("the countdown at 0", () -> update.count == 0, 40000);
        // Waiting 2.5 seconds past zero and reading 0 again shows that the countdown stops at zero
        // and does not go negative.
        sleep(2500);
        assertEquals(0, update.count); // and no further
    }

    @Test
    public void cloudLiveAndVodGroupsOfferEveryKindOfEntry() {
        // Cloud.streamed records the stream paths that were requested. Clearing it makes the later
        // checks see only this test's requests.
        Cloud.streamed.clear();
        ActivityDesktop desktop = desktopWithChannels();
        View panel = desktop.fragmentChannel.getView();
        Spinner groups = panel.findViewById(R.id.idMainGroup);
        ListView list = panel.findViewById(R.id.idMainChannel);
        select(groups, desktop.getString(R.string.strLive));
        waitFor("live list", () -> titles(list).contains("Cloud News"), 10000);

        click(list, "More live"); // player 3: a folder, browsed as M3U
        waitFor("folder", () -> titles(list).equals(List.of("Cloud News", "Cloud Sports")), 10000);
        panel.findViewById(R.id.idBtnChannelSort).performClick(); // back
        assertTrue(titles(list).contains("More live"));
        click(list, "Cloud live"); // player 99: a label row, stays on the list and starts nothing
        assertTrue(titles(list).contains("Web page"));
        assertNull(shadowOf(desktop).getNextStartedActivity());
        click(list, "Web page"); // player 0: the browser
        assertEquals("http://www.welcome-site.example/", shadowOf(desktop).getNextStartedActivity().getDataString());
        // Neither the label row nor the web-page entry requested a stream from the cloud.
        assertTrue(Cloud.streamed.isEmpty());
        click(list, "Cloud News"); // player 1: played here
        waitFor("live stream", () -> Cloud.streamed.contains("/live/1.ts") && desktop.isPlaying(), 15000);

        // The same list is switched to the VOD group, and playing a movie must request its own
        // path, /vod/1.ts.
        select(groups, desktop.getString(R.string.strVOD));
        waitFor("VOD list", () -> titles(list).contains("Cloud Movie"), 10000);
        click(list, "Cloud Movie");
        waitFor("VOD stream", () -> Cloud.streamed.contains("/vod/1.ts") && desktop.isPlaying(), 15000);
    }

    @Test
    public void wanHostListSharesEditsAndConnects() {
        storeBoxKey();
        ActivityDesktop desktop = desktopWithChannels();
        waitFor("handshake", () -> DVBApp.app.clientHandshaked, 30000);
        desktop.fragmentHelp.getView().findViewById(R.id.ibtnWan).performClick();
        DialogHostList hosts = fragment(desktop, DialogHostList.class, 10000);
        // The first row counts as the user's box only once the cloud's host list has come back and
        // marked it isHost. Its name is "Box " plus the first 8 characters of the serial.
        waitFor("my box from the cloud", () -> hosts.hostList.get(0).isHost, 10000);
        assertEquals("Box " + Box.SERIAL.substring(0, 8), JobTest.<TextView>row(hosts.lvHostList, 0, R.id.host_name).getText().toString());

        row(hosts.lvHostList, 0, R.id.host_share).performClick(); // share my box: the cloud hands out a code
        DialogGetShare code = fragment(desktop, DialogGetShare.class, 10000);
        String shown = text(code.getView(), R.id.edt_host_name);
        // The code shown in the dialog must be a key the cloud stored in Cloud.shares. The code is
        // also the assertion message, so a failure shows it.
        assertTrue(shown, Cloud.shares.containsKey(shown));
        code.dismiss();

        row(hosts.lvHostList, 0, R.id.host_edit).performClick(); // password and share change
        View config = fragment(desktop, DialogHostConfig.class, 10000).getView();
        ((EditText) config.findViewById(R.id.edt_host_password)).setText("wan&key");
        ((Switch) config.findViewById(R.id.sw_host_share)).setChecked(false);
        config.findViewById(R.id.btn_config_device).performClick();
        // The cloud keys its host records by the app's stbToken, so this is the record that the
        // config dialog's save must change.
        Cloud.Host mine = Cloud.hosts.get(DVBApp.app.stbToken);
        waitFor("password at the cloud", () -> "wan&key".equals(mine.wkey) && !mine.share, 10000);
        // The new password is kept locally as deviceKey as well, and assertWanConnected later
        // checks that key.
        assertEquals("wan&key", DVBApp.app.deviceKey);

        row(hosts.lvHostList, 0, R.id.host_connect).performClick(); // WAN mode: lists over HTTP
        assertWanConnected("127.0.0.1", "wan&key");
    }

    /**
     * A public host and a share code are seeded, each with its own key. Each way of connecting can
     * then be told apart by the deviceKey it ends with: the list and the luck button give
     * public-key, and the code gives code-key.
     */
    @Test
    public void publicSharesConnectByListLuckAndCode() {
        // Clearing the hosts leaves the seeded host as the only shared one, so both the public
        // list and the luck button can only pick it.
        Cloud.hosts.clear();
        Cloud.Host shared = new Cloud.Host();
        shared.token = shared.sn = shared.stoken = "5a4e7c21d90b3f68";
        shared.wkey = "public-key";
        shared.share = true;
        Cloud.hosts.put(shared.token, shared);
        // The entry for share code CODE2345 is the JSON the cloud returns for the code. Its wkey
        // and stoken differ from the public host's, so a connection made through the code is
        // recognisable.
        Cloud.shares.put("CODE2345", "{\"ip\":\"127.0.0.1\",\"ip6\":\"\",\"port\":\"8875\",\"wkey\":\"code-key\",\"stoken\":\"0011223344556677\"}");
        ActivityDesktop desktop = desktopWithChannels();

        desktop.fragmentHelp.getView().findViewById(R.id.ibtnWan).performClick();
        fragment(desktop, DialogHostList.class, 10000).getView().findViewById(R.id.btn_share_list).performClick();
        ListView publicList = fragment(desktop, DialogShareList.class, 10000).lvHostList;
        waitFor("public list", () -> publicList.getAdapter().getCount() > 0, 10000);
        assertEquals("127.0.*.*", JobTest.<TextView>row(publicList, 0, R.id.host_address).getText().toString());
        publicList.performItemClick(null, 0, 0);
        assertWanConnected("127.0.0.1", "public-key");

        DialogGetShare share = openGetShare(desktop);
        ((EditText) share.getView().findViewById(R.id.edt_host_name)).setText("CODE2345");
        share.getView().findViewById(R.id.btn_config_device).performClick();
        assertWanConnected("127.0.0.1", "code-key");
        // Connecting by code fills slot 0 of shareDeviceList. The slot is enabled and its token is
        // the stoken from the code's JSON.
        DVBApp.DeviceInfo slot = DVBApp.app.shareDeviceList.get(0);
        assertTrue(slot.enable);
        assertEquals("0011223344556677", slot.token);

        openGetShare(desktop).getView().findViewById(R.id.btn_get_luck).performClick();
        assertWanConnected("127.0.0.1", "public-key");
    }

    private static DialogGetShare openGetShare(ActivityDesktop desktop) {
        // Enter is sent only when the help bar has no view, because the Wan button is reached
        // through that bar. Sending it when the bar is already open is not needed.
        if (desktop.fragmentHelp.getView() == null) { // OK opens the panels
            keyDown(desktop, KeyEvent.KEYCODE_ENTER);
            waitFor("help bar", () -> desktop.fragmentHelp.getView() != null, 5000);
        }
        desktop.fragmentHelp.getView().findViewById(R.id.ibtnWan).performClick();
        fragment(desktop, DialogHostList.class, 10000).getView().findViewById(R.id.idGetShare).performClick();
        return fragment(desktop, DialogGetShare.class, 10000);
    }

    private static void assertWanConnected(String ip, String key) {
        // Polls for up to 15 seconds until every condition holds at once: WAN mode on, the
        // expected peer IP and key, a non-empty first media group, and the same 13-entry channel
        // list that the LAN tests expect.
        waitFor("WAN channel list", () -> DVBApp.app.wanLanMode && ip.equals(DVBApp.app.peerIP) && key.equals(DVBApp.app.deviceKey)
                && DVBApp.app.mediaGroupList[0].size() > 0 && DVBApp.app.mbChannelDiscovery[0].getMediaCount() == 13, 15000);
    }

    // ---- screen helpers ----

    /** Waits for the DialogCommom whose message starts with text; returns its view. */
    static View dialog(FragmentActivity a, String text) {
        // A one-element array lets the lambda hand the matching view out, since a lambda can only
        // capture effectively final locals.
        View[] found = new View[1];
        waitFor("dialog " + text, () -> {
            // Every poll scans all fragments again, because the dialog may be added after the wait
            // starts. The first DialogCommom with a view and a matching message prefix wins.
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                View v = f.getView();
                if (f instanceof DialogCommom && v != null
                        && text(v, R.id.idDialogMessage).startsWith(text)) {
                    found[0] = v;
                    return true;
                }
            }
            return false;
        }, 20000);
        return found[0];
    }
}
