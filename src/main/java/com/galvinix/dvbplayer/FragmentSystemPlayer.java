/*
 * Plays a channel URL through Android's MediaPlayer onto a SurfaceView, with a second overlay
 * surface that shows a radio background for URLs containing "vpid=0". The host calls playChannel
 * or sets resumePlayUrl. onResume builds a fresh player with its listeners and replays the URL,
 * onPause stops and resets it, and onDestroy releases it, except that "vpid=0" URLs keep playing
 * through pause and resume. playChannel and tryGetSignal start two timers: a one-shot status
 * refresh, and a once-a-second poll that requests signal values and, for VOD channels, pushes the
 * position to the host's play bar on the UI thread.
 */
package com.galvinix.dvbplayer;

import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class FragmentSystemPlayer extends Fragment {
    private final String TAG = this.getClass().getSimpleName();

    private ConstraintLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface = null;
    private SurfaceView mSubtitlesSurface = null;

    /**
     * Null until the first onResume. stop, playerSeek, playerPlay and the other control methods
     * use it without a null check, so they need onResume to have run.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Last URL passed to playChannel. onResume replays it, and it is public so the host can set it
     * before the fragment resumes.
     */
    public String resumePlayUrl=null;

    /**
     * A non-null timer means the poll is running. tryGetSignal returns early while it is set, so
     * only one poll runs at a time.
     */
    private Timer timer_signal = null;
    private TimerTask task_signal = null;

    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    private static int CURRENT_SIZE = SURFACE_FILL;

    private static final boolean ENABLE_SUBTITLES = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.content_player, container, false);

        mSubtitlesSurface = mainView.findViewById(R.id.subtitles_stub);

        mVideoSurfaceFrame = mainView.findViewById(R.id.video_surface_frames);
        mVideoSurface = mainView.findViewById(R.id.video_surface_view);

        // The overlay sits above the video surface and is transparent, so only its background,
        // either the radio image or a transparent colour, covers the video.
        mSubtitlesSurface.setZOrderMediaOverlay(true);
        mSubtitlesSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);

Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());
Log.w(TAG,"getActivity "+getActivity());

        return mainView;
    }

    @Override
    public void onDestroyView() {
Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());

        super.onDestroyView();
    }

    @Override
    public void onResume() {
Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());
        super.onResume();
Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());


        // A "vpid=0" stream still playing from before the pause keeps its player, and only the
        // poll is restarted.
        if(resumePlayUrl!=null && resumePlayUrl.contains("vpid=0")){

            if(mediaPlayer!=null && mediaPlayer.isPlaying()){
                tryGetSignal();
                return;
            }
        }

        // A new player is built on every other resume, and the one it replaces is released. Its
        // listeners must be set before playChannel prepares it.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the asynchronous prepare completes, and the lock
                // status shown by playChannel is hidden.
                mp.start();
                ((ActivityDesktop)getActivity()).showLockStatus(false);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());
                // Returning false leaves the error unhandled, which makes MediaPlayer call the
                // completion listener as well.
                return false;
            }
        });

        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber() + " "+percent);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        });

        // With no URL stored, the new player stays idle until playChannel is called.
        if(resumePlayUrl!=null) {
            this.playChannel(resumePlayUrl);
            tryGetSignal();
        }
    }

    @Override
    public void onPause() {
Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (mediaPlayer != null) {
Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());
            // A "vpid=0" stream keeps playing while paused. Other streams are stopped and reset to
            // idle, and onResume will replace the player.
            if (resumePlayUrl != null && resumePlayUrl.contains("vpid=0")) {
Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());
            } else {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        }
        // The poll stops in both cases. For a "vpid=0" stream it is restarted by the early branch
        // in onResume.
        stopGetSignal();
        super.onPause();
    }

    @Override
    public void onDestroy() {
Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());
        // A radio player kept running through onPause ends with the fragment.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onDestroy();
    }

    public void playChannel(String ch){
        try {
            // Stored first, so a later onResume replays this URL even if the rest of this call
            // fails.
            resumePlayUrl=ch;

            if(ch!=null && ch.contains("vpid=0")){
                mSubtitlesSurface.setBackgroundResource(R.drawable.ic_radio_bg);
            }else{
                mSubtitlesSurface.setBackgroundColor(getResources().getColor(R.color.colorTrans));
            }

            // stop is called only while playing. reset then returns the player to idle from any
            // state, which setDataSource requires.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setVolume(1f, 1f);

            // Satellite channels get the token list appended with "&", which assumes the URL
            // already has a query string.
            if(ch.startsWith("http://")){
                // Create a URI for the media to stream
                if(FragmentChannel.isSatChannel(ch))
                    ch+="&token="+DVBApp.app.getTokenList();

                Uri videoUri = Uri.parse(ch);

                mediaPlayer.setDataSource(getActivity().getApplicationContext(), videoUri);
            }else if(ch.startsWith("file://")){
                Log.w(TAG,""+ch.substring(7));
                Log.w(TAG,""+Uri.decode(ch.substring(7)));
                mediaPlayer.setDataSource(Uri.decode(ch.substring(7)));
            }else{
                // Any other scheme returns with the URL stored and the player reset, and nothing
                // plays.
                return;
            }

Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber()+ch);

            // The display is attached before preparing, so the first decoded frame goes to the
            // video surface.
            mediaPlayer.setDisplay(mVideoSurface.getHolder());

            ((ActivityDesktop)getActivity()).fragmentStatus.updateTitle(null);
            ((ActivityDesktop)getActivity()).fragmentStatus.pbLoadingEnable(true);
            ((ActivityDesktop)getActivity()).showLockStatus(true);
            ((ActivityDesktop)getActivity()).fragmentStatus.updateTxt(" ");

            // prepareAsync returns at once, and playback begins in onPrepared.
            mediaPlayer.prepareAsync();
            tryGetSignal();
        } catch (Exception e) {
            Log.w(TAG,e.toString());
            // play fail
        }
    }

    /**
     * Stops only the poll. Playback continues until stop or onPause.
     */
    public void stopChannel(){
        stopGetSignal();
    }

    public void stop() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    public boolean isPlaying() {
        boolean playing = (mediaPlayer!=null && mediaPlayer.isPlaying());
        // Reports playing whenever dlnaEnable is set, even with no local player.
        playing |= DVBApp.app.dlnaEnable;
        return playing;
    }

    /**
     * Returns a 0–1 fraction, so 30000 ms of 120000 gives 0.25. It returns 0 when the duration is
     * not positive.
     */
    public float getCurrentPosititon(){
        long dur = mediaPlayer.getDuration();
        if( dur > 0 ) {
            return ((float) mediaPlayer.getCurrentPosition())/(float)dur;
        }
        return 0;
    }

    public long getCurrentMediaDuration(){
        return mediaPlayer.getDuration();
    }

    public void playerSeek(float percent){
        // Scales the fraction back to milliseconds, so 0.5 of 120000 seeks to 60000.
        mediaPlayer.seekTo((int)(percent*mediaPlayer.getDuration()));
    }

    public void playerPlay() {
        mediaPlayer.start();
    }

    public void playerPause() {
        if(mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    public String getCurrentTrackFormat(){
        // Returns an empty string while paused or idle. Otherwise it returns "width*height", plus
        // "/MPEG" or "/H264" when a track matches, such as "1920*1080/H264".
        if(!mediaPlayer.isPlaying()) return "";
        MediaPlayer.TrackInfo[] track = mediaPlayer.getTrackInfo();
Log.w(TAG,"track cnt "+track.length);
        String format = "";
        for(int i=0;i<track.length;i++){
            String strFrm = track[i].toString();
Log.w(TAG,"format "+strFrm);
            // Matches by substring of the track's text form, and a later matching track overrides
            // an earlier one.
            if(strFrm.contains("video/mpeg2"))
                format = "MPEG";
            else if(strFrm.contains("video/avc"))
                format = "H264";
        }
        return mediaPlayer.getVideoWidth()+"*"+mediaPlayer.getVideoHeight()+
                (format.length()!=0?"/"+format:"")+
                "";
    }

    public void setCurrentAudioTrack(int pos){

    }

    public void setCurrentSubTTrack(int pos){

    }

    public int getAudioCount(){

        return 0;
    }

    public int getSubTCount(){

        return 0;
    }

    public DialogMediaTrack.TrackDescription[] getAudioTracks(){
        return null;
    }

    public int getCurrentAudioTracks(){
        return 0;
    }

    public DialogMediaTrack.TrackDescription[] getSubTTracks(){
        return null;
    }

    public int getCurrentSubTTrack(){
        return 0;
    }

    /**
     * Schedules a one-shot status refresh after 2500 ms. Outside wanLanMode, it also starts the
     * recurring poll if none is running.
     */
    void tryGetSignal(){
        try{
            (new Timer()).schedule(new TimerTask(){
                @Override
                public void run() {
                    // The stored lock, strength and quality are zeroed first, so they read zero
                    // until getStbStatus fills them.
                    DVBApp.app.stbStatusLock=0;
                    DVBApp.app.stbStatusStrength=0;
                    DVBApp.app.stbStatusQuality=0;
                    DVBApp.app.getStbStatus();
                }}, 2500);

            // In wanLanMode no poll starts, so neither signal requests nor play bar progress are
            // sent.
            if(!DVBApp.app.wanLanMode) {
                if (timer_signal != null) {
Log.e(TAG, "timer_signal!=null");
                    return;
                }

                timer_signal = new Timer();
                task_signal = new TimerTask() {
                    @Override
                    public void run() {
                        // The signal request is sent only after the client handshake. It is not
                        // resent, and its reply goes to the activity's msgHandler.
                        if (DVBApp.app.clientHandshaked) {
                            SatMsg satMsg = new SatMsg(SatMsg.MSG_GET_SIGNAL_VALUE);
                            satMsg.resend = false;
                            satMsg.msgHandler = ((ActivityDesktop) getActivity()).msgHandler;
                            DVBApp.app.satMsgManager.postMsg(0, satMsg);
                        }

                        try{
                            if(((ActivityDesktop) getActivity()).isPlayingVodChannel()){
                                // Timer tasks run on the timer's own thread, so the player reads
                                // and the play bar update are posted to the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        long duration = mediaPlayer.getDuration();
                                        long curPosition = mediaPlayer.getCurrentPosition();
                                        float curPos = 0;
                                        // A non-positive duration leaves curPos at 0, which
                                        // updateProgress takes as no play record update.
                                        if(duration>0) {
                                            curPos = (float) curPosition / (float) duration;
                                        }
                                        ((ActivityDesktop) getActivity()).fragmentPlayBar.updateProgress(mediaPlayer.getCurrentPosition(),
                                                    curPos);
                                    }
                                });

                            }
                        }catch(Exception e){
// Once the fragment is detached, getActivity returns null, and the resulting exception is logged
// here while the timer keeps running.
Log.e(TAG,e.toString());
                        }
                    }
                };
                // The first run comes after 1000 ms, then one run every 1000 ms.
                timer_signal.schedule(task_signal,1000,1000);
            }

        }catch(IllegalStateException e){
// Timer.schedule throws IllegalStateException when the timer or task has already been cancelled.
Log.e(TAG,"timer error");
        }
    }

    void stopGetSignal(){
Log.e(TAG,""+"stopGetSignal");
        // Both references are nulled so the next tryGetSignal can build a new poll. The one-shot
        // refresh is not cancelled here.
        if(timer_signal!=null){
            timer_signal.cancel();
            timer_signal = null;
        }
        if(task_signal != null){
            task_signal.cancel();
            task_signal = null;
        }
    }
}
