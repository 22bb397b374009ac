/*
 * Tests the EPG screens and timer recording against a desktop that plays channel 1 from the box.
 * One test opens the EPG grid from the tools dialog and sets, then cancels, a record timer through
 * the event detail, reading the alarms from Robolectric's AlarmManager shadow. One fires those
 * alarms by hand and checks the TS file written, the finish notice and that DVBService stops. One
 * checks that a radio channel keeps DVBService running after the activity pauses. The helpers find
 * the last DVBService start intent, idle the main looper before looking up dialogs by tag, and
 * count future EPG events or recorded bytes.
 */
package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.Media;

/** EPG (grid, event detail, record timer) and timer recording. */
public class EpgTimerTest extends JobTest {
    @Test
    public void epgGridOpensTheEventAndItsTimerButtonSetsAndCancelsTheAlarms() {
        storeBoxKey();
        ActivityDesktop desktop = playingDesktop().get();
        // The service id comes from the sid query parameter of the playing channel's URL, and the
        // EPG schedule is matched on it.
        long sid = Long.parseLong(Uri.parse(DVBApp.app.currentChannelURL).getQueryParameter("sid"));
        // At least two future events are needed, because the grid is moved two events past the one
        // on air.
        waitFor("the stream's EPG schedule", () -> futureEvents(desktop, sid) >= 2, 30000);
        tools(desktop).getView().findViewById(R.id.ibtnEPG).performClick();
        Intent next = shadowOf(desktop).getNextStartedActivity();
        assertEquals(ActivityEPG.class.getName(), next.getComponent().getClassName());
        ActivityEPG epg = Robolectric.buildActivity(ActivityEPG.class, next).setup().get();

        // The grid selects the playing channel's event on air; two to the right, then OK.
        EPGView grid = epg.findViewById(R.id.idEPGView);
        // The grid starts on the event on air. Two right presses move to the second event after
        // it, and DPAD_CENTER opens its detail dialog.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            grid.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        DialogFragment detail = dialog(epg, "DialogEPGDetail");
        String title = text(detail.getView(), R.id.idEPGEventTitle);
        assertEquals(DVBApp.app.currentChannelName, text(detail.getView(), R.id.idEPGDetailTitle));
        Media.EPG_Event event = null;
        for (Media.EPG c : DVBApp.app.epgList) {
            for (int i = 0; c.i_source_id == sid && i < c.i_event; i++) {
                // This takes the event after the first one that starts in the future, which is two
                // steps right of the event on air. For example, with events A (on air), B and C,
                // the first future event is B, so C is expected.
                if (c.event[i].getStart() > System.currentTimeMillis() && event == null) event = c.event[i + 1];
            }
        }
        assertEquals(event.getTitle(), title);

        detail.getView().findViewById(R.id.idBtnTimer).performClick();
        ShadowAlarmManager alarms = shadowOf(epg.getSystemService(AlarmManager.class));
        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        // Setting a timer schedules exactly two alarms: the first at the event's start and the
        // second at its end.
        assertEquals(2, set.size());
        assertEquals(event.getStart(), set.get(0).triggerAtTime);
        assertEquals(event.getEnd(), set.get(1).triggerAtTime);
        Intent start = shadowOf(set.get(0).operation).getSavedIntent();
        // The start alarm carries a url extra that the playing channel URL begins with, so the
        // recording is tied to this channel.
        assertTrue(DVBApp.app.currentChannelURL.startsWith(start.getStringExtra("url")));
        assertEquals(DVBApp.app.getString(R.string.strRecordTimerSet), ShadowToast.getTextOfLatestToast());

        // A second tap on the same button cancels the timer and removes both alarms.
        detail.getView().findViewById(R.id.idBtnTimer).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(DVBApp.app.getString(R.string.strRecordTimerCancel), ShadowToast.getTextOfLatestToast());

        // An event of a service not in the list whose id starts with the playing one's digits
        Uri playing = Uri.parse(DVBApp.app.currentChannelURL);
        DialogEPGDetail other = new DialogEPGDetail();
        other.setEventInfo("Other", title, "", event.getStart(), event.getEnd(), Long.parseLong(playing.getQueryParameter("sat")),
                Long.parseLong(playing.getQueryParameter("tp")), sid / 10);
        other.show(epg.getSupportFragmentManager(), "other");
        assertEquals("no timer for another service", View.INVISIBLE, dialog(epg, "other").getView().findViewById(R.id.idBtnTimer).getVisibility());
    }

