/*
 * Runs only as a started service. onStartCommand posts the foreground notification and runs
 * checkTask, which then repeats every CHECK_MS on the main looper. Each check uses the radioPlay
 * flag, DVBApp.app.mMediaPlayer and the enabled timers to decide whether to stop. It holds a
 * partial wake lock only while radio plays or mMediaPlayer is set, and onDestroy undoes both.
 */
package com.galvinix.dvbplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

/**
 * Foreground service that keeps the process (and, while something runs, the CPU) alive when
 * ActivityDesktop is away: "radioPlay" while a radio channel keeps playing, "timerRecord" while
 * timer recordings are pending or running. The activity stops it on return; a timerRecord
 * service also stops itself once no timer is enabled and no recording runs.
 */
public class DVBService extends Service {
    private static final String TAG = "DVBService";
    private static final String CHANNEL_ID = "2";
    private static final int NOTIFY_ID = 1;
    private static final int CHECK_MS = 10000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the latest start intent, so a later timerRecord start clears it.
     */
    private boolean radioPlay = false;
    private PowerManager.WakeLock wakeLock = null;

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            boolean recording = DVBApp.app.mMediaPlayer != null;
            // A radioPlay service never stops here; only a timerRecord one ends once there is
            // nothing left to wait for.
            if (!radioPlay && !recording && !DVBBroadcastReceiver.haveTimeConfigEnable()) {
                Log.w(TAG, "no timer left, stop");
                stopSelf();
                return;
            }
            // Pending timers alone keep the service alive but not the CPU; the lock is taken again
            // once mMediaPlayer is set.
            keepAwake(radioPlay || recording);
            handler.postDelayed(this, CHECK_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action counts as a timerRecord start.
        radioPlay = intent != null && "radioPlay".equals(intent.getAction());
        Log.w(TAG, "start " + (intent == null ? null : intent.getAction()));
        String text = radioPlay ? DVBApp.app.currentChannelName : getString(R.string.strRecord);
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_logo);
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; creating one with an existing id updates that
            // channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder.setChannelId(CHANNEL_ID);
        }
        startForeground(NOTIFY_ID, builder.build());
        // Dropping any pending check first keeps a single chain of checks when the service is
        // started again; the immediate run may stop it at once.
        handler.removeCallbacks(checkTask);
        checkTask.run();
        // The system does not restart the service after the process is killed.
        return START_NOT_STICKY;
    }

    private void keepAwake(boolean on) {
        if (on && wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dvbplayer:service");
            wakeLock.acquire();
        } else if (!on && wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkTask);
        keepAwake(false);
        stopForeground(true);
        super.onDestroy();
    }
}
