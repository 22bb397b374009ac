/*
 * Covers the settings reached from the desktop's main menu and tools dialog, and checks each
 * change against the settingConfig preferences or the state Host.box now holds. desktop() waits
 * for the channel list and the handshake. menu() picks a row and returns the activity it started,
 * and tools() clicks one button of the tools dialog; the tests build on these three. Rows 2, 3 and
 * 4 open the system settings, the server setting and the device screen, and the last two need the
 * handshake.
 */
package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Box;
import standin.Host;
import standin.LogSink;

/** System, server and device settings, About and SSH. */
public class SettingsTest extends JobTest {

    /** The desktop behind the handshake, with the box's channel list. */
    static ActivityController<ActivityDesktop> desktop() {
        // The box key is stored before the desktop opens; the channel list must then arrive within
        // 30 s and the handshake within a further 10 s.
        storeBoxKey();
        ActivityController<ActivityDesktop> desktop = openDesktop();
        waitFor("channel list", () -> DVBApp.app.media_found_finish[0], 30000);
        waitFor("handshake", () -> DVBApp.app.clientHandshaked, 10000);
        return desktop;
    }

    /** Picks a main menu row and returns the screen it starts. */
    static <T extends Activity> T menu(ActivityDesktop desktop, int row, Class<T> cls) {
        pick(desktop, row);
        return open(desktop, cls);
    }

    /** Opens the tools dialog from the help bar and clicks one of its buttons. */
    static void tools(ActivityDesktop desktop, int button) {
        // The help bar is shown before ibtnMore is clicked; the tools dialog is then found by its
        // tag.
        desktop.showChannelAndHelp(true);
        idle();
        desktop.findViewById(R.id.ibtnMore).performClick();
        dialog(desktop, "DialogTools").getView().findViewById(button).performClick();
        idle();
    }

    @Test
    public void systemSettingsSetLanguageDecoderPlayerAndRecordFolder() {
        ActivityController<ActivityDesktop> controller = desktop();
        ActivityDesktop desktop = controller.get();
        ActivitySettings settings = menu(desktop, 2, ActivitySettings.class);
        // The desktop is paused and stopped as if covered by the settings screen; the restart
        // below is where it shows the new language and player.
        controller.pause().stop();
        // The auto connect row stays hidden until a long press on the About screen's QR code
        // unlocks it.
        assertEquals(View.GONE, settings.findViewById(R.id.idAutoConnectItem).getVisibility());

        ((Spinner) settings.findViewById(R.id.idSpDeocdeVal)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.idSpPlayerVal)).setSelection(1);
        settings.findViewById(R.id.idbtnFilePath).performClick();
        // The folder button asks for a document tree; the returned tree URI for
        // primary%3ARecordings must turn the button text into a path ending in /Recordings/.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ARecordings")));
        assertTrue(text(settings, R.id.idbtnFilePath).endsWith("/Recordings/"));
        Spinner language = settings.findViewById(R.id.idSpLanVal);
        // Twelve languages are offered; index 3 is the one that later lays the desktop out right
        // to left.
        assertEquals(12, language.getAdapter().getCount());
        language.setSelection(3);
        idle();

        // All four choices land in settingConfig: language 3, decoder 2, player 1 and the record
        // path.
        SharedPreferences saved = DVBApp.app.getSharedPreferences("settingConfig", 0);
        assertEquals(3, saved.getInt("language", 0));
        assertEquals(2, saved.getInt("decodeType", 0));
        assertEquals(1, saved.getInt("videoPlayerType", 0));
        assertTrue(saved.getString("recordPath", "").endsWith("/Recordings/"));

