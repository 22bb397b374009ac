/*
 * Shows a playback bar for the current channel, with its title, total and elapsed time, a seek
 * bar, the track format and a play/pause button, all read from or sent to the hosting
 * ActivityDesktop. The host calls updateProgress with the elapsed milliseconds and a 0–1 fraction.
 * The fragment keeps these values in fields so that onCreateView can restore them if the view is
 * built later, and it writes to the views only while they exist. While the user drags the seek
 * bar, isTracking stops updateProgress from moving the thumb, and releasing the bar sends its
 * fraction to playerSeek.
 */
package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class FragmentPlayBar extends Fragment{
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Elapsed playback time in milliseconds, from the latest updateProgress call.
     */
    private long timeCurrent = 0;
    /**
     * Total duration in milliseconds. It is read once in onCreateView and also decides the time
     * format used in updateProgress.
     */
    private long timeTotal = 0;
    /**
     * Seek bar progress, stored as the 0–1 fraction scaled by 10000, so 0.25 becomes 2500.
     */
    private int playPosition = 0;
    /**
     * True from the moment a drag starts until it is released, so that incoming progress does not
     * fight the user's finger.
     */
    private boolean isTracking = false;

    TextView txtTimeCurrent = null;
    SeekBar sbSeekBar = null;
    ImageButton ibtnCtrl = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.content_playbar, container, false);

        //title
        TextView txtTitle = mainView.findViewById(R.id.idPlayBarTitle);
        txtTitle.setText(DVBApp.app.currentChannelName);

        //total time
        timeTotal = ((ActivityDesktop)getActivity()).getCurrentMediaDuration();
        String strFormat = "mm:ss";
        // 3600000 ms is one hour. A total of 5400000 ms formats as "01:30:00", while 2700000 ms
        // formats as "45:00".
        if(timeTotal>=3600000)
            strFormat = "HH:mm:ss";
        SimpleDateFormat df=new SimpleDateFormat(strFormat);
        // Formatting in GMT treats the milliseconds as a plain duration, so the device's zone
        // offset is not added to the hours.
        df.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String timeText=df.format(timeTotal);

        TextView txtTimeTotal = mainView.findViewById(R.id.idPlayBarTimeTotal);
        txtTimeTotal.setText(timeText);

        //current time
        txtTimeCurrent = mainView.findViewById(R.id.idPlayBarTimeCurrent);
        timeText=df.format(timeCurrent);
        txtTimeCurrent.setText(timeText);

        //seekbar
        sbSeekBar = mainView.findViewById(R.id.idPlayBarSeek);
        sbSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((ActivityDesktop)FragmentPlayBar.this.getActivity()).
                        playerSeek(seekBar.getProgress()/10000f);
                // Cleared after the seek is sent so that the next updateProgress moves the thumb
                // again.
                isTracking = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
        // Restores the last position kept by updateProgress, because the view may be created after
        // updates have arrived.
        sbSeekBar.setProgress(playPosition);

        //av format
        TextView txtFormat = mainView.findViewById(R.id.idPlayBarAVFormat);
        String format = ((ActivityDesktop)getActivity()).getCurrentTrackFormat();
        txtFormat.setText(format);

        //play control
        ibtnCtrl = mainView.findViewById(R.id.idPlayBarControl);
        ibtnCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows the action the next tap will take: pause while playing, play
                // while paused.
                if(((ActivityDesktop)FragmentPlayBar.this.getActivity()).isPlaying()){
                    ((ActivityDesktop)FragmentPlayBar.this.getActivity()).playerPause();
                    ibtnCtrl.setImageResource(R.drawable.ic_play);
                }else {
                    ((ActivityDesktop)FragmentPlayBar.this.getActivity()).playerPlay();
                    ibtnCtrl.setImageResource(R.drawable.ic_pause);
                }
            }
        });
        // Sets the initial icon from the player's current state, because the click handler only
        // changes it after a tap.
        if(((ActivityDesktop)getActivity()).isPlaying())
            ibtnCtrl.setImageResource(R.drawable.ic_pause);
        else
            ibtnCtrl.setImageResource(R.drawable.ic_play);

        return mainView;
    }

    @Override
    public void onDestroy() {
        // Nulling these makes later updateProgress calls skip the views of a destroyed fragment.
        sbSeekBar = null;
        txtTimeCurrent = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Log.w(TAG,"enter "+enter);

        if (enter){
            return AnimationUtils.loadAnimation(getActivity(), R.anim.anim_enter_bottom);
        }else{
            return AnimationUtils.loadAnimation(getActivity(), R.anim.anim_leave_bottom);
        }
    }

    /**
     * Called by the player's once-a-second poll with elapsed ms and a 0–1 fraction. It updates the
     * fields even when no view exists.
     */
    public void updateProgress(long curTime,float position){
        timeCurrent = curTime;
        // A zero fraction, which the poll sends when the duration is not positive, leaves the
        // stored play record unchanged.
        if(position!=0)
            DVBApp.app.updatePlayRecord(DVBApp.app.currentChannelURL,position);
        if(txtTimeCurrent!=null) {
            String strFormat = "mm:ss";
            // The format follows the total, not the elapsed time, so 10 minutes into a two-hour
            // stream shows "00:10:00".
            if(timeTotal>=3600000)
                strFormat = "HH:mm:ss";
            SimpleDateFormat df = new SimpleDateFormat(strFormat);
            df.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
            String timeText = df.format(timeCurrent);
            txtTimeCurrent.setText(timeText);
        }
        // While dragging, the label still advances but the stored position and thumb stay where
        // the user holds them.
        if(isTracking) return;
        // For example, a fraction of 0.4 becomes progress 4000.
        playPosition = (int)(position*10000f);
        if(sbSeekBar!=null)
            sbSeekBar.setProgress(playPosition);
    }
}
