/*
 * Shows one programme guide event (channel name, start and end date and time, title and
 * description) in a dialog with no title bar, and lets the user toggle a recording timer for it.
 * setEventInfo must be called before the view is built, because onCreateView reads those fields
 * once. onCreateView finds the channel's stream URL in the current discovery list and looks up a
 * stored timer for that URL and start time. The timer button then either cancels that timer's two
 * alarms, or adds the timer to the app's list and schedules a start alarm and a stop alarm aimed
 * at DVBBroadcastReceiver.
 */
package com.galvinix.dvbplayer;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.videolan.libvlc.Media;

public class DialogEPGDetail extends DialogFragment {
    private final String TAG = this.getClass().getSimpleName();

    private String channelName = null, title = null, message = null;
    /**
     * Event times are epoch milliseconds, since they go straight into SimpleDateFormat and
     * Calendar.setTimeInMillis; satId, tpId and sid are matched against the stream URL's query.
     */
    private long eventStart = 0l, eventEnd = 0l, satId = 0, tpId = 0, sid = 0;
    private String chUrl = null;
    /**
     * Built from eventStart and eventEnd in onCreateView; they become the timer's start and end.
     */
    private Calendar caStart = null, caEnd = null;
    private ImageButton ibtnTimer = null;

    /**
     * Either the stored timer found by URL and start time, or a fresh one; kept across clicks so
     * the button toggles the same object.
     */
    private DialogTimerList.Timer_Config  timer_config = null;

    /**
     * Only stores values and redraws nothing: n, t and m fill channelName, title and message, and
     * s and e fill the start and end times.
     */
    public void setEventInfo(String n, String t, String m, long s, long e, long satId, long tpId, long sid) {
        this.channelName = n;
        this.title = t;
        this.message = m;
        this.eventStart = s;
        this.eventEnd = e;
        this.satId = satId;
        this.sid = sid;
        this.tpId = tpId;
    }

    public DialogEPGDetail() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_epg_detail, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView textTitle = view.findViewById(R.id.idEPGDetailTitle);
        if(channelName != null) {
            textTitle.setText(channelName);
        }
        TextView eventTime = view.findViewById(R.id.idEPGEventTime);
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
        // Each end shows the default-locale date and then a 24-hour time in the device time zone,
        // so an event from 20:15 to 21:00 on one day prints the same date twice: "<date> 20:15 -
        // <date> 21:00".
        eventTime.setText(SimpleDateFormat.getDateInstance().format(eventStart) + " " + tf.format(eventStart) + " - " + SimpleDateFormat.getDateInstance().format(eventEnd) + " " + tf.format(eventEnd));

        TextView eventTitle = view.findViewById(R.id.idEPGEventTitle);
        if(title != null) {
            eventTitle.setText(title);
        }

        TextView eventDetail = view.findViewById(R.id.idEPGEventDetail);
        if(message != null) {
            eventDetail.setText(message);
        }

        this.ibtnTimer = view.findViewById(R.id.idBtnTimer);

        // The leading '&' means sat must follow another query parameter, e.g.
        // "...?x=1&sat=2&tp=3&sid=4" matches the target "&sat=2&tp=3&sid=4&".
        String target = String.format("&sat=%d&tp=%d&sid=%d&", satId, tpId, sid);
        String url;
        // The first media whose URI contains the sat/tp/sid query, up to the next '&' or the end,
        // wins; sid 10 does not match sid=101. If none matches, chUrl stays null and the timer
        // button is hidden.
        for(int i=0; i<DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaCount(); i++) {
            Media media = DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaAt(i);
            // When wanLanMode is set, each URL's host and port are replaced by the peer's before
            // matching, so chUrl and any timer use the peer address; metadata entry 0 is copied to
            // the new Media.
            if (DVBApp.app.wanLanMode) {
                Media LanMedia = new Media(DVBApp.app.libVLC, Uri.parse(DVBApp.replaceUrlHost(media.getUri().toString(), DVBApp.app.peerIP, DVBApp.app.peerPort)));
                LanMedia.setMeta(0, media.getMeta(0));
                media = LanMedia;
            }
            url = media.getUri().toString();
            if((url + "&").contains(target)) {
                chUrl = url;
                break;
            }
        }
        // The calendars are built even when no channel matched, because the timer object below
        // always receives a start and an end.
        caStart = Calendar.getInstance();
        caStart.setTimeInMillis(eventStart);

