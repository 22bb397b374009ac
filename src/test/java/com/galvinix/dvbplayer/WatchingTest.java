/*
 * Exercises the desktop while watching, against the test box: channel list grouping, search and
 * sort, zapping and locked channels, buffering and the info bar, VOD seeking and resume, the
 * system player, audio and subtitle tracks in LAN and WAN mode, gestures, aspect ratio, recording
 * and the remote pads. Most tests begin with start(), which stores the box key, opens the desktop
 * into the controller field and waits for channel 1 to play; leave() pauses and stops that
 * controller after each test. Helpers find fragments by their simple class name as tag, send key
 * down and up then drain the main looper, and turn a drag into a down, four moves and an up.
 */
package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** Watching: channel list, libVLC play, system player, tracks, gestures, record, remote. */
public class WatchingTest extends JobTest {
    /**
     * Set by start() or by a test that opens the desktop itself; left null by tests that never
     * open it, which leave() checks.
     */
    private ActivityController<ActivityDesktop> controller;

    /** The desktop after the start, behind the box key, with the channel list open and channel 1 playing. */
    private ActivityDesktop start() {
        storeBoxKey();
        controller = openDesktop();
        ActivityDesktop d = controller.get();
        // Waiting for the channel list view first also ensures the desktop has built its fragments
        // before playback is checked.
        view(d, FragmentChannel.class);
        playing(d, "Channel One HD");
        return d;
    }

    @After
    public void leave() {
        if (controller != null) controller.pause().stop();
    }

    private static View view(ActivityDesktop d, Class<? extends Fragment> c) {
        return fragment(d, c, 20000).getView();
    }

    private static Fragment shown(ActivityDesktop d, Class<? extends Fragment> c) {
        // Fragments are added under their simple class name as tag; null means the fragment is not
        // currently added.
        return d.getSupportFragmentManager().findFragmentByTag(c.getSimpleName());
    }

    private static View dialog(ActivityDesktop d, Class<? extends DialogFragment> c) {
        return fragment(d, c, 5000).getView();
    }

    private static void playing(ActivityDesktop d, String name) {
        // Both conditions must hold, so a player still running the previous channel does not
        // satisfy the wait.
        waitFor(name + " playing", () -> d.isPlaying() && name.equals(DVBApp.app.currentChannelName), 20000);
    }

    private static void key(ActivityDesktop d, int code) {
        keyDown(d, code);
        d.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        // Draining the main looper runs work the key handlers posted, so assertions right after
        // key() see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A vertical or horizontal drag on the desktop from (x, y) by (dx, dy), then release. */
    private static void drag(ActivityDesktop d, float x, float y, float dx, float dy) {
        // Every event shares downTime t; moves are 40 ms apart and the release comes at 200 ms.
        long t = SystemClock.uptimeMillis();
        d.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Linear steps, e.g. dx 0 and dy -60 give y offsets of -15, -30, -45 and -60.
            d.onTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        d.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void channelListShowsGroupsSearchSortRecordingsAndScrambledMarks() throws Exception {
        // A tiny file starting with 0x47 in the record folder; the Recordings group should list it
        // by name without the extension.
        File rec = new File(DVBApp.app.recordPath, "Late Movie-20240101200000.ts");
        try (FileOutputStream out = new FileOutputStream(rec)) {
            out.write(new byte[]{0x47, 0x1F, (byte) 0xFF, 0x10});
        }
        ActivityDesktop d = start();
        View list = view(d, FragmentChannel.class);
        Spinner groups = list.findViewById(R.id.idMainGroup);
        ListView lv = list.findViewById(R.id.idMainChannel);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < groups.getCount(); i++) names.add(String.valueOf(((Map<?, ?>) groups.getItemAtPosition(i)).get("name")));
        assertEquals(Arrays.asList("All Channels", "Astra 1KR", "Hot Bird 13E", "Thor 0.8W", "Favourites 1", "Favourites 2",
                "Recordings", "Live", "VOD", "Local network", "Xtream"), names);

        // Sport Live is scrambled and on the cloud's softcam list: its number is marked (no softcam active)
        int expired = d.getResources().getColor(R.color.colorExpiredScamText), plain = d.getResources().getColor(R.color.colorItemText);
        // Row 2 is Sport Live; its number turns the expired colour only once the softcam list has
        // arrived, so this is polled, while row 1 must keep the plain colour.
        waitFor("softcam list", () -> ((TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.item_channel_text_idx)).getCurrentTextColor() == expired, 5000);
        assertEquals(plain, ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.item_channel_text_idx)).getCurrentTextColor());

