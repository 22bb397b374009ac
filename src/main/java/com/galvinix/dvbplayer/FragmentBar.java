/*
 * Shows a bottom bar for the current channel: its number and name, satellite, transponder and PID
 * text read from the channel URL's query parameters, signal and quality bars, a network-type icon
 * and a download speed readout. onCreateView fills the views from DVBApp.app state, and
 * updateStatus and updateNetSpeed refresh the bars and the speed text later. While the fragment is
 * resumed, a Timer samples received bytes once a second and posts the speed to the host
 * ActivityDesktop's handler. onPause and onDestroy cancel the timer.
 */
package com.galvinix.dvbplayer;

import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentBar extends Fragment {
	private final String	TAG = this.getClass().getSimpleName();

	private TextView txtTitle, txtSatName, txtTpInfo, txtAVFormat, txtPidInfo, txtStrengthVal, txtQualityVal;
	private ProgressBar pbSignal, pbQuality;
	private ProgressBar pbWifi;
    private TextView txtNetSpeed;		    //网速
    private TextView txtNetType;            //网络类型，wifi or cable
    private ImageView imgNetType;

    /**
     * The timer and task are created together in startUpdateNetSpeed and cleared together in
     * stopUpdateNetSpeed. A non-null timer means sampling is running.
     */
    private Timer timer_net_speed = null ;
    private TimerTask task_net_speed = null ;
    /**
     * These hold the previous sample between ticks, in KB and epoch milliseconds. Only the timer
     * thread writes them, and they are not reset when sampling restarts.
     */
    private long lastTotalRxBytes = 0 ;
    private long lastTimeStamp = 0 ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// An out-of-range channel index yields no view, so every view field stays null.
		// updateStatus and updateNetSpeed check for null for that reason.
		if (DVBApp.app.currentChannelNum < 0 || DVBApp.app.currentChannelNum >= DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaCount())
			return null;
		View view = inflater.inflate(R.layout.content_bar, container, false);
		txtTitle = view.findViewById(R.id.idBarTitle);
		txtTitle.setText(String.format(Locale.US, "%04d  %s", DVBApp.app.currentChannelNum + 1, DVBApp.app.currentChannelName));
		txtSatName = view.findViewById(R.id.idBarSatName);
		txtTpInfo = view.findViewById(R.id.idBarTpInfo);
		txtPidInfo = view.findViewById(R.id.idBarPidInfo);
		String uri = DVBApp.app.currentChannelURL;
        if (uri.length() > 0) {
        	int p1, p2, p3;
        	String sub;

        	// Each value is cut between its key and the next '&'. For "sat=12&freq=...", p1 points
        	// at "sat=" and substring(p1 + 4, p2) gives "12".
        	p1 = uri.indexOf("sat=");
        	p2 = uri.indexOf('&', p1);
        	Log.w(TAG, "p1 " + p1 + " p2 " + p2);
        	if (p1 != -1) {
        		sub = uri.substring(p1 + 4, p2);
            	Log.w(TAG, sub);
            	DVBApp.SatInfo satInfo = DVBApp.app.findSatInfoById(Long.parseLong(sub));
            	if (satInfo != null) {
            		txtSatName.setText(satInfo.name + " " + satInfo.getLongitude() + satInfo.getDirection());
            	}
        	}

        	p1 = uri.indexOf("freq=");
        	p2 = uri.indexOf('&', p1);
        	Log.w(TAG, "p1 " + p1 + " p2 " + p2);
        	String freq = "", pol = "", sr = "";
        	if (p1 != -1)
        	{
                freq = uri.substring(p1 + 5, p2);
                Log.w(TAG, freq);

                // Symbol rate and polarisation are read only when a frequency is present. For
                // "freq=11747&sr=27500&pol=h&" the text is "11747/H/27500".
                p1 = uri.indexOf("sr=");
                p2 = uri.indexOf('&', p1);
                Log.w(TAG, "p1 " + p1 + " p2 " + p2);
                sr = uri.substring(p1 + 3, p2);
                Log.w(TAG, sr);

                p1 = uri.indexOf("pol=");
                p2 = uri.indexOf('&', p1);
                Log.w(TAG, "p1 " + p1 + " p2 " + p2);
                pol = uri.substring(p1 + 4, p2);
                Log.w(TAG, pol);

                txtTpInfo.setText(String.format(Locale.US, "%s/%s/%s", freq, pol.toUpperCase(), sr));
        	}

        	String vpid = "", apid = "", sid = "";
        	p1 = uri.indexOf("vpid=");
            p2 = uri.indexOf('&', p1);
            Log.w(TAG, "p1 " + p1 + " p2 " + p2);
            if (p1 != -1)
            {
                vpid = uri.substring(p1 + 5, p2);
                Log.w(TAG, vpid);

                p1 = uri.indexOf("apid=");
                p2 = uri.indexOf('&', p1);
                Log.w(TAG, "p1 " + p1 + " p2 " + p2);
                // apid can be the last parameter with no '&' after it, so in that case it runs to
                // the end of the string.
                if (p2 == -1)
                    apid = uri.substring(p1 + 5);
                else
                    apid = uri.substring(p1 + 5, p2);
                Log.w(TAG, apid);

                p1 = uri.indexOf("sid=");
                p2 = uri.indexOf('&', p1);
                Log.w(TAG, "p1 " + p1 + " p2 " + p2);
                sid = uri.substring(p1 + 4, p2);
                Log.w(TAG, sid);

                txtPidInfo.setText(String.format(Locale.US, "PID V%s/A%s/S%s", vpid, apid, sid));
            }
        }
        txtAVFormat = view.findViewById(R.id.idBarAVFormat);
        pbSignal = view.findViewById(R.id.idBarSignalBar);
        pbQuality = view.findViewById(R.id.idBarQualityBar);
        pbWifi = view.findViewById(R.id.idBarWifiBar);
        // The network bar is always drawn full and gray. Only the icon and text next to it vary.
        pbWifi.setProgress(100);
        pbWifi.setProgressDrawable(getResources().getDrawable(R.drawable.pb_gray2));
		txtNetSpeed = view.findViewById(R.id.idBarNetSpeed);
        txtStrengthVal = view.findViewById(R.id.idBarStrengthVal);
        txtQualityVal = view.findViewById(R.id.idBarQualityVal);
        txtAVFormat = view.findViewById(R.id.idBarAVFormat);
        txtAVFormat.setText(((ActivityDesktop)getActivity()).getCurrentTrackFormat());
        txtNetType = view.findViewById(R.id.idBarWifiTxt);
        imgNetType = view.findViewById(R.id.idBarNetType);
        // 0 shows the wifi icon and 1 the cable icon. Any other value clears the icon and posts
        // MSG_WIFI_STATUS to the message manager.
        if (DVBApp.app.boxNetType == 0) {
            imgNetType.setImageResource(R.drawable.ic_wifi);
        } else if (DVBApp.app.boxNetType == 1) {
            imgNetType.setImageResource(R.drawable.ic_cable);
        } else {
            imgNetType.setImageDrawable(null);
            SatMsg sMsg = new SatMsg(SatMsg.MSG_WIFI_STATUS);
            DVBApp.app.satMsgManager.postMsg(0, sMsg);//发送消息
        }
        // In WAN/LAN mode the lock, strength and quality already stored by the app are shown.
        // Otherwise zeros give gray bars and "0%".
        if (DVBApp.app.wanLanMode)
        {
            updateStatus(DVBApp.app.stbStatusLock, DVBApp.app.stbStatusStrength, DVBApp.app.stbStatusQuality);
        }
        else
        {
            updateStatus(0, 0, 0);
        }

		return view;
	}

	@Override
	public void onDestroy() {
		stopUpdateNetSpeed();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Sampling runs only between onResume and onPause. stopUpdateNetSpeed is also called from
		// onDestroy, and it does nothing once the timer is null.
		stopUpdateNetSpeed();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		startUpdateNetSpeed();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// enter picks the slide-in animation from the bottom and leaving picks the slide-out one.
		// transit and nextAnim are not used.
		Animation anim = null;
		Log.w(TAG, "enter " + enter);

		if (enter) {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_enter_bottom);
		} else {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_leave_bottom);
		}

		return anim;
	}

	public void updateStatus(int bLock, int nStrength, int nQuality)
	{
		// The bars are null until onCreateView has inflated the layout, and also when it returned
		// null, so early calls do nothing.
		if (pbSignal == null || pbQuality == null)
			return;
    	// Any nonzero lock value gives green signal and yellow quality bars, and zero gives gray
    	// ones. Strength and quality go straight into progress and text, so 72 shows as a bar at
    	// 72 and "72%".
    	if (bLock != 0) {
			pbSignal.setProgressDrawable(getResources().getDrawable(R.drawable.pb_green2));
			pbQuality.setProgressDrawable(getResources().getDrawable(R.drawable.pb_yellow2));
    	} else {
			pbSignal.setProgressDrawable(getResources().getDrawable(R.drawable.pb_gray2));
			pbQuality.setProgressDrawable(getResources().getDrawable(R.drawable.pb_gray2));
    	}
		pbSignal.setProgress(nStrength);
		pbQuality.setProgress(nQuality);

		txtStrengthVal.setText(String.format(Locale.US, "%d%%", nStrength));
		txtQualityVal.setText(String.format(Locale.US, "%d%%", nQuality));
	}

    public void updateNetSpeed(long nSpeed)
    {
        if (txtNetSpeed != null)
        {
        	// nSpeed is shown as it is, with no unit conversion: 1024 shows as "1024 KB/s".
        	txtNetSpeed.setText(String.format(Locale.US, "%d KB/s", nSpeed));
        }
    }

    /**
     * 每秒读取一次网速
     */
    void startUpdateNetSpeed()
    {
        // Returning here keeps a second resume from starting a second timer.
        if (timer_net_speed != null)
            return ;

        try {
        	timer_net_speed = new Timer() ;
            task_net_speed = new TimerTask() {
                @Override
                public void run() {
                    long tmpTotalRxBytes = 0;
                    // The per-uid query only checks whether traffic stats are supported. The
                    // figure actually sampled is the device-wide total across all apps, in KB.
                    if (TrafficStats.getUidRxBytes(Process.myUid()) == TrafficStats.UNSUPPORTED) {
                        tmpTotalRxBytes = 0;
                    } else {
                        tmpTotalRxBytes = TrafficStats.getTotalRxBytes() / 1024; // 除以 1024 得到 KB
                    }
                    long tmpTimeStamp = System.currentTimeMillis();
                    // Speed is the KB delta scaled to one second. For 2048 KB, then 3072 KB 1000
                    // ms later, the result is (1024 * 1000) / 1000 = 1024 KB/s. On the first tick
                    // lastTimeStamp is 0, so the divisor is the whole epoch time and the value
                    // comes out near zero.
                    long speed = (tmpTotalRxBytes - lastTotalRxBytes) * 1000 / (tmpTimeStamp - lastTimeStamp);

                    lastTimeStamp = tmpTimeStamp;
                    lastTotalRxBytes = tmpTotalRxBytes;
                    // This runs on the Timer thread, so the value goes to the activity's handler
                    // as WM_UPDATE_NET_SPEED with the speed boxed as a Long.
                    Message msg_speed = new Message();
                    msg_speed.what = DVBApp.WM_UPDATE_NET_SPEED;
                    msg_speed.obj = speed;

                    // getActivity returns null once the fragment is detached. The cast or the send
                    // then throws, and the catch drops that tick.
                    try {
                        ActivityDesktop a = (ActivityDesktop) getActivity();
                        a.msgHandler.sendMessage(msg_speed);
                    } catch (Exception e) {
                    }
                }
            };
            //每秒检测一次
            timer_net_speed.schedule(task_net_speed, 0 , 1000);
        }
        catch (IllegalStateException e) {
            // Timer.schedule throws IllegalStateException when the timer or task has already been
            // cancelled. In that case only a log line is written.
            Log.e(TAG, "timer error");
        }
    }

    void stopUpdateNetSpeed()
    {
        if (timer_net_speed != null)
        {
            // Cancelling the timer stops future runs, and setting both fields to null lets the
            // next startUpdateNetSpeed build a fresh timer and task. A cancelled TimerTask cannot
            // be scheduled again.
            timer_net_speed.cancel();
            timer_net_speed = null;
        }

        if (task_net_speed != null)
        {
            task_net_speed.cancel();
            task_net_speed = null;
        }
    }
}