        // back on the desktop: right-to-left, and the system player holds the video panel
        controller.restart().start().resume();
        idle();
        assertEquals(View.LAYOUT_DIRECTION_RTL, desktop.getWindow().getDecorView().getLayoutDirection());
        // Player index 1 must put FragmentSystemPlayer in the video panel.
        assertTrue(desktop.getSupportFragmentManager().findFragmentById(R.id.idDesktopVideo) instanceof FragmentSystemPlayer);
    }

    @Test
    public void withoutTheHandshakeTheServerAndDeviceScreensStayClosed() {
        // No box key is stored here, so the box links but no handshake follows.
        ActivityDesktop desktop = openDesktop().get();
        waitFor("the box linked", () -> DVBApp.app.netConnected, 15000);
        for (int row : new int[]{3, 4}) {
            pick(desktop, row);
            idle();
            // For server (3) and device (4), no activity starts and the unsupported toast shows
            // instead.
            assertNull(shadowOf(desktop).getNextStartedActivity());
            assertEquals(desktop.getString(R.string.strUnsupport), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(DVBApp.app.clientHandshaked);
        // The system settings row still opens without the handshake.
        menu(desktop, 2, ActivitySettings.class);
    }

    @Test
    public void serverSettingSavesASoftcamAccountAndShowsTheBoxStatus() {
        // an account set on the box itself (slot 1, off) is read into the screen
        Host.box.handle(41, ("\1\0" + String.join("\0", "seed.example", "15000", "u0", "p0", "0") + "\0")
                .getBytes(StandardCharsets.UTF_8));
        // desktop() runs after handle has given the box a slot 1 account, whose host, port, user,
        // password and last field each end with a zero byte, so the server screen reads it in.
        ActivityServerSetting server = menu(desktop().get(), 3, ActivityServerSetting.class);
        ViewGroup slots = server.findViewById(R.id.idServerList);
        // Child 0 is slot 1; child 2, edited below, is slot 3, which the status line later names.
        waitFor("slot 1 read", () -> text(slots.getChildAt(0), R.id.idEdSrvHost).equals("seed.example"), 5000);
        assertEquals("15000", text(slots.getChildAt(0), R.id.idEdSrvPort));

        View slot = slots.getChildAt(2);
        ((EditText) slot.findViewById(R.id.idEdSrvHost)).setText("srv.example");
        ((EditText) slot.findViewById(R.id.idEdSrvPort)).setText("12000");
        ((EditText) slot.findViewById(R.id.idEdSrvUser)).setText("user1");
        ((EditText) slot.findViewById(R.id.idEdSrvPwd)).setText("pass1");
        ((CheckBox) slot.findViewById(R.id.idCbSrvActive)).setChecked(true);
        slot.findViewById(R.id.idBtnSrvSave).performClick();
        // Saving with active checked must make the box report slot 3 with the new host.
        waitFor("the box's softcam status", () -> text(server, R.id.idTxtDcamStatus).endsWith("Slot 3 srv.example"), 10000);
    }

    @Test
    public void deviceShowsBoxInfoSetsItsIpConfigAndFactoryResets() {
        ActivityDesktop desktop = desktop().get();
        ActivityDevice device = menu(desktop, 4, ActivityDevice.class);
        waitFor("box info", () -> text(device, R.id.idTxtDevMask).equals("255.0.0.0"), 5000);
        assertEquals(Box.SERIAL, text(device, R.id.idTxtDevSN));
        assertEquals("127.0.0.1", text(device, R.id.idTxtDevIP));
        assertEquals("On", text(device, R.id.idTxtDevDhcp));

        device.findViewById(R.id.idBtnIpConfig).performClick();
        // Spinner index 0 turns DHCP off; the mask goes in edProgVPid and the gateway in
        // edProgAPid, as the later checks show.
        View ip = dialog(device, "DialogIpConfig").getView();
        ((Spinner) ip.findViewById(R.id.spDhcp)).setSelection(0);
        ((EditText) ip.findViewById(R.id.edProgVPid)).setText("255.255.x.0"); // refused, the dialog stays
        ip.findViewById(R.id.btnProgOk).performClick();
        assertEquals(device.getString(R.string.strIpFormatError), ShadowToast.getTextOfLatestToast());
        ((EditText) ip.findViewById(R.id.edProgVPid)).setText("255.255.255.0");
        ((EditText) ip.findViewById(R.id.edProgAPid)).setText("127.0.0.254");
        // The dialog stayed open after the refusal, so the same view is filled again and
        // submitted.
        ip.findViewById(R.id.btnProgOk).performClick();
        // The screen is opened again to read the box's new settings.
        ActivityDevice again = menu(desktop, 4, ActivityDevice.class);
        waitFor("the box's new IP config", () -> text(again, R.id.idTxtDevMask).equals("255.255.255.0"), 5000);
        assertEquals("127.0.0.254", text(again, R.id.idTxtDevGateway));
        assertEquals("Off", text(again, R.id.idTxtDevDhcp));

        again.findViewById(R.id.idBtnFactoryReset).performClick();
        // Confirming uses button 1 of the common dialog; the device screen then finishes with
        // result code 1.
        dialog(again, "DialogCommom").getView().findViewById(R.id.idDialogBtn1).performClick();
        waitFor("the reset confirmed", again::isFinishing, 5000);
        assertEquals(1, shadowOf(again).getResultCode());
        // The result is passed to the desktop by hand; code 1 makes it drop the link and find the
        // box again, after which the mask is back to 255.0.0.0.
        shadowOf(desktop).receiveResult(new Intent(desktop, ActivityDevice.class), 1, null);
        waitFor("the connection dropped", () -> !DVBApp.app.clientHandshaked, 5000);
        waitFor("the box found again", () -> DVBApp.app.clientHandshaked, 30000);
        ActivityDevice reset = menu(desktop, 4, ActivityDevice.class);
        waitFor("the factory IP config", () -> text(reset, R.id.idTxtDevMask).equals("255.0.0.0"), 5000);
    }

    @Test
    public void aboutShowsVersionStreamsTheLogAndUnlocksAdvancedSettings() {
        ActivityDesktop desktop = desktop().get();
        tools(desktop, R.id.ibtnAbout);
        ActivityAbout about = open(desktop, ActivityAbout.class);
        assertEquals("DVBPlayer 4.9", text(about, R.id.txtAppVersion));
        assertTrue(text(about, R.id.txtDebug).startsWith("Nat "));

        // four taps stream the log to the log sink, four more stop it
        View version = about.findViewById(R.id.txtAppVersion);
        // Four taps start streaming the log to LogSink; the 40 warnings give the sink lines to
        // receive.
        for (int i = 0; i < 4; i++) version.performClick();
        for (int i = 0; i < 40; i++) Log.w("SettingsTest", "while on " + i + " ........................................");
        waitFor("log lines at the sink", () -> LogSink.lines.stream().anyMatch(l -> l.contains("while on")), 10000);
        for (int i = 0; i < 4; i++) version.performClick();
        idle();
        for (int i = 0; i < 40; i++) Log.w("SettingsTest", "while off " + i + " ........................................");
        // Absence cannot be waited for, so a fixed 1.5 s pause precedes the check that no
        // while-off line arrived.
        sleep(1500);
        assertFalse(LogSink.lines.stream().anyMatch(l -> l.contains("while off")));

        // long presses: the logo toggles the live type, the QR code shows the advanced settings
        int liveType = DVBApp.app.liveType;
        // The long press flips the type between 0 and 1, for example from 0 to 1, and both the
        // toast and the stored value must show the new one.
        about.findViewById(R.id.ibtnLogo).performLongClick();
        assertEquals("LiveType " + (1 - liveType), ShadowToast.getTextOfLatestToast());
        assertEquals(1 - liveType, DVBApp.app.getSharedPreferences("settingConfig", 0).getInt("liveType", -1));
        // The QR code's long press unlocks the auto connect row that was gone in the system
        // settings before.
        about.findViewById(R.id.imgQRcode).performLongClick();
        ActivitySettings settings = menu(desktop, 2, ActivitySettings.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.idAutoConnectItem).getVisibility());
        ((Spinner) settings.findViewById(R.id.idSpAutoConnectVal)).setSelection(0);
        idle();
        // The default of true means a false read proves that index 0 was saved.
        assertFalse(DVBApp.app.getSharedPreferences("settingConfig", 0).getBoolean("autoConnect", true));
    }

    @Test
    public void sshConfigReadsWritesStartsAndStopsTheBoxSsh() {
        // Set before the desktop opens, so the app reads the SSH user while it connects.
        Host.box.config("network>ssh_user", "admin");
        ActivityDesktop desktop = desktop().get();
        waitFor("the box's SSH settings read", () -> "admin".equals(DVBApp.app.sshUser), 5000);
        tools(desktop, R.id.ibtnSSH);
        readable(dialog(desktop, "DialogSSHConfig"));
        View v = dialog(desktop, "DialogSSHConfig").getView();
        assertEquals("admin", text(v, R.id.edUserVal));
        ((EditText) v.findViewById(R.id.edHostVal)).setText("ssh.example");
        ((EditText) v.findViewById(R.id.edPortVal)).setText("2222");
        v.findViewById(R.id.btnEnable).performClick();
        // The status light has the id btnLiveConfigOk; the wait needs it visible and drawn from
        // ic_light_green.
        ImageView light = v.findViewById(R.id.btnLiveConfigOk);
        waitFor("the green light", () -> light.getVisibility() == View.VISIBLE
                && shadowOf(light.getDrawable()).getCreatedFromResId() == R.drawable.ic_light_green, 8000);
        assertEquals("ssh.example", Host.box.config("network>ssh_host"));
        // The box holds the port as a long, hence 2222L.
        assertEquals(2222L, Host.box.config("network>ssh_fport"));

        // A second click turns SSH off: the light hides and ssh_enable reads 0.
        v.findViewById(R.id.btnEnable).performClick();
        waitFor("the light off", () -> light.getVisibility() == View.INVISIBLE, 6000);
        assertEquals(0L, Host.box.config("network>ssh_enable"));
    }
}
