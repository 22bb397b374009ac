/*
 * Robolectric tests that drive the channel edit screen and the lock-password dialog, then check
 * the results both in the views and on Host.box. Helpers from JobTest and InstallTest open
 * screens, wait for background replies and read list rows. Each test that changes the box's
 * settings puts them back in a finally block.
 */
package com.galvinix.dvbplayer;

import static com.galvinix.dvbplayer.InstallTest.menuRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** Channel edit and the channel-lock password, main menu row 1. */
public class ChannelEditTest extends JobTest {
    static {
        // Set in a static block so that it holds before any test of this class runs; these tests
        // change spinner selections through select().
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    static final int TITLE = R.id.item_channel_text_title;

    static ActivityChannelEdit channelEdit() {
        return open(menuRow(1), ActivityChannelEdit.class);
    }

    /**
     * Scans the box's proglist JSON for the programme with this name and returns its fav value, or
     * -1 when there is none.
     */
    static long boxFav(String name) throws Exception {
        JSONArray a = new JSONObject(Host.box.progList()).getJSONArray("proglist");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString("name").equals(name)) return a.getJSONObject(i).getLong("fav");
        }
        return -1;
    }

    /**
     * Clicks the child view id inside list row pos rather than the row itself.
     */
    static void click(ListView list, int pos, int id) {
        row(list, pos, id).performClick();
    }

    @Test
    public void channelEditFiltersFavouritesDeletesEditsRenamesSortsAndReloadsOnLeaving() throws Exception {
        ActivityChannelEdit edit = channelEdit();
        View screen = edit.getWindow().getDecorView();
        ListView channels = edit.findViewById(R.id.idEditChannel);
        ListView favs = edit.findViewById(R.id.idEditFavorite);
        // The All group lists 13 programmes, and the favourite list starts with two of them.
        waitFor("the box's programme list", () -> channels.getAdapter().getCount() == 13, 10000);
        assertEquals(Arrays.asList("Channel One HD", "News 24"), rows(favs, TITLE));

        select(screen, R.id.idEditChGroup, 1);
        assertEquals(Arrays.asList("Channel One HD", "News 24", "Sport Live", "Movie Max", "Classic Radio",
                "Kids TV", "Jazz FM"), rows(channels, TITLE));

        // Row 5 of group 1 is Kids TV, so its add-favourite button should set its fav to 1 on the
        // box.
        click(channels, 5, R.id.item_channel_add_fav);
        await("Kids TV in favourites 1 on the box", () -> boxFav("Kids TV") == 1);
        assertEquals(Arrays.asList("Channel One HD", "News 24", "Kids TV"), rows(favs, TITLE));

        // Delete is clicked before the rows are picked and again after. The second click removes
        // News 24 from the favourites and deletes Jazz FM on the box.
        edit.findViewById(R.id.ibtnDelete).performClick();
        click(favs, 1, R.id.item_channel_select);
        click(channels, 6, R.id.item_channel_select);
        edit.findViewById(R.id.ibtnDelete).performClick();
        await("favourite removed and programme deleted on the box",
                () -> boxFav("News 24") == 0 && !Host.box.channelNames().contains("Jazz FM"));
        assertEquals(Arrays.asList("Channel One HD", "Kids TV"), rows(favs, TITLE));
        assertFalse(rows(channels, TITLE).contains("Jazz FM"));
        select(screen, R.id.idEditChGroup, 0);
        assertFalse("deleted from all satellites too", rows(channels, TITLE).contains("Jazz FM"));

        longPress(channels, 0);
        View prog = dialog(edit, "DialogProgEdit").getView();
        type(prog, R.id.edProgName, "Channel 1");
        String vpid = text(prog, R.id.edProgVPid);
        // An empty video PID must be refused with the format-error toast; putting the saved PID
        // back lets the rename through.
        type(prog, R.id.edProgVPid, "");
        prog.findViewById(R.id.btnProgOk).performClick();
        assertEquals(edit.getString(R.string.strKeyFormatError), ShadowToast.getTextOfLatestToast());
        type(prog, R.id.edProgVPid, vpid);
        prog.findViewById(R.id.btnProgOk).performClick();
        await("programme renamed on the box", () -> Host.box.channelNames().contains("Channel 1"));
        assertEquals("Channel 1", rows(channels, TITLE).get(0));

        // Rename reloads the list with the broadcast names, so Channel 1 turns back into Channel
        // One HD.
        edit.findViewById(R.id.ibtnRename).performClick();
        waitFor("the list reloaded with the broadcast names",
                () -> rows(channels, TITLE).get(0).equals("Channel One HD"), 15000);
        assertTrue(Host.box.channelNames().contains("Channel One HD"));

        // The expected order is the box's names sorted case-insensitively in descending order,
        // which sort type 1 should produce.
        List<String> desc = new ArrayList<>(Host.box.channelNames());
        desc.sort(String.CASE_INSENSITIVE_ORDER.reversed());
        edit.findViewById(R.id.ibtnSort).performClick();
        select(screen, R.id.idSpSortType, 1);
        waitFor("the list reloaded sorted", () -> rows(channels, TITLE).equals(desc), 15000);
        assertEquals(desc, Host.box.channelNames());

        // An empty match.ts in the record path should show up as the single entry "match".
        File rec = new File(DVBApp.app.recordPath, "match.ts");
        rec.getParentFile().mkdirs();
        new FileOutputStream(rec).close();
        select(screen, R.id.idEditChGroup, 4);                       // Recordings, after All and 3 satellites
        assertEquals(Arrays.asList("match"), rows(channels, TITLE));
        List<String> favRows = rows(favs, TITLE);
        DVBApp.app.isTV = true;                                      // OK on a recording adds no favourite
        channels.performItemClick(null, 0, 0);
        DVBApp.app.isTV = false;
        assertEquals(favRows, rows(favs, TITLE));
        edit.findViewById(R.id.ibtnDelete).performClick();
        select(screen, R.id.idEditChGroup, 0);                       // a channel picked before the recording
        click(channels, 0, R.id.item_channel_select);
        select(screen, R.id.idEditChGroup, 4);
        click(channels, 0, R.id.item_channel_select);
        edit.findViewById(R.id.ibtnDelete).performClick();
        // Deleting with the recording picked removes the file and leaves the Recordings group
        // empty.
        assertFalse(rec.exists());
        assertEquals(0, channels.getAdapter().getCount());

        edit.onBackPressed();
        // 12 is the 13 programmes from the start minus the deleted Jazz FM.
        waitFor("the desktop's channel list reloaded", () -> DVBApp.app.media_found_finish[0]
                && DVBApp.app.mbChannelDiscovery[0].getMediaCount() == 12, 15000);
    }

    @Test
    public void withoutFavouriteGroupsNothingIsAddedAndARotationClosesTheEditDialog() {
        // With no favourite groups on the box, neither the add button nor OK on a channel may add
        // anything. The default of 4 is restored in finally.
        Host.box.favGroups = 0;
        try {
            ActivityDesktop desktop = menuRow(1);
            idle();
            // The activity is built from the intent the desktop started, so that the controller
            // can recreate it.
            ActivityController<ActivityChannelEdit> c = Robolectric.buildActivity(ActivityChannelEdit.class,
                    shadowOf(desktop).getNextStartedActivity()).setup();
            ListView channels = c.get().findViewById(R.id.idEditChannel);
            waitFor("the box's programme list", () -> channels.getAdapter().getCount() > 1, 10000);
            click(channels, 1, R.id.item_channel_add_fav);
            DVBApp.app.isTV = true;
            channels.performItemClick(null, 1, 1);
            DVBApp.app.isTV = false;
            assertEquals(0, ((ListView) c.get().findViewById(R.id.idEditFavorite)).getAdapter().getCount());

            longPress(channels, 0);
            // After a rotation the programme edit dialog opened by the long press must not come
            // back.
            c.recreate();
            idle();
            assertNull(c.get().getSupportFragmentManager().findFragmentByTag("DialogProgEdit"));
        } finally {
            Host.box.favGroups = 4;
        }
    }

    @Test
    public void lockPasswordChangesOnTheBoxOnlyWithTheOldOne() {
        ActivityChannelEdit edit = channelEdit();
        // A wrong old password is refused and the box keeps 0000.
        changePassword(edit, "9999", "1234");
        waitFor("refused", () -> edit.getString(R.string.strPasswordChangeFailed).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("0000", Host.box.lockKey);

        changePassword(edit, "0000", "1234");
        ((DialogSetPassword) edit.getSupportFragmentManager().findFragmentByTag("DialogSetPassword")).getDialog().cancel(); // closed before the answer
        // Runs the cancel on the main looper; the change must still finish and update both the box
        // and the app's stored key.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("changed", () -> edit.getString(R.string.strPasswordChangeOK).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("1234", Host.box.lockKey);
        assertEquals("1234", DVBApp.app.boxLockKey);
    }

    /**
     * Types the old key and the new key twice into the set-password dialog, then confirms.
     */
    static void changePassword(ActivityChannelEdit edit, String old, String key) {
        edit.findViewById(R.id.ibtnSetPassword).performClick();
        View d = dialog(edit, "DialogSetPassword").getView();
        type(d, R.id.edtOldPwd, old);
        type(d, R.id.edtNewPwd, key);
        type(d, R.id.edtConfirmPwd, key);
        d.findViewById(R.id.btn_config_device).performClick();
    }
}
