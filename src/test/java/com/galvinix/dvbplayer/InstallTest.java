/*
 * Drives the installation screens behind main menu row 0 end to end, with Host.box set to model
 * type 2. Each change is checked on screen and again in the box's own satlist.json or config.
 * install and menuRow take the app from a stored key through the desktop, the handshake and the
 * menu pick to the chosen mode screen. boxSat and boxTp read the box's satellite list back, and
 * locked and searched read signal quality and search results. Each next screen is built from the
 * intent the previous one started, and box-side effects are polled with waitFor or await.
 */
package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.Host;

/** The installation screens of main menu row 0, against a DVB-S/T/C box (model 2). */
public class InstallTest extends JobTest {
    static {
        // Spinners report a selection on the next layout, as on Android, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** Connects to a model-2 box, opens main menu row 0 and picks a button of the DVB mode prompt. */
    static Activity install(int modeButton, Class<? extends Activity> cls) {
        // Set before menuRow opens the desktop, so the connection already meets a model-2 box. In
        // the tests below, the prompt's idDialogBtn1, idDialogBtn2 and idDialogBtn3 lead to
        // ActivitySatList, ActivityDVBT and ActivityDVBC.
        Host.box.modelType = 2;
        ActivityDesktop desktop = menuRow(0);
        // dialog idles about 100 ms before looking up the tag, so the prompt fragment is attached
        // and has a view by the time its button is clicked.
        dialog(desktop, "DialogCommom").getView().findViewById(modeButton).performClick();
        return open(desktop, cls);
    }

    /** Behind the handshake, taps the desktop, its Settings button and the main menu row. */
    static ActivityDesktop menuRow(int row) {
        // The key goes into preferences before the desktop is built, so the connection it starts
        // can find it.
        storeBoxKey();
        ActivityDesktop desktop = desktopWithChannels();
        // The row is picked only once satListData holds at least one satellite, for up to 30 s;
        // the tests then read this list as the box sent it.
        waitFor("handshake and satellite list", () -> DVBApp.app.satListData.size() > 0, 30000);
        pick(desktop, row);
        return desktop;
    }

    /**
     * Any text other than exactly "00%" counts as locked: "05%" and "100%" are locked, and so is
     * an empty text.
     */
    static boolean locked(TextView quality) {
        return !quality.getText().toString().equals("00%");
    }

    /** Waits for the search screen to end by itself and returns the programmes it showed. */
    static List<String> searched(ActivitySearchChannel search) {
        // The screen finishes itself when the search ends. Its views still exist after that, so
        // the rows are read from them afterwards, trimmed and in list order.
        waitFor("the search to end", search::isFinishing, 30000);
        return rows(search.findViewById(R.id.tvList), R.id.item_channel_text_title);
    }

    /** The box's satellite of that name as its satlist.json tells it, or null. */
    static JSONObject boxSat(String name) throws Exception {
        // Parses the box's current satlist on every call, so assertions see what the box holds,
        // not the app's copy. It returns the first exact name match, or null, which the deletion
        // checks compare against.
        JSONArray a = new JSONObject(Host.box.satList()).getJSONArray("satlist");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString("name").equals(name)) return a.getJSONObject(i);
        }
        return null;
    }

    /**
     * Returns the field of the first transponder with frequency freq, or -1 when there is none. If
     * the satellite itself is missing, boxSat gives null and this throws; inside await, that
     * counts as not yet true.
     */
    static int boxTp(String sat, int freq, String field) throws Exception {
        JSONArray a = boxSat(sat).getJSONArray("tplist");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getInt("frq") == freq) return a.getJSONObject(i).getInt(field);
        }
        return -1;
    }

    @Test
    public void satelliteListSetsTheAntennaAndAddsEditsDeletesSatellites() throws Exception {
        ActivitySatList sats = (ActivitySatList) install(R.id.idDialogBtn1, ActivitySatList.class);
        // Only the app's list gets this msys 1 entry, not the box. The last assertion checks that
        // closing the screen leaves it in satListData.
        DVBApp.SatInfo cable = new DVBApp.SatInfo("DVB-C", 0, 0);    // as a box lists its cable frequencies
        cable.msys = 1;
        DVBApp.app.satListData.add(cable);
        ListView list = sats.findViewById(R.id.satlist);
        // The box's first satellite heads the list before any change.
        assertEquals("Astra 1KR", rows(list, R.id.idSatName).get(0));

        // Spinner position 2 must reach the box as diseqc10 = 2; await polls for up to 10 s
        // because the box is updated after the selection returns.
        select(sats.getWindow().getDecorView(), R.id.diseqc10Value, 2);
        await("DiSEqC port on the box", () -> boxSat("Astra 1KR").getInt("diseqc10") == 2);
        select(sats.getWindow().getDecorView(), R.id.idSpAntennaLnbFreqValue, 1);    // k22 stays forced
        await("LNB on the box", () -> boxSat("Astra 1KR").getInt("lnb2") == 10700);

        sats.findViewById(R.id.ibtnSatListAdd).performClick();
        View edit = dialog(sats, "DialogSatEdit").getView();
        type(edit, R.id.satNameValue, "Eutelsat 7E");
        type(edit, R.id.longitudeValue, "7E");
        // The first OK carries the rejected longitude "7E". The button must come back enabled and
        // visible, so the user can correct the value and retry.
        edit.findViewById(R.id.idImgBtnSatOk).performClick();
        View ok = edit.findViewById(R.id.idImgBtnSatOk);
        assertTrue("OK again after a wrong longitude", ok.isEnabled() && ok.getVisibility() == View.VISIBLE);
        // "7.0" with the default east direction is stored on the box as "70E": the degrees in
        // tenths, followed by the direction letter.
        type(edit, R.id.longitudeValue, "7.0");
        edit.findViewById(R.id.idImgBtnSatOk).performClick();
        // New satellites appear at row 0, so the rest of this test works on row 0.
        waitFor("the new satellite listed", () -> rows(list, R.id.idSatName).get(0).equals("Eutelsat 7E"), 10000);
        assertEquals("70E", boxSat("Eutelsat 7E").getString("longitude"));
        // The row's id must equal the id the box assigned, or later edits and deletes would name
        // the wrong satellite.
        assertEquals(boxSat("Eutelsat 7E").getLong("id"), ((DVBApp.SatInfo) list.getAdapter().getItem(0)).id);

        longPress(list, 0);
        // In the long-press prompt, idDialogBtn2 edits, idDialogBtn1 deletes and idDialogBtn3
        // opens the transponder list (next test).
        dialog(sats, "DialogCommom").getView().findViewById(R.id.idDialogBtn2).performClick();
        edit = dialog(sats, "DialogSatEdit").getView();
        type(edit, R.id.satNameValue, "Eutelsat 7B");
        edit.findViewById(R.id.idImgBtnSatOk).performClick();
        await("renamed on the box", () -> boxSat("Eutelsat 7B") != null);
        assertEquals("Eutelsat 7B", rows(list, R.id.idSatName).get(0));

        longPress(list, 0);
        dialog(sats, "DialogCommom").getView().findViewById(R.id.idDialogBtn1).performClick();
        await("deleted on the box", () -> boxSat("Eutelsat 7B") == null);
        assertEquals("Astra 1KR", rows(list, R.id.idSatName).get(0));

        sats.findViewById(R.id.ibtnSatListAdd).performClick();
        edit = dialog(sats, "DialogSatEdit").getView();
        type(edit, R.id.satNameValue, "Eutelsat 7 West A");          // 17 bytes: the box keeps 16
        edit.findViewById(R.id.idImgBtnSatOk).performClick();
        // The list shows all 17 characters even though the box keeps 16. The entry is deleted
        // again before the screen closes.
        waitFor("the long name listed", () -> rows(list, R.id.idSatName).get(0).equals("Eutelsat 7 West A"), 10000);
        longPress(list, 0);

        dialog(sats, "DialogCommom").getView().findViewById(R.id.idDialogBtn1).performClick();
        sats.onBackPressed();
        assertTrue(DVBApp.app.satListData.contains(cable));
    }

    @Test
    public void transponderListAddsEditsSearchesAndDeletesATransponder() throws Exception {
        ActivitySatList sats = (ActivitySatList) install(R.id.idDialogBtn1, ActivitySatList.class);
        longPress(sats.findViewById(R.id.satlist), 0);
        // Opens the transponder list of row 0, Astra 1KR.
        dialog(sats, "DialogCommom").getView().findViewById(R.id.idDialogBtn3).performClick();
        ActivityTpList tps = open(sats, ActivityTpList.class);
        ListView list = tps.findViewById(R.id.satlist);
        // The count before any change; later rows and sizes are checked against it.
        int count = list.getAdapter().getCount();

        tps.findViewById(R.id.ibtnSatListAdd).performClick();
        View edit = dialog(tps, "DialogTpEdit").getView();
        type(edit, R.id.edTpFreq, "11750");
        type(edit, R.id.edTpSym, "27500");
        // Polarisation position 1 must reach the box as "V".
        select(edit, R.id.spTpPol, 1);
        edit.findViewById(R.id.btnTpOk).performClick();
        // A new row's id stays 0 until the box answers with its own id, so this polls instead of
        // reading at once.
        waitFor("the box's id for the new TP", () -> ((DVBApp.TpInfo) list.getAdapter().getItem(0)).id != 0, 10000);
        long id = ((DVBApp.TpInfo) list.getAdapter().getItem(0)).id;
        assertEquals(id, boxTp("Astra 1KR", 11750, "id"));
        // The box appends the new transponder at index count of its tplist, while the app shows it
        // at row 0.
        assertEquals("V", boxSat("Astra 1KR").getJSONArray("tplist").getJSONObject(count).getString("pol"));
        assertEquals(count + 1, list.getAdapter().getCount());

        longPress(list, 0);
        dialog(tps, "DialogCommom").getView().findViewById(R.id.idDialogBtn2).performClick();
        edit = dialog(tps, "DialogTpEdit").getView();
        type(edit, R.id.edTpSym, "30000");
        edit.findViewById(R.id.btnTpOk).performClick();
        await("symbol rate on the box", () -> boxTp("Astra 1KR", 11750, "sym") == 30000);

        // Checking row 0 makes the search cover that transponder; it arrives with scanmode 2 and
        // finds two programmes.
        row(list, 0, R.id.checkSelect).performClick();
        tps.findViewById(R.id.idAntennaSearchBtn).performClick();
        dialog(tps, "DialogSearchSet").getView().findViewById(R.id.idAntennaSearchBtn).performClick();
        ActivitySearchChannel search = open(tps, ActivitySearchChannel.class);
        assertEquals(2, search.getIntent().getLongExtra("scanmode", 0));
        assertEquals(Arrays.asList("TP 11750 TV", "TP 11750 Radio"), searched(search));
        assertTrue(Host.box.channelNames().contains("TP 11750 TV"));

        longPress(list, 0);
        dialog(tps, "DialogCommom").getView().findViewById(R.id.idDialogBtn1).performClick();
        await("TP deleted on the box", () -> boxTp("Astra 1KR", 11750, "id") == -1);
        // Deleting a transponder on the box also drops the programmes found on it.
        assertFalse(Host.box.channelNames().contains("TP 11750 TV"));
        assertEquals(count, list.getAdapter().getCount());

        tps.findViewById(R.id.idAntennaSearchBtn).performClick();   // nothing checked: the row now first
        dialog(tps, "DialogSearchSet").getView().findViewById(R.id.idAntennaSearchBtn).performClick();
        idle();
        // With nothing checked, the search would start with row 0's id first. Only the started
        // intent is inspected; no search screen is built.
        assertEquals(((DVBApp.TpInfo) list.getAdapter().getItem(0)).id, shadowOf(tps).getNextStartedActivity().getLongArrayExtra("id")[0]);

        // The list takes focus first, because the MENU key below acts on the list's last row.
        list.requestFocus();
        longPress(list, count - 1);
        dialog(tps, "DialogCommom").getView().findViewById(R.id.idDialogBtn1).performClick();
        keyDown(tps, KeyEvent.KEYCODE_MENU);                         // then MENU, delete: the new last row
        dialog(tps, "DialogCommom").getView().findViewById(R.id.idDialogBtn1).performClick();
        // One delete by long press and one by MENU leave count - 2 rows.
        assertEquals(count - 2, list.getAdapter().getCount());
    }

    @Test
    public void channelSearchStopsOrRunsToTheEndAndTheSatelliteListIsReloaded() throws Exception {
        ActivitySatList sats = (ActivitySatList) install(R.id.idDialogBtn1, ActivitySatList.class);
        DVBApp.SatInfo astra = DVBApp.app.satListData.get(0);
        // Astra 1KR starts with three transponders; the blind scan below adds a fourth.
        assertEquals(3, astra.tpListData.size());

        // stopped at once (cmd 30): the box keeps what it found so far, the screen waits for it
        sats.findViewById(R.id.idAntennaSearchBtn).performClick();
        View set = dialog(sats, "DialogSearchSet").getView();
        select(set, R.id.idSpAntennaScanMode, 1);
        set.findViewById(R.id.idAntennaSearchBtn).performClick();
        ActivitySearchChannel search = open(sats, ActivitySearchChannel.class);
        // Back during a search must first bring up the confirm prompt; searched then waits for the
        // screen to finish.
        search.onBackPressed();
        assertTrue(dialog(search, "DialogCommom").isVisible());
        searched(search);
        // Shop Direct turns up only in the full blind scan below, so its absence shows the stopped
        // search did not run on.
        assertFalse(Host.box.channelNames().contains("Shop Direct"));

        // a blind scan to the end finds a transponder and programmes not stored before
        sats.findViewById(R.id.idAntennaSearchBtn).performClick();
        set = dialog(sats, "DialogSearchSet").getView();
        select(set, R.id.idSpAntennaScanMode, 1);
        set.findViewById(R.id.idAntennaSearchBtn).performClick();
        // The request is peeked before open consumes it, so that at 216 the search's result can be
        // handed back to the satellite list as Android would.
        Intent request = shadowOf(sats).peekNextStartedActivityForResult().intent;
        search = open(sats, ActivitySearchChannel.class);
        List<String> found = searched(search);
        assertEquals("100%", text(search, R.id.idSearchProgressTxt));
        assertTrue(found.containsAll(Arrays.asList("Astra Info", "Radio Nord", "Shop Direct", "Kids TV")));
        assertTrue(Host.box.channelNames().containsAll(Arrays.asList("Astra Info", "Shop Direct")));

        shadowOf(sats).receiveResult(request, shadowOf(search).getResultCode(), null);
        // The reload is what brings in the new transponder: four rows, and the fourth is the 10714
        // MHz one the blind scan found.
        waitFor("the satellite list reloaded", () -> DVBApp.app.satListData.get(0).tpListData.size() == 4, 10000);
        assertEquals(10714, DVBApp.app.satListData.get(0).tpListData.get(3).frq);
    }

    @Test
    public void dishMotorStepsLimitsStoresGoesToAndDrivesUsals() throws Exception {
        byte[] site = new byte[37];                                  // an earlier session's site: 13.4E
        System.arraycopy("coordinate>longitude".getBytes(StandardCharsets.US_ASCII), 0, site, 1, 20);
        site[36] = (byte) 134;
        // A site stored before the app starts; the USALS dialog later shows the value byte 134 as
        // "13.4".
        Host.box.handle(50, site);
        ActivitySatList sats = (ActivitySatList) install(R.id.idDialogBtn1, ActivitySatList.class);
        ListView list = sats.findViewById(R.id.satlist);
        int thor = rows(list, R.id.idSatName).indexOf("Thor 0.8W");
        // Selecting Thor by name makes it the satellite the motor dialog drives and tunes.
        list.performItemClick(list.getAdapter().getView(thor, null, list), thor, thor);
        sats.findViewById(R.id.imgMotorSet).performClick();
        View m = dialog(sats, "DialogMotorSet").getView();
        TextView quality = m.findViewById(R.id.idSearchQualityTxt);
        waitFor("locked on Thor's first TP", () -> locked(quality), 10000);

        m.findViewById(R.id.btnMotorWestLimit).performClick();
        for (int i = 0; i < 4; i++) m.findViewById(R.id.ibtnMotorLeft).performClick();
        // A fixed wait is needed here because the check is that lock is not lost; four steps past
        // the west limit must leave the dish in place.
        sleep(2500);
        assertTrue("the west limit holds the dish", locked(quality));
        m.findViewById(R.id.btnMotorNoLimit).performClick();
        for (int i = 0; i < 4; i++) m.findViewById(R.id.ibtnMotorLeft).performClick();
        // Without a limit, the same four steps move the dish off Thor.
        waitFor("the dish off the satellite", () -> !locked(quality), 10000);
        select(m, R.id.spMotorPosition, 3);
        m.findViewById(R.id.btnMotorGoto).performClick();
        // Goto position 3 brings lock back.
        waitFor("back at stored position 3", () -> locked(quality), 10000);
        select(m, R.id.spMotorPosition, 5);
        m.findViewById(R.id.btnMotorSave).performClick();
        // Saving at position 5 must reach the box as diseqc12_pos = 5.
        await("position 5 stored", () -> boxSat("Thor 0.8W").getInt("diseqc12_pos") == 5);
        dialog(sats, "DialogMotorSet").dismiss();

        select(sats.getWindow().getDecorView(), R.id.idSpAntennaMotor, 2);
        // Motor spinner position 2 is USALS on the box, diseqc_ver = 2, and turns the dialog into
        // the site form.
        await("USALS on the box", () -> boxSat("Thor 0.8W").getInt("diseqc_ver") == 2);
        sats.findViewById(R.id.imgMotorSet).performClick();
        View u = dialog(sats, "DialogMotorSet").getView();
        assertEquals("13.4", text(u, R.id.edtLongVal));
        u.findViewById(R.id.ibtnMotorLeft).performLongClick();
        u.findViewById(R.id.btnMotorNoLimit).performClick();
        u.findViewById(R.id.ibtnMotorRight).performClick();         // a step: the drive has ended
        // A long press starts a continuous drive; a single step ends it, and the button reads Goto
        // again.
        assertEquals(sats.getString(R.string.strGoto), text(u, R.id.btnMotorGoto));
        LocationManager lm = (LocationManager) DVBApp.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        u.findViewById(R.id.ibtnLocation).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.21);
        here.setLongitude(16.37);
        // The GPS fix 48.21 / 16.37 is shown rounded to one decimal, as "48.2" and "16.4".
        shadowOf(lm).simulateLocation(here);
        idle();
        assertEquals("16.4", text(u, R.id.edtLongVal));
        assertEquals("48.2", text(u, R.id.edtLatVal));
        type(u, R.id.edtLongVal, "");
        u.findViewById(R.id.btnMotorGoto).performClick();
        // With the longitude empty, Goto still stores the latitude alone, as 482 tenths of a
        // degree.
        await("the latitude alone stored", () -> Long.valueOf(482).equals(Host.box.config("coordinate>latitude")));
        type(u, R.id.edtLongVal, "16.4");
        u.findViewById(R.id.btnMotorGoto).performClick();
        // With both fields filled, the box holds 164 and 482, the shown values in tenths.
        await("the site stored on the box", () -> Long.valueOf(164).equals(Host.box.config("coordinate>longitude"))
                && Long.valueOf(482).equals(Host.box.config("coordinate>latitude")));
    }

    @Test
    public void dvbtSettingsManualTuningAndAutomaticSearch() throws Exception {
        ActivityDVBT dvbt = (ActivityDVBT) install(R.id.idDialogBtn2, ActivityDVBT.class);
        View screen = dvbt.getWindow().getDecorView();
        select(screen, R.id.idSpCountryVal, 12);
        // Country position 12 must reach the box as dvbt>country = 12.
        await("country on the box", () -> Long.valueOf(12).equals(Host.box.config("dvbt>country")));

        // Mode 1 opens the manual dialog; mode 0 further down runs the automatic search.
        select(screen, R.id.idSpSearchModeVal, 1);
        dvbt.findViewById(R.id.idBtnSearchDVBT).performClick();
        View d = dialog(dvbt, "DialogManualDVBT").getView();
        TextView strength = d.findViewById(R.id.idSearchStrengthTxt);
        waitFor("locked on channel 21", () -> locked(d.findViewById(R.id.idSearchQualityTxt)), 10000);
        String ch21 = strength.getText().toString();
        select(d, R.id.idSpChannelNo, 18);
        // Channel 21 sits at position 0, so position 18 is channel 39, at 618000 kHz.
        assertEquals("618000", text(d, R.id.etFrequencyValue));
        // The strength must change as well, so a lock left over from channel 21 is not taken for
        // channel 39.
        waitFor("locked on channel 39", () -> !strength.getText().toString().equals(ch21)
                && locked(d.findViewById(R.id.idSearchQualityTxt)), 10000);
        d.findViewById(R.id.idBtnSearchDVBT).performClick();
        assertEquals(Arrays.asList("Movies T"), searched(open(dvbt, ActivitySearchChannel.class)));
        assertTrue(Host.box.channelNames().contains("Movies T"));
        // A manual search stores only the tuned channel's programmes.
        assertFalse(Host.box.channelNames().contains("Terra News"));

        select(screen, R.id.idSpSearchModeVal, 0);
        dvbt.findViewById(R.id.idBtnSearchDVBT).performClick();
        assertEquals(6, searched(open(dvbt, ActivitySearchChannel.class)).size());
        assertTrue(Host.box.channelNames().containsAll(Arrays.asList("Terra News", "Local TV", "Regional 2")));
        // The automatic search finds six programmes and stores three transponders under DVB-T.
        assertEquals(3, boxSat("DVB-T").getJSONArray("tplist").length());
    }

    @Test
    public void dvbcTunesAndSearchesACableFrequency() throws Exception {
        ActivityDVBC dvbc = (ActivityDVBC) install(R.id.idDialogBtn3, ActivityDVBC.class);
        TextView quality = dvbc.findViewById(R.id.idSearchQualityTxt);
        // Frequencies are typed in kHz; the screen retunes on each change, so quality follows the
        // typed value.
        waitFor("locked on the default 538 MHz", () -> locked(quality), 10000);
        type(dvbc.getWindow().getDecorView(), R.id.etFrequencyStartValue, "600000");
        waitFor("nothing on 600 MHz", () -> !locked(quality), 10000);
        type(dvbc.getWindow().getDecorView(), R.id.etFrequencyStartValue, "546000");
        waitFor("locked on 546 MHz", () -> locked(quality), 10000);

        dvbc.findViewById(R.id.idBtnSearchDVBC).performClick();
        assertEquals(Arrays.asList("City TV", "Cable Radio"), searched(open(dvbc, ActivitySearchChannel.class)));
        assertTrue(Host.box.channelNames().containsAll(Arrays.asList("City TV", "Cable Radio")));
        // Only the searched frequency becomes a transponder under DVB-C.
        assertEquals(1, boxSat("DVB-C").getJSONArray("tplist").length());
    }
}
