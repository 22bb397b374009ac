/*
 * Runs one end-to-end test of an Xtream account. It fills in host, user name and password in the
 * Xtream dialog, logs in and waits until the server's expiry date is shown, then saves, which must
 * send a backup record to Cloud. That record is decrypted and checked. Next the Xtream group in
 * the channel panel is browsed from Live and VOD down to single streams, and one of them must be
 * requested from Xtream and played. Finally the account is switched off and the saved enable flag
 * is checked.
 */
package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import standin.Cloud;
import standin.Xtream;

/** An Xtream account in DialogXtreamConfig, its group in the channel list, the backup. */
public class XtreamTest extends JobTest {
    @Test
    public void xtreamAccountLogsInListsLiveAndVodAndPlays() throws Exception {
        ActivityDesktop desktop = desktopWithChannels();
        // The dialog is reached through the tools dialog each time, so the same helper is used
        // again at the end to switch the account off.
        View config = xtreamConfig(desktop);
        ((EditText) config.findViewById(R.id.edt_host_ip)).setText("127.0.0.1:" + Xtream.PORT);
        ((EditText) config.findViewById(R.id.edt_host_name)).setText("demo");
        ((EditText) config.findViewById(R.id.edt_host_password)).setText("demo");
        config.findViewById(R.id.btn_login).performClick();
        // Xtream.expDate is in seconds, so it is multiplied by 1000 to give the milliseconds
        // SimpleDateFormat expects, and is formatted in the default time zone.
        String expiry = new SimpleDateFormat("yyyy-MM-dd").format(Xtream.expDate * 1000);
        TextView shown = config.findViewById(R.id.txt_expire_value);
        waitFor("expiry", () -> expiry.equals(shown.getText().toString()), 10000);
        config.findViewById(R.id.btn_config_device).performClick();

        // the credentials are backed up: crc, then the DES block holding url, name and password
        waitFor("backup", () -> Cloud.lastDxs != null, 10000);
        // The first 8 bytes, the crc, are skipped and the rest is decrypted as one DES/ECB run
        // with no padding, so doFinal throws unless the length past byte 8 is a multiple of 8.
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec("KEY_HERE".getBytes(StandardCharsets.US_ASCII), "DES"));
        byte[] rec = des.doFinal(Arrays.copyOfRange(Cloud.lastDxs, 8, Cloud.lastDxs.length));
        assertEquals("127.0.0.1:" + Xtream.PORT, new String(rec, 0, 14, StandardCharsets.US_ASCII));
        // The name begins at offset 64, so the url field takes bytes 0 to 63 of the block.
        assertEquals("demo", new String(rec, 64, 4, StandardCharsets.US_ASCII));

        // The panel's view is null until Enter has opened the fragment, hence the wait before it
        // is read.
        keyDown(desktop, KeyEvent.KEYCODE_ENTER);
        waitFor("channel panel", () -> desktop.fragmentChannel.getView() != null, 5000);
        View panel = desktop.fragmentChannel.getView();
        ListView list = panel.findViewById(R.id.idMainChannel);
        select(panel.findViewById(R.id.idMainGroup), desktop.getString(R.string.strXtream));
        // Live and VOD are checked at once, with no wait, since the top level is listed before any
        // category is fetched.
        assertEquals(List.of("Live", "VOD"), titles(list));
        click(list, "Live");
        waitFor("live categories", () -> titles(list).equals(List.of("News", "Sports")), 10000);
        click(list, "News");
        waitFor("news streams", () -> titles(list).equals(List.of("News One", "News Two")), 10000);
        click(list, "News One");
        // Playback needs two proofs: Xtream has seen a request for stream 1 under the
        // name/password path, and the desktop reports that it is playing.
        waitFor("playing", () -> Xtream.streamed.contains("/live/demo/demo/1.ts") && desktop.isPlaying(), 15000);

        // After these two presses the list must hold the VOD entry again, or the next click finds
        // nothing to select.
        panel.findViewById(R.id.idBtnChannelSort).performClick();
        panel.findViewById(R.id.idBtnChannelSort).performClick();
        click(list, "VOD");
        waitFor("VOD categories", () -> titles(list).equals(List.of("Movies")), 10000);
        click(list, "Movies");
        waitFor("movies", () -> titles(list).equals(List.of("Movie One", "Movie Two")), 10000);

        // switched off, the Xtream group stays away after a restart
        View off = xtreamConfig(desktop);
        ((Switch) off.findViewById(R.id.sw_host_share)).setChecked(false);
        off.findViewById(R.id.btn_config_device).performClick();
        // The flag is read with a default of true, so the check also fails if the key was never
        // written.
        assertFalse(desktop.getSharedPreferences("settingConfig", 0).getBoolean("xtreamEnable", true));
    }

    /** The Xtream dialog, opened from the help bar's More (the tools dialog). */
    private static View xtreamConfig(ActivityDesktop desktop) {
        desktop.fragmentHelp.getView().findViewById(R.id.ibtnMore).performClick();
        fragment(desktop, DialogTools.class, 10000).getView().findViewById(R.id.ibtnXtream).performClick();
        return fragment(desktop, DialogXtreamConfig.class, 10000).getView();
    }
}
