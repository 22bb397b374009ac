package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.interfaces.IMedia;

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
    interface Check {
        boolean ok() throws Exception;
    }

    /** Stores the stand-in box's key where the app keeps the keys it has been given. */
    static void storeBoxKey() {
        DVBApp.app.getSharedPreferences("settingConfig", 0).edit()
                .putString(Box.SERIAL, CryptoUtils.bytes2String(Box.DEVICE_KEY)).commit();
    }

    /** Opens the desktop as the welcome screen does. */
    static ActivityController<ActivityDesktop> openDesktop() {
        return Robolectric.buildActivity(ActivityDesktop.class, new Intent(DVBApp.app, ActivityDesktop.class)).setup();
    }

    /** Opens the desktop as the welcome screen does and waits for the box's channel list. */
    static ActivityDesktop desktopWithChannels() {
        ActivityDesktop desktop = openDesktop().get();
        waitFor("channel list", () -> DVBApp.app.media_found_finish[0], 30000);
        return desktop;
    }

    /** Opens the main menu from the help bar and picks a row. */
    static void pick(ActivityDesktop desktop, int row) {
        desktop.showChannelAndHelp(true);
        idle();
        desktop.findViewById(R.id.ibtnSettings).performClick();
        idle();
        ListView list = desktop.findViewById(R.id.idMainMenuList);
        list.performItemClick(list, row, row);
    }

    /** Builds the activity the given one started last, as Android would. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static DialogFragment dialog(Activity a, String tag) {
        idle();
        return (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The dialog or fragment of that class once it is on screen. */
    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c, long ms) {
        FragmentManager fm = a.getSupportFragmentManager();
        waitFor(c.getSimpleName(), () -> fm.findFragmentByTag(c.getSimpleName()) != null
                && fm.findFragmentByTag(c.getSimpleName()).getView() != null, ms);
        return c.cast(fm.findFragmentByTag(c.getSimpleName()));
    }

    /** A dialog's window as its user sees it: wide and high enough to read its fields. */
    static void readable(DialogFragment d) {
        idle();
        View w = d.getDialog().getWindow().getDecorView();
        float dp = w.getResources().getDisplayMetrics().density;
        assertTrue(d.getClass().getSimpleName() + " is " + w.getWidth() + "x" + w.getHeight() + " px",
                w.getWidth() >= 300 * dp && w.getHeight() >= 120 * dp);
    }

    static void keyDown(Activity a, int code) {
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    static void waitFor(String what, BooleanSupplier cond, long ms) {
        assertTrue("waiting for " + what, Host.waitFor(cond, ms));
    }

    static void await(String what, Check c) {
        waitFor(what, () -> {
            try {
                return c.ok();
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }

    static void sleep(long ms) {
        Host.waitFor(() -> false, ms);
    }

    static void idle() {
        sleep(100);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static void type(View v, int id, String s) {
        ((EditText) v.findViewById(id)).setText(s);
    }

    static void select(View v, int id, int pos) {
        ((Spinner) v.findViewById(id)).setSelection(pos);
        idle();
    }

    /** Picks the channel group of that name. */
    static void select(Spinner groups, String name) {
        for (int i = 0; i < groups.getCount(); i++) {
            if (name.equals(((Map<?, ?>) groups.getItemAtPosition(i)).get("name"))) {
                groups.setSelection(i);
                Host.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError(name);
    }

    static <T extends View> T row(ListView list, int pos, int id) {
        return list.getAdapter().getView(pos, null, list).findViewById(id);
    }

    /** The texts a list shows in the given row view, one per row. */
    static List<String> rows(ListView list, int id) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            r.add(text(list.getAdapter().getView(i, null, list), id).trim());
        }
        return r;
    }

    static void longPress(ListView list, int pos) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
    }

    /** The titles of the media a channel list shows. */
    static List<String> titles(ListView list) {
        List<String> t = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) t.add(((IMedia) a.getItem(i)).getMeta(IMedia.Meta.Title));
        return t;
    }

    static void click(ListView list, String title) {
        int i = titles(list).indexOf(title);
        assertTrue(title + " in " + titles(list), i >= 0);
        list.performItemClick(null, i, i);
        Host.waitFor(() -> true, 0);
    }
}
