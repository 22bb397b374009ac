/*
 * Starts and stops scheduled stream recordings in response to the "com.galvinix.dvbplayer.Alarms"
 * broadcast, using state shared on DVBApp.app. Type 0 releases any player still running, disables
 * the timer entry that fired, builds a watchdog Timer, and starts a VLC MediaPlayer that writes
 * the stream to a .ts file. The player's event listener keeps refreshing mRecordTick, and the
 * watchdog task reads it to report a stall. Type 1 reports success if the recording is still live,
 * cancels the watchdog, then stops and releases the player. The static helpers scan
 * recordTimerList in order and return the first entry matching an id, end time or url.
 */
package com.galvinix.dvbplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class DVBBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = getClass().getSimpleName ();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!"com.galvinix.dvbplayer.Alarms".equals(intent.getAction()))
            return;
        // Type 0 starts a recording and type 1 ends it; a missing extra gives -1, which matches
        // neither branch, so nothing happens.
        int type = intent.getIntExtra ("type",-1);
        Log.e (TAG, intent.getAction ()+ " type "+type);
        if (type ==0)
        {
            // A recording still running is cut short: the user gets code -2 and the old player is
            // stopped and released before a new one takes its field.
            if (DVBApp.app.mMediaPlayer != null) {
                Log.e (TAG, "record interupter");
                DVBApp.app.noticeUserRecordResult (-2," ");
                if (DVBApp.app.mMediaPlayer.isPlaying ())
                    DVBApp.app.mMediaPlayer.stop ();
                DVBApp.app.mMediaPlayer.release ();
                DVBApp.app.mMediaPlayer = null;
            }
            // The matching timer entry is made one-shot: enable is cleared and its id set to 0, so
            // it no longer matches this id in later lookups.
            long id = intent.getLongExtra ("id",-1);
            DialogTimerList.Timer_Config cfg = null;
            if (id != -1)
                cfg = findTimeConfigById (id);
            if (cfg != null) {
                cfg.enable = false;
                cfg.id = 0;
            }
            // The timer thread clears the same fields when it reports an error, so both clear them
            // under one lock
            synchronized (DVBBroadcastReceiver.class) {
                if (DVBApp.app.mRecordCheckTimer != null) {
                    DVBApp.app.mRecordCheckTimer.cancel ();
                    DVBApp.app.mRecordCheckTimer = null;
                    DVBApp.app.mRecordCheckTimerTask.cancel ();
                    DVBApp.app.mRecordCheckTimerTask = null;
                }
            }
            // The timer is only created here; the task is scheduled on the first Playing event in
            // the listener below, so no check runs before playback starts.
            DVBApp.app.mRecordCheckTimer = new Timer();
            // Reports a recording error when the player has shown no activity for a minute
            DVBApp.app.mRecordCheckTimerTask = new TimerTask (){
                @Override
                public void run() {
                    // Checks run 30 s after the first Playing event and then every 10 s, so a
                    // stall is caught 60 to 70 s after the last event; for example, with the last
                    // event at 0 s the checks at 60 s (difference not over 60000) and 70 s (70000)
                    // see it at 70 s.
                    if (System.currentTimeMillis () - DVBApp.app.mRecordTick > 60000) {
                        Log.e (TAG, "record error");
                        DVBApp.app.noticeUserRecordResult (-1, " ");
                        // The task cancels its own timer after reporting, so the error is reported
                        // once, and it does this under the same lock as the teardown in both
                        // branches.
                        synchronized (DVBBroadcastReceiver.class) {
                            if (DVBApp.app.mRecordCheckTimer != null) {
                                DVBApp.app.mRecordCheckTimer.cancel ();
                                DVBApp.app.mRecordCheckTimer = null;
                                DVBApp.app.mRecordCheckTimerTask.cancel ();
                                DVBApp.app.mRecordCheckTimerTask = null;
                            }
                        }
                    }
                }
            };

            DVBApp.app.mMediaPlayer = new MediaPlayer (DVBApp.app.libVLC);
            DVBApp.app.mMediaPlayer.setEventListener (new MediaPlayer.EventListener () {
                // Playing comes again after a pause or a stall; the check is scheduled on the first
                private boolean checking = false;

                @Override
                public void onEvent(MediaPlayer.Event event) {
                    if (event.type == MediaPlayer.Event.Playing) {
                        Log.e(TAG, "Event.Playing " + Thread.currentThread ().getId ()+" "+Thread.currentThread ().getStackTrace () [2].getMethodName ()+Thread.currentThread ().getStackTrace () [2].getLineNumber ());
                        // Each Playing event also counts as activity for the watchdog.
                        DVBApp.app.mRecordTick = System.currentTimeMillis ();
                        if (!checking) {
                            checking = true;
                            // Delay 30000 ms before the first check, then a period of 10000 ms.
                            DVBApp.app.mRecordCheckTimer.schedule(DVBApp.app.mRecordCheckTimerTask, 30000, 10000);
                        }
                    }else if (event.type == MediaPlayer.Event.PositionChanged || event.type == MediaPlayer.Event.Buffering) {
                        // Position and buffering events keep the tick fresh, so a stream that
                        // keeps moving never reaches the 60-second limit.
                        DVBApp.app.mRecordTick = System.currentTimeMillis ();
                    }
                }
            });
            // Fourteen digits from year to second, so file names from one channel sort by start
            // time.
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmss", DVBApp.app.defaultLocal);
            String time = sdf.format (new Date (System.currentTimeMillis ()));
            Log.w (TAG, time);
            String name = recordFileName (intent.getStringExtra ("name"));
            // The sout option sends the stream to a file output with TS muxing at recordPath +
            // name + "-" + time + ".ts"; recordPath is joined with no separator, so it must end
            // with one.
            String sout = ":sout=#duplicate{dst=std{access=file,mux=ts,dst="+DVBApp.app.recordPath+name+"-"+time+".ts}}";
            Log.w (TAG, sout);
            // The keys and token are appended with "&", so the url extra must already carry a
            // query string.
            String url = (intent.getStringExtra ("url")+"&wkey="+DVBApp.app.deviceKey+"&lkey="+DVBApp.app.lockKey+"&token="+DVBApp.app.getTokenList ());
            Media m = new Media (DVBApp.app.libVLC, Uri.parse(url));
            // The option is attached before setMedia and play, so it takes effect for this
            // playback.
            m.addOption (sout);
            DVBApp.app.mMediaPlayer.setMedia (m);
            DVBApp.app.mMediaPlayer.play ();
            Log.e(TAG, Thread.currentThread ().getId ()+" "+Thread.currentThread ().getStackTrace () [2].getMethodName ()+Thread.currentThread ().getStackTrace () [2].getLineNumber ());
        }else if (type == 1)
        {
            // With no player there is no recording to end, so the alarm is dropped.
            if (DVBApp.app.mMediaPlayer == null)
                return;
            // Success is reported only while the watchdog still exists (no error yet) and the
            // player is playing; the id extra here holds the entry's end time in milliseconds, so
            // the lookup is by end time.
            synchronized (DVBBroadcastReceiver.class) {
                if (DVBApp.app.mRecordCheckTimer != null) {
                    if (DVBApp.app.mMediaPlayer.isPlaying ()) {
                        long id = intent.getLongExtra ("id",-1);
                        Log.w (TAG, "id "+id);
                        DialogTimerList.Timer_Config cfg = null;
                        if (id != -1)
                            cfg = findTimeConfigByEnd (id);
                        if (cfg != null) {
                            long st = cfg.start.getTimeInMillis ();
                            // The title string is only logged; the user notice itself carries code
                            // 0.
                            String s = cfg.name + " " + SimpleDateFormat.getDateInstance ().format (st) + new SimpleDateFormat (" HH:mm").format (st);
                            Log.w (TAG, s);
                            DVBApp.app.noticeUserRecordResult (0, " ");
                        }else
                            Log.w (TAG, "cfg == null");
                    }
                    // The watchdog is cancelled whether or not success was reported.
                    DVBApp.app.mRecordCheckTimer.cancel ();
                    DVBApp.app.mRecordCheckTimer = null;
                    DVBApp.app.mRecordCheckTimerTask.cancel ();
                    DVBApp.app.mRecordCheckTimerTask = null;
                }
            }
            // The player is stopped before release, and the field is cleared so the next type 0
            // alarm starts fresh.
            if (DVBApp.app.mMediaPlayer.isPlaying ()) {
                Log.e(TAG, "record finish");
                DVBApp.app.mMediaPlayer.stop ();
            }
            Log.e(TAG, Thread.currentThread ().getId ()+" "+Thread.currentThread ().getStackTrace () [2].getMethodName ()+Thread.currentThread ().getStackTrace () [2].getLineNumber ());
            DVBApp.app.mMediaPlayer.release ();
            DVBApp.app.mMediaPlayer = null;
        }

    }

    // Keeps the recording name a single file name and a single value of the sout chain
    private static String recordFileName(String name)
    {
        // String.valueOf turns a null name into the text "null", so a file name is always
        // produced.
        StringBuilder sb = new StringBuilder (String.valueOf (name));
        for (int i = 0; i < sb.length (); i++) {
            // A slash would add directory levels, and braces, commas and quotes would end or split
            // the sout dst value; for example "News/Sport" becomes "News_Sport".
            if ("/\\{},\"'".indexOf (sb.charAt (i)) >= 0)
                sb.setCharAt (i, '_');
        }
        return sb.toString ();
    }

    /**
     * Linear search returning the first entry whose id equals the argument, or null when none
     * matches.
     */
    static DialogTimerList.Timer_Config findTimeConfigById(long id)
    {
        for (int i=0;i<DVBApp.app.recordTimerList.size ();i++) {
            DialogTimerList.Timer_Config cfg = DVBApp.app.recordTimerList.get(i);
            Log.w ("DVBBroadcastReceiver",""+i+ " id "+cfg.id);
            if (cfg.id == id) {
                return cfg;
            }
        }
        return null;
    }

    /**
     * Matches the end time exactly to the millisecond; the parameter named id carries that time.
     */
    static DialogTimerList.Timer_Config findTimeConfigByEnd(long id)
    {
        for (int i=0;i<DVBApp.app.recordTimerList.size ();i++) {
            DialogTimerList.Timer_Config cfg = DVBApp.app.recordTimerList.get(i);
            Log.w ("DVBBroadcastReceiver",""+i+ " id "+cfg.end.getTimeInMillis ());
            if (cfg.end.getTimeInMillis () == id) {
                return cfg;
            }
        }
        return null;
    }

    /**
     * Same match as findTimeConfigById but returns the list index, or -1 when not found.
     */
    static int findTimeConfigIndexById(long id)
    {
        for (int i=0;i<DVBApp.app.recordTimerList.size ();i++) {
            DialogTimerList.Timer_Config cfg = DVBApp.app.recordTimerList.get(i);
            if (cfg.id == id)
                return i;
        }
        return -1;
    }

    /**
     * Only enabled entries count; url.equals is called on the argument, so url must not be null.
     */
    static boolean haveTimeConfigByUrl(String url)
    {
        for (int i=0;i<DVBApp.app.recordTimerList.size ();i++) {
            DialogTimerList.Timer_Config cfg = DVBApp.app.recordTimerList.get(i);
            if (url.equals (cfg.url) && cfg.enable)
                return true;
        }
        return false;
    }

    /**
     * Calendar.equals compares the time and the calendar settings, so a start equal in
     * milliseconds but in another time zone does not match.
     */
    static DialogTimerList.Timer_Config findTimeConfigByUrl(String url, Calendar time)
    {
        Log.w ("DVBBro", url+" "+time.getTimeInMillis ());
        for (int i=0;i<DVBApp.app.recordTimerList.size ();i++) {
            DialogTimerList.Timer_Config cfg = DVBApp.app.recordTimerList.get(i);
            if (url.equals (cfg.url) && cfg.start.equals (time))
                return cfg;
        }
        return null;
    }

    /**
     * True as soon as any entry in the list is enabled; false for an empty list.
     */
    static boolean haveTimeConfigEnable()
    {
        for (int i=0;i<DVBApp.app.recordTimerList.size ();i++) {
            DialogTimerList.Timer_Config cfg = DVBApp.app.recordTimerList.get (i);
            if (cfg.enable)
                return true;
        }
        return false;
    }
}