    @Test
    public void timerRecordsTheChannelToATsFileAndItsEndStopsItWithANotice() throws IOException {
        storeBoxKey();
        ActivityController<ActivityDesktop> controller = playingDesktop();
        ActivityDesktop desktop = controller.get();
        String name = DVBApp.app.currentChannelName;

        tools(desktop).getView().findViewById(R.id.ibtnRecordTimer).performClick();
        ListView slots = dialog(desktop, "DialogTimerList").getView().findViewById(R.id.idTimerList);
        // A long-press on the row at position 1 opens DialogTimerConfig. OK there sets the start
        // and end alarms.
        slots.getOnItemLongClickListener().onItemLongClick(slots, null, 1, 1);
        dialog(desktop, "DialogTimerConfig").getView().findViewById(R.id.btnTimerConfigOk).performClick();
        ShadowAlarmManager alarms = shadowOf(desktop.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The timer edited and then cancelled keeps the times its alarms fire at.
        slots.getOnItemLongClickListener().onItemLongClick(slots, null, 1, 1);
        DialogFragment config = dialog(desktop, "DialogTimerConfig");
        TimePicker start = config.getView().findViewById(R.id.idTPTimerTimeStart);
        // The start hour moves forward one hour and wraps at 24, so 23 becomes 0. The dialog is
        // then dismissed without OK.
        start.setHour((start.getHour() + 1) % 24);
        config.dismiss();
        // Because the edit was not saved, the next alarm still fires at the start time held in
        // recordTimerList.
        assertEquals(alarms.peekNextScheduledAlarm().triggerAtTime, DVBApp.app.recordTimerList.get(0).start.getTimeInMillis());

        // The user leaves the app: the service keeps the process up for the pending timer.
        controller.pause();
        // The service is built from the start intent the app sent for timerRecord. It must show a
        // foreground notification while the timer is pending.
        DVBService service = Robolectric.buildService(DVBService.class, startedService("timerRecord")).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        File dir = new File(DVBApp.app.recordPath);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The recording is accepted once the channel's TS file passes 64 KiB and the player is
        // playing.
        waitFor("the recording", () -> recorded(dir, name) > 64 * 1024 && DVBApp.app.mMediaPlayer.isPlaying(), 30000);
        DVBApp.app.mMediaPlayer.pause();   // libVLC tells of Playing again as it resumes
        DVBApp.app.mMediaPlayer.play();
        waitFor("recording again", DVBApp.app.mMediaPlayer::isPlaying, 5000);
        // The next alarm is now the end alarm. Idling the main looper runs its handling before the
        // file size is read.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        long size = recorded(dir, name);
        sleep(500);
        // If the file does not grow over 500 ms, the recording has stopped.
        assertEquals("the end alarm stops the recording", size, recorded(dir, name));
        File ts = dir.listFiles((d, n) -> n.startsWith(name + "-") && n.endsWith(".ts"))[0];
        // 188 * 4 + 1 = 753 bytes covers offsets 0, 188, 376, 564 and 752. Each of these must hold
        // the MPEG-TS sync byte 0x47 at the start of a 188-byte packet.
        byte[] head = new byte[188 * 4 + 1];
        try (FileInputStream in = new FileInputStream(ts)) {
            assertEquals(head.length, in.read(head));
        }
        for (int i = 0; i < head.length; i += 188) assertEquals(0x47, head[i]);

        List<Notification> notes = shadowOf(DVBApp.app.getSystemService(NotificationManager.class)).getAllNotifications();
        boolean finished = false;
        for (Notification n : notes) {
            // Any posted notification whose title is the record-finished string counts.
            finished |= DVBApp.app.getString(R.string.strRecordFinish).equals(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue("record finished notice", finished);

        // With no timer left and nothing recording, the service lets the process go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void radioPlaysOnThroughTheServiceWhenTheUserLeaves() {
        storeBoxKey();
        ActivityController<ActivityDesktop> controller = playingDesktop();
        ActivityDesktop desktop = controller.get();
        desktop.showChannelAndHelp(true);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = desktop.fragmentChannel.getView().findViewById(R.id.idMainChannel);
        int pos = 0;
        while (!((Media) list.getAdapter().getItem(pos)).getUri().toString().contains("vpid=0")) pos++;
        String radio = ((Media) list.getAdapter().getItem(pos)).getMeta(Media.Meta.Title);
        list.performItemClick(null, pos, pos);
        waitFor("the radio channel playing", () -> DVBApp.app.currentChannelURL.contains("vpid=0") && desktop.isPlaying(), 30000);

        controller.pause();
        DVBService service = Robolectric.buildService(DVBService.class, startedService("radioPlay")).create().startCommand(0, 1).get();
        Notification fg = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's text is the radio channel's title.
        assertEquals(radio, fg.extras.getString(Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        sleep(500);
        // After the same 11 seconds that let the timer service stop, this service must still be
        // running and the player still playing.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue("the radio plays on", desktop.isPlaying());
    }

    /** The DVBService start the app asked for last; the host starts it. */
    private static Intent startedService(String action) {
        Intent keep = null;
        for (Intent i : shadowOf(DVBApp.app).getAllStartedServices()) {
            // The loop keeps overwriting keep, so the last DVBService start in the list is the one
            // returned. Its action must match the one the caller expects.
            if (DVBService.class.getName().equals(i.getComponent().getClassName())) keep = i;
        }
        assertEquals(action, keep.getAction());
        return keep;
    }

    /** The desktop as the welcome screen opens it, playing channel 1 from the box. */
    private static ActivityController<ActivityDesktop> playingDesktop() {
        ActivityController<ActivityDesktop> controller = openDesktop();
        waitFor("channel list", () -> DVBApp.app.media_found_finish[0], 30000);
        // Only the channel list finishing and playback starting are waited for. Channel 1 is
        // assumed to be what the desktop starts on its own.
        waitFor("channel 1 playing", controller.get()::isPlaying, 30000);
        return controller;
    }

    /** FragmentHelp's More button, as the user taps it with the help bar shown. */
    private static DialogFragment tools(ActivityDesktop desktop) {
        desktop.showChannelAndHelp(true);
        // Idling lets the help bar fragment attach its view before the More button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        desktop.fragmentHelp.getView().findViewById(R.id.ibtnMore).performClick();
        return dialog(desktop, "DialogTools");
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Idling first runs pending fragment transactions, so a dialog that was just shown can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f;
    }

    private static int futureEvents(ActivityDesktop desktop, long sid) {
        // getEPG may return null before any schedule arrives, and the loop then counts nothing.
        // Only events of the given service that start after now are counted.
        Media.EPG[] epgs = desktop.fragmentPlayer.getEPG();
        int n = 0;
        for (int t = 0; epgs != null && t < epgs.length; t++) {
            for (int i = 0; epgs[t].i_source_id == sid && i < epgs[t].i_event; i++) {
                if (epgs[t].event[i].getStart() > System.currentTimeMillis()) n++;
            }
        }
        return n;
    }

    private static long recorded(File dir, String name) {
        File[] files = dir.listFiles((d, n) -> n.startsWith(name + "-") && n.endsWith(".ts"));
        // Returns -1 when no file named after the channel with a .ts extension exists yet, so a
        // size check fails until recording begins. Otherwise it returns the length of the first
        // match.
        return files == null || files.length == 0 ? -1 : files[0].length();
    }
}
