package com.galvinix.dvbplayer;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Job tests on the desktop: it is opened behind the stored box key and left after each test with
 * its player stopped (live uploads and P2P streamers with it), so that the next test's app finds
 * the ports free. (Destroying it would end the process: the app exits there.)
 */
public abstract class DesktopJobTest extends JobTest {
    private ActivityController<ActivityDesktop> desktop;

    ActivityDesktop desktop() {
        storeBoxKey();
        desktop = Robolectric.buildActivity(ActivityDesktop.class, new Intent(DVBApp.app, ActivityDesktop.class)).setup();
        waitFor("channel list", () -> DVBApp.app.media_found_finish[0], 30000);
        return desktop.get();
    }

    @After
    public void closeDesktop() {
        if (desktop == null) return;
        desktop.get().fragmentPlayer.stop();
        desktop.pause().stop();
    }

    static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
    }

    /** The help bar, opened as a tap on the empty screen opens it. */
    static View helpBar(ActivityDesktop d) {
        d.showChannelAndHelp(true);
        waitFor("help bar", () -> d.fragmentHelp.getView() != null, 5000);
        return d.fragmentHelp.getView();
    }

    static View toolsDialog(ActivityDesktop d) {
        click(helpBar(d), R.id.ibtnMore);
        return shown(d, DialogTools.class).getView();
    }

    /** The dialog or fragment of that class once it is on screen. */
    static <T extends Fragment> T shown(ActivityDesktop d, Class<T> c) {
        FragmentManager fm = d.getSupportFragmentManager();
        waitFor(c.getSimpleName(), () -> fm.findFragmentByTag(c.getSimpleName()) != null
                && fm.findFragmentByTag(c.getSimpleName()).getView() != null, 5000);
        return c.cast(fm.findFragmentByTag(c.getSimpleName()));
    }

    static ListView channelList(ActivityDesktop d) {
        d.showChannelAndHelp(true);
        return shown(d, FragmentChannel.class).getView().findViewById(R.id.idMainChannel);
    }

    static void playFirstChannel(ActivityDesktop d) {
        channelList(d).performItemClick(null, 0, 0);
        waitFor("playing", d::isPlaying, 15000);
    }
}