        // Index 6 is "Recordings" in the group order asserted above.
        groups.setSelection(6);
        waitFor("recordings", () -> titles(lv).equals(Arrays.asList("Late Movie-20240101200000")), 5000);

        groups.setSelection(2);
        waitFor("Hot Bird group", () -> titles(lv).equals(Arrays.asList("Euro News", "Music Box", "Cinema Uno", "Radio Azzurra")), 10000);

        list.findViewById(R.id.idBtnChannelSearch).performClick();
        ((EditText) list.findViewById(R.id.idTxtChannelSearch)).setText("r");
        // With "r", Radio Azzurra comes first because its name starts with it; Euro News only
        // contains it.
        assertEquals(Arrays.asList("Radio Azzurra", "Euro News"), titles(lv));   // names starting with it first
        // A second click on the search button closes the search.
        list.findViewById(R.id.idBtnChannelSearch).performClick();
        sleep(100);

        list.findViewById(R.id.idBtnChannelSort).performClick();
        ((Spinner) list.findViewById(R.id.idSpChannelSort)).setSelection(1);   // picked as the popup opens
        waitFor("name descending", () -> titles(lv).equals(Arrays.asList("Radio Azzurra", "Music Box", "Euro News", "Cinema Uno")), 5000);

        // the info bar tells of the channel played from the sorted list
        lv.performItemClick(null, 2, 2);
        playing(d, "Euro News");
        view(d, FragmentHelp.class).findViewById(R.id.ibtnInfo).performClick();
        // Channel number is four digits followed by two spaces and the name.
        assertEquals("0003  Euro News", text(view(d, FragmentBar.class), R.id.idBarTitle));
        assertEquals("10992/V/27500", text(view(d, FragmentBar.class), R.id.idBarTpInfo));
    }

    @Test
    public void zapByKeysAndLockedChannelWantsTheBoxPassword() {
        ActivityDesktop d = start();
        key(d, KeyEvent.KEYCODE_ENTER);                        // OK closes the list
        waitFor("list closed", () -> shown(d, FragmentChannel.class) == null, 5000);

        key(d, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("2", d.txtChannelNum.getText().toString());
        playing(d, "News 24");

        // Digit 4 selects channel 4, which is locked and raises the password dialog.
        key(d, KeyEvent.KEYCODE_4);                            // Movie Max is locked
        View pwd = dialog(d, DialogPassword.class);
        ((EditText) pwd.findViewById(R.id.edt_host_name)).setText("1234");
        DialogFragment first = (DialogFragment) shown(d, DialogPassword.class);
        readable(first);
        pwd.findViewById(R.id.btn_config_device).performClick();
        // A wrong password must bring up a fresh dialog instance with its view built, not leave
        // the first one showing.
        waitFor("asked again", () -> shown(d, DialogPassword.class) != null && shown(d, DialogPassword.class) != first
                && shown(d, DialogPassword.class).getView() != null, 5000);
        pwd = dialog(d, DialogPassword.class);
        ((EditText) pwd.findViewById(R.id.edt_host_name)).setText("0000");
        pwd.findViewById(R.id.btn_config_device).performClick();
        playing(d, "Movie Max");
    }

    @Test
    public void liveChannelBuffersThenInfoBarShowsTuningAndSignal() {
        storeBoxKey();
        controller = openDesktop();
        ActivityDesktop d = controller.get();
        List<String> buffering = new ArrayList<>();
        // Samples the status overlay on every poll until playback starts, collecting each
        // buffering text seen.
        waitFor("playing", () -> {
            Fragment st = shown(d, FragmentStatus.class);
            if (st != null && st.getView() != null) buffering.add(text(st.getView(), R.id.idStatusTxt));
            return d.isPlaying();
        }, 30000);
        // Requires at least one sample like "42" or " 5": a one- or two-digit number from 1 to 99
        // with an optional leading space.
        assertTrue(buffering.toString(), buffering.stream().anyMatch(s -> s.matches(" ?[1-9][0-9]?")));
        waitFor("overlay hidden", () -> shown(d, FragmentStatus.class) == null, 3000);

        view(d, FragmentHelp.class).findViewById(R.id.ibtnInfo).performClick();
        View bar = view(d, FragmentBar.class);
        assertEquals("0001  Channel One HD", text(bar, R.id.idBarTitle));
        assertEquals("Astra 1KR 19.2E", text(bar, R.id.idBarSatName));
        assertEquals("11494/H/22000", text(bar, R.id.idBarTpInfo));
        assertEquals("PID V257/A258/S1001", text(bar, R.id.idBarPidInfo));
        assertEquals("720*576/H264/MPEG", text(bar, R.id.idBarAVFormat));
        // Strength and quality come from the box after the bar appears, so they are polled.
        waitFor("signal from the box", () -> text(bar, R.id.idBarStrengthVal).equals("72%") && text(bar, R.id.idBarQualityVal).equals("58%"), 8000);
    }

    @Test
    public void vodPlayBarPausesSeeksAndResumesWhereLeft() {
        ActivityDesktop d = start();
        View list = view(d, FragmentChannel.class);
        ListView lv = list.findViewById(R.id.idMainChannel);
        ((Spinner) list.findViewById(R.id.idMainGroup)).setSelection(8);
        waitFor("VOD list", () -> titles(lv).equals(Arrays.asList("Cloud VOD", "Cloud Movie", "Cloud Series", "More VOD")), 10000);
        lv.performItemClick(null, 1, 1);
        playing(d, "Cloud Movie");

        // seek key and swipe: left steps back 10 s, a left swipe of 1/8 width 75 s; applied 1.5 s after release
        key(d, KeyEvent.KEYCODE_ENTER);
        // Positions are fractions of the duration, so 0.2 means 2 s of this 10 s movie.
        waitFor("some of it played", () -> d.getCurrentPosititon() > 0.2f, 8000);
        key(d, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("-00:10\n(00:00)", text(view(d, FragmentStatus.class), R.id.idStatusTxt));
        waitFor("back at the start", () -> d.getCurrentPosititon() < 0.15f, 4000);
        waitFor("played again", () -> d.getCurrentPosititon() > 0.2f && shown(d, FragmentStatus.class) == null, 8000);
        // Starting at x 400, the drag moves left by an eighth of the window width, the step the
        // status text shows as 75 s.
        drag(d, 400, 200, -d.getWindow().getDecorView().getWidth() / 8f, 0);
        assertEquals("-01:15\n(00:00)", text(view(d, FragmentStatus.class), R.id.idStatusTxt));
        waitFor("back at the start again", () -> d.getCurrentPosititon() < 0.15f, 4000);

        key(d, KeyEvent.KEYCODE_ENTER);
        view(d, FragmentHelp.class).findViewById(R.id.ibtnInfo).performClick();
        View bar = view(d, FragmentPlayBar.class);
        assertEquals("Cloud Movie", text(bar, R.id.idPlayBarTitle));
        assertEquals("00:10", text(bar, R.id.idPlayBarTimeTotal));
        bar.findViewById(R.id.idPlayBarControl).performClick();
        assertFalse(d.isPlaying());
        float paused = d.getCurrentPosititon();
        sleep(1000);
        // A second of waiting must leave a paused position unchanged within 0.001.
        assertEquals(paused, d.getCurrentPosititon(), 0.001f);
        bar.findViewById(R.id.idPlayBarControl).performClick();
        SeekBar seek = bar.findViewById(R.id.idPlayBarSeek);
        // Calling the listener by hand around setProgress mimics a user drag from touch to
        // release.
        SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(seek);
        // After progress 6000 the wait below expects a position of at least 0.6.
        seek.setProgress(6000);
        l.onStopTrackingTouch(seek);
        waitFor("seeked", () -> d.getCurrentPosititon() >= 0.6f, 4000);
        // The play-records preference must hold the new position (0.6 or more) next to this
        // movie's URL, so that playing it again can resume.
        waitFor("position kept", () -> DVBApp.app.getSharedPreferences("settingConfig", 0).getString("playRecords", "")
                .matches(".*\"pos\":0\\.[6-9][0-9]*,\"url\":\"http://api.service.example/vod/1.ts\".*"), 3000);

        key(d, KeyEvent.KEYCODE_ENTER);                        // closes the play bar, then opens the list
        key(d, KeyEvent.KEYCODE_ENTER);
        ListView lv2 = view(d, FragmentChannel.class).findViewById(R.id.idMainChannel);
        lv2.performItemClick(null, 2, 2);
        playing(d, "Cloud Series");
        // Switching to Cloud Series and back makes the player load Cloud Movie afresh, which is
        // when a kept position applies.
        lv2.performItemClick(null, 1, 1);
        playing(d, "Cloud Movie");
        waitFor("resumed where left", () -> d.getString(R.string.strSeekPrompt).equals(ShadowToast.getTextOfLatestToast())
                && d.getCurrentPosititon() >= 0.6f, 3000);
    }

    @Test
    public void systemPlayerChosenInSettingsPlaysTheChannels() {
        ActivityDesktop d = start();
        view(d, FragmentHelp.class).findViewById(R.id.ibtnSettings).performClick();
        ListView menu = view(d, FragmentMainMenu.class).findViewById(R.id.idMainMenuList);
        // Menu item 2 opens the settings activity for a result.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        Intent settings = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(ActivitySettings.class.getName(), settings.getComponent().getClassName());
        // The desktop is paused and stopped while settings runs, then restarted, so changing the
        // player takes effect through the desktop's lifecycle.
        controller.pause().stop();
        ActivityController<ActivitySettings> s = Robolectric.buildActivity(ActivitySettings.class, settings).setup();
        ((Spinner) s.get().findViewById(R.id.idSpPlayerVal)).setSelection(1);
        sleep(200);
        s.get().finish();
        s.pause().stop();
        controller.restart().resume();

        view(d, FragmentSystemPlayer.class);
        // With the system player chosen, the libVLC player fragment must be absent.
        assertTrue(shown(d, FragmentPlayer.class) == null);
        waitFor("system player playing", d::isPlaying, 10000);
        waitFor("overlay hidden", () -> shown(d, FragmentStatus.class) == null, 3000);

        key(d, KeyEvent.KEYCODE_DPAD_UP);
        waitFor("News 24", () -> "News 24".equals(DVBApp.app.currentChannelName) && d.isPlaying(), 5000);
    }

    @Test
    public void audioAndSubtitleChoicesReachThePlayerAndTheBox() throws Exception {
        ActivityDesktop d = start();
        View tools = tools(d);
        assertTrue(tools.findViewById(R.id.ibtnAudio).isEnabled());
        tools.findViewById(R.id.ibtnAudio).performClick();
        ListView tracks = dialog(d, DialogMediaTrack.class).findViewById(R.id.idDeviceList);
        // Two audio tracks; index 1 is German with PID 259, index 0 the first track the box line
        // reverts to.
        assertEquals(2, tracks.getAdapter().getCount());
        assertEquals("German", ((DialogMediaTrack.TrackDescription) tracks.getAdapter().getItem(1)).name);
        tracks.performItemClick(null, 1, 1);
        assertEquals(259, d.getCurrentAudioTracks());
        // The box's channel list reflects the chosen audio PID in channel 1's entry, fetched over
        // HTTP until it matches.
        waitFor("box keeps the audio PID", () -> boxList().contains("prog=1&sat=1&tp=1&sid=1001&freq=11494&sr=22000&pol=h&longitude=192&vpid=257&apid=259&"), 5000);
        tracks.performItemClick(null, 0, 0);
        waitFor("box back on English", () -> boxList().contains("&vpid=257&apid=258&"), 5000);
        ((DialogFragment) shown(d, DialogMediaTrack.class)).dismiss();
        sleep(100);

        key(d, KeyEvent.KEYCODE_ENTER);
        tools(d).findViewById(R.id.ibtnSubT).performClick();
        ListView subs = dialog(d, DialogMediaTrack.class).findViewById(R.id.idDeviceList);
        // The first subtitle entry has id -1; entry 1 selects track 260.
        assertEquals(-1, ((DialogMediaTrack.TrackDescription) subs.getAdapter().getItem(0)).id);
        subs.performItemClick(null, 1, 1);
        assertEquals(260, d.getCurrentSubTTrack());
    }

    @Test
    public void audioChoiceInWanModeReachesTheBoxOverHttp() {
        ActivityDesktop d = start();
        view(d, FragmentHelp.class).findViewById(R.id.ibtnWan).performClick();   // the box is among the user's hosts
        ListView hosts = dialog(d, DialogHostList.class).findViewById(R.id.idHostList);
        // Hosts load in the background; the first entry must be marked as a host before its
        // connect button is pressed.
        waitFor("host listed", () -> hosts.getAdapter().getCount() > 0 && ((DVBApp.DeviceInfo) hosts.getAdapter().getItem(0)).isHost, 5000);
        row(hosts, 0, R.id.host_connect).performClick();
        assertTrue(DVBApp.app.wanLanMode);
        ListView lv = view(d, FragmentChannel.class).findViewById(R.id.idMainChannel);
        // All 13 channels must arrive over the WAN path before one is chosen.
        waitFor("channels over WAN", () -> lv.getAdapter().getCount() == 13, 10000);
        lv.performItemClick(null, 1, 1);
        playing(d, "News 24");

        tools(d).findViewById(R.id.ibtnAudio).performClick();
        ListView tracks = dialog(d, DialogMediaTrack.class).findViewById(R.id.idDeviceList);
        tracks.performItemClick(null, 1, 1);
        // Same check as in LAN mode, for channel 2 (News 24) and its PIDs.
        waitFor("box keeps the audio PID", () -> boxList().contains("prog=2&sat=1&tp=1&sid=1002&freq=11494&sr=22000&pol=h&longitude=192&vpid=289&apid=291&"), 5000);
        tracks.performItemClick(null, 0, 0);
        waitFor("box back on English", () -> boxList().contains("&vpid=289&apid=290&"), 5000);
    }

    @Test
    public void cancellingThePasswordOfALockedChannelFoundBySearchKeepsPlaying() {
        ActivityDesktop d = start();
        View list = view(d, FragmentChannel.class);
        ListView lv = list.findViewById(R.id.idMainChannel);
        list.findViewById(R.id.idBtnChannelSearch).performClick();
        ((EditText) list.findViewById(R.id.idTxtChannelSearch)).setText("Movie");
        // Search narrows the list to Movie Max, so position 0 is the locked channel while channel
        // 1 keeps playing.
        assertEquals(Arrays.asList("Movie Max"), titles(lv));   // the channel playing is not in the list
        lv.performItemClick(null, 0, 0);
        // Cancelling the dialog, rather than confirming, must leave the current channel untouched.
        fragment(d, DialogPassword.class, 5000).getDialog().cancel();
        idle();
        assertTrue(d.isPlaying());
    }

    @Test
    public void resumePromptWaitsWhileTheDesktopIsAway() {
        ActivityController<ActivityDesktop> c = openDesktop();
        // The desktop is paused and stopped before the message is posted.
        c.pause().stop();
        // Posts message 35 with a float argument to the desktop handler while the desktop is away;
        // no DialogCommom may appear.
        DVBApp.app.desktopMsgHandler.obtainMessage(35, 0.5f).sendToTarget();
        idle();
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag(DialogCommom.class.getSimpleName()) == null);
    }

    @Test
    public void backOnAPromptAnswersItOnce() {
        ActivityRemote r = Robolectric.buildActivity(ActivityRemote.class).setup().get();
        // A one-slot array lets the anonymous callback count invocations.
        int[] answers = {0};
        DialogCommom prompt = new DialogCommom();
        prompt.setDialogInfo("Prompt", "Go on?", "OK", "Cancel", new DialogCommom.DialogButtonCallback() {
            void button1OnClick() {
            }

            void button2OnClick(int which) {
                answers[0]++;
            }
        });
        prompt.show(r.getSupportFragmentManager(), "prompt");
        idle();
        // Both halves of a back press are dispatched; the count must end at 1, not 2.
        prompt.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        prompt.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(1, answers[0]);
    }

    @Test
    public void statusAndVolumeTitlesShowAgainAfterNone() {
        ActivityDesktop d = start();
        d.showLockStatus(true);
        View status = view(d, FragmentStatus.class);
        // A null title followed by a real one must make the title visible again in both the status
        // and volume panels.
        d.fragmentStatus.updateTitle(null);
        d.fragmentStatus.updateTitle(d.getString(R.string.serverSearch));
        assertEquals(View.VISIBLE, status.findViewById(R.id.idStatusTitle).getVisibility());
        d.showFragmentVolume(true);
        View vol = view(d, FragmentVolume.class);
        d.fragmentVolume.updateTitle(null);
        d.fragmentVolume.updateTitle(d.getString(R.string.strVolume));
        assertEquals(View.VISIBLE, vol.findViewById(R.id.idVolumeTitle).getVisibility());
    }

    @Test
    public void systemPlayerLetsGoOfItsPlayerWhenTheDesktopReturns() throws Exception {
        storeBoxKey();
        DVBApp.app.videoPlayerType = 1;
        controller = openDesktop();
        ActivityDesktop d = controller.get();
        waitFor("system player playing", d::isPlaying, 30000);
        // Reads the private mediaPlayer field by reflection to hold the player used before the
        // pause.
        Field f = FragmentSystemPlayer.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        android.media.MediaPlayer first = (android.media.MediaPlayer) f.get(d.fragmentSystemPlayer);
        controller.pause().resume();
        waitFor("playing again", d::isPlaying, 10000);
        // After pause and resume, the first MediaPlayer must be released, which the shadow reports
        // as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    /** The tools menu, opened with the help bar's More button. */
    private static View tools(ActivityDesktop d) {
        view(d, FragmentHelp.class).findViewById(R.id.ibtnMore).performClick();
        return dialog(d, DialogTools.class);
    }

    private static String boxList() {
        // The "\A" delimiter makes next() return the whole body; any failure, including an empty
        // body, yields "" so a caller's waitFor simply polls again.
        try (Scanner s = new Scanner(new URL("http://127.0.0.1:8875/channels/all.m3u").openStream()).useDelimiter("\\A")) {
            return s.next();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void gesturesSetVolumeAndBrightnessAndKeysCycleAspectAndAskBeforeExit() {
        ActivityDesktop d = start();
        key(d, KeyEvent.KEYCODE_ENTER);
        AudioManager am = d.getSystemService(AudioManager.class);
        int before = am.getStreamVolume(AudioManager.STREAM_MUSIC), max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The drag at x 600 is expected to change volume and the one at x 200 brightness.
        drag(d, 600, 350, 0, -60);
        View vol = view(d, FragmentVolume.class);
        assertEquals("Volume", text(vol, R.id.idVolumeTitle));
        int after = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(before + " -> " + after, after > before);
        // Bar progress is the integer percent of the stream volume, e.g. 8 of 15 gives 53.
        assertEquals(100 * after / max, ((android.widget.ProgressBar) vol.findViewById(R.id.idVolumeBar)).getProgress());
        waitFor("volume panel gone", () -> shown(d, FragmentVolume.class) == null, 5000);

        drag(d, 200, 350, 0, -60);
        assertEquals("Brightness", text(view(d, FragmentVolume.class), R.id.idVolumeTitle));
        assertTrue(d.getWindow().getAttributes().screenBrightness > 0.5f);

        key(d, KeyEvent.KEYCODE_ENTER);
        View help = view(d, FragmentHelp.class);
        View frame = view(d, FragmentPlayer.class).findViewById(R.id.video_surface_frames);
        int h = d.getWindow().getDecorView().getHeight();
        // Expected frame widths per aspect click at height h; for h 720 they are 1280, 1152, 960,
        // 900, then the full window width.
        int[] widths = {h * 16 / 9, h * 16 / 10, h * 4 / 3, h * 720 / 576, d.getWindow().getDecorView().getWidth()};
        for (int w : widths) {
            help.findViewById(R.id.ibtnAspectRatio).performClick();
            sleep(50);
            // A tolerance of 1 px allows for rounding in the layout width.
            assertEquals(w, frame.getLayoutParams().width, 1);
        }

        key(d, KeyEvent.KEYCODE_ENTER);
        key(d, KeyEvent.KEYCODE_BACK);
        String prompt = d.getString(R.string.strExitPrompt);
        View[] exit = new View[1];
        // The exit prompt is found by scanning for a DialogCommom whose message text equals the
        // exit string.
        waitFor("exit prompt", () -> {
            for (Fragment f : d.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogCommom && f.getView() != null && text(f.getView(), R.id.idDialogMessage).equals(prompt)) exit[0] = f.getView();
            }
            return exit[0] != null;
        }, 3000);
        exit[0].findViewById(R.id.idDialogBtn1).performClick();
        assertTrue(d.isFinishing());
    }

    @Test
    public void recordWritesTheStreamToTheRecordFolderWithElapsedTime() throws Exception {
        ActivityDesktop d = start();
        View rec = view(d, FragmentHelp.class).findViewById(R.id.ibtnRecord);
        rec.performClick();
        // The elapsed-time text must read between 00:02 and 00:09 within 6 s.
        waitFor("elapsed time", () -> d.txtRecordTime.getVisibility() == View.VISIBLE && d.txtRecordTime.getText().toString().matches("00:0[2-9]"), 6000);
        rec.performClick();
        assertFalse(DVBApp.app.recordFlag);
        assertEquals(View.INVISIBLE, d.txtRecordTime.getVisibility());
        // The recording is named after the channel, a dash and 14 digits, with an .mp4 extension.
        File[] files = new File(DVBApp.app.recordPath).listFiles((dir, n) -> n.matches("Channel One HD-\\d{14}\\.mp4"));
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 100000);
        try (FileInputStream in = new FileInputStream(files[0])) {
            // The first byte must be the TS sync byte.
            assertEquals(0x47, in.read());
        }
    }

    @Test
    public void remotePadsSendTheirKeysToTheBox() {
        Host.box.remoteKeys.clear();
        ActivityDesktop d = start();
        tools(d).findViewById(R.id.ibtnRemote).performClick();
        Intent remote = shadowOf(d).getNextStartedActivity();
        ActivityRemote r = Robolectric.buildActivity(ActivityRemote.class, remote).setup().get();
        View simple = r.findViewById(R.id.key_cont);
        simple.findViewById(R.id.ibt_up).performClick();
        simple.findViewById(R.id.ibt_ok).performClick();
        simple.findViewById(R.id.ibt_mute).performClick();
        // The switch button replaces the simple pad with the complex one, so key_cont is looked up
        // again below.
        r.findViewById(R.id.ibt_swtich).performClick();
        sleep(100);
        View complex = r.findViewById(R.id.key_cont);
        complex.findViewById(R.id.btn_power).performClick();
        complex.findViewById(R.id.btn_7).performClick();
        complex.findViewById(R.id.ibt_rec).performClick();
        waitFor("keys at the box", () -> Host.box.remoteKeys.size() >= 6, 5000);
        // Six codes, one for each key press in press order; the pad switch adds none.
        assertEquals(Arrays.asList(6, 5, 2, 1, 0x11, 0x29), Host.box.remoteKeys);
    }

    @Test
    public void remoteKeepsOnePadWhenTurnedAndLetsAFlingWithoutItsStartPass() {
        // Recreating the activity must leave exactly one pad fragment, not a second copy.
        ActivityController<ActivityRemote> c = Robolectric.buildActivity(ActivityRemote.class).setup().recreate();
        Fragment pad = c.get().getSupportFragmentManager().findFragmentById(R.id.key_cont);
        assertEquals(Arrays.asList(pad), c.get().getSupportFragmentManager().getFragments());
        // The test passes as long as dispatching these events raises nothing.
        long t = SystemClock.uptimeMillis();   // a swipe whose press the pad never saw: its fling has no start event
        for (int i = 0; i < 4; i++) pad.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100 + 50 * i, 100, 0));
        pad.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 100, 0));
    }
}