        caEnd = Calendar.getInstance();
        caEnd.setTimeInMillis(eventEnd);

        if(chUrl != null) {
            // An enabled stored timer switches the button to the clock-on icon; a disabled or
            // missing one leaves the default icon.
            timer_config = DVBBroadcastReceiver.findTimeConfigByUrl(chUrl, caStart);
            if(timer_config == null) {
                Log.w(TAG, "no timer find");
            } else {
                Log.w(TAG, "timer enable "+timer_config.enable);
            }

            if (timer_config != null && timer_config.enable) ibtnTimer.setImageResource(R.drawable.ic_clock_on);
            Log.w(TAG,"chUrl "+ chUrl);
        } else {
            Log.w(TAG,"chUrl null");
            ibtnTimer.setVisibility(View.INVISIBLE);
        }

        // A new timer reaches recordTimerList only through the click handler, which adds it while
        // its id is 0.
        if(timer_config == null) {
            timer_config = new DialogTimerList.Timer_Config();
        }
        // Start and end are overwritten even on a stored timer; the start instant is the same one
        // the lookup used.
        timer_config.start = caStart;
        timer_config.end = caEnd;

        ibtnTimer.setOnClickListener(view1 -> {
            AlarmManager alarmMgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            if(timer_config.enable) {
                // Cancels through the stored PendingIntents; the timer stays in recordTimerList
                // with enable set to false.
                alarmMgr.cancel(timer_config.piStart);
                alarmMgr.cancel(timer_config.piEnd);
                timer_config.enable = false;
                ibtnTimer.setImageResource(R.drawable.ic_menu_timer);
                Toast.makeText(getActivity(), R.string.strRecordTimerCancel, Toast.LENGTH_LONG).show();
            } else {
                // The start must be more than one minute ahead: at 20:14:30, an event starting at
                // 20:15:00 is refused because 20:15:30 is later.
                if(System.currentTimeMillis()+1000*60 > timer_config.start.getTimeInMillis()) {
                    Toast.makeText(getActivity(), R.string.strTimeExpired, Toast.LENGTH_LONG).show();
                    return;
                }
                timer_config.enable = true;

                // After the first enable, id becomes the start time, so enabling the timer again
                // does not add it to the list a second time.
                if(timer_config.id == 0) {
                    DVBApp.app.recordTimerList.add(timer_config);
                }

                // Start record when time coming
                Intent it = new Intent(getActivity().getApplicationContext(), DVBBroadcastReceiver.class);
                it.setAction("com.galvinix.dvbplayer.Alarms");
                // Type 0 marks the start alarm and carries the channel name and URL; the stop
                // intent below carries only type 1 and its id.
                it.putExtra("type", 0);
                it.putExtra("id", timer_config.start.getTimeInMillis());
                it.putExtra("name", channelName);
                it.putExtra("url", chUrl);

                // The request code is the start time cast to int, keeping its low 32 bits, so the
                // start and stop intents differ whenever those bits differ.
                PendingIntent intent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), (int) timer_config.start.getTimeInMillis(), it, 0);
                timer_config.piStart = intent;
                timer_config.url = chUrl;
                timer_config.name = channelName;

                // Stop record when time coming
                it = new Intent(getActivity().getApplicationContext(), DVBBroadcastReceiver.class);
                it.putExtra("id", timer_config.end.getTimeInMillis());
                it.setAction("com.galvinix.dvbplayer.Alarms");
                it.putExtra("type", 1);

                intent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), (int) timer_config.end.getTimeInMillis(), it, 0);
                timer_config.piEnd = intent;
                // id is the start time in milliseconds, which is also the trigger time of the
                // start alarm below.
                timer_config.id = timer_config.start.getTimeInMillis();

                // From API 19, setExact fires at the given time, while set there may be deferred;
                // both count wall-clock time and wake the device.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timer_config.id, timer_config.piStart);
                } else {
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, timer_config.id, timer_config.piStart);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timer_config.end.getTimeInMillis(), timer_config.piEnd);
                } else {
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, timer_config.end.getTimeInMillis(), timer_config.piEnd);
                }
                ibtnTimer.setImageResource(R.drawable.ic_clock_on);
                Toast.makeText(getActivity(), R.string.strRecordTimerSet, Toast.LENGTH_LONG).show();
            }
        });
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Set once the dialog window exists: 80% of the display width, e.g. 864 px on a 1080
            // px screen, with the height following the content.
            dialog.getWindow().setLayout((int) (dm.widthPixels*0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
