/*
 * Edits one recording timer in a dialog. Start and end date and time pickers write into two
 * working Calendars, and the OK button validates them, stores them in the shared timer config and
 * the app-wide timer list, and schedules a start alarm and an end alarm as broadcasts to
 * DVBBroadcastReceiver. The caller must pass in the config with setTimerInfo before the view is
 * created, because onCreateView reads it at once. After scheduling, OK refreshes the timer list
 * dialog if it is showing and then dismisses this dialog. D-pad key listeners on the inner
 * spinners and the OK button form a focus loop for remote-control use.
 */
package com.galvinix.dvbplayer;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DialogTimerConfig extends DialogFragment
{
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Row object handed in by the list dialog; OK writes into this same instance, so the list row
     * shows the edit without any copying back.
     */
    DialogTimerList.Timer_Config timer_config;
    ImageButton ibtnDone=null;
    /**
     * Working start and end times; the picker listeners change their fields, and they are
     * validated only when OK is pressed.
     */
    Calendar calStart = null;
    Calendar calEnd = null;

    DatePicker dpStart = null;
    TimePicker tpStart = null;
    DatePicker dpEnd = null;
    TimePicker tpEnd = null;

    /**
     * Inner spinners of the four pickers, found by walking their view trees and used only to wire
     * D-pad focus moves between the pickers and OK.
     */
    NumberPicker npDateStart;
    NumberPicker npTimeStart;
    NumberPicker npDateEnd;
    NumberPicker npTimeEnd;

    /**
     * Must be called before the dialog is shown, since onCreateView dereferences timer_config
     * without a null check.
     */
    public void setTimerInfo(DialogTimerList.Timer_Config tc)
    {
        timer_config = tc;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.content_timer_set, container, false);

        // Window features must be requested before the dialog gets its content, which the fragment
        // sets only after onCreateView returns.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unlike the list dialog, a touch outside does not close an edit in progress.
        this.getDialog().setCanceledOnTouchOutside(false);

        // A new timer starts two minutes from now and ends four minutes from now, which just
        // clears both OK checks: a start 120000 ms ahead passes the one-minute lead, and a 120000
        // ms span is not under the two-minute minimum.
        Calendar defaultStart = Calendar.getInstance();
        defaultStart.setTimeInMillis(System.currentTimeMillis() + 2*60*1000);
        // For an existing timer, calStart is a copy of timer_config.start, so picker changes
        // reach the stored timer only when OK schedules its alarms.
        calStart = timer_config.start != null ? (Calendar) timer_config.start.clone() : defaultStart;

        Calendar defaultEnd = Calendar.getInstance();
        defaultEnd.setTimeInMillis(System.currentTimeMillis() + 4*60*1000);
        calEnd = timer_config.end != null ? (Calendar) timer_config.end.clone() : defaultEnd;

        dpStart = view.findViewById(R.id.idDPTimerDateStart);
        dpStart.init(calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH), calStart.get(Calendar.DAY_OF_MONTH),
                       new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                calStart.set(Calendar.YEAR, year);
                                calStart.set(Calendar.MONTH, month);
                                calStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            }
                        });

        tpStart = view.findViewById(R.id.idTPTimerTimeStart);
        tpStart.setIs24HourView(true);
        // Up to and including M the older setCurrentHour and setCurrentMinute pair is used;
        // setHour and setMinute exist from API 23 on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            tpStart.setCurrentHour(calStart.get(Calendar.HOUR_OF_DAY));
            tpStart.setCurrentMinute(calStart.get(Calendar.MINUTE));
        } else {
            tpStart.setMinute(calStart.get(Calendar.MINUTE));
            tpStart.setHour(calStart.get(Calendar.HOUR_OF_DAY));
        }
        // Only hour and minute change here; the seconds and milliseconds calStart got from its
        // source stay until OK sets the seconds.
        tpStart.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                calStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calStart.set(Calendar.MINUTE, minute);
            }
        });
        tpStart.requestFocus();
        tpStart.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
            {
                Log.w(TAG, "keyCode " + keyCode);
                return false;
            }
        });
        tpStart.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                Log.w(TAG, "tpStart hasFocus " + hasFocus);
            }
        });

        dpEnd = view.findViewById(R.id.idDPTimerDateEnd);
        dpEnd.init(calEnd.get(Calendar.YEAR), calEnd.get(Calendar.MONTH), calEnd.get(Calendar.DAY_OF_MONTH),
                   new DatePicker.OnDateChangedListener() {
                       @Override
                       public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                           calEnd.set(Calendar.YEAR, year);
                           calEnd.set(Calendar.MONTH, month);
                           calEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                       }
                   });
        tpEnd = view.findViewById(R.id.idTPTimerTimeEnd);
        tpEnd.setIs24HourView(true);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            tpEnd.setCurrentHour(calEnd.get(Calendar.HOUR_OF_DAY));
            tpEnd.setCurrentMinute(calEnd.get(Calendar.MINUTE));
        } else {
            tpEnd.setMinute(calEnd.get(Calendar.MINUTE));
            tpEnd.setHour(calEnd.get(Calendar.HOUR_OF_DAY));
        }

        tpEnd.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                calEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calEnd.set(Calendar.MINUTE, minute);
            }
        });

        ibtnDone = view.findViewById(R.id.btnTimerConfigOk);
        ibtnDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Calendar cur = Calendar.getInstance();
                cur.setTimeInMillis(System.currentTimeMillis());

                // delta is how far ahead the start lies; for example, now 20:00:30 and start
                // 20:01:00 give 30000 ms, under the one-minute lead, so OK is refused and the
                // dialog stays open.
                long delta = calStart.getTimeInMillis() - cur.getTimeInMillis();
                if( delta < 60000)
                {
                    Toast.makeText(getActivity(), R.string.strTimeExpired, Toast.LENGTH_LONG).show();
                    return;
                }
                // The recording must span at least 120000 ms; 20:05 to 20:06 gives 60000 and is
                // rejected, while 20:05 to 20:07 is accepted.
                if( (calEnd.getTimeInMillis() - calStart.getTimeInMillis()) < 120_000)
                {
                    Toast.makeText(getActivity(), R.string.strTimeTooShort, Toast.LENGTH_LONG).show();
                    return;
                }
                // Seconds are set only after both checks pass, so the start fires 10 s into its
                // minute and the end fires on the minute; 20:05 to 20:07 becomes alarms at
                // 20:05:10 and 20:07:00, with milliseconds left as they were.
                calStart.set(Calendar.SECOND, 10);
                calEnd.set(Calendar.SECOND,  0);

                AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                if( am == null )
                {
                    Toast.makeText(getActivity(), R.string.strUnsupport, Toast.LENGTH_LONG).show();
                    return;
                }
                // An enabled timer already has alarms under its stored PendingIntents; they are
                // cancelled first so that an edit replaces the alarms instead of adding to them.
                if( timer_config.enable)
                {
                    am.cancel(timer_config.piStart);
                    am.cancel(timer_config.piEnd);
                }
                //only one-time alarm supported
                long tick = calStart.getTimeInMillis();
                Log.e(TAG, "tick " + tick);

                // From here on, calStart and calEnd are the config's own start and end objects.
                timer_config.enable = true;
                timer_config.start  = calStart;
                timer_config.end    = calEnd;

                // The timer is tied to whichever channel is current now, and that URL is the key
                // the list dialog filters by.
                timer_config.name = DVBApp.app.currentChannelName;
                timer_config.url = DVBApp.app.currentChannelURL;

                // The lookup uses the old id, so it must run before id is overwritten. A new timer
                // (id 0), or an id that is not found, leaves sel at -1 and the config is appended;
                // otherwise its slot in the list is replaced.
                int sel = -1;
                if( timer_config.id != 0)
                    sel = DVBBroadcastReceiver.findTimeConfigIndexById(timer_config.id);
                // id becomes the start time in milliseconds, the same value sent as the start
                // alarm's id extra.
                timer_config.id = tick;
                if (sel == -1) {
                    DVBApp.app.recordTimerList.add(timer_config);
                } else {
                    DVBApp.app.recordTimerList.set(sel, timer_config);
                }

                // The start intent carries type 0 plus the id, channel name and URL for the
                // receiver.
                Intent intent = new Intent(getActivity().getApplicationContext(), DVBBroadcastReceiver.class);
                intent.setAction("com.galvinix.dvbplayer.Alarms");
                intent.putExtra("type", 0);
                intent.putExtra("id", tick);
                intent.putExtra("name", DVBApp.app.currentChannelName);
                intent.putExtra("url", DVBApp.app.currentChannelURL);

                // The request code is the alarm time cast to int, meaning its low 32 bits; this
                // keeps the start and end PendingIntents distinct when those bits differ.
                PendingIntent pi = PendingIntent.getBroadcast(getActivity().getApplicationContext(), (int)tick, intent, 0);
                timer_config.piStart = pi;
                // From KitKat on, plain set may be deferred, so setExact is used; older releases
                // fire set at the given time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC_WAKEUP, tick, pi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, tick, pi);
                }

                tick = calEnd.getTimeInMillis();
                Log.e(TAG, "tick " + tick);
                // The end intent carries only type 1 and the end time as id, with no name or URL.
                intent = new Intent(getActivity().getApplicationContext(), DVBBroadcastReceiver.class);
                intent.putExtra("id", tick);
                intent.setAction("com.galvinix.dvbplayer.Alarms");
                intent.putExtra("type", 1);

                pi = PendingIntent.getBroadcast(getActivity().getApplicationContext(), (int)tick, intent, 0);
                timer_config.piEnd = pi;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC_WAKEUP, tick, pi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, tick, pi);
                }

                // The list dialog is found by its simple class name as tag, so its rows refresh
                // only if it was shown under that tag; if it is not showing, the refresh is
                // skipped.
                FragmentManager mgr = getActivity().getSupportFragmentManager();
                Fragment f = mgr.findFragmentByTag(DialogTimerList.class.getSimpleName());
                if (f != null) {
                    ((DialogTimerList) f).update();
                }
                dismiss();
            }
        });

        // Pickers are searched after all listeners are set. get(0) and get(1) assume that the
        // platform picker layouts hold at least one and two inner spinners, otherwise these calls
        // throw.
        List<NumberPicker> dateStartPickers = findNumberPicker(dpStart);
        List<NumberPicker> timeStartPickers = findNumberPicker(tpStart);
        List<NumberPicker> dateEndPickers = findNumberPicker(dpEnd);
        List<NumberPicker> timeEndPickers = findNumberPicker(tpEnd);

        npDateStart = dateStartPickers.get(0);
        npTimeStart = timeStartPickers.get(1);
        npDateEnd = dateEndPickers.get(0);
        npTimeEnd = timeEndPickers.get(1);


        // D-pad loop on key down: OK right goes to the start date spinner, start time right goes
        // to end date, end time right returns to OK, and left keys walk the loop backwards.
        // Returning true consumes the key, and other keys fall through to default handling.
        npDateStart.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                Log.w(TAG, view.getId() + " onKey " + keyCode + " " + view.isFocused());
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    ibtnDone.requestFocus();
                    return true;
                }
                return false;
            }
        });

        npTimeStart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.w(TAG, view.getId() + " hasFocus " + hasFocus);
            }
        });

        npTimeStart.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                Log.w(TAG, view.getId() + " onKey " + keyCode + " " + view.isFocused() + " " + keyEvent.getAction());
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    npDateEnd.requestFocus();
                    return true;
                }
                return false;
            }
        });

        npDateEnd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                Log.w(TAG, view.getId() + " onKey " + keyCode + " " + view.isFocused());
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    npTimeStart.requestFocus();
                    return true;
                }
                return false;
            }
        });

        npTimeEnd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                Log.w(TAG, view.getId() + " onKey " + keyCode + " " + view.isFocused() + " " + keyEvent.getAction());
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    ibtnDone.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // OK joins the two ends of the loop: right goes to the start date spinner and left goes to
        // the end time spinner.
        ibtnDone.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    npDateStart.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    npTimeEnd.requestFocus();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog d = this.getDialog();
        if( d!=null )
        {
            // Width is a fraction of the screen width taken from the resource the list dialog also
            // uses, and height wraps the content; for example, a fraction of 0.5 on a 1920-px
            // display gives 960 px. This runs in onStart because the dialog window exists by then.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float fv = getResources().getFraction(R.fraction.timerListDialogWidth, 1, 1);
            int width = (int) (metrics.widthPixels * fv);
            d.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Depth-first search over direct children, collecting NumberPickers in child order. The first
     * LinearLayout child whose subtree holds any picker returns that subtree's list at once, which
     * drops pickers already collected at this level. Other children, including other ViewGroups,
     * are not searched, and null yields an empty list.
     */
    List<NumberPicker> findNumberPicker(ViewGroup viewGroup)
    {
        List<NumberPicker> npl = new ArrayList<>();
        if (viewGroup == null)
            return npl;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof NumberPicker)
            {
                NumberPicker np = (NumberPicker) child;
                npl.add(np);
                Log.w(TAG, "" + np.getId() + " i " + i + " " + np.getValue() + " " + np.getNextFocusRightId());
            } else if( child instanceof LinearLayout )
            {
                Log.e(TAG, "child instanceof LinearLayout");
                List<NumberPicker> sub = findNumberPicker((ViewGroup) child);
                if( sub.size() > 0 )
                    return sub;
            }
            else
                Log.w(TAG, child.getClass().getSimpleName());
        }
        return npl;
    }
}
