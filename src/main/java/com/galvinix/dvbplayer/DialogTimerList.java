/*
 * Shows the current channel's recording timers as four fixed rows under a header, each row with a
 * numbered enable checkbox and the start and end date and time. timerList is rebuilt in
 * onCreateView from the app-wide recordTimerList: it keeps entries whose url equals the current
 * channel URL and pads with blank configs up to four. A long press, or a TV click on a disabled
 * row, opens DialogTimerConfig on that same config object, and that dialog calls update() to
 * redraw. Toggling a checkbox cancels or reschedules the alarms held in the config's
 * PendingIntents, after the same checks the config dialog uses.
 */
package com.galvinix.dvbplayer;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DialogTimerList extends DialogFragment
{
    private final String TAG = this.getClass().getSimpleName();
    ListView lv = null;
    TimerListAdapter adapter = null;

    /**
     * One timer: start, end, piStart and piEnd stay null until the config dialog saves it, and id
     * is 0 until then and equals the start time in milliseconds afterwards. enable tells whether
     * alarms are currently registered.
     */
    public static class Timer_Config
    {
        public Calendar  start;
        public Calendar end;
        public boolean enable;
        public long id;
        public String name;
        public String url;
        public PendingIntent piStart;
        public PendingIntent piEnd;
    };

    /**
     * Row data for the adapter; indexes 0 to 3 map to list positions 1 to 4, because the header
     * takes position 0.
     */
    public List<DialogTimerList.Timer_Config> timerList = new ArrayList<>(4);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.content_timer_list, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unlike the config dialog, touching outside closes this list.
        getDialog().setCanceledOnTouchOutside(true);
        int n = 0;
        for (int i =0; i < DVBApp.app.recordTimerList.size(); i++)
        {
            Timer_Config tc = DVBApp.app.recordTimerList.get(i);
            Log.w(TAG, DVBApp.app.currentChannelURL + " " + tc.url);
            // Only timers for the current channel are taken; more than four matches stay in
            // timerList, but getCount shows only the first four.
            if( DVBApp.app.currentChannelURL.equals(tc.url))
            {
                timerList.add(tc);
                n++;
            }
        }
        // Blank configs fill the rows up to four so getItem never runs past the end of the list;
        // with four or more matches, none are added.
        for (int i=n; i < 4; i++)
        {
            Timer_Config tc = new Timer_Config();
            timerList.add(tc);
        }

        lv = view.findViewById(R.id.idTimerList);

        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        View vHeader = inflater1.inflate(R.layout.item_timer_header, lv, false);
        // The header becomes position 0, so each row listener subtracts 1 to reach the adapter
        // index, and setSelection(1) lands on the first timer row.
        lv.addHeaderView(vHeader);

        adapter = new TimerListAdapter();
        lv.setAdapter(adapter);
        lv.setSelection(1);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                Log.w(TAG, "position " + i);
                if( i == 0 )//head
                    return true;
                // The config dialog gets the row's own object, so whatever it saves appears here
                // after update().
                DialogTimerConfig dtc = new DialogTimerConfig();
                dtc.setTimerInfo(adapter.getItem(i-1));

                dtc.show(getActivity().getSupportFragmentManager(), dtc.getClass().getSimpleName());
                return true;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // On TV a click on an enabled row toggles its checkbox, which runs the disable
                // path in the adapter; a click on a disabled row opens the editor.
                if( DVBApp.app.isTV )
                {
                    Log.w(TAG, "position " + i);
                    if( i == 0 )//head
                        return;
                    if( adapter.getItem(i - 1).enable )
                    {
                        ((CheckBox) view.findViewById(R.id.timerSelect)).performClick();
                    }
                    else {
                        DialogTimerConfig dtc = new DialogTimerConfig();
                        dtc.setTimerInfo(adapter.getItem(i - 1));

                        dtc.show(getActivity().getSupportFragmentManager(), dtc.getClass().getSimpleName());
                    }
                }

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
            DisplayMetrics metrics = new DisplayMetrics();

            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float fv = getResources().getFraction(R.fraction.timerListDialogWidth, 1, 1);
            int width = (int) (metrics.widthPixels * fv);
            d.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onPause()
    {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+Thread.currentThread().getStackTrace()[2].getLineNumber());
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+Thread.currentThread().getStackTrace()[2].getLineNumber());
        super.onResume();
    }

    public void update()
    {
        // The adapter rereads the same objects the config dialog wrote into, so nothing needs
        // reloading.
        adapter.notifyDataSetChanged();
    }

    class TimerListAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            // Fixed row count; onCreateView guarantees that timerList holds at least four entries.
            return 4;
        }

        @Override
        public Timer_Config getItem(int i)
        {
            return timerList.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // A recycled row already carries its ViewHolder as its tag; a fresh row gets one from
            // the ViewHolder constructor.
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.item_timer, null);
                new ViewHolder(view);
            }
            ViewHolder vh = (ViewHolder)view.getTag();
            Timer_Config tc =getItem(i);

            // Dashes fill a column when the row has no start or end time.
            String startDate="---- -- -- -- --";
            String durationTime = "---- -- -- -- --";

            long tick;
            if(tc.start != null)
            {
                tick= tc.start.getTimeInMillis();
                // Locale date format followed by a 24-hour time; the second column formats the end
                // time the same way.
                startDate = SimpleDateFormat.getDateInstance().format(tick) + new SimpleDateFormat(" HH:mm").format(tick);
            }
            if(tc.end != null)
            {
                tick = tc.end.getTimeInMillis();
                durationTime = SimpleDateFormat.getDateInstance().format(tick) + new SimpleDateFormat(" HH:mm").format(tick);
            }

            vh.startTime.setText(startDate);
            vh.durationTime.setText(durationTime);
            vh.enableTimer.setText(String.format(Locale.US, "%d", i+1));
            // The listener reads the row index back from this tag to find its config.
            vh.enableTimer.setTag(i);

            vh.enableTimer.setOnCheckedChangeListener(null); //reset before modify checked states
            vh.enableTimer.setChecked(tc.enable);
            vh.enableTimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    Log.w(TAG, "" + compoundButton.getContentDescription() + " " + isChecked + " tag " + compoundButton.getTag());
                    int i =  (int)compoundButton.getTag();
                    Timer_Config t = getItem(i);
                    AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    if( am == null ) {
                        Toast.makeText(getActivity(), R.string.strUnsupport, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Unchecking cancels both stored alarms if they were set; the entry stays in
                    // recordTimerList with enable false.
                    if( !isChecked ) // disable
                    {
                        if( t.enable ) {
                            am.cancel(t.piStart);
                            am.cancel(t.piEnd);
                        }
                    }
                    else
                    {
                        // Checks match the config dialog. On failure, setChecked(false) re-enters
                        // this listener with isChecked false; t.enable is still false there, so nothing is
                        // cancelled.
                        if( t.enable )
                            ;//do nothing;
                        else {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(System.currentTimeMillis());
                            // A blank row has no times to schedule, so the check is undone and a
                            // message is shown.
                            if( t.start == null || t.end == null)
                            {
                                isChecked = false;
                                compoundButton.setChecked(isChecked);
                                Toast.makeText(getActivity(), R.string.strTimeExpired, Toast.LENGTH_LONG).show();
                                return;
                            }
                            long delta = t.start.getTimeInMillis() - cal.getTimeInMillis();
                            if( delta < 60000)
                            {
                                isChecked = false;
                                compoundButton.setChecked(isChecked);
                                Toast.makeText(getActivity(), R.string.strTimeExpired, Toast.LENGTH_LONG).show();
                                return;
                            }
                            if( (t.end.getTimeInMillis() - t.start.getTimeInMillis()) < 120_000)
                            {
                                isChecked = false;
                                compoundButton.setChecked(isChecked);
                                Toast.makeText(getActivity(), R.string.strTimeTooShort, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Re-enabling reuses the PendingIntents built when the timer was
                            // saved, so the alarms keep the extras from that save.
                            long tick = t.start.getTimeInMillis();
                                Log.e(TAG, "tick " + tick);
                            t.enable = true;
                            // A config with id 0 was never added to recordTimerList, so it is
                            // added here before id takes the start time.
                            if( t.id == 0)
                                DVBApp.app.recordTimerList.add(t);
                            t.id = tick;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                am.setExact(AlarmManager.RTC_WAKEUP, tick, t.piStart);
                            } else {
                                am.set(AlarmManager.RTC_WAKEUP, tick, t.piStart);
                            }

                            tick = t.end.getTimeInMillis();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                am.setExact(AlarmManager.RTC_WAKEUP, tick, t.piEnd);
                            } else {
                                am.set(AlarmManager.RTC_WAKEUP, tick, t.piEnd);
                            }
                        }
                    }
                    // Stores the final state on both paths; the early returns skip this line, but
                    // their nested setChecked(false) call has already stored false.
                    t.enable = isChecked;
                }
            });
            return view;
        }

        /**
         * Caches the row's checkbox and two time fields and attaches itself to the row as its tag.
         */
        class ViewHolder{
            CheckBox enableTimer;
            TextView startTime;
            TextView durationTime;
            ViewHolder(View convertView) {
                enableTimer = convertView.findViewById(R.id.timerSelect);
                startTime = convertView.findViewById(R.id.timer_start);
                durationTime = convertView.findViewById(R.id.timer_duration);

                convertView.setTag(this);
            }
        }
    }
}
