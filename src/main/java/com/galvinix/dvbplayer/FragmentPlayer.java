/*
 * Plays channels through a libVLC player inside a fragment and can copy the stream to a local HTTP
 * server, a recording file, a transcoded live push or a peer-to-peer source. playChannel stores
 * the target channel and starts a worker thread running playChannel_Ext, which waits on
 * chPlayStatus so that switches run one at a time, tears down the old media and builds a new Media
 * whose stream-output options depend on the channel type. The player's event listener then drives
 * the status overlay, the shared DVBApp.app.fddpServer fields, track selection, resume-seek and
 * deferred recording. onCreateView must run first because it creates mLibVLC and mMediaPlayer,
 * which onResume, onPause and every control method use; onResume attaches the surfaces and
 * replays, onPause stops and detaches, and updateVideoSurfaces sizes the surfaces from the layout
 * libVLC reports.
 */
package com.galvinix.dvbplayer;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class FragmentPlayer extends Fragment {
    private final String TAG = getClass().getSimpleName();

    private ConstraintLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface = null;
    private SurfaceView mSubtitlesSurface = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; the layout listener posts
     * surface updates through it.
     */
    private final Handler mHandler = new Handler();
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;

    /**
     * Layout modes read by changeMediaPlayerLayout and updateVideoSurfaces. Both recompute
     * CURRENT_SIZE from DVBApp.app.aspectRatioIdx before using it, so the stored value only
     * matters between those calls.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    private static final int SURFACE_16_10 = 6;
    /**
     * Static, so every instance of this fragment shares one current layout mode.
     */
    private static int CURRENT_SIZE = SURFACE_FILL;

    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    private Media mMedia = null;
    /**
     * Filled by onNewVideoLayout in onResume and zero until libVLC reports a layout.
     * updateVideoSurfaces treats a zero width or height product as "no size known" and hands
     * placement to changeMediaPlayerLayout.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;

    private String mMeidaTitle;
    /**
     * One-shot request read by onResume: when set, onResume plays this URL and then clears the
     * field.
     */
    public String resumePlayUrl = null;
    long bufferTick;
    /**
     * Last buffering percentage from a Buffering event, from 0 to 100.
     */
    float buffering;

    /**
     * Set by getCurrentTrackFormat and read by transcode_param, so they only reflect the stream if
     * the format was queried before a type 2 switch.
     */
    private boolean isVideoFormatH264 = false;
    private boolean isAudioFormatAAC = false;// for ffmpeg

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold the subtitles, frame and video surfaces looked up below, or the
        // following calls fail.
        View root = inflater.inflate(R.layout.content_player, container, false);

        mSubtitlesSurface = root.findViewById(R.id.subtitles_stub);
        // The subtitles surface is put in the media-overlay layer with a translucent format, so it
        // draws above the video surface without hiding it.
        mSubtitlesSurface.setZOrderMediaOverlay(true);
        mSubtitlesSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        mVideoSurfaceFrame = root.findViewById(R.id.video_surface_frames);
        mVideoSurface = root.findViewById(R.id.video_surface_view);

        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        ArrayList<String> options = new ArrayList<>();
        // Caching values are in milliseconds; android_display is the video output, with none as
        // the fallback.
        options.add("--network-caching=4000");
        options.add("--sout-mux-caching=4000");
        options.add("--vout=android_display,none");

        // Each fragment view owns its own LibVLC instance and player, and onDestroyView releases
        // both.
        mLibVLC = new LibVLC(getActivity(), options);
        mLibVLC.setUserAgent("DVBPlayer " + DVBApp.app.appVersion, "DVBPlayer " + DVBApp.app.appVersion);
        mMediaPlayer = new MediaPlayer(mLibVLC);

        // Events arrive from libVLC, and each branch below reacts to one event type.
        mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                // End of stream either reports the stop or restarts the same Media, depending on
                // channel type and retry state.
                if (event.type == MediaPlayer.Event.EndReached) {
                    Log.e(TAG, "Play Stopped");

                    // A stop is reported only for types other than 3 when LAN mode is off or the
                    // one allowed retry was already spent. Type 3 always restarts, and so does a
                    // first end in WAN/LAN mode after a Playing event has set tryAgain.
                    if (chType != 3 && (!DVBApp.app.wanLanMode || tryAgain == false)) {
                        DVBApp.app.fddpServer.chPlayStatus = 0;
                        DVBApp.app.fddpServer.lastTick = 0;
                        DVBApp.app.desktopMsgHandler.sendEmptyMessageDelayed(DVBApp.WM_HIDE_FRAGMENT_STATUS, 500);
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.strPlayStoped), Toast.LENGTH_LONG).show();
                    } else {
                        // Clearing tryAgain allows just one restart until the next Playing event
                        // sets it again.
                        tryAgain = false;
                        Log.e(TAG, "Play again");
                        try {
                            mMediaPlayer.setMedia(mMedia);
                            mMediaPlayer.play();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }

                } else if (event.type == 256) {
                    Log.e(TAG, "es change type " + event.getEsChangedType());
                } else if (event.type == MediaPlayer.Event.ESAdded) {
                    Log.e(TAG, "es add id " + event.getEsChangedID());
                    Log.e(TAG, "current audio pid " + getCurrentAudioTracks());
                } else if (event.type == MediaPlayer.Event.Playing) {
                    Log.e(TAG, "MediaPlayer.Event.Playing chType " + chType);

                    // A successful start re-arms the single restart used by the EndReached branch.
                    tryAgain = true;

                    // Type 0 announces the local HTTP copy set up in playChannel_Ext, which needs a
                    // Wi-Fi address. Other types announce playing with no URL.
                    if (chType == 0) {
                        String ip = getLocalIpAddress();

                        DVBApp.app.fddpServer.chURL = ip == null ? null : "http://" + ip + ":21314/stream";
                        DVBApp.app.fddpServer.chName = chName;
                        DVBApp.app.fddpServer.chPlayStatus = 1;
                        DVBApp.app.fddpServer.lastTick = 0;
                    } else {
                        DVBApp.app.fddpServer.chURL = null;
                        DVBApp.app.fddpServer.chName = null;
                        DVBApp.app.fddpServer.chPlayStatus = 1;
                        DVBApp.app.fddpServer.lastTick = 0;
                    }

                    // firstPlay is set by playChannel_Ext and onResume before play(), so this
                    // block runs once per start.
                    if (firstPlay) {
                        firstPlay = false;
                        // Both tracks are first deselected with -1, and then the entries at index
                        // 1 of the audio and subtitle lists are selected. The set methods skip
                        // that step when a list has fewer than two entries.
                        setCurrentSubTTrack(-1);
                        setCurrentAudioTrack(-1);
                        setAudioTracks(1);
                        setSubTTrack(1);

                        // Resume is only offered for VOD channels with a saved position strictly
                        // between 0 and 1. tipSeekFlag -1 asks the desktop through a message, a
                        // positive value seeks at once, and 0 does nothing.
                        if (((ActivityDesktop) getActivity()).isPlayingVodChannel()) {
                            float lastPos = DVBApp.app.checkPlayRecord(DVBApp.app.currentChannelURL);
                            Log.e(TAG, "last pos " + lastPos);
                            if (lastPos > 0 && lastPos < 1.0f) {
                                if (DVBApp.app.tipSeekFlag == -1) {
                                    Message msg = new Message();
                                    msg.what = DVBApp.WM_PLAY_RECORD_POS;
                                    msg.obj = lastPos;
                                    DVBApp.app.desktopMsgHandler.sendMessage(msg);
                                } else if (DVBApp.app.tipSeekFlag > 0) {
                                    playerSeek(lastPos);
                                    Toast.makeText(getActivity().getApplicationContext(), R.string.strSeekPrompt, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } else if (event.type == MediaPlayer.Event.TimeChanged) {
                    // ignored
                } else if (event.type == MediaPlayer.Event.Buffering) {
                    // Buffering events come often during playback, so the audio track below is
                    // corrected again on each one.
                    buffering = event.getBuffering();

                    // Forces the track whose id was parsed from the URL's apid parameter, but only
                    // when both ids are known and they differ.
                    int aid = getCurrentAudioTracks();
                    if (aid != -1 && streamAudioPid != -1 && aid != streamAudioPid) {
                        setCurrentAudioTrack(streamAudioPid);
                        Log.e(TAG, "setCurrentAudioTrack " + streamAudioPid);
                    }

                    // While buffering is below 100 and the volume overlay is hidden, the status
                    // overlay shows progress. A nonzero value is printed with "%2.0f", so 37.6
                    // shows as "38".
                    if (buffering < 100 && (((ActivityDesktop) getActivity()).isFragmentVolumeShow() == false)) {
                        if (buffering != 0) {
                            ((ActivityDesktop) getActivity()).fragmentStatus.updateTitle(null);
                            ((ActivityDesktop) getActivity()).fragmentStatus.pbLoadingEnable(true);
                            ((ActivityDesktop) getActivity()).fragmentStatus.updateTxt(String.format(Locale.US, "%2.0f", buffering));
                            ((ActivityDesktop) getActivity()).showLockStatus(true);
                        } else {
                            // A zero reading blanks the text only for non-satellite channels;
                            // satellite channels leave the overlay as it was.
                            if (ActivityDesktop.isSatChannel(chUrl) == false) {
                                ((ActivityDesktop) getActivity()).fragmentStatus.updateTitle(null);
                                ((ActivityDesktop) getActivity()).fragmentStatus.pbLoadingEnable(true);
                                ((ActivityDesktop) getActivity()).fragmentStatus.updateTxt("");
                                ((ActivityDesktop) getActivity()).showLockStatus(true);
                            }
                        }
                    } else {
                        ((ActivityDesktop) getActivity()).fragmentStatus.updateTxt(String.format(Locale.US, "%2.0f", buffering));
                        Log.w(TAG, "showLockStatus hide " + String.format(Locale.US, "%2.0f", buffering));

                        DVBApp.app.desktopMsgHandler.sendEmptyMessageDelayed(DVBApp.WM_HIDE_FRAGMENT_STATUS, 500);

                        // A recording requested through needRecord starts here, once buffering is
                        // complete, and the flag is cleared so it starts only once.
                        if (DVBApp.app.needRecord) {
                            DVBApp.app.needRecord = false;
                            record_start();
                            ((ActivityDesktop) getActivity()).startRecordTimer();
                            DVBApp.app.recordFlag = true;
                        }

                    }
                } else if (event.type == MediaPlayer.Event.PositionChanged) {
                    ((ActivityDesktop) getActivity()).fragmentPlayBar.updateProgress(mMediaPlayer.getTime(), event.getPositionChanged());
                }
            }
        });

        // The listener keeps the surfaces matched to the view size, but only when a view's bounds
        // actually change.
        if (mOnLayoutChangeListener == null) {
            mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                // A single Runnable instance is needed so removeCallbacks can cancel a
                // still-pending update.
                private final Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateVideoSurfaces();
                    }
                };

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                        // Removing before posting folds a burst of layout changes into one
                        // updateVideoSurfaces call.
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }
            };
        }


        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        return root;
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());

        // The media and the player are released before the LibVLC instance they were created from.
        // After this mMediaPlayer is null, so control methods must not be called again.
        if (mMedia != null) {
            mMedia.release();
        }
        mMediaPlayer.release();
        mMediaPlayer = null;

        mLibVLC.release();
        mLibVLC = null;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        super.onResume();

        // Views are attached only once; a second onResume without an onPause between keeps the
        // existing attachment.
        IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        if (false == vlcVout.areViewsAttached()) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
            vlcVout.setVideoView(mVideoSurface);
            vlcVout.setSubtitlesView(mSubtitlesSurface);
            vlcVout.attachViews(new IVLCVout.OnNewVideoLayoutListener() {
                @Override
                public void onNewVideoLayout(IVLCVout vlcVout,
                                             int width, int height,
                                             int visibleWidth, int visibleHeight,
                                             int sarNum, int sarDen) {
                    Log.w(TAG, "width " + width + " height " + height + " visibleWidth " + visibleWidth + " visibleHeight " + visibleHeight + " sarNum " + sarNum + " sarDen " + sarDen);
                    // Stores the coded size, visible size and sample aspect ratio that
                    // updateVideoSurfaces uses for its math, then resizes at once.
                    mVideoWidth = width;
                    mVideoHeight = height;
                    mVideoVisibleWidth = visibleWidth;
                    mVideoVisibleHeight = visibleHeight;
                    mVideoSarNum = sarNum;
                    mVideoSarDen = sarDen;
                    updateVideoSurfaces();
                }
            });
        }

        Log.w(TAG, "PlayerState " + mMediaPlayer.getPlayerState());

        // A pending resume URL takes priority over replaying the current Media.
        if (resumePlayUrl != null) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
            // For a radio URL (vpid=0) flagged as radio, the channel is replayed only when the
            // player state is 4 or higher; otherwise nothing is restarted.
            if (resumePlayUrl.contains("vpid=0") && this.isRadioChanel == true) {
                if (mMediaPlayer.getPlayerState() >= 4) {
                    playChannel(DVBApp.app.currentChannelName, resumePlayUrl);
                }
            } else {
                playChannel(DVBApp.app.currentChannelName, resumePlayUrl);
            }
            // Cleared in both branches, so the request is used only once.
            resumePlayUrl = null;
        } else {
            // A radio URL whose player state is below 4 is left untouched. Any other case replays
            // the existing Media, if there is one.
            if (this.chUrl != null && this.chUrl.contains("vpid=0") && mMediaPlayer.getPlayerState() < 4) {
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
            } else {
                if (mMedia != null) {
                    // decodeType 1 turns hardware decoding off, 2 turns it on and forces it, and
                    // any other value leaves the Media's setting alone.
                    if (DVBApp.app.decodeType == 1) {
                        mMedia.setHWDecoderEnabled(false, false);
                    } else if (DVBApp.app.decodeType == 2) {
                        mMedia.setHWDecoderEnabled(true, true);
                    }
                    try {
                        // Set before play() so the Playing event redoes track selection and resume
                        // handling.
                        firstPlay = true;
                        mMediaPlayer.setMedia(mMedia);
                        mMediaPlayer.play();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }

                    Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }

        // Restarts the signal polling that onPause stopped.
        tryGetSignal();

        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    @Override
    public void onPause() {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());

        // Unless the player reports state 6, stop() runs on a separate thread, so onPause does not
        // wait for it. Radio channels (vpid=0 or isRadioChanel) are not stopped, and the
        // fddpServer status is left as it is.
        if (mMediaPlayer.getPlayerState() != 6) {
            stopThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                    try {
                        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                        if (chUrl != null && (chUrl.contains("vpid=0") || isRadioChanel)) {
                            Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                        } else {
                            mMediaPlayer.stop();
                            DVBApp.app.fddpServer.chPlayStatus = 0;
                            DVBApp.app.fddpServer.lastTick = 0;
                        }
                        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                    } catch (Exception e) {
                        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                        Log.e(TAG, e.toString());
                    }
                }
            });
            stopThread.start();
        }

        IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        Log.e(TAG, "vlc areViewsAttached 1 " + vlcVout.areViewsAttached());
        // The surfaces are detached on every pause, so onResume always finds them unattached and
        // attaches them again.
        vlcVout.detachViews();
        Log.e(TAG, "vlc areViewsAttached 2 " + vlcVout.areViewsAttached() + " PlayerState() " + mMediaPlayer.getPlayerState() + " isPlaying " + mMediaPlayer.isPlaying());

        // An active recording's timer is stopped and its flag cleared; the player's recording
        // itself is not stopped here.
        if (DVBApp.app.recordFlag) {
            DVBApp.app.recordFlag = false;
            ((ActivityDesktop) getActivity()).stopRecordTimer();
        }
        // Live mode is ended: a non-zero liveType has a push to stop, and the peer-to-peer
        // streamers are always stopped.
        if (DVBApp.app.liveFlag) {
            DVBApp.app.liveFlag = false;
            ((ActivityDesktop) getActivity()).stopRecordTimer();
            if (DVBApp.app.liveType != 0) {
                live_stop();
            }
            p2p_stop();
            // The peer-to-peer agent is told to unregister the channel, with the uptime as the
            // sequence number and the external ip:port found by playChannel_Ext as the sender.
            if (DVBApp.app.channelID != -1 && DVBApp.app.p2pUseAgent) {
                UdpMsgManager.UdpMsg udpMsg = new UdpMsgManager.UdpMsg();
                udpMsg.request = "{\"msg\":\"UnRegChannel\",\"seq\":" + SystemClock.uptimeMillis() + ",\"from\":\"" + DVBApp.app.ip_port.ip + ":" + DVBApp.app.ip_port.port + "\",\"channel\":" + DVBApp.app.channelID + "}";
                DVBApp.app.udpMsgManager.postMsg(udpMsg);
            }
        }

        // Must pair with tryGetSignal in onResume; otherwise the polling timer keeps posting after
        // the pause.
        stopGetSignal();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        p2p_stop();
        super.onDestroy();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    /**
     * Switches channels from the calling thread. It stops any live push and peer-to-peer session,
     * records the new channel in chName, chUrl and chType, and hands the real work to a new
     * chThread running playChannel_Ext. Type 0 plays and serves an HTTP copy, 1 records to a file,
     * 2 transcodes for a live push, and 3 plays a peer-to-peer channel.
     */
    public void playChannel(String ch, String url, int type) {
        // Same teardown as onPause for live mode, but liveFlag stays set here.
        if (DVBApp.app.liveFlag) {
            if (DVBApp.app.liveType != 0) {
                live_stop();
            }

            if (DVBApp.app.channelID != -1 && DVBApp.app.p2pUseAgent) {
                UdpMsgManager.UdpMsg udpMsg = new UdpMsgManager.UdpMsg();
                udpMsg.request = "{\"msg\":\"UnRegChannel\",\"seq\":" + SystemClock.uptimeMillis() + ",\"from\":\"" + DVBApp.app.ip_port.ip + ":" + DVBApp.app.ip_port.port + "\",\"channel\":" + DVBApp.app.channelID + "}";
                DVBApp.app.udpMsgManager.postMsg(udpMsg);
            }
        }
        ((ActivityDesktop) getActivity()).stopRecordTimer();
        // Resets the peer count shown on the desktop to 0 before any new session starts.
        Message msg1 = new Message();
        msg1.what = DVBApp.WM_UPDATE_PEER_COUNT;
        msg1.arg1 = 0;
        DVBApp.app.desktopMsgHandler.sendMessage(msg1);

        p2p_stop();

        // playChannel_Ext reads these fields, not its arguments, after its wait. A later call
        // therefore overwrites what an earlier, still-waiting switch will play.
        chName = ch;
        chUrl = url;
        chType = type;
        // Parsed from the URL's apid parameter; -1 when there is none. The Buffering handler
        // enforces this track.
        streamAudioPid = findAudioPid(chUrl);

        ((ActivityDesktop) getActivity()).showLockStatus(false);

        this.isRadioChanel = false;
        // A URL with vpid=0 shows the radio background on the overlay surface; any other URL makes
        // it transparent.
        if (chUrl != null && chUrl.contains("vpid=0")) {
            mSubtitlesSurface.setBackgroundResource(R.drawable.ic_radio_bg);
        } else {
            mSubtitlesSurface.setBackgroundColor(getResources().getColor(R.color.colorTrans));
        }

        // No new thread is started while chPlayStatus is 1. The running switch reads chName, chUrl
        // and chType only after it moves to state 2, so it picks up the values just stored.
        if (chPlayStatus != 1) {
            if (chThread != null) {
                Log.e(TAG, "state " + chThread.getState() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber() + " " + Thread.currentThread().getId() + " chPlayStatus " + chPlayStatus);
            }

            // Each switch gets its own thread, because playChannel_Ext sleeps and waits; only the
            // last one is kept in chThread.
            chThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber() + " chPlayStatus " + chPlayStatus);
                    playChannel_Ext(chName, chUrl, chType);
                }
            });
            Log.e(TAG, "state " + chThread.getState() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber() + " " + Thread.currentThread().getId());
            chThread.start();
        } else {
            Log.e(TAG, "no need play state " + chThread.getState() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber() + " " + Thread.currentThread().getId() + " chPlayStatus " + chPlayStatus);
        }
    }

    /**
     * Shorthand for a type 0 channel, which plays and also serves an HTTP copy.
     */
    public void playChannel(String ch, String url) {
        playChannel(ch, url, 0);
    }

    /**
     * Runs on chThread. It waits for and claims chPlayStatus, stops and releases the old Media,
     * waits at least 500 ms counted from startTick, then builds and plays a new Media from chName,
     * chUrl and chType; the arguments are only used through ch in the type 1 file name.
     * chPlayStatus moves 0 → 1 → 2 → 0.
     */
    public void playChannel_Ext(String ch, String url, int type) {
        long startTick = SystemClock.currentThreadTimeMillis();
        // Polls every 10 ms, with no time limit, until any earlier switch has finished. Every exit
        // path of this method must set chPlayStatus back to 0, or later calls spin here for good.
        // The wait and the claim are one step, so of several waiting switches only one goes on.
        synchronized (this) {
            while (chPlayStatus != 0) {
                CryptoUtils.sleepMs(10);
                Log.e(TAG, "state " + chThread.getState() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber() + " " + Thread.currentThread().getId() + " chPlayStatus " + chPlayStatus);
            }

            chPlayStatus = 1;
        }

        // Stopping before release keeps the player from using the Media that is about to be freed.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                Log.e(TAG, "state " + chThread.getState() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber() + " " + Thread.currentThread().getId());
                mMediaPlayer.stop();
                Log.e(TAG, "state " + chThread.getState() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber() + " " + Thread.currentThread().getId());
            }
        }
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());

        if (mMedia != null) {
            mMedia.release();
        }

        // currentThreadTimeMillis counts this thread's running time, not wall time. With 120 ms
        // used, the sleep below is 380 ms.
        long use = SystemClock.currentThreadTimeMillis() - startTick;

        if (500 - use > 0) {
            CryptoUtils.sleepMs((int) (500 - use));
        }

        // State 2 tells playChannel that this switch has read or is about to read the channel
        // fields, so new switches must queue.
        chPlayStatus = 2;

        mMeidaTitle = chName;
        // Local copies keep the rest of this run fixed even if playChannel overwrites the fields
        // meanwhile.
        String url1 = chUrl;
        int type1 = chType;
        // Satellite URLs get the token list appended as a query parameter before the Media is
        // built.
        if (ActivityDesktop.isSatChannel(url1)) {
            url1 += "&token=" + DVBApp.app.getTokenList();
        }
        Log.e(TAG, "play " + url1 + " ThreadID " + Thread.currentThread().getId());

        // Type 3 builds its own Media from a UDP listener below, so no Media is made from the URL
        // for it.
        if (type1 != 3) {
            mMedia = new Media(mLibVLC, Uri.parse(url1));
            try {
                if (DVBApp.app.decodeType == 1) {
                    mMedia.setHWDecoderEnabled(false, false);
                } else if (DVBApp.app.decodeType == 2) {
                    mMedia.setHWDecoderEnabled(true, true);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        // Lets the Playing event run first-start track selection and resume for this new Media.
        firstPlay = true;

        // Looked up once and used both for the type 0 HTTP copy and the type 2 FLV server.
        String ip = getLocalIpAddress();
        Log.w(TAG, "ip:" + ip);
        Log.e(TAG, "state " + chThread.getState() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber() + " " + Thread.currentThread().getId());
        if (type1 == 0) {
            try {
                // Duplicates the stream to the screen and to a TS-over-HTTP server on port 21314,
                // the same address the Playing event publishes to fddpServer.
                String ch0 = ":sout=#duplicate{dst=display,dst=std{access=http,mux=ts,dst=" + ip + ":21314/stream}}";
                Log.w(TAG, ch0);
                // Without a Wi-Fi address there is nowhere to serve the copy, so the channel is
                // only played.
                if (ip != null)
                    mMedia.addOption(ch0);
                mMediaPlayer.setMedia(mMedia);
                mMediaPlayer.play();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (type1 == 1) {
            // Records a TS copy alongside display, named recordPath + channel + "-" +
            // yyyyMMddHHmmss + ".ts", using the ch argument as the channel name.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", DVBApp.app.defaultLocal);
            String currentDateAndTime = sdf.format(new Date(System.currentTimeMillis()));
            Log.w(TAG, currentDateAndTime);
            String ch1 = ":sout=#duplicate{dst=display,dst=std{access=file,mux=ts,dst=" + DVBApp.app.recordPath + ch + "-" + currentDateAndTime + ".ts}}";
            Log.w(TAG, ch1);
            mMedia.addOption(ch1);
            mMediaPlayer.setMedia(mMedia);
            mMediaPlayer.play();
        } else if (type1 == 2) {
            // Type 2 duplicates the display into a transcoder whose output feeds a live push or
            // the peer-to-peer sender.
            String ch1;
            // The uploader reads the copy on this device, so without a Wi-Fi address it is served
            // on the loopback one.
            if (ip == null)
                ip = "127.0.0.1";
            if (DVBApp.app.liveType == 0) {
                // liveType 0 sends the transcoded stream over UDP to p2p_udp_dst, using the
                // p2p-specific parameters.
                ch1 = ":sout=#duplicate{dst=display,dst=\"transcode{" + p2p_transcode_param() + "}:udp{dst=" + DVBApp.app.p2p_udp_dst + "}\"}";
            } else {
                // When encodeURL is LIVEURL, the output goes to loopback UDP port 65412, which
                // LiveTCP in live_start reads. Otherwise an HTTP FLV server on port 65412 is
                // opened, which commands[3] in live_start reads.
                if (DVBApp.app.encodeURL.equals(DVBApp.LIVEURL)) {
                    ch1 = ":sout=#duplicate{dst=display,dst=\"transcode{" + transcode_param() + "}:udp{dst=127.0.0.1:65412}\"}";
                } else {
                    ch1 = ":sout=#duplicate{dst=display,dst=\"transcode{" + transcode_param() + "}:standard{access=http,mux=flv,dst=" + ip + ":65412}\"}";
                }
                // Only the non-p2p live outputs get the larger mux caching, and it is added before
                // the sout option.
                mMedia.addOption(":sout-mux-caching=10000");
            }
            Log.w(TAG, ch1);
            mMedia.addOption(ch1);
            mMediaPlayer.setMedia(mMedia);
            mMediaPlayer.play();

            // The push reader starts after play(), so it connects to a port that the sout chain
            // has been asked to open.
            if (DVBApp.app.liveType != 0) {
                live_start(ip, liveURL(DVBApp.app.encodeURL, DVBApp.app.encodeStreamKey));
            }
        } else if (type1 == 3) {
            // Type 3 clears pending UDP messages and the peer count before joining a peer-to-peer
            // channel.
            DVBApp.app.udpMsgManager.clearMsgList();
            DVBApp.app.peerCount = 0;

            // Only NAT types 1 to 5 are accepted; -1 shows a "checking" message and other values
            // an "unsupported" one, and detection starts again.
            if (DVBApp.app.nat_type < 1 || DVBApp.app.nat_type >= 6) {
                Log.e(TAG, "nat not support " + DVBApp.app.nat_type);
                DVBApp.app.showMessage(DVBApp.app.nat_type == -1 ? R.string.strNatTypeChecking : R.string.strNatTypeUnsupport);
                DVBApp.app.doNatTypeDetect();
                chPlayStatus = 0;
                return;
            }

            // Playback listens on local UDP port 4000 for the stream that the peer-to-peer
            // streamer delivers. This Media uses the app-wide LibVLC, not mLibVLC.
            mMedia = new Media(DVBApp.app.libVLC, Uri.parse("udp://@:4000"));
            try {
                if (DVBApp.app.decodeType == 1) {
                    mMedia.setHWDecoderEnabled(false, false);
                } else if (DVBApp.app.decodeType == 2) {
                    mMedia.setHWDecoderEnabled(true, true);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            mMediaPlayer.setMedia(mMedia);
            mMediaPlayer.play();

            DVBApp.app.showMessage(R.string.strGetChannelInfo, 1);

            try {
                // For type 3 the URL is the numeric channel id; a non-numeric URL ends the switch.
                DVBApp.app.channelID = Integer.parseInt(url1);
            } catch (Exception e) {
                chPlayStatus = 0;
                return;
            }
            // With p2pPort 0 any free UDP port is taken; otherwise the port just above p2pPort is
            // used.
            DVBApp.app.udpSourcePort = DVBApp.app.p2pPort == 0 ? CryptoUtils.GetAvailableUDPPort() : DVBApp.app.p2pPort + 1;
            // pstream_stun must be "host:port"; a value without a colon throws
            // ArrayIndexOutOfBoundsException here, outside any catch.
            final String[] cmps = DVBApp.app.pstream_stun.split(":");
            DVBApp.app.satMsgManager.DetectExtIpPort(cmps[0], Integer.parseInt(cmps[1]), DVBApp.app.udpSourcePort, DVBApp.app.ip_port);

            // DetectExtIpPort fills ip_port; a null, all-zero or port-0 result means the external
            // mapping failed.
            if (DVBApp.app.ip_port.ip == null || "0.0.0.0".equals(DVBApp.app.ip_port.ip) || DVBApp.app.ip_port.port == 0) {
                DVBApp.app.showMessage(R.string.strPortBlocket);
                Log.e(TAG, "port blocked,try again");
                chPlayStatus = 0;
                return;
            }

            // Indexed by nat_type - 1, so nat_type 1 maps to the first entry and 5 to the last,
            // which the range check above keeps in bounds.
            String[] natstr = {"PB", "FC", "RC", "PR", "SY"};
            UdpMsgManager.UdpMsg udpMsg = new UdpMsgManager.UdpMsg();
            // Asks the bootstrap service for a peer that carries the channel, sending the external
            // ip:port and NAT code.
            udpMsg.request = "{\"msg\":\"GetBootStrap\",\"seq\":" + SystemClock.uptimeMillis() + ",\"from\":\"" + DVBApp.app.ip_port.ip + ":" + DVBApp.app.ip_port.port + "\",\"channel\":" + DVBApp.app.channelID + ",\"nat\":\"" + natstr[DVBApp.app.nat_type - 1] + "\"}";
            udpMsg.msgListener = new UdpMsgManager.UdpMsg.OnMsgResponseListener() {
                @Override
                public void onMsgResponse(UdpMsgManager.UdpMsg udpMsg) {
                    // Runs when the UDP manager delivers a reply; an empty or missing reply is
                    // reported as a failed source lookup.
                    if (udpMsg.response == null || udpMsg.response.length() == 0) {
                        DVBApp.app.showMessage(R.string.strGetChannelSourceFailed);
                        return;
                    }

                    try {
                        JSONObject js = new JSONObject(udpMsg.response);
                        // getString throws if "error" is missing, which the catch below only logs.
                        // An empty error string means success.
                        String error = js.getString("error");
                        if (error.length() != 0) {
                            if ("No peer".equals(error)) {
                                DVBApp.app.showMessage(R.string.strNoPeer);
                            } else if ("Invalid channel".equals(error)) {
                                DVBApp.app.showMessage(R.string.strInvalidChannel);
                            } else {
                                DVBApp.app.showMessage(error);
                            }
                            return;
                        }

                        // Any earlier streamers are stopped before the new one starts, so only one
                        // playPStreamer exists.
                        p2p_stop();

                        // The "peer" value must be "host:port"; the streamer connects from
                        // udpSourcePort using the signal servers, the external and cc ip/ports,
                        // NAT type and channel id.
                        String[] cmps = js.getString("peer").split(":");
                        DVBApp.app.showMessage(R.string.strConnectingSource, 1);
                        playPStreamer = new PStreamer(cmps[0], Integer.parseInt(cmps[1]), DVBApp.app.udpSourcePort, DVBApp.app.pstream_signal.split(":"), DVBApp.app.ip_port, DVBApp.app.cc_ip_port, DVBApp.app.nat_type, DVBApp.app.channelID);
                        playPStreamer.start();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            };
            DVBApp.app.udpMsgManager.postMsg(udpMsg);
        }

        // Every path that reaches here releases the claim, even though type 3 is still waiting for
        // its bootstrap reply.
        chPlayStatus = 0;

        Log.e(TAG, "state " + chThread.getState() + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber() + " " + Thread.currentThread().getId());
        tryGetSignal();
    }

    /**
     * Builds the transcode option string for non-p2p live pushes. Parameters come in a fixed
     * order: codec choices first, then fps, height and bitrate.
     */
    String transcode_param() {
        StringBuilder transcode_param = new StringBuilder();
        transcode_param.append("threads=2,deinterlace");

        Log.w(TAG, "isVideoFormatH264 " + isVideoFormatH264 + " isAudioFormatAAC " + isAudioFormatAAC);

        // The video codec is omitted only for H264 sources with no fps, height or bitrate
        // override. For example, H264 with encodeFPS 25 gives
        // "threads=2,deinterlace,vcodec=h264,acodec=mp4a,fps=25" when the audio is not AAC.
        if ((true == isVideoFormatH264 && DVBApp.app.encodeVideoH == -1 && DVBApp.app.encodeFPS == -1 && DVBApp.app.encodeBitRate == 0) == false) {
            transcode_param.append(",vcodec=h264");
        }

        // Same rule for audio: AAC with no overrides leaves acodec out.
        if ((true == isAudioFormatAAC && DVBApp.app.encodeVideoH == -1 && DVBApp.app.encodeFPS == -1 && DVBApp.app.encodeBitRate == 0) == false) {
            transcode_param.append(",acodec=mp4a");
        }

        if (DVBApp.app.encodeFPS != -1) {
            transcode_param.append(',').append("fps=").append(DVBApp.app.encodeFPS);
        }
        if (DVBApp.app.encodeVideoH != -1) {
            transcode_param.append(',').append("height=").append(DVBApp.app.encodeVideoH);
        }
        if (DVBApp.app.encodeBitRate != 0) {
            transcode_param.append(',').append("vb=").append(DVBApp.app.encodeBitRate);
        }
        return transcode_param.toString();
    }

    /**
     * Builds the transcode string for p2p output. It never sets an audio codec and adds
     * vcodec=h264 only when an fps, height or bitrate override exists. With only encodeVideoH 720
     * the result is "threads=2,deinterlace,vcodec=h264,height=720"; with no overrides it is
     * "threads=2,deinterlace".
     */
    String p2p_transcode_param() {
        StringBuilder transcode_param = new StringBuilder();
        transcode_param.append("threads=2,deinterlace");

        if (DVBApp.app.encodeFPS != -1) {
            transcode_param.append(',').append("fps=").append(DVBApp.app.encodeFPS);
        }

        if ((DVBApp.app.encodeVideoH != -1 || DVBApp.app.encodeFPS != -1 || DVBApp.app.encodeBitRate != 0)) {
            transcode_param.append(",vcodec=h264");
        }

        if (DVBApp.app.encodeVideoH != -1) {
            transcode_param.append(',').append("height=").append(DVBApp.app.encodeVideoH);
        }
        if (DVBApp.app.encodeBitRate != 0) {
            transcode_param.append(',').append("vb=").append(DVBApp.app.encodeBitRate);
        }
        return transcode_param.toString();
    }

    /**
     * Returns the first non-loopback IPv4 address of an interface whose display name starts with
     * "wlan". It returns null when there is none or when enumerating interfaces throws
     * SocketException. Callers treat null as "no Wi-Fi address".
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                }
                // Interfaces are checked in enumeration order, and the first match wins.
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            if (intf.getDisplayName().startsWith("wlan")) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("FragmentPlayer", ex.toString());
        }
        return null;
    }

    /**
     * Joins base and key with one "/" unless the base already ends with or the key starts with
     * one. "a/b" + "k" gives "a/b/k"; "a/b/" + "/k" gives "a/b//k".
     */
    String liveURL(String url, String key) {
        if (url.endsWith("/") || key.startsWith("/")) {
            return url + key;
        }

        return url + "/" + key;
    }

    /**
     * Set by live_start for LIVEURL pushes and cleared in its exit callback; live_stop closes it
     * while it is set.
     */
    LiveTCP liveTCP = null;

    /**
     * Starts pushing the transcoded output to liveURL. A LIVEURL target goes through LiveTCP, and
     * any other target runs ffmpeg through the player on a background thread. Either path clears
     * liveFlag when it ends.
     */
    public void live_start(final String ip, final String liveURL) {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        // LiveTCP reads the loopback UDP port 65412 that playChannel_Ext pointed the sout chain at
        // for LIVEURL targets.
        if (liveURL.startsWith(DVBApp.LIVEURL)) {
            Log.w(TAG, liveURL);
            liveTCP = new LiveTCP(chName, "udp://@:65412", liveURL, new LiveTCP.ExecExit() {
                @Override
                public void exit(int ret) {
                    Log.w(TAG, "ret " + ret);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.strLiveStoped, Toast.LENGTH_LONG).show();
                            ((ActivityDesktop) getActivity()).stopRecordTimer();
                            // Cleared on the UI thread, so a later live_stop falls through to
                            // FFmpegExit.
                            liveTCP = null;
                        }
                    });
                    DVBApp.app.liveFlag = false;
                }
            });
            liveTCP.open();
            return;
        }

        // Index 3 is ffmpeg's input, the local FLV server on port 65412, and index 8 is the push
        // target; both are overwritten on every start.
        commands[3] = "http://" + ip + ":65412";
        commands[8] = liveURL;

        // FFmpegExec blocks until ffmpeg exits, so it runs off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    Log.w(TAG, "FFmpeg exec ");
                    cmd_ret = mMediaPlayer.FFmpegExec(commands);
                    Log.w(TAG, "FFmpeg exec ret" + cmd_ret);
                    // -2: connection lost, retry
                    if (cmd_ret == -2) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getApplicationContext(), "live reconnect", Toast.LENGTH_LONG).show();
                            }
                        });
                        // Waits 3 s before each reconnect, and the loop keeps retrying as long as
                        // the result is -2.
                        CryptoUtils.sleepMs(3000);
                    }
                } while (cmd_ret == -2);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any other negative result is shown as a stop; zero or positive results
                        // only stop the timer.
                        if (cmd_ret < 0) {
                            Toast.makeText(getActivity().getApplicationContext(), "live stoped", Toast.LENGTH_LONG).show();
                        }
                        ((ActivityDesktop) getActivity()).stopRecordTimer();
                    }
                });
                DVBApp.app.liveFlag = false;
                Log.w(TAG, "FFmpeg exec 2 ret " + cmd_ret);
            }
        }).start();
    }

    /**
     * A LiveTCP push is closed and its own exit callback cleans up; otherwise the player's ffmpeg
     * run is told to exit.
     */
    public void live_stop() {
        if (liveTCP != null) {
            liveTCP.close();
            return;
        }

        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        mMediaPlayer.FFmpegExit();
    }

    /**
     * Stops the app-wide source streamer and this fragment's playback streamer and clears both, so
     * calling it twice is harmless.
     */
    public void p2p_stop() {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        if (DVBApp.app.sourcePStreamer != null) {
            DVBApp.app.sourcePStreamer.stop();
            DVBApp.app.sourcePStreamer = null;
        }
        if (playPStreamer != null) {
            playPStreamer.stop();
            playPStreamer = null;
        }
    }

    /**
     * Records through the player to an .mp4 named recordPath + mMeidaTitle + "-" + yyyyMMddHHmmss.
     */
    public void record_start() {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", DVBApp.app.defaultLocal);
        String currentDateAndTime = sdf.format(new Date(System.currentTimeMillis()));
        mMediaPlayer.record(DVBApp.app.recordPath + mMeidaTitle + "-" + currentDateAndTime + ".mp4");
    }

    /**
     * Passing null to record ends the recording that record_start began.
     */
    public void record_stop() {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        mMediaPlayer.record(null);
    }

    /*EPG*/
    public Media.EPG[] getEPG() {
        // Returns null when there is no Media or libVLC has no EPG. Each entry's i_event is used
        // as the length of its event array when logging.
        if (mMedia == null) {
            return null;
        }

        Media.EPG[] epgs = mMedia.getEPG();

        if (epgs != null) {
            Log.w(TAG, "epg count " + epgs.length);
        } else {
            Log.w(TAG, "epgs == null");
            return null;
        }

        for (int t = 0; t < epgs.length; t++) {
            Log.w(TAG, "id " + epgs[t].i_id + " source id " + epgs[t].i_source_id + " " + epgs[t].name + " " + epgs[t].i_event);
            Media.EPG_Event[] evts = epgs[t].event;
            for (int t2 = 0; t2 < epgs[t].i_event; t2++) {
                Log.w(TAG, "    " + evts[t2].i_start + " " + evts[t2].name + " " + evts[t2].i_id);
            }
        }

        return epgs;
    }

    /**
     * Merges the current Media's EPG tables into DVBApp.app.epgList, keyed by source id plus the
     * satellite and transponder ids parsed from the current channel URL.
     */
    public void updateEPG() {
        Media.EPG[] epgs = getEPG();
        if (epgs == null) return;

        String current = DVBApp.app.currentChannelURL;
        long sat_id = 0;
        long tp_id = 0;
        try {
            // Reads the numbers between "sat=" and the next '&', and between "tp=" and the next
            // '&'. For "...sat=3&tp=17&..." the ids are 3 and 17. If parsing throws, the error is
            // logged and any id not yet parsed stays 0.
            int p1 = current.indexOf("sat=");
            int p2 = current.indexOf('&', p1);

            Log.w(TAG, "p1 " + p1 + " p2 " + p2);

            String sub1 = DVBApp.app.currentChannelURL.substring(p1 + 4, p2);
            Log.w(TAG, sub1);
            sat_id = Long.parseLong(sub1);

            int p3 = current.indexOf("tp=");
            int p4 = current.indexOf('&', p3);

            String sub2 = DVBApp.app.currentChannelURL.substring(p3 + 3, p4);
            Log.w(TAG, sub2);
            tp_id = Long.parseLong(sub2);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        for (int t = 0; t < epgs.length; t++) {
            // Tables with no events are never stored.
            if (epgs[t].i_event == 0) {
                continue;
            }

            if (epgs[t].i_id == 79) {
                continue;
            }

            int t1;
            // A matching entry is replaced, moving it to the end of the list, only when its event
            // count changed; otherwise the stored entry is kept. The break right after the change
            // makes the index shift harmless.
            for (t1 = 0; t1 < DVBApp.app.epgList.size(); t1++) {
                Media.EPG c = DVBApp.app.epgList.get(t1);
                if (epgs[t].i_source_id == c.i_source_id && c.sat_id == sat_id && c.tp_id == tp_id) {
                    if (epgs[t].i_event != c.i_event) {
                        DVBApp.app.epgList.remove(t1);

                        epgs[t].sat_id = sat_id;
                        epgs[t].tp_id = tp_id;
                        DVBApp.app.epgList.add(epgs[t]);
                        Log.e(TAG, "epg event update");
                    }
                    break;
                }
            }

            // not in the list yet
            if (t1 >= DVBApp.app.epgList.size() && epgs[t].i_event > 0) {
                // t1 equals the list size only when no entry matched, so new tables are appended
                // tagged with the parsed ids.
                epgs[t].sat_id = sat_id;
                epgs[t].tp_id = tp_id;
                DVBApp.app.epgList.add(epgs[t]);
            }
        }

        Log.w(TAG, "epg cnt " + DVBApp.app.epgList.size());
        for (int t = 0; t < DVBApp.app.epgList.size(); t++) {
            Media.EPG epg = DVBApp.app.epgList.get(t);
            Log.w(TAG, "id " + epg.i_id + " sid " + epg.i_source_id + " " + epg.name);
        }
    }

    /*
    Player Common Control Functions
     */
    public void stop() {
        // Ends any live push and peer-to-peer session before stopping playback.
        if (DVBApp.app.liveFlag) {
            live_stop();
        }

        p2p_stop();

        // Clearing mMedia first makes isPlaying and getCurrentMediaDuration report nothing playing
        // and getEPG return null, and it stops onResume from replaying the old Media.
        mMedia = null;
        mMediaPlayer.stop();
    }

    public boolean isPlaying() {
        // When DLNA is enabled this always reports playing, whatever the player is doing.
        return (mMedia != null && mMediaPlayer.isPlaying()) || DVBApp.app.dlnaEnable;
    }

    public int getAudioCount() {
        // Returns 0 rather than failing when the player is gone.
        return (mMediaPlayer != null) ? mMediaPlayer.getAudioTracksCount() : 0;
    }

    public DialogMediaTrack.TrackDescription[] getAudioTracks() {
        // Copies libVLC's track id and name into the dialog's type; null for no tracks.
        MediaPlayer.TrackDescription[] tracks = mMediaPlayer.getAudioTracks();
        if (tracks == null || tracks.length == 0) {
            return null;
        }

        DialogMediaTrack.TrackDescription[] tracks_c = new DialogMediaTrack.TrackDescription[tracks.length];
        for (int t = 0; t < tracks.length; t++) {
            tracks_c[t] = new DialogMediaTrack.TrackDescription(tracks[t].id, tracks[t].name);
        }

        return tracks_c;
    }

    public void setAudioTracks(int idx) {
        // idx is a position in the player's audio track list, not a track id; positions at or past
        // the end are ignored.
        MediaPlayer.TrackDescription[] tracks = mMediaPlayer.getAudioTracks();
        if (tracks != null && idx < tracks.length) {
            setCurrentAudioTrack(tracks[idx].id);
        }
    }

    /**
     * Track id parsed from the channel URL's apid parameter, or -1. The Buffering handler keeps
     * the player on this track.
     */
    private int streamAudioPid = -1;

    public int getCurrentAudioTracks() {
        // Returns a track id, not an index, as the Buffering handler compares it with
        // streamAudioPid.
        return mMediaPlayer.getAudioTrack();
    }

    public void setCurrentAudioTrack(int id) {
        mMediaPlayer.setAudioTrack(id);
    }

    public int getSubTCount() {
        return (mMediaPlayer != null) ? mMediaPlayer.getSpuTracksCount() : 0;
    }

    public DialogMediaTrack.TrackDescription[] getSubTTracks() {
        MediaPlayer.TrackDescription[] tracks = mMediaPlayer.getSpuTracks();
        if (tracks == null || tracks.length == 0) {
            return null;
        }

        DialogMediaTrack.TrackDescription[] tracks_c = new DialogMediaTrack.TrackDescription[tracks.length];
        for (int t = 0; t < tracks.length; t++) {
            tracks_c[t] = new DialogMediaTrack.TrackDescription(tracks[t].id, tracks[t].name);
        }

        return tracks_c;
    }

    public int getCurrentSubTTrack() {
        return mMediaPlayer.getSpuTrack();
    }

    public void setCurrentSubTTrack(int id) {
        mMediaPlayer.setSpuTrack(id);
    }

    public void setSubTTrack(int idx) {
        MediaPlayer.TrackDescription[] tracks = mMediaPlayer.getSpuTracks();
        if (tracks != null && idx < tracks.length) {
            setCurrentSubTTrack(tracks[idx].id);
        }
    }

    public long getCurrentMediaDuration() {
        // Returns 0 unless a Media exists and the player is playing.
        if (mMedia == null || false == mMediaPlayer.isPlaying()) {
            return 0;
        }

        return mMedia.getDuration();
    }

    public float getCurrentPosititon() {
        return mMediaPlayer.getPosition();
    }

    public void playerSeek(float pos) {
        // When the player reports state 6, the Media is set and started again before the position,
        // a fraction from 0 to 1, is applied.
        Log.w(TAG, "PlayerState " + mMediaPlayer.getPlayerState());
        if (mMediaPlayer.getPlayerState() == 6) {
            mMediaPlayer.setMedia(mMedia);
            mMediaPlayer.play();
        }
        mMediaPlayer.setPosition(pos);
    }

    public void playerPlay() {
        mMediaPlayer.play();
    }

    public void playerPause() {
        mMediaPlayer.pause();
    }

    /**
     * Builds "width*height/video/audio", for example "1920*1080/H264/AAC", and as a side effect
     * sets the H264 and AAC flags that transcode_param reads.
     */
    public String getCurrentTrackFormat() {
        this.isVideoFormatH264 = false;
        this.isAudioFormatAAC = false;

        String videoCodec = "Unkown";
        String audioCodec = "Unkown";
        int audioCount = mMediaPlayer.getAudioTracksCount();
        int currentIndex = mMediaPlayer.getAudioTrack();

        Log.w(TAG, "current AudioTracks " + currentIndex);

        // idx becomes the position of the current audio track id in the player's track list, and
        // stays 0 if no entry matches.
        int idx = 0;
        for (int t = 0; t < audioCount; t++) {
            Log.w(TAG, mMediaPlayer.getAudioTracks()[t].id + " " + mMediaPlayer.getAudioTracks()[t].name);
            if (currentIndex == mMediaPlayer.getAudioTracks()[t].id) {
                idx = t;
                break;
            }
        }

        Log.w(TAG, "idx " + idx);

        int track_count = mMedia != null ? mMedia.getTrackCount() : 0;

        // Takes the audio track whose position among the Media's audio tracks is idx - 1. With idx
        // 2 it takes the second audio track; with idx 0 nothing matches and audioCodec stays
        // "Unkown".
        int audio_idx = 0;
        for (int t = 0; t < track_count; t++) {
            IMedia.Track track = mMedia.getTrack(t);
            Log.w(TAG, t + " type " + track.type + " profile " + track.profile + " org codec " + track.originalCodec + " codec " + track.codec + " " + track.description);
            if (track.type == IMedia.Track.Type.Audio) {
                if (audio_idx != idx - 1) {
                    audio_idx++;
                    continue;
                }
                // originalCodec is preferred and codec is the fallback.
                if (track.originalCodec != null && track.originalCodec.length() > 0) {
                    audioCodec = track.originalCodec;
                } else if (track.codec != null) {
                    audioCodec = track.codec;
                }
                break;
            }
        }

        // With no current video track the size is 0*0 and the video codec stays "Unkown".
        IMedia.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
        int video_h = 0;
        int video_w = 0;

        if (vtrack != null) {
            videoCodec = vtrack.originalCodec;
            video_w = vtrack.width;
            video_h = vtrack.height;
        } else {
            Log.e(TAG, "vtrack == null");
        }

        String videoFormat;
        String audioFormat;

        // Checks run in this order, so a codec string holding both "H264" and "MPEG" is classed as
        // H264; an unmatched string is shown as it is.
        if (videoCodec.contains("H264")) {
            videoFormat = "H264";
            this.isVideoFormatH264 = true;
        } else if (videoCodec.contains("H.265")) {
            videoFormat = "H265";
        } else if (videoCodec.contains("Chinese AVS")) {
            videoFormat = "AVS";
        } else if (videoCodec.contains("MPEG")) {
            videoFormat = "MPEG";
        } else {
            videoFormat = videoCodec;
        }

        if (audioCodec.contains("AC3")) {
            audioFormat = "AC3";
        } else if (audioCodec.contains("AAC")) {
            audioFormat = "AAC";
            this.isAudioFormatAAC = true;
        } else if (audioCodec.contains("MPEG Audio")) {
            audioFormat = "MPEG";
        } else {
            audioFormat = audioCodec;
        }

        return String.format(Locale.US, "%d*%d/%s/%s", video_w, video_h, videoFormat, audioFormat);
    }

    /**
     * Places the video through libVLC's aspect ratio and scale settings instead of resizing views.
     * updateVideoSurfaces calls it while the video size is still unknown.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        // aspectRatioIdx 0 selects fill, 1 16:9, 2 16:10 and 3 4:3; any other value selects best
        // fit.
        if (DVBApp.app.aspectRatioIdx == 0) {
            CURRENT_SIZE = SURFACE_FILL;
        } else if (DVBApp.app.aspectRatioIdx == 3) {
            CURRENT_SIZE = SURFACE_4_3;
        } else if (DVBApp.app.aspectRatioIdx == 1) {
            CURRENT_SIZE = SURFACE_16_9;
        } else if (DVBApp.app.aspectRatioIdx == 2) {
            CURRENT_SIZE = SURFACE_16_10;
        } else {
            CURRENT_SIZE = SURFACE_BEST_FIT;
        }

        /* Change the video placement using MediaPlayer API */
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL: {
                IMedia.VideoTrack vtrack = null;
                if (mMediaPlayer.isPlaying()) {
                    vtrack = mMediaPlayer.getCurrentVideoTrack();
                }
                // Fill and fit modes need the current video track, so they change nothing while
                // the player is not playing.
                if (vtrack == null) return;
                // These orientations mean the picture is rotated a quarter turn, so width and
                // height trade places in the math below.
                final boolean videoSwapped = vtrack.orientation == IMedia.VideoTrack.Orientation.LeftBottom || vtrack.orientation == IMedia.VideoTrack.Orientation.RightTop;
                if (CURRENT_SIZE == SURFACE_FIT_SCREEN) {
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;

                    if (videoSwapped) {
                        int swap = videoW;
                        videoW = videoH;
                        videoH = swap;
                    }
                    // Non-square pixels widen or narrow the width by sarNum/sarDen before scaling.
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoW = videoW * vtrack.sarNum / vtrack.sarDen;

                    // The larger scale is taken, so the video covers the display. For a 1920x1080
                    // display and a 720x576 square-pixel video, the scales are 2.67 and 1.875 and
                    // 2.67 is used.
                    float scaleX = (float) displayW / videoW;
                    float scaleY = (float) displayH / videoH;
                    float scale;
                    if (scaleX >= scaleY)
                        scale = scaleX;
                    else
                        scale = scaleY;

                    mMediaPlayer.setScale(scale);
                    mMediaPlayer.setAspectRatio(null);
                } else {
                    mMediaPlayer.setScale(0);

                    // Fill stretches by setting the aspect ratio to the display's own, such as
                    // "1920:1080", or "1080:1920" when the picture is rotated.
                    mMediaPlayer.setAspectRatio(!videoSwapped ? "" + displayW + ":" + displayH
                            : "" + displayH + ":" + displayW);
                }
            }
            break;
            case SURFACE_16_9:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_16_10:
                mMediaPlayer.setAspectRatio("16:10");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_ORIGINAL:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(1);
                break;
        }
    }

    /**
     * Sizes the video and subtitle surfaces and their frame from the decor view size and the
     * layout libVLC last reported. The surfaces get the full coded size, and the frame is cut to
     * the visible size so any padding rows are cropped.
     */
    public void updateVideoSurfaces() {
        int screenWidth = getActivity().getWindow().getDecorView().getWidth();
        int screenHeight = getActivity().getWindow().getDecorView().getHeight();

        if (DVBApp.app.aspectRatioIdx == 0) {
            CURRENT_SIZE = SURFACE_FILL;
        } else if (DVBApp.app.aspectRatioIdx == 3) {
            CURRENT_SIZE = SURFACE_4_3;
        } else if (DVBApp.app.aspectRatioIdx == 1) {
            CURRENT_SIZE = SURFACE_16_9;
        } else if (DVBApp.app.aspectRatioIdx == 2) {
            CURRENT_SIZE = SURFACE_16_10;
        } else {
            CURRENT_SIZE = SURFACE_BEST_FIT;
        }

        // A zero width or height means the decor view has not been laid out yet, so nothing is
        // changed.
        if (screenWidth * screenHeight == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        mMediaPlayer.getVLCVout().setWindowSize(screenWidth, screenHeight);

        Log.w(TAG, "mVideoWidth " + mVideoWidth + " mVideoHeight " + mVideoHeight);

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        // Without a reported video size, all views fill the parent and placement goes through the
        // player's scale and aspect settings.
        if (mVideoWidth * mVideoHeight == 0) {
            /* Case of OpenGL vouts: handles the placement of the video using MediaPlayer API */
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurface.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout(screenWidth, screenHeight);
            return;
        } else {
            // Once a real size is known, any aspect or scale left over from that fallback is
            // cleared so it doesn't stack with the view sizing below.
            if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
            }
        }

        // Width and height are swapped when the decor size disagrees with the configured
        // orientation, so the ratios below match what the user sees.
        double videoWidth = screenWidth, videoHeight = screenHeight;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (screenWidth > screenHeight && isPortrait || screenWidth < screenHeight && !isPortrait) {
            videoWidth = screenHeight;
            videoHeight = screenWidth;
        }

        double visibleWidth;
        double videoRatio;
        // Equal SAR terms, including the 0/0 reported before any layout, mean square pixels.
        // Otherwise the visible width is scaled, for example 720 × 64/45 = 1024 wide for a
        // 576-line picture.
        if (mVideoSarDen == mVideoSarNum) {
            /* No indication about the density ratio, assume 1:1 pixels */
            visibleWidth = mVideoVisibleWidth;
            videoRatio = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            visibleWidth = (double) mVideoVisibleWidth * (double) mVideoSarNum / (double) mVideoSarDen;
            videoRatio = visibleWidth / (double) mVideoVisibleHeight;
        }

        // In each fixed-ratio mode the side that would overflow is reduced. On a 1920x1080 screen,
        // a 720x576 square-pixel picture in best fit becomes 1350x1080, and in 4:3 mode 1440x1080.
        double screenRatio = videoWidth / videoHeight;
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                if (screenRatio < videoRatio)
                    videoHeight = videoWidth / videoRatio;
                else
                    videoWidth = videoHeight * videoRatio;
                break;
            // Fit-screen enlarges the other side instead, so the picture covers the screen and the
            // frame crops the overflow.
            case SURFACE_FIT_SCREEN:
                if (screenRatio >= videoRatio)
                    videoHeight = videoWidth / videoRatio;
                else
                    videoWidth = videoHeight * videoRatio;
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                videoRatio = 16.0 / 9.0;
                if (screenRatio < videoRatio)
                    videoHeight = videoWidth / videoRatio;
                else
                    videoWidth = videoHeight * videoRatio;
                break;
            case SURFACE_4_3:
                videoRatio = 4.0 / 3.0;
                if (screenRatio < videoRatio)
                    videoHeight = videoWidth / videoRatio;
                else
                    videoWidth = videoHeight * videoRatio;
                break;
            case SURFACE_16_10:
                videoRatio = 16.0 / 10.0;
                if (screenRatio < videoRatio)
                    videoHeight = videoWidth / videoRatio;
                else
                    videoWidth = videoHeight * videoRatio;
                break;
            case SURFACE_ORIGINAL:
                videoHeight = mVideoVisibleHeight;
                videoWidth = visibleWidth;
                break;
        }

        // set display size
        lp.width = (int) Math.ceil(videoWidth * mVideoWidth / mVideoVisibleWidth);
        // The surface is scaled up from visible to coded size, with rounding up. A 1920x1088 coded
        // picture shown 1080 high gets a 1088-high surface inside a 1080-high frame.
        lp.height = (int) Math.ceil(videoHeight * mVideoHeight / mVideoVisibleHeight);
        mVideoSurface.setLayoutParams(lp);

        if (mSubtitlesSurface != null) mSubtitlesSurface.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = mVideoSurfaceFrame.getLayoutParams();
        // The frame takes the visible size rounded down, so it never exceeds the computed picture
        // area.
        lp.width = (int) Math.floor(videoWidth);
        lp.height = (int) Math.floor(videoHeight);
        mVideoSurfaceFrame.setLayoutParams(lp);

        mVideoSurface.invalidate();
        if (mSubtitlesSurface != null) mSubtitlesSurface.invalidate();
    }

    /*Satellite signal*/
    private Timer timer_signal = null;
    /**
     * Timer and task of the periodic signal poll; both stay null while polling is off, and
     * tryGetSignal uses the timer as its "already running" check.
     */
    private TimerTask task_signal = null;
    private String chName;
    private String chUrl;
    private int chType;
    private boolean isRadioChanel = false;
    /**
     * Allows one automatic restart after EndReached; set by each Playing event.
     */
    private boolean tryAgain = true;

    /**
     * Set before every play() that starts a new Media, and cleared by the first Playing event.
     */
    private boolean firstPlay = false;
    /**
     * Switch state shared by the UI thread and chThread: 0 idle, 1 claimed and tearing down, 2
     * building the new Media. Volatile so the polling loop in playChannel_Ext sees changes from
     * other threads.
     */
    private volatile int chPlayStatus = 0;
    /**
     * The most recent switch thread; earlier ones may still be waiting in playChannel_Ext.
     */
    private Thread chThread;

    /**
     * Starts signal monitoring for the current channel. Satellite channels get one status refresh
     * 2.5 s later. Unless LAN/WAN mode is on, a repeating signal query is also started, at most
     * one at a time.
     */
    void tryGetSignal() {
        try {
            if (ActivityDesktop.isSatChannel(chUrl)) {
                // The one-shot refresh zeroes the lock, strength and quality readings before
                // asking for new ones, so stale values aren't shown after a switch.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        DVBApp.app.stbStatusLock = 0;
                        DVBApp.app.stbStatusStrength = 0;
                        DVBApp.app.stbStatusQuality = 0;
                        DVBApp.app.getStbStatus();
                    }
                }, 2500);
            }

            // In WAN/LAN mode only the one-shot refresh above runs, with no periodic poll.
            if (DVBApp.app.wanLanMode) {
                return;
            }

            // An existing timer means polling is already running, so calls from onResume and
            // playChannel_Ext don't stack timers.
            if (timer_signal != null) {
                return;
            }

            timer_signal = new Timer();
            task_signal = new TimerTask() {
                @Override
                public void run() {
                    if (DVBApp.app.clientHandshaked) {
                        SatMsg satMsg = new SatMsg(SatMsg.MSG_GET_SIGNAL_VALUE);
                        satMsg.resend = false;
                        satMsg.msgHandler = ((ActivityDesktop) getActivity()).msgHandler;
                        DVBApp.app.satMsgManager.postMsg(0, satMsg);
                    }
                }
            };
            // First query after 1 s, then every 2 s. Queries are only posted while the client is
            // handshaked, and they aren't resent, so a missed reply is just followed by the next
            // poll.
            timer_signal.schedule(task_signal, 1000, 2000);
        } catch (IllegalStateException e) {
            Log.e(TAG, "timer error");
        }
    }

    /**
     * Cancels both the timer and its task and clears them, so a later tryGetSignal can start a
     * fresh timer.
     */
    void stopGetSignal() {
        Log.e(TAG, "stopGetSignal");
        if (timer_signal != null) {
            timer_signal.cancel();
            timer_signal = null;
        }

        if (task_signal != null) {
            task_signal.cancel();
            task_signal = null;
        }
    }

    /**
     * Returns the number after "apid=" up to the next '&' or the end. "...apid=257&vpid=0" gives
     * 257, a URL without it gives -1, and a non-numeric value throws NumberFormatException.
     */
    static int findAudioPid(String url) {
        if (url == null) {
            return -1;
        }

        String apid = "-1";
        int idx = url.indexOf("apid=");

        if (idx != -1) {
            String ch1 = url.substring(idx + 5);// apid start pos
            int idx1 = ch1.indexOf("&");
            if (idx1 != -1) {
                ch1 = ch1.substring(0, idx1);
            }
            apid = ch1;
        }

        return Integer.parseInt(apid);
    }

    /**
     * The streamer receiving the peer-to-peer channel for this fragment; created in the bootstrap
     * reply handler and cleared by p2p_stop.
     */
    PStreamer playPStreamer;
    /**
     * Thread from the latest onPause that stops the player; kept only as a reference.
     */
    public Thread stopThread = null;

    /**
     * ffmpeg argument list for live_start: it copies the input stream unchanged into FLV. Entries
     * 3 (input) and 8 (output target) are replaced before each run.
     */
    String[] commands = {"ffmpeg", "-re", "-i", "http://192.168.9.102:65412", "-c", "copy", "-f", "flv", "rtmp://qn.live-send.acg.tv/live-qn/?streamname=STREAM_NAME&key=STREAM_KEY"};
    /**
     * Last ffmpeg result, written by live_start's worker thread and read by the runnables it posts
     * to the UI thread.
     */
    int cmd_ret = 0;
}
