package com.galvinix.dvbplayer;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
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
        desktop = openDesktop();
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
        return fragment(d, DialogTools.class, 5000).getView();
    }

    static ListView channelList(ActivityDesktop d) {
        d.showChannelAndHelp(true);
        return fragment(d, FragmentChannel.class, 5000).getView().findViewById(R.id.idMainChannel);
    }

    static void playFirstChannel(ActivityDesktop d) {
        channelList(d).performItemClick(null, 0, 0);
        waitFor("playing", d::isPlaying, 15000);
    }
}
