/*
 * Hosts the main player screen: it opens the UDP link and an optional Bluetooth link to the box,
 * attaches one of two player fragments, and layers the channel list, help panel, info bars, menu,
 * status and volume overlays on top as tagged fragments that are added or removed on demand. Other
 * components post DVBApp.WM_* messages to msgHandler, published as DVBApp.app.desktopMsgHandler,
 * and the handler turns them into dialogs, toasts, list refreshes and playback. Key presses, taps
 * and drags drive channel-number entry, overlay toggling, VOD seeking and volume or brightness
 * changes, several of them through delayed messages that each new press cancels and posts again.
 * Player queries and commands go to FragmentPlayer when DVBApp.app.videoPlayerType is 0 and to
 * FragmentSystemPlayer otherwise. The lifecycle callbacks hand radio playback or timer recording
 * to DVBService while the screen is paused, and close the connections when it is destroyed.
 */
package com.galvinix.dvbplayer;

import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.util.MediaBrowser;

public class ActivityDesktop extends ActivityBase {
    private final String TAG = getClass().getSimpleName();
    /**
     * Same object as this; the anonymous handler passes it to FragmentChannel.playPos.
     */
    private ActivityDesktop desktopActivity;

    /**
     * Set by mBatInfoReceiver when the reported battery level is 20 or less; read wherever the
     * low-battery icon may be shown.
     */
    private boolean lowPowerFlag = false;

    ImageView imgLowBattery = null;
    ImageView imgLIVE = null;
    ImageButton ibntSearchBluetooth = null;
    TextView txtRecordTime = null;
    TextView txtChannelNum = null;
    TextView txtPeerCount = null;

    /**
     * True from onPause until onResume. The message handler, showLockStatus and showFragmentVolume
     * check it so that no dialog or fragment change is started while the activity is in the
     * background.
     */
    boolean activityPause = false;

    /**
     * The overlay fragments are created once in onCreate and reused. Whether one is on screen is
     * decided by looking it up in the fragment manager under its simple class name, not by these
     * references.
     */
    public FragmentChannel fragmentChannel;
    public FragmentPlayer fragmentPlayer;
    Fragment fragmentBar, fragmentMenu;
    FragmentPlayBar fragmentPlayBar;
    FragmentHelp fragmentHelp;
    FragmentStatus fragmentStatus;
    FragmentVolume fragmentVolume;
    public FragmentSystemPlayer fragmentSystemPlayer;
    /**
     * Player type whose fragment is currently in idDesktopVideo. onResumeFragments compares it
     * with DVBApp.app.videoPlayerType and swaps the fragments when the two differ.
     */
    int currentPlayerType = 0;
    private GestureDetector mGestureDetector;

    private long exitTime = 0;

    /**
     * Channel number being typed or stepped to, one-based; 0 means no entry is pending.
     * WM_PLAY_CHANNEL consumes it and sets it back to 0.
     */
    private int playNum = 0;

    /**
     * Set on return from the system Wi-Fi settings so that onResume runs checkWifiStatus again.
     */
    boolean checkWifiFlag = false;

    boolean hideMainMenuFlag = false;

    /**
     * Gesture start values: mVolume is the stream volume when a vertical drag on the right half
     * began, mBrightness the window brightness when one on the left half began; -1 means no such
     * drag is active, and that sentinel also blocks switching a drag to seeking.
     */
    int mVolume = -1;
    float mBrightness = -1f;
    /**
     * Pending VOD seek in milliseconds, negative for backwards; 0 means none. Drags and left/right
     * keys both write it, and WM_VOD_SEEK applies it and resets it.
     */
    int mSeekTime = 0;

    FragmentBarrage fragmentBarrage;

    /**
     * The handler is created on the main thread, so each case may touch views. Other components
     * send the DVBApp.WM_* codes of the case labels.
     */
    public Handler msgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every case ends by returning true. Most cases that open a dialog or change a
            // fragment give up while activityPause is set, so nothing is started between onPause
            // and onResume.
            switch (msg.what) {
                case DVBApp.WM_SAT_MESSAGE:
                    satMessageProc((SatMsg) msg.obj);
                    break;
                case DVBApp.WM_UPDATE_CHANNELLIST: {
                    if (activityPause) {
                        break;
                    }
                    Fragment tmpChannel = getSupportFragmentManager().findFragmentByTag(fragmentChannel.getClass().getSimpleName());
                    if (tmpChannel != null) {
                        fragmentChannel.reDrawList(false);
                    }
                    break;
                }
                // Both device-list cases store the dialog in DVBApp.app.deviceListDialog, which
                // onRequestPermissionsResult forwards permission results to; this list uses type 0
                // and the Bluetooth list type 1. Neither opens while an upgrade prompt is pending.
                case DVBApp.WM_SHOW_SERVER_LIST:
                    if (DVBApp.app.dialogUpgrade == null && !activityPause) {
                        DVBApp.app.deviceListDialog = new DialogDeviceList();
                        DVBApp.app.deviceListDialog.setType(0);
                        DVBApp.app.deviceListDialog.show(getSupportFragmentManager(), DVBApp.app.deviceListDialog.getClass().getSimpleName());
                    }
                    break;
                case DVBApp.WM_SHOW_BLUETOOTH_LIST:
                    // The Bluetooth list also requires the channel list to be on its satellite
                    // group.
                    if (DVBApp.app.dialogUpgrade == null && !activityPause && fragmentChannel.isSatGroup()) {
                        DVBApp.app.deviceListDialog = new DialogDeviceList();
                        DVBApp.app.deviceListDialog.setType(1);
                        DVBApp.app.deviceListDialog.show(getSupportFragmentManager(), DVBApp.app.deviceListDialog.getClass().getSimpleName());
                    }
                    break;
                case DVBApp.WM_BT_CONNECT_STATUS: // arg1 1: Bluetooth handshake done, so offer Wi-Fi setup
                    if (msg.arg1 == 1) {
                        if (activityPause) {
                            break;
                        }
                        // The Wi-Fi setup dialog opens only while the activity is in front; any
                        // arg1 other than 1 shows the failure toast, even while paused.
                        DialogWiFiConfig connDialog = new DialogWiFiConfig();
                        connDialog.show(getSupportFragmentManager(), connDialog.getClass().getSimpleName());
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.strConnectBoxFailed), Toast.LENGTH_LONG).show();
                    }
                    break;
                case DVBApp.WM_GET_M3U_LIST: { // channel list loaded
                    if (activityPause)
                        break;

                    // An empty channel list for the current IP slot can trigger a single search
                    // prompt: needAskToSearch is cleared before asking, so later empty results
                    // stay silent until it is set again, as the device screen's result code 1
                    // does. The prompt also needs arg1 0, no upgrade prompt, the satellite group
                    // and no WAN/LAN mode.
                    if (DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaCount() == 0) {
                        if (DVBApp.app.needAskToSearch && DVBApp.app.dialogUpgrade == null && msg.arg1 == 0 && fragmentChannel.isSatGroup() && !DVBApp.app.wanLanMode) {
                            DVBApp.app.needAskToSearch = false;
                            askUserToSearch();
                        }
                        break;
                    }

                    FragmentManager fm = getSupportFragmentManager();
                    // While the track dialog is open the channel list is left as it is.
                    if (fm.findFragmentByTag(DialogMediaTrack.class.getSimpleName()) != null) {
                        Log.w(TAG, "DialogMediaTrack exist");
                        break;
                    }
                    // A hidden channel list is opened only for arg1 0; a showing one has its
                    // current group refreshed whatever arg1 is.
                    if (fm.findFragmentByTag(fragmentChannel.getClass().getSimpleName()) == null) {
                        if (msg.arg1 == 0) {
                            showChannelAndHelp(true);
                        }
                    } else {
                        Log.w(TAG, "Desktop update Channel m3u ");
                        fragmentChannel.updateCurrentGroup();
                    }
                    break;
                }
                case DVBApp.WM_UPDATE_NET_SPEED: {
                    // The bar is looked up by tag, so nothing is updated while it is detached. In
                    // WAN/LAN mode the lock, strength and quality stored in DVBApp.app are pushed
                    // to the bar with every speed update as well.
                    FragmentBar fbar = (FragmentBar) getSupportFragmentManager().findFragmentByTag(fragmentBar.getClass().getSimpleName());
                    if (fbar != null) {
                        fbar.updateNetSpeed((long) msg.obj);
                        if (DVBApp.app.wanLanMode) {
                            fbar.updateStatus(DVBApp.app.stbStatusLock, DVBApp.app.stbStatusStrength, DVBApp.app.stbStatusQuality);
                        }
                    }
                    break;
                }
                case DVBApp.WM_HIDE_FRAGMENT_VOLUME:
                    if (activityPause)
                        break;

                    // Posted 3 s after a gesture ends (see endGesture). Setting mVolume and
                    // mBrightness back to -1 makes the next vertical drag read fresh start values.
                    showFragmentVolume(false);
                    mVolume = -1;
                    mBrightness = -1f;
                    break;
                case DVBApp.WM_SHOW_UPDATE_DIALOG:
                    if (activityPause)
                        break;

                    // arg1 0 offers a box update and first dismisses a pending channel-search
                    // prompt; arg1 1 offers an app update; other values do nothing.
                    if (msg.arg1 == 0) {
                        if (dialogSearch != null) {
                            dialogSearch.dismiss();
                        }
                        askUserToUpdateBox();
                    } else if (msg.arg1 == 1) {
                        askUserToUpdateApp();
                    }
                    break;
                case DVBApp.WM_SHOW_SERVER_SEARCH:
                    if (activityPause) {
                        break;
                    }

                    // While an upgrade prompt or the volume overlay is showing, the search button
                    // and status overlay are hidden whatever arg1 says.
                    if (DVBApp.app.dialogUpgrade != null || isFragmentVolumeShow()) {
                        ibntSearchBluetooth.setVisibility(View.GONE);
                        showLockStatus(false);
                        break;
                    }

                    if (msg.arg1 == 0) {
                        ibntSearchBluetooth.setVisibility(View.GONE);
                        showLockStatus(false);
                    } else {
                        // A nonzero arg1 shows the server-search title with a spinner and the
                        // Bluetooth search button, but only while the channel list has no group.
                        if (fragmentChannel.isGroupNull()) {
                            fragmentStatus.updateTitle(getString(R.string.serverSearch));
                            fragmentStatus.updateTxt("");
                            fragmentStatus.pbLoadingEnable(true);
                            showLockStatus(true);
                            ibntSearchBluetooth.setVisibility(View.VISIBLE);
                        } else {
                            ibntSearchBluetooth.setVisibility(View.GONE);
                        }
                    }
                    break;
                case DVBApp.WM_SHOW_UI_STATUS_UPDATE: { // low battery icon
                    // The icon is shown only when the battery is low, the device is not a TV, and
                    // neither the channel list nor the main menu is on screen; every other
                    // combination hides it. The visibility checks skip setVisibility calls that
                    // would change nothing.
                    if (lowPowerFlag && DVBApp.app.isTV == false) {
                        FragmentManager fManager = getSupportFragmentManager();
                        Fragment fChannel = fManager.findFragmentByTag(fragmentChannel.getClass().getSimpleName());
                        Fragment fMenu = fManager.findFragmentByTag(fragmentMenu.getClass().getSimpleName());
                        if (fChannel == null && fMenu == null) {
                            if (imgLowBattery.getVisibility() != View.VISIBLE) {
                                imgLowBattery.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                    if (imgLowBattery.getVisibility() != View.INVISIBLE) {
                        imgLowBattery.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case DVBApp.WM_GET_LIVE_LIST: { // live group loaded
                    if (activityPause) {
                        // Returns instead of breaking; the effect is the same, since the handler
                        // returns true on every path.
                        return true;
                    }
                    if (getSupportFragmentManager().findFragmentByTag(fragmentChannel.getClass().getSimpleName()) == null) {
                        showChannelAndHelp(true);
                    } else {
                        Log.w(TAG, "Desktop " + "update live m3u ");
                        fragmentChannel.updateLiveList();
                    }
                    break;
                }
                case DVBApp.WM_SHOW_HOST_CONFIG: { // shared info received
                    if (activityPause) {
                        return true;
                    }
                    DialogGetShare dShare = new DialogGetShare();
                    // msg.obj carries raw bytes, turned into a String with the platform default
                    // charset before being passed to the dialog with type 0.
                    dShare.setInfo(0, new String((byte[]) msg.obj));
                    dShare.show(getSupportFragmentManager(), dShare.getClass().getSimpleName());
                    break;
                }
                case DVBApp.WM_PLAY_CHANNEL: { // play the channel by number
                    txtChannelNum.setVisibility(View.INVISIBLE);
                    // arg2 1 means arg1 carries the number to play; the delayed empty message from
                    // the key handlers has arg2 0 and uses the accumulated playNum instead.
                    // Numbers are one-based, so 12 plays position 11; anything outside 1 to the
                    // group count, 0 included, gives the "channel not exist" toast. playNum is
                    // reset on both paths so the next entry starts from nothing.
                    playNum = msg.arg2 == 1 ? msg.arg1 : playNum;
                    if (playNum >= 1 && playNum <= fragmentChannel.getCurrentGroupCount()) {
                        fragmentChannel.playPos(desktopActivity, playNum - 1);
                        playNum = 0;
                        FragmentChannel tmpChannel = (FragmentChannel) getSupportFragmentManager().findFragmentByTag(fragmentChannel.getClass().getSimpleName());
                        if (tmpChannel != null) {
                            tmpChannel.reDrawList(false);
                        }
                    } else {
                        playNum = 0;
                        Toast.makeText(getApplicationContext(), R.string.strChannelNotExist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case DVBApp.WM_NOTICE_PLAY_TIMEOUT:
                    Toast.makeText(getApplicationContext(), "play timeout", Toast.LENGTH_SHORT).show();
                    break;
                case DVBApp.WM_SHOW_MESSAGE:
                    if (msg.obj != null) {
                        Toast.makeText(getApplicationContext(), (String) msg.obj, msg.arg2 == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    } else {
                        // Without obj, arg1 must be a string resource id. arg2 0 selects a long
                        // toast, any other value a short one.
                        String strTips = getString(msg.arg1);
                        Toast.makeText(getApplicationContext(), strTips, msg.arg2 == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    }
                    break;
                case DVBApp.WM_PLAY_CURRENT_URL:
                    // Satellite URLs get the device key and lock key appended as the wkey and lkey
                    // query parameters; other URLs are played as stored. arg1 is passed on as the
                    // record mode of playChannel.
                    if (isSatChannel(DVBApp.app.currentChannelURL)) {
                        playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL + "&wkey=" + DVBApp.app.deviceKey + "&lkey=" + DVBApp.app.lockKey, msg.arg1);
                    } else {
                        playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL, msg.arg1);
                    }
                    // arg2 1 marks live playback: liveFlag makes the record timer show the LIVE
                    // icon whenever no recording is running.
                    if (msg.arg2 == 1) {
                        DVBApp.app.liveFlag = true;
                        startRecordTimer();
                    }
                    break;
                case DVBApp.WM_UPDATE_PEER_COUNT: {
                    if (msg.arg1 == 1) {
                        txtPeerCount.setVisibility(View.VISIBLE);
                        // Shows connected/total peers; when the total is 0 the connected count
                        // stands in for it, so 3 peers with a total of 0 reads 3/3.
                        txtPeerCount.setText(String.format(Locale.US, "%d/%d", DVBApp.app.peerCount, DVBApp.app.peerTotalCount == 0 ? DVBApp.app.peerCount : DVBApp.app.peerTotalCount));
                    } else {
                        txtPeerCount.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case DVBApp.WM_SHOW_BARRAGE:
                    fragmentBarrage.parseMessage((String) msg.obj);
                    break;
                case DVBApp.WM_SHOW_REMOTER: // ask to enter remote control
                    if (!activityPause) {
                        DialogEnterRemoteCallback remoteCallback = new DialogEnterRemoteCallback();
                        DialogCommom remoteDialog = new DialogCommom();
                        remoteDialog.setDialogInfo(getString(R.string.strPrompt),
                                getString(R.string.strEntryRemoteTips),
                                getString(R.string.strOk),
                                getString(R.string.strCancel),
                                remoteCallback);
                        remoteDialog.show(getSupportFragmentManager(), remoteDialog.getClass().getSimpleName());
                    }
                    break;
                case DVBApp.WM_HIDE_FRAGMENT_STATUS:
                    showLockStatus(false);
                    break;
                case DVBApp.WM_GET_XTREAM_LIST: // xtream list loaded
                    // Unlike the M3U and live cases, this one also runs while the activity is
                    // paused.
                    if (getSupportFragmentManager().findFragmentByTag(fragmentChannel.getClass().getSimpleName()) == null) {
                        showChannelAndHelp(true);
                    } else {
                        Log.w(TAG, "Desktop " + "update xtream list ");
                        fragmentChannel.updateCurrentGroup();
                    }
                    break;
                case DVBApp.WM_GET_XTREAM_USER: {
                    DialogXtreamConfig xtreamConfig = (DialogXtreamConfig) getSupportFragmentManager().findFragmentByTag(DialogXtreamConfig.class.getSimpleName());
                    if (xtreamConfig != null) {
                        xtreamConfig.updateUser((String) msg.obj);
                    }
                    break;
                }
                case DVBApp.WM_PLAY_RECORD_POS: { // ask to resume at position
                    if (activityPause) {
                        break;
                    }
                    // The position waits in playSeekPos until the user answers;
                    // DialogPlaySeekCallback then passes it straight to playerSeek, so it is in
                    // the same fraction units as getCurrentPosititon.
                    playSeekPos = (float) msg.obj;
                    DialogPlaySeekCallback dialogPlaySeekCallback = new DialogPlaySeekCallback();
                    DialogCommom playSeekDialog = new DialogCommom();

                    playSeekDialog.setDialogInfo(getString(R.string.strPrompt),
                            getString(R.string.strSeekTips),
                            getString(R.string.strOk),
                            getString(R.string.strCancel),
                            dialogPlaySeekCallback);

                    playSeekDialog.show(getSupportFragmentManager(), playSeekDialog.getClass().getSimpleName());
                    break;
                }
                case DVBApp.WM_VOD_SEEK: // apply pending seek
                    // mSeekTime is in milliseconds while the player seeks by fraction, so it is
                    // divided by the duration and added to the current fraction. Example: +60 000
                    // ms in a 3 600 000 ms item at 0.25 seeks to about 0.2667. With a duration of
                    // 0 or less the seek is dropped, yet mSeekTime is reset and the status overlay
                    // hidden either way.
                    if (mSeekTime != 0) {
                        long total_time = getCurrentMediaDuration();
                        float f_pos = getCurrentPosititon();
                        Log.w(TAG, "pos " + f_pos + " total " + total_time + " mSeekTime " + mSeekTime + " ms");
                        if (total_time > 0) {
                            playerSeek(f_pos + (float) mSeekTime / total_time);
                        }
                        mSeekTime = 0;
                        showLockStatus(false);
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    });

    /**
     * The pending channel-search prompt, if any. DialogChannelSearchCallback clears it on either
     * button, and WM_SHOW_UPDATE_DIALOG dismisses it before offering a box update.
     */
    DialogCommom dialogSearch = null;

    /**
     * Resume position received with WM_PLAY_RECORD_POS, applied only if the user confirms.
     */
    float playSeekPos = 0;

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int level = 0;
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                level = intent.getIntExtra("level", 0);
                lowPowerFlag = (level <= 20);
                {
                    // The icon is not touched here; WM_SHOW_UI_STATUS_UPDATE on msgHandler applies
                    // the new lowPowerFlag on the main thread.
                    Message message = new Message();
                    message.what = DVBApp.WM_SHOW_UI_STATUS_UPDATE;
                    msgHandler.sendMessage(message);
                }
            }

        }
    };

    /**
     * One record timer at a time. recordStartTick is the uptime at the last startRecordTimer call
     * and is the zero point of the displayed recording time.
     */
    private Timer timer_record = null;
    private TimerTask task_record = null;
    private long recordStartTick = 0;
    private int live_flash_cnt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desktop);

        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Immersive sticky mode with the navigation bar hidden keeps the video full screen; a
        // swipe brings the system bars back only for a moment.
        wl.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(wl);

        desktopActivity = this;

        Log.w(TAG, "peerIP " + DVBApp.app.peerIP);
        // The UDP link to DVBApp.app.peerIP on port 6666 and its message manager are created
        // before anything else here uses udpConn or satMsgManager; both message managers deliver
        // to DVBApp.app.serviceHandler.
        DVBApp.app.udpConn = new SatUdpConn(DVBApp.app.peerIP, 6666);
        DVBApp.app.satMsgManager = new SatMsgManager(DVBApp.app.udpConn, DVBApp.app.serviceHandler);
        DVBApp.app.satMsgManager.taskStart();

        // Bluetooth is optional: without a manager or an adapter, bleConn and bleMsgManager are
        // not created, and onDestroy checks bleConn for null before closing it.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            DVBApp.app.bleAdapter = bluetoothManager.getAdapter();

            if (DVBApp.app.bleAdapter != null) {
                DVBApp.app.bleConn = new SatBleConn(DVBApp.app.bleAdapter);
                DVBApp.app.bleMsgManager = new SatMsgManager(DVBApp.app.bleConn, DVBApp.app.serviceHandler);
                DVBApp.app.bleMsgManager.taskStart();
            }
        }

        // The device browser is kept across instances until onDestroy releases it and nulls it,
        // while all four M3U lists are rebuilt every time. Slot 0 uses the plain listeners and
        // slot 1 the IP6 ones; DVBApp.app.ipIdx selects the slot elsewhere.
        if (DVBApp.app.mbDeviceDiscovery == null) {
            DVBApp.app.mbDeviceDiscovery = new MediaBrowser(DVBApp.app.libVLC, DVBApp.app.mbDeviceEventListener);
        }
        DVBApp.app.mbGroupDiscovery[0] = new M3UList(DVBApp.app.mbMediaGroupEventListener);
        DVBApp.app.mbGroupDiscovery[1] = new M3UList(DVBApp.app.mbMediaGroupEventListenerIP6);
        DVBApp.app.mbChannelDiscovery[0] = new M3UList(DVBApp.app.mbMediaEventListener);
        DVBApp.app.mbChannelDiscovery[1] = new M3UList(DVBApp.app.mbMediaEventListenerIP6);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = null;

        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " line " + Thread.currentThread().getStackTrace()[2].getLineNumber());

        imgLowBattery = findViewById(R.id.idDesktopLowBattery);

        {
            imgLIVE = findViewById(R.id.idDesktopLIVE);
            imgLIVE.setVisibility(View.INVISIBLE);
        }

        // The search button starts visible; tapping it stops the periodic server search, hides
        // itself and the status overlay, and opens the Bluetooth device list.
        ibntSearchBluetooth = findViewById(R.id.idDesktopSearchBluetooth);
        ibntSearchBluetooth.setVisibility(View.VISIBLE);
        ibntSearchBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DVBApp.app.searchServerTimerStop();

                ibntSearchBluetooth.setVisibility(View.GONE);
                showLockStatus(false);

                DVBApp.app.deviceListDialog = new DialogDeviceList();
                DVBApp.app.deviceListDialog.setType(1);
                DVBApp.app.deviceListDialog.show(getSupportFragmentManager(), DVBApp.app.deviceListDialog.getClass().getSimpleName());
            }
        });

        txtRecordTime = findViewById(R.id.idDesktopRecordTime);
        txtChannelNum = findViewById(R.id.idDesktopChannelNum);
        txtPeerCount = findViewById(R.id.idDesktopLivePeerCount);

        // These instances are the only ones the show* methods add and remove.
        fragmentMenu = new FragmentMainMenu();
        fragmentChannel = new FragmentChannel();
        fragmentBar = new FragmentBar();
        fragmentPlayBar = new FragmentPlayBar();
        fragmentPlayer = new FragmentPlayer();
        fragmentHelp = new FragmentHelp();
        fragmentStatus = new FragmentStatus();
        fragmentVolume = new FragmentVolume();
        fragmentSystemPlayer = new FragmentSystemPlayer();

        fragmentBarrage = new FragmentBarrage();

        mGestureDetector = new GestureDetector(this, new DesktopGestureListener());

        DVBApp.app.tmpPopChannle = this;

        // Remembered so that onResumeFragments can notice a later change of the player setting.
        currentPlayerType = DVBApp.app.videoPlayerType;

        // Only the player and barrage fragments are attached at start; the channel list appears
        // later through the message handler or user input.
        transaction = fm.beginTransaction();
        if (DVBApp.app.videoPlayerType == 0)
            transaction.add(R.id.idDesktopVideo, fragmentPlayer, fragmentPlayer.getClass().getSimpleName());
        else
            transaction.add(R.id.idDesktopVideo, fragmentSystemPlayer, fragmentSystemPlayer.getClass().getSimpleName());

        transaction.commit();

        transaction = fm.beginTransaction();
        transaction.add(R.id.idDesktopBarrage, fragmentBarrage, fragmentBarrage.getClass().getSimpleName());
        transaction.commit();

        // From here on other components can post WM_* messages to this screen.
        DVBApp.app.desktopMsgHandler = msgHandler;

        // Registered here and unregistered in onDestroy. The battery broadcast is sticky, so the
        // receiver gets the current level right away and lowPowerFlag is set early.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        checkWifiStatus();

        if (DVBApp.app.isTV) {
            ibntSearchBluetooth.setFocusable(false);
        }

        DVBApp.app.filesDir = getFilesDir().getAbsolutePath();

        CryptoUtils.copyFileFromAssertToFiles("pstreamer", true);
    }

    /**
     * Decides whether the box can be reached. With Wi-Fi or Ethernet active, or the hotspot on, it
     * calls tryConnectServer(1000), requests DVB info and starts scam; otherwise it offers to open
     * the Wi-Fi settings, whose return goes through onActivityResult and checkWifiFlag so that
     * onResume calls this method again. requestDVBInfo is called on every path.
     */
    void checkWifiStatus() {
        WiFi_ApManager wifiApManager = new WiFi_ApManager(getApplicationContext());
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            if (((activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) || (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) || wifiApManager.isWifiApEnabled()) {
                DVBApp.app.tryConnectServer(1000);
                DVBApp.app.requestDVBInfo();
                DVBApp.app.scam.start();
            } else {
                final DialogOpenWifiCallback callback = new DialogOpenWifiCallback();
                DialogCommom noticeDialog = new DialogCommom();

                noticeDialog.setDialogInfo(getString(R.string.strWiFiConfig),
                        getString(R.string.strOpenWifi),
                        getString(R.string.strOk),
                        getString(R.string.strCancel),
                        callback);
                noticeDialog.show(getSupportFragmentManager(), noticeDialog.getClass().getSimpleName());
                DVBApp.app.requestDVBInfo();
            }
        } else {
            // With no active network, only an enabled hotspot counts as a connection.
            if (wifiApManager.isWifiApEnabled()) {
                DVBApp.app.tryConnectServer(1000);
                DVBApp.app.requestDVBInfo();
                DVBApp.app.scam.start();
            } else {
                final DialogOpenWifiCallback callback = new DialogOpenWifiCallback();
                DialogCommom noticeDialog = new DialogCommom();

                noticeDialog.setDialogInfo(getString(R.string.strWiFiConfig),
                        getString(R.string.strOpenWifi),
                        getString(R.string.strOk),
                        getString(R.string.strCancel),
                        callback);
                noticeDialog.show(getSupportFragmentManager(), noticeDialog.getClass().getSimpleName());
                DVBApp.app.requestDVBInfo();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Waits at most 3 s for the player's stop thread to end before the shared media player
        // below is released; an interrupt or other exception is only logged.
        if (fragmentPlayer.stopThread != null) {
            Log.w(TAG, "fragmentPlayer.stopThread " + fragmentPlayer.stopThread.getState().toString());
            if (fragmentPlayer.stopThread.getState() != Thread.State.TERMINATED) {
                try {
                    long tick = System.currentTimeMillis();
                    Log.w(TAG, "fragmentPlayer.stopThread join enter " + tick);
                    fragmentPlayer.stopThread.join(3000);
                    Log.w(TAG, "fragmentPlayer.stopThread join exit " + (System.currentTimeMillis() - tick));
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        // Released objects are nulled; onCreate builds mbDeviceDiscovery again only when it finds
        // it null.
        if (DVBApp.app.mbDeviceDiscovery != null) {
            DVBApp.app.mbDeviceDiscovery.release();
            DVBApp.app.mbDeviceDiscovery = null;
        }

        if (DVBApp.app.mMediaPlayer != null) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
            if (DVBApp.app.mMediaPlayer.isPlaying()) {
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                DVBApp.app.mMediaPlayer.stop();
            }
            DVBApp.app.mMediaPlayer.release();
            DVBApp.app.mMediaPlayer = null;
        }

        fragmentPlayer = null;

        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());

        // Connections are closed and appRunning cleared before super.onDestroy.
        if (DVBApp.app.bleConn != null) {
            DVBApp.app.bleConn.close();
        }
        DVBApp.app.udpConn.close();
        DVBApp.app.appRunning = false;

        stopRecordTimer();
        unregisterReceiver(mBatInfoReceiver);

        super.onDestroy();

        // Without an enabled timer configuration the service is stopped and System.exit(0) ends
        // the whole process; otherwise DVBService is started with action timerRecord, as a
        // foreground service from Android O on.
        if (!DVBBroadcastReceiver.haveTimeConfigEnable()) {
            stopService(new Intent(getApplicationContext(), DVBService.class));
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
            System.exit(0);
        } else {
            Intent serviceIntent = new Intent(getApplicationContext(), DVBService.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            serviceIntent.setAction("timerRecord");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
        switch (requestCode) {
            case DVBApp.ACTIVITY_INSTALLATION:

                // 隐藏主菜单
                hideMainMenuFlag = true;

                // On return from the installation screens, the group list of the current IP
                // slot is cleared and browsed again from its URI. Nothing is reloaded when that
                // URI is null.
                if (DVBApp.app.uri[DVBApp.app.ipIdx] != null) {
                    DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].clear();
                    DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].listClear();
                    DVBApp.app.mbGroupDiscovery[DVBApp.app.ipIdx].browse(DVBApp.app.uri[DVBApp.app.ipIdx], 0, 5000);
                }
                break;
            case DVBApp.ACTIVITY_CHANNELEDIT:
            case DVBApp.ACTIVITY_SERVERSETTING:
                // 隐藏主菜单
                hideMainMenuFlag = true;
                break;
            case DVBApp.ACTIVITY_DEVICE:
                // 隐藏主菜单
                hideMainMenuFlag = true;

                // Result code 1 from the device screen restarts discovery: needAskToSearch lets
                // the next empty channel list prompt a search, and after a 500 ms pause on the
                // main thread the server list is cleared and a reconnect requested. The UDP
                // connection is closed after that request.
                if (resultCode == 1) {
                    Log.w(TAG, "factroy reset tryConnectServer");
                    DVBApp.app.needAskToSearch = true;
                    CryptoUtils.sleepMs(500);
                    DVBApp.app.serverList.clear();
                    DVBApp.app.tryConnectServer(1000);
                    DVBApp.app.udpConn.close();
                }

                break;
            case 6:
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " line " + Thread.currentThread().getStackTrace()[2].getLineNumber());
                break;
            case DVBApp.ACTIVITY_SYSTEM_WIFI_SET:
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                // onResume sees this flag once the settings screen is left and runs
                // checkWifiStatus again.
                checkWifiFlag = true;
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes things in order: the barrage input first, then every overlay at once; only
        // when neither is present does the default back action run.
        if (DVBApp.app.showInput) {
            DVBApp.app.showInput = false;
            fragmentBarrage.inputShow(DVBApp.app.showInput);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment fChannel = fm.findFragmentByTag(fragmentChannel.getClass().getSimpleName());
        Fragment fBar = fm.findFragmentByTag(fragmentBar.getClass().getSimpleName());
        Fragment fPBar = fm.findFragmentByTag(fragmentPlayBar.getClass().getSimpleName());
        Fragment fMenu = fm.findFragmentByTag(fragmentMenu.getClass().getSimpleName());

        Log.w(TAG, "fchannel " + fChannel + " fbar " + fBar + " fmenu" + fMenu);

        if (fChannel != null || fMenu != null || fBar != null || fPBar != null) {
            showMainMenu(false);
            showChannelInfo(false);
            showChannelAndHelp(false);
        } else {
            super.onBackPressed();
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    @Override
    protected void onResume() {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());

        Resources resources;
        Configuration conf;
        resources = this.getResources();
        conf = resources.getConfiguration();

        // DVBApp.app.currentLocal is applied to the resources and the window's layout direction
        // before super.onResume. From API 25 the default locale list is replaced as well; earlier
        // versions set only the locale and layout direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            DisplayMetrics dm = resources.getDisplayMetrics();

            conf.setLocale(DVBApp.app.currentLocal);
            LocaleList localeList = new LocaleList(DVBApp.app.currentLocal);
            LocaleList.setDefault(localeList);
            conf.setLocales(localeList);
            resources.updateConfiguration(conf, dm);
            resources.flushLayoutCache();

            getWindow().getDecorView().setLayoutDirection(conf.getLayoutDirection());
        } else {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration config = res.getConfiguration();
            config.setLayoutDirection(DVBApp.app.currentLocal);
            config.setLocale(DVBApp.app.currentLocal);

            res.updateConfiguration(config, dm);
            res.flushLayoutCache();
            getWindow().getDecorView().setLayoutDirection(config.getLayoutDirection());
        }

        super.onResume();

        activityPause = false;

        // Coming back to the foreground stops DVBService, which onPause may have started for radio
        // playback or timer recording.
        stopService(new Intent(getApplicationContext(), DVBService.class));
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        if (checkWifiFlag) {
            checkWifiFlag = false;
            checkWifiStatus();
        }
    }

    @Override
    protected void onResumeFragments() {
        FragmentManager fm;

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " fragment size " + fragments.size());
        for (int i = 0; i < fragments.size(); i++) {
            Log.w(TAG, fragments.get(i).toString());
        }

        super.onResumeFragments();

        fm = getSupportFragmentManager();

        fragments = fm.getFragments();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " fragment size " + fragments.size());
        for (int i = 0; i < fragments.size(); i++) {
            Log.w(TAG, fragments.get(i).toString());
        }

        // If the player setting changed while this screen was away, the video container gets the
        // other player, which receives the current URL in resumePlayUrl. currentPlayerType is then
        // updated, so each change triggers one swap.
        if (DVBApp.app.videoPlayerType != currentPlayerType) {
            FragmentTransaction transaction;
            if (currentPlayerType == 0) {// dvb->system
                Log.e(TAG, "using SystemPlayer");

                transaction = fm.beginTransaction();
                fragmentSystemPlayer.resumePlayUrl = DVBApp.app.currentChannelURL;
                transaction.replace(R.id.idDesktopVideo, fragmentSystemPlayer, fragmentSystemPlayer.getClass().getSimpleName());
                transaction.commit();
            } else {// system->dvb
                Log.e(TAG, "using DVBPlayer");
                transaction = fm.beginTransaction();
                fragmentPlayer.resumePlayUrl = DVBApp.app.currentChannelURL;
                transaction.replace(R.id.idDesktopVideo, fragmentPlayer, fragmentPlayer.getClass().getSimpleName());
                transaction.commit();
            }


            currentPlayerType = DVBApp.app.videoPlayerType;
        }

    }

    @Override
    protected void onPause() {
        // Satellite channels save the last played program. A radio URL (the same test as
        // isRadioChannel) hands audio to DVBService with action radioPlay; otherwise an enabled
        // timer configuration starts the service with timerRecord.
        if (isSatChannel(DVBApp.app.currentChannelURL)) {
            DVBApp.app.saveLastPlayProg();
        }

        if (DVBApp.app.currentChannelURL != null && DVBApp.app.currentChannelURL.startsWith("http://")
                && DVBApp.app.currentChannelURL.contains("freq")
                && DVBApp.app.currentChannelURL.contains("sr")
                && DVBApp.app.currentChannelURL.contains("pids")
                && DVBApp.app.currentChannelURL.contains("vpid=0")) {
            Intent serviceIntent = new Intent(getApplicationContext(), DVBService.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            serviceIntent.setAction("radioPlay");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } else if (DVBBroadcastReceiver.haveTimeConfigEnable()) {
            Intent serviceIntent = new Intent(getApplicationContext(), DVBService.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            serviceIntent.setAction("timerRecord");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }

        showMainMenu(false);
        // The volume overlay and its pending hide (WM_HIDE_FRAGMENT_VOLUME) are cleared before activityPause is
        // set, because showFragmentVolume returns at once when the activity is paused.
        if (mVolume != -1 || mBrightness != -1f) {
            msgHandler.removeMessages(DVBApp.WM_HIDE_FRAGMENT_VOLUME);
            showFragmentVolume(false);
            mVolume = -1;
            mBrightness = -1f;
        }

        activityPause = true;
        super.onPause();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
    }

    /**
     * Plays with record mode 0.
     */
    public void playChannel(String title, String url) {
        Log.e(TAG, "play " + url);
        playChannel(title, url, 0);
    }

    public void playChannel(String title, String url, int record) {
        Log.e(TAG, "play " + url);

        // Tuning values come from the URL's query parameters. If any of sr, freq, sid, vpid, apid
        // or longitude is missing, all six become -1; pol is handled apart, h giving 0, v giving 1
        // and anything else -1. A parameter that is present but not an integer makes
        // Integer.parseInt throw NumberFormatException out of this method.
        String postUrl = url;
        String sr = FragmentChannel.urlGetParam(url, "sr");
        String freq = FragmentChannel.urlGetParam(url, "freq");
        String sid = FragmentChannel.urlGetParam(url, "sid");
        String vpid = FragmentChannel.urlGetParam(url, "vpid");
        String apid = FragmentChannel.urlGetParam(url, "apid");
        String pol = FragmentChannel.urlGetParam(url, "pol");
        String long_str = FragmentChannel.urlGetParam(url, "longitude");
        int sr_int;
        int freq_int;
        int sid_int;
        int vpid_int;
        int apid_int;
        int longitude_int;
        int pol_int;

        if (sr != null && freq != null && sid != null && vpid != null && apid != null && long_str != null) {
            sr_int = Integer.parseInt(sr);
            freq_int = Integer.parseInt(freq);
            sid_int = Integer.parseInt(sid);
            vpid_int = Integer.parseInt(vpid);
            apid_int = Integer.parseInt(apid);
            longitude_int = Integer.parseInt(long_str);
        } else {
            sr_int = -1;
            freq_int = -1;
            sid_int = -1;
            vpid_int = -1;
            apid_int = -1;
            longitude_int = -1;
        }

        if ("h".equals(pol)) {
            pol_int = 0;
        } else if ("v".equals(pol)) {
            pol_int = 1;
        } else {
            pol_int = -1;
        }

        // scheduled playback posts the url with zeroed tuning parameters
        if (record == 3) {
            sr_int = 0;
            freq_int = 0;
            sid_int = 0;
            pol_int = 0;
            vpid_int = 0;
            apid_int = 0;
            longitude_int = 0;
        } else {
            // For every other record value the parsed tuning values are posted with an empty URL.
            postUrl = "";
        }

        // The barrage manager is told about the channel before routing, so the post happens even
        // when the DLNA branch below refuses the source.
        DVBApp.app.barrageManager.post(longitude_int, freq_int, sr_int, pol_int, sid_int, vpid_int, apid_int, postUrl);

        // With DLNA on, playback goes to the renderer: non-HTTP sources are refused with a toast
        // and HTTP ones get the token list appended. Otherwise the local player chosen by
        // videoPlayerType plays the URL; only FragmentPlayer receives the title and record mode.
        if (DVBApp.app.dlnaEnable) {
            if (isPlayingRecordChannel(url)) {
                Toast.makeText(getApplicationContext(), "unsupport", Toast.LENGTH_LONG).show();
                return;
            } else {
                DVBApp.app.dlnaUtils.play(url + "&token=" + DVBApp.app.getTokenList());
            }
        } else {
            if (DVBApp.app.videoPlayerType == 0) {
                fragmentPlayer.playChannel(title, url, record);
            } else {
                fragmentSystemPlayer.playChannel(url);
            }
        }
    }

    /**
     * The methods from here to playerPause forward to the player chosen by
     * DVBApp.app.videoPlayerType: 0 for FragmentPlayer, any other value for FragmentSystemPlayer.
     * They read the setting on each call, not currentPlayerType.
     */
    public boolean isPlaying() {
        if (DVBApp.app.videoPlayerType == 0) {
            return fragmentPlayer.isPlaying();
        } else {
            return fragmentSystemPlayer.isPlaying();
        }
    }

    public int getAudioCount() {
        if (DVBApp.app.videoPlayerType == 0) {
            return fragmentPlayer.getAudioCount();
        } else {
            return  fragmentSystemPlayer.getAudioCount();
        }
    }

    public DialogMediaTrack.TrackDescription[] getAudioTracks() {
        if (DVBApp.app.videoPlayerType == 0) {
            return fragmentPlayer.getAudioTracks();
        } else {
            return  fragmentSystemPlayer.getAudioTracks();
        }
    }

    public int getCurrentAudioTracks() {
        if (DVBApp.app.videoPlayerType == 0) {
            return fragmentPlayer.getCurrentAudioTracks();
        } else {
            return  fragmentSystemPlayer.getCurrentAudioTracks();
        }
    }

    public void setCurrentAudioTrack(int index) {
        if (DVBApp.app.videoPlayerType == 0) {
            fragmentPlayer.setCurrentAudioTrack(index);
        } else {
            fragmentSystemPlayer.setCurrentAudioTrack(index);
        }
    }

    public int getSubTCount() {
        if (DVBApp.app.videoPlayerType == 0) {
            return fragmentPlayer.getSubTCount();
        } else {
            return  fragmentSystemPlayer.getSubTCount();
        }
    }

    public DialogMediaTrack.TrackDescription[] getSubTTracks() {
        if (DVBApp.app.videoPlayerType == 0) {
            return fragmentPlayer.getSubTTracks();
        } else {
            return  fragmentSystemPlayer.getSubTTracks();
        }
    }

    public int getCurrentSubTTrack() {
        if (DVBApp.app.videoPlayerType == 0) {
            return fragmentPlayer.getCurrentSubTTrack();
        } else {
            return  fragmentSystemPlayer.getCurrentSubTTrack();
        }
    }

    public void setCurrentSubTTrack(int index) {
        if (DVBApp.app.videoPlayerType == 0) {
            fragmentPlayer.setCurrentSubTTrack(index);
        } else {
            fragmentSystemPlayer.setCurrentSubTTrack(index);
        }
    }

    public String getCurrentTrackFormat(){
        if (DVBApp.app.videoPlayerType == 0) {
            return fragmentPlayer.getCurrentTrackFormat();
        } else {
            return fragmentSystemPlayer.getCurrentTrackFormat();
        }
    }
    /**
     * Duration in milliseconds as the seek code uses it: mSeekTime is divided by it, and 0 or less
     * is treated as unknown there.
     */
    public long getCurrentMediaDuration() {
        if (DVBApp.app.videoPlayerType == 0) {
            return fragmentPlayer.getCurrentMediaDuration();
        } else {
            return  fragmentSystemPlayer.getCurrentMediaDuration();
        }
    }

    /**
     * Position as a fraction of the duration; the seek code adds mSeekTime divided by the duration
     * to it and compares the sum with 0 and 1.
     */
    public float getCurrentPosititon() {
        if (DVBApp.app.videoPlayerType == 0) {
            return fragmentPlayer.getCurrentPosititon();
        } else {
            return  fragmentSystemPlayer.getCurrentPosititon();
        }
    }

    public void playerSeek(float f_pos) {
        Log.w(TAG, "playerSeek " + f_pos);
        if (DVBApp.app.videoPlayerType == 0) {
            fragmentPlayer.playerSeek(f_pos);
        } else {
            fragmentSystemPlayer.playerSeek(f_pos);
        }
    }

    public void playerPlay() {
        if (DVBApp.app.videoPlayerType == 0) {
            fragmentPlayer.playerPlay();
        } else {
            fragmentSystemPlayer.playerPlay();
        }
    }

    public void playerPause() {
        if (DVBApp.app.videoPlayerType == 0) {
            fragmentPlayer.playerPause();
        } else {
            fragmentSystemPlayer.playerPause();
        }
    }

    public boolean isPlayingSatChannel() {
        if (DVBApp.app.currentChannelURL == null)
            return false;

        if (DVBApp.app.currentChannelURL.startsWith("rtsp")) {
            return true;
        } else if (DVBApp.app.currentChannelURL.contains("freq") &&
                DVBApp.app.currentChannelURL.contains("sr") &&
                DVBApp.app.currentChannelURL.contains("pids")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSatChannel(String mrl) {
        if (mrl != null) {
            if (mrl.startsWith("http://")
                    && mrl.contains("freq")
                    && mrl.contains("sr")
                    && mrl.contains("pids")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The isSatChannel test plus the substring vpid=0; onPause uses the same test to decide on
     * radio playback in the service.
     */
    public static boolean isRadioChannel(String mrl) {
        if (mrl != null) {
            if (mrl.startsWith("http://")
                    && mrl.contains("freq")
                    && mrl.contains("sr")
                    && mrl.contains("pids")
                    && mrl.contains("vpid=0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * VOD covers two cases: a current URL that starts with neither http nor rtsp and is longer
     * than 4 characters, or a channel-list group that is VOD, local network, or an Xtream group
     * other than index 0. Left/right seeking, drag seeking and the play bar depend on this answer.
     */
    public boolean isPlayingVodChannel() {
        if (DVBApp.app.currentChannelURL != null) {
            if (DVBApp.app.currentChannelURL.startsWith("http") == false
                    && DVBApp.app.currentChannelURL.length() > 4) {
                if (!DVBApp.app.currentChannelURL.startsWith("rtsp"))
                    return true;
            }
        }

        if ((fragmentChannel.isXtreamGroup() && DVBApp.app.xtreamGrouopIdx != 0)
                || fragmentChannel.isVodGroup()
                || fragmentChannel.isLocalNetGroup()
        )
            return true;
        return false;
    }

    /**
     * True for a current URL not starting with http and longer than 4 characters; rtsp URLs also
     * pass this test.
     */
    public boolean isPlayingRecordChannel() {
        if (DVBApp.app.currentChannelURL != null && DVBApp.app.currentChannelURL.startsWith("http") == false
                && DVBApp.app.currentChannelURL.length() > 4) {
            return true;
        }
        return false;
    }

    /**
     * Any non-null string not starting with http gives true, the empty string included; null gives
     * false.
     */
    public boolean isPlayingRecordChannel(String mrl) {
        if (mrl != null && mrl.startsWith("http") == false) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded to the device-list dialog when one exists, then to
        // super.
        Log.w(TAG, "onRequestPermissionsResult");
        {
            if (DVBApp.app.deviceListDialog != null) {
                Log.w(TAG, "Desktop notice Dialog DeviceList");
                DVBApp.app.deviceListDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Enter and D-pad centre toggle the overlays: anything showing is closed, and only when
     * nothing was showing is the channel list with help opened. Closing the list while the UDP
     * link is down, outside the record group and not in WAN/LAN mode brings the search button back
     * and retries the connection. Opening it stops a running server search and warns when the link
     * is up but the handshake has not finished.
     */
    void menu_switch() {
        FragmentManager fManager = getSupportFragmentManager();
        Fragment fchannel = fManager.findFragmentByTag(fragmentChannel.getClass().getSimpleName());
        Fragment fbar = fManager.findFragmentByTag(fragmentBar.getClass().getSimpleName());
        Fragment fpbar = fManager.findFragmentByTag(fragmentPlayBar.getClass().getSimpleName());
        Fragment fmenu = fManager.findFragmentByTag(fragmentMenu.getClass().getSimpleName());
        if (fchannel != null) {
            showChannelAndHelp(false);
            if (ibntSearchBluetooth.getVisibility() == View.GONE && !DVBApp.app.udpConn.getConnStatus()
                    && !fragmentChannel.isRecordGroup() && !DVBApp.app.wanLanMode) {
                ibntSearchBluetooth.setVisibility(View.VISIBLE);
                DVBApp.app.tryConnectServer(1000);
            }
        }
        if (fbar != null || fpbar != null)
            showChannelInfo(false);
        if (fmenu != null) {
            showMainMenu(false);
        }

        if (fchannel == null && fbar == null && fpbar == null && fmenu == null) {
            if (ibntSearchBluetooth.getVisibility() != View.GONE) {
                DVBApp.app.searchServerTimerStop();
                ibntSearchBluetooth.setVisibility(View.GONE);
            }

            if (DVBApp.app.udpConn.getConnStatus()) {
                if (!DVBApp.app.clientHandshaked) {
                    Toast.makeText(getApplicationContext(), R.string.strConnectBoxFailed, Toast.LENGTH_LONG).show();
                }
            }

            showChannelAndHelp(true);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing left or right schedules the accumulated seek 1.5 s later; onKeyDown removes
        // that message on each press, so it fires only once the presses stop.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (mSeekTime != 0) {
                msgHandler.sendEmptyMessageDelayed(DVBApp.WM_VOD_SEEK, 1500);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG, "onKeyDown " + keyCode);

        // Cases that return true consume the key; the rest fall through to super.onKeyDown after
        // the switch.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                menu_switch();
                return true;
            case KeyEvent.KEYCODE_MENU:
                // Menu opens the barrage input when barrage is enabled and the input is closed;
                // otherwise it opens the main menu, but not on top of the channel list.
                if (DVBApp.app.barrageEnable && !DVBApp.app.showInput) {
                    DVBApp.app.showInput = true;
                    fragmentBarrage.inputShow(DVBApp.app.showInput);
                } else {
                    if (getSupportFragmentManager().findFragmentByTag(fragmentChannel.getClass().getSimpleName()) == null) {
                        showMainMenu(true);
                    }
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (DVBApp.app.showInput) {
                    DVBApp.app.showInput = false;
                    fragmentBarrage.inputShow(DVBApp.app.showInput);
                    return true;
                }
                FragmentManager fManager = getSupportFragmentManager();
                Fragment fchannel = fManager.findFragmentByTag(fragmentChannel.getClass().getSimpleName());
                Fragment fbar = fManager.findFragmentByTag(fragmentBar.getClass().getSimpleName());
                Fragment fpbar = fManager.findFragmentByTag(fragmentPlayBar.getClass().getSimpleName());
                Fragment fmenu = fManager.findFragmentByTag(fragmentMenu.getClass().getSimpleName());

                // Back with no overlay asks to confirm leaving, and DialogExitCallback finishes
                // the activity. With an overlay present the key is passed on to super.onKeyDown.
                if (fchannel == null && fbar == null && fpbar == null && fmenu == null) {
                    DialogExitCallback exitCallback = new DialogExitCallback();
                    DialogCommom exitDialog = new DialogCommom();
                    exitDialog.setDialogInfo(getString(R.string.strPrompt), getString(R.string.strExitPrompt), getString(R.string.strOk), getString(R.string.strCancel), exitCallback);
                    exitDialog.show(getSupportFragmentManager(), exitDialog.getClass().getSimpleName());
                    return true;
                }

                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                fManager = getSupportFragmentManager();
                fchannel = fManager.findFragmentByTag(fragmentChannel.getClass().getSimpleName());
                if (fchannel == null) {
                    if (isPlayingVodChannel() && isPlaying()) {
                        // Each press cancels the pending seek (WM_VOD_SEEK), so repeated presses
                        // merge into one seek. That seek is sent again from onKeyUp and applied
                        // 1.5 s after the key is released.
                        msgHandler.removeMessages(DVBApp.WM_VOD_SEEK);

                        // The step grows after the first minute: from 0, left presses give -10 s,
                        // -20 s up to -60 s, then -120 s, -180 s; right presses mirror this. The
                        // test uses the value before the press, so -60 s is reached in 10 s steps
                        // and the step after it is 60 s.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            if (mSeekTime <= -60 * 1000) {
                                mSeekTime -= 60 * 1000;
                            } else {
                                mSeekTime -= 10 * 1000;
                            }
                        } else {
                            if (mSeekTime >= 60 * 1000) {
                                mSeekTime += 60 * 1000;
                            } else {
                                mSeekTime += 10 * 1000;
                            }
                        }

                        // The overlay shows the step as a signed mm:ss, or HH:mm:ss from one hour,
                        // and when the duration is known the target time in brackets. The
                        // formatter uses GMT so the millisecond count prints as elapsed time with
                        // no zone offset.
                        int seek = Math.abs(mSeekTime);
                        SimpleDateFormat sdf = new SimpleDateFormat(seek >= 60 * 60 * 1000 ? "HH:mm:ss" : "mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                        String skip_prefix = sdf.format(seek);

                        String time_total_string = "";
                        long total_time = getCurrentMediaDuration();
                        float f_total_time = total_time;
                        float f_pos = getCurrentPosititon();

                        Log.w(TAG, "pos " + f_pos + " total " + total_time + " mSeekTime " + mSeekTime + " ms");

                        if (total_time > 0) {
                            // Target fraction is position plus step over duration: at or below 0
                            // it shows 00:00, at or above 1 the full duration, otherwise duration
                            // times fraction. Example: position 0.5 of 600 000 ms with +60 000 ms
                            // gives 0.6 and shows (06:00).
                            float f_seek_pos = f_pos + mSeekTime / f_total_time;
                            if (f_seek_pos <= 0) {
                                f_total_time = 0;
                            } else if (!(f_seek_pos >= 1)) {
                                f_total_time = f_total_time * f_seek_pos;
                            }

                            sdf = new SimpleDateFormat(f_total_time >= 60 * 60 * 1000 ? "HH:mm:ss" : "mm:ss");
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                            time_total_string = "\n(" + sdf.format(f_total_time) + ")";
                        }

                        String strTxt = (mSeekTime < 0 ? "-" : "+") + skip_prefix + time_total_string;

                        fragmentStatus.updateTxt(strTxt);
                        fragmentStatus.updateTitle(null);
                        fragmentStatus.pbLoadingEnable(false);
                        showLockStatus(true);
                    }
                } else {
                    // With the channel list open and help showing, left/right move focus between
                    // them: from inside the list a key that leaves it moves focus to help; from
                    // inside help a key that leaves it returns focus to the list, otherwise the
                    // key is not consumed; with focus elsewhere, left goes to the list and right
                    // to help.
                    FragmentManager fMgr = getSupportFragmentManager();
                    Fragment fHelp = fMgr.findFragmentByTag(fragmentHelp.getClass().getSimpleName());
                    if (fHelp != null) {
                        int nFocusId = getFocusId();
                        if (fragmentChannel.isFragmentFocused(nFocusId)) {
                            if (fragmentChannel.isFocusSwitch(nFocusId, keyCode)) {
                                fragmentHelp.setFocus(keyCode);
                            }
                            return true;
                        }
                        if (fragmentHelp.isFragmentFocused(nFocusId)) {
                            if (fragmentHelp.isFocusSwitch(nFocusId, keyCode)) {
                                fragmentChannel.setFocus();
                                return true;
                            }
                            return false;
                        }

                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            fragmentChannel.setFocus();
                        } else {
                            fragmentHelp.setFocus(keyCode);
                        }
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (DVBApp.app.isTV) {
                    if (!DVBApp.app.showInput) {
                        FragmentManager fMgr = getSupportFragmentManager();
                        Fragment fList = fMgr.findFragmentByTag(fragmentChannel.getClass().getSimpleName());
                        if (fList == null) {
                            if (ibntSearchBluetooth.getVisibility() != View.GONE) {
                                ibntSearchBluetooth.setFocusable(false);
                            }

                            // Down steps to the previous channel and wraps. With no entry pending
                            // it starts from currentChannelNum + 1, and the channel plays 1 s
                            // after the last press. Example: currentChannelNum 0 gives 1, minus
                            // one is 0, which wraps to the group count. An empty group leaves 0,
                            // which WM_PLAY_CHANNEL rejects.
                            msgHandler.removeMessages(DVBApp.WM_PLAY_CHANNEL);

                            int mediaCount = fragmentChannel.getCurrentGroupCount();

                            playNum = playNum == 0 ? (DVBApp.app.currentChannelNum + 1) : playNum;
                            playNum--;
                            playNum = playNum > 0 ? playNum : mediaCount;

                            msgHandler.sendEmptyMessageDelayed(DVBApp.WM_PLAY_CHANNEL, 1000);

                            txtChannelNum.setText(String.format(Locale.US, "%d", playNum));
                            txtChannelNum.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (DVBApp.app.isTV) {
                    if (!DVBApp.app.showInput) {
                        FragmentManager fMgr = getSupportFragmentManager();
                        Fragment fList = fMgr.findFragmentByTag(fragmentChannel.getClass().getSimpleName());
                        if (fList == null) {
                            if (ibntSearchBluetooth.getVisibility() != View.GONE) {
                                ibntSearchBluetooth.setFocusable(true);
                            }

                            // Up mirrors down: going past the group count wraps to 1. On a TV the
                            // two keys also set whether the visible search button can take focus,
                            // true for up and false for down.
                            msgHandler.removeMessages(DVBApp.WM_PLAY_CHANNEL);

                            int mediaCount = fragmentChannel.getCurrentGroupCount();

                            playNum = playNum == 0 ? (DVBApp.app.currentChannelNum + 1) : playNum;
                            playNum++;
                            playNum = playNum > mediaCount ? 1 : playNum;

                            msgHandler.sendEmptyMessageDelayed(DVBApp.WM_PLAY_CHANNEL, 1000);

                            txtChannelNum.setText(String.format(Locale.US, "%d", playNum));
                            txtChannelNum.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Digits build a decimal number capped at 9999: pressing 1 then 2 gives 12. Each
                // digit restarts the 3 s wait, so the channel plays 3 s after the last digit.
                playNum = playNum * 10 + (keyCode - KeyEvent.KEYCODE_0);
                playNum = playNum > 9999 ? 9999 : playNum;

                txtChannelNum.setText(String.format(Locale.US, "%d", playNum));
                txtChannelNum.setVisibility(View.VISIBLE);
                msgHandler.removeMessages(DVBApp.WM_PLAY_CHANNEL);

                msgHandler.sendEmptyMessageDelayed(DVBApp.WM_PLAY_CHANNEL, 3000);
                Log.w(TAG, "playNum " + playNum);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                menu_switch();
                return true;
            case KeyEvent.KEYCODE_NUMPAD_0:
            case KeyEvent.KEYCODE_NUMPAD_1:
            case KeyEvent.KEYCODE_NUMPAD_2:
            case KeyEvent.KEYCODE_NUMPAD_3:
            case KeyEvent.KEYCODE_NUMPAD_4:
            case KeyEvent.KEYCODE_NUMPAD_5:
            case KeyEvent.KEYCODE_NUMPAD_6:
            case KeyEvent.KEYCODE_NUMPAD_7:
            case KeyEvent.KEYCODE_NUMPAD_8:
            case KeyEvent.KEYCODE_NUMPAD_9:
                // Numpad digits build the number the same way but return true instead of passing
                // the key to super.
                playNum = playNum * 10 + (keyCode - KeyEvent.KEYCODE_NUMPAD_0);
                playNum = playNum > 9999 ? 9999 : playNum;

                txtChannelNum.setText(String.format(Locale.US, "%d", playNum));
                txtChannelNum.setVisibility(View.VISIBLE);
                msgHandler.removeMessages(DVBApp.WM_PLAY_CHANNEL);

                msgHandler.sendEmptyMessageDelayed(DVBApp.WM_PLAY_CHANNEL, 3000);
                Log.w(TAG, "playNum " + playNum);
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the id of the focused view in the window, or -1 when nothing has focus; a focused
     * view without an id reports View.NO_ID, which is also -1.
     */
    public int getFocusId() {
        View rootview = getWindow().getDecorView();
        if (rootview != null) {
            View view = rootview.findFocus();
            if (view != null)
                return view.getId();
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When onSingleTapUp handles the up event the detector reports it as consumed and
        // endGesture is skipped; at the end of a drag the up event is not consumed, so endGesture
        // schedules the overlay hide and any pending seek. Every touch is reported as handled.
        if (mGestureDetector.onTouchEvent(event))
            return true;

        // 处理手势结束
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                endGesture();
                break;
        }

        return true;
    }

    /**
     * Each fragment is added or removed in its own transaction, and only when its presence differs
     * from bShow, so repeated calls change nothing. Exceptions from commit, such as after the
     * state has been saved, are logged and dropped.
     */
    public void showChannelAndHelp(boolean bShow) {
        FragmentManager fMgr = getSupportFragmentManager();
        Fragment fList = fMgr.findFragmentByTag(fragmentChannel.getClass().getSimpleName());
        Fragment fHelp = fMgr.findFragmentByTag(fragmentHelp.getClass().getSimpleName());
        Fragment fMenu = fMgr.findFragmentByTag(fragmentMenu.getClass().getSimpleName());

        Log.w(TAG, "fmenu " + fMenu);
        FragmentTransaction fTransaction;

        try {
            if (bShow) {
                imgLowBattery.setVisibility(View.INVISIBLE);

                if (fList == null) {
                    fTransaction = fMgr.beginTransaction();
                    fTransaction.replace(R.id.idDesktopChannel, fragmentChannel, fragmentChannel.getClass().getSimpleName());
                    fTransaction.commit();
                }

                if (fHelp == null) {
                    fTransaction = fMgr.beginTransaction();
                    fTransaction.replace(R.id.idDesktopHelp, fragmentHelp, fragmentHelp.getClass().getSimpleName());
                    fTransaction.commit();
                }

            } else {
                // Hiding also closes the barrage input and shows the low-battery icon when the
                // battery is low on a non-TV device.
                DVBApp.app.showInput = false;
                fragmentBarrage.inputShow(DVBApp.app.showInput);
                if (lowPowerFlag && DVBApp.app.isTV == false) {
                    imgLowBattery.setVisibility(View.VISIBLE);
                }

                if (fList != null) {
                    fTransaction = fMgr.beginTransaction();
                    fTransaction.remove(fList);
                    fTransaction.commit();
                }

                if (fHelp != null) {
                    fTransaction = fMgr.beginTransaction();
                    fTransaction.remove(fHelp);
                    fTransaction.commit();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * The bar depends on what is playing: the play bar for VOD, the info bar for satellite, and
     * nothing for anything else. The transaction is committed even when it holds no change, and
     * commit failures are ignored.
     */
    public void showChannelInfo(boolean bShow) {
        FragmentManager fMgr = getSupportFragmentManager();
        Fragment fBar = null;

        if (isPlayingVodChannel()) {
            fBar = fragmentPlayBar;
        } else if (isPlayingSatChannel()) {
            fBar = fragmentBar;
        }

        if (fBar == null)
            return;

        Fragment fList = fMgr.findFragmentByTag(fBar.getClass().getSimpleName());
        FragmentTransaction fTransaction = fMgr.beginTransaction();

        if (bShow) {
            if (fList == null) {
                fTransaction.replace(R.id.idDesktopBar, fBar, fBar.getClass().getSimpleName());
            }
        } else {
            if (fList != null) {
                fTransaction.remove(fList);
            }
        }

        try {
            fTransaction.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same add/remove pattern for the main menu; showing it hides the low-battery icon, hiding it
     * shows the icon when the battery is low on a non-TV device.
     */
    public void showMainMenu(boolean bShow) {
        FragmentManager fMgr = getSupportFragmentManager();
        Fragment fMenu = fMgr.findFragmentByTag(fragmentMenu.getClass().getSimpleName());

        Log.w(TAG, "fmenu " + fMenu);

        FragmentTransaction fTransaction = fMgr.beginTransaction();

        if (bShow) {
            imgLowBattery.setVisibility(View.INVISIBLE);

            if (fMenu == null) {
                fTransaction.replace(R.id.idDesktopMenu, fragmentMenu, fragmentMenu.getClass().getSimpleName());
                fTransaction.commit();
            }

        } else {
            if (lowPowerFlag && DVBApp.app.isTV == false) {
                imgLowBattery.setVisibility(View.VISIBLE);
            }

            if (fMenu != null) {
                fTransaction.remove(fMenu);
                fTransaction.commit();
            }
        }
    }

    public void showLockStatus(boolean bShow) {
        // Requests made while paused are dropped, not kept for later.
        if (activityPause) {
            Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " activityPause");
            return;
        }

        FragmentManager fMgr = getSupportFragmentManager();
        Fragment fList = fMgr.findFragmentByTag(fragmentStatus.getClass().getSimpleName());

        FragmentTransaction fTransaction = fMgr.beginTransaction();

        if (bShow) {
            if (fList == null) {
                fTransaction.replace(R.id.idDesktopStatus, fragmentStatus, fragmentStatus.getClass().getSimpleName());
                fTransaction.commit();
            }
        } else {
            if (fList != null) {
                fTransaction.remove(fList);
                fTransaction.commit();
            }
        }
    }

    public void showFragmentVolume(boolean bShow) {
        if (activityPause) {
            return;
        }

        // The status overlay is removed first, so this call never leaves the seek or status text
        // and the volume panel showing together.
        showLockStatus(false);

        FragmentManager fMgr = getSupportFragmentManager();
        Fragment fList = fMgr.findFragmentByTag(fragmentVolume.getClass().getSimpleName());

        FragmentTransaction fTransaction = fMgr.beginTransaction();

        if (bShow) {
            if (fList == null) {
                fTransaction.replace(R.id.idDesktopVolume, fragmentVolume, fragmentVolume.getClass().getSimpleName());
                fTransaction.commit();
            }
        } else {
            if (fList != null) {
                fTransaction.remove(fList);
                fTransaction.commit();
            }
        }
    }

    public boolean isFragmentStatusShow() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentStatus.getClass().getSimpleName());
        return fragment != null;
    }

    public boolean isFragmentVolumeShow() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentVolume.getClass().getSimpleName());
        return fragment != null;
    }

    /**
     * Steps the music stream volume by progress, doing nothing when it is already at the limit in
     * that direction. With DLNA on, the new level is also sent as a percentage with integer
     * division: 6 of 15 gives 40.
     */
    private void updateVolume(int progress) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int mMaxVolume, mVolume;

        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        Log.w(TAG, "mMaxVolume " + mMaxVolume + " mVolume " + mVolume);
        if (progress > 0) {// 增大音量
            if (mVolume >= mMaxVolume) {
                return;
            }
        } else if (progress < 0) {
            if (mVolume <= 0) {
                return;
            }
        }

        mVolume = mVolume + progress;

        int pos_v = mVolume * 100 / mMaxVolume;
        Log.w(TAG, "pos " + pos_v);
        if (DVBApp.app.dlnaEnable) {
            DVBApp.app.dlnaUtils.setVolume(pos_v);
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
    }

    /**
     * Runs when a drag ends: clears the gesture start values, schedules hiding the volume overlay
     * in 3 s, replacing any earlier request, and schedules a pending seek 1.5 s later.
     */
    private void endGesture() {
        mVolume = -1;
        mBrightness = -1f;
        Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        msgHandler.removeMessages(DVBApp.WM_HIDE_FRAGMENT_VOLUME);
        msgHandler.sendEmptyMessageDelayed(DVBApp.WM_HIDE_FRAGMENT_VOLUME, 3000);
        if (mSeekTime != 0) {
            msgHandler.sendEmptyMessageDelayed(DVBApp.WM_VOD_SEEK, 1500);
        }
    }

    /**
     * Touch gestures over the video: taps toggle overlays or the barrage input, horizontal drags
     * set a VOD seek, and vertical drags change volume on the right half or brightness on the left
     * half.
     */
    private class DesktopGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
            FragmentManager fManager = getSupportFragmentManager();
            Fragment fchannel = fManager.findFragmentByTag(fragmentChannel.getClass().getSimpleName());
            Fragment fbar = fManager.findFragmentByTag(fragmentBar.getClass().getSimpleName());
            Fragment fpbar = fManager.findFragmentByTag(fragmentPlayBar.getClass().getSimpleName());
            Fragment fmenu = fManager.findFragmentByTag(fragmentMenu.getClass().getSimpleName());
            Fragment fhelp = fManager.findFragmentByTag(fragmentHelp.getClass().getSimpleName());

            Log.w(TAG, "fchannel " + fchannel + " fbar " + fbar + " fmenu " + fmenu + " fhelp " + fhelp);
            // Works like menu_switch, except that the search button comes back only when the
            // channel list has no group, and a tap with no overlay first closes an open barrage
            // input or, with barrage enabled, opens it for taps low on the screen.
            if (fchannel != null) {
                showChannelAndHelp(false);
                if (ibntSearchBluetooth.getVisibility() == View.GONE && !DVBApp.app.udpConn.getConnStatus()
                        && fragmentChannel.isGroupNull() && !DVBApp.app.wanLanMode) {
                    ibntSearchBluetooth.setVisibility(View.VISIBLE);
                    DVBApp.app.tryConnectServer(1000);
                }
            }
            if (fbar != null || fpbar != null)
                showChannelInfo(false);
            if (fmenu != null) {
                showMainMenu(false);
            }

            if (fchannel == null && fbar == null && fpbar == null && fmenu == null) {
                if (DVBApp.app.showInput) {
                    DVBApp.app.showInput = false;
                    fragmentBarrage.inputShow(DVBApp.app.showInput);
                    return true;
                }
                if (DVBApp.app.barrageEnable) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    Log.w(TAG, "win w " + dm.widthPixels + " h " + dm.heightPixels + " dpi " + dm.densityDpi + " density " + dm.density + " y " + e.getY());

                    // The input opens for taps below the barrageTouchHeight fraction of the screen
                    // height; with a fraction of 0.8 on a 1080-pixel-high screen, for example,
                    // that means y above 864.
                    if (e.getY() > dm.heightPixels * getResources().getFraction(R.fraction.barrageTouchHeight, 1, 1)) {
                        DVBApp.app.showInput = true;
                        fragmentBarrage.inputShow(DVBApp.app.showInput);
                        return true;
                    }

                }

                if (ibntSearchBluetooth.getVisibility() != View.GONE) {
                    DVBApp.app.searchServerTimerStop();
                    ibntSearchBluetooth.setVisibility(View.GONE);
                }

                if (DVBApp.app.udpConn.getConnStatus()) {
                    if (!DVBApp.app.clientHandshaked) {
                        Toast.makeText(getApplicationContext(), R.string.strConnectBoxFailed, Toast.LENGTH_LONG).show();
                    }
                }

                showChannelAndHelp(true);
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
            // The direction of the latest step picks the mode, but the amount uses the whole
            // movement from the first touch e1 to the current point e2, so each call recomputes
            // the value from scratch.
            if (e1 == null || e2 == null)
                return false;

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            float absDistanceX = Math.abs(distanceX);
            float absDistanceY = Math.abs(distanceY);

            float offset = 0;

            if (absDistanceX > absDistanceY) {
                // A drag already adjusting volume or brightness cannot turn into a seek, and
                // seeking applies only to VOD that is playing.
                if (mVolume != -1 || mBrightness != -1f) {
                    return false;
                }
                if (!isPlayingVodChannel() || !isPlaying()) {
                    return false;
                }

                // offset is the horizontal travel as a fraction of screen width, negative to the
                // left. Up to half the width it maps linearly to at most 5 minutes, a quarter
                // width giving 150 000 ms. Beyond half, the extra fraction adds an hour per full
                // width on top of 5 minutes: 0.6 gives 660 000 ms (11 min) and a full width 2 100
                // 000 ms (35 min).
                float abs_pos = (e2.getX() - e1.getX());
                offset = abs_pos / dm.widthPixels;

                // long drags seek in larger steps
                if (Math.abs(offset) > 0.5) {
                    if (offset < 0) {
                        mSeekTime = (int) (((offset + 0.5) * 60 * 60 * 1000) - 5 * 60 * 1000);
                    } else {
                        mSeekTime = (int) (((offset - 0.5) * 60 * 60 * 1000) + 5 * 60 * 1000);
                    }
                } else {
                    mSeekTime = (int) (10 * offset * 60 * 1000);
                }

                Log.w(TAG, "percent " + offset + " offset " + abs_pos);

                int seek = Math.abs(mSeekTime);
                SimpleDateFormat sdf = new SimpleDateFormat(seek >= 60 * 60 * 1000 ? "HH:mm:ss" : "mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                String skip_prefix = sdf.format(seek);

                String time_total_string = "";
                long total_time = getCurrentMediaDuration();
                float f_total_time = total_time;
                float f_pos = getCurrentPosititon();

                Log.w(TAG, "pos " + f_pos + " total " + total_time + " mSeekTime " + mSeekTime + " ms");

                if (total_time > 0) {
                    float f_seek_pos = f_pos + mSeekTime / f_total_time;
                    if (f_seek_pos <= 0) {
                        f_total_time = 0;
                    } else if (!(f_seek_pos >= 1)) {
                        f_total_time = f_seek_pos * f_total_time;
                    }

                    sdf = new SimpleDateFormat(f_total_time >= 60 * 60 * 1000 ? "HH:mm:ss" : "mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                    time_total_string = "\n(" + sdf.format(f_total_time) + ")";
                }

                String strTxt = (mSeekTime < 0 ? "-" : "+") + skip_prefix + time_total_string;

                fragmentStatus.updateTxt(strTxt);
                fragmentStatus.updateTitle(null);
                fragmentStatus.pbLoadingEnable(false);
                showLockStatus(true);
            } else {
                // A drag that began as a seek cannot turn into a volume or brightness change; the
                // pending overlay hide is cancelled while adjusting.
                if (mSeekTime != 0) {
                    return false;
                }
                msgHandler.removeMessages(DVBApp.WM_HIDE_FRAGMENT_VOLUME);
                if (e1.getX() > dm.widthPixels / 2) {// right
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager == null)
                        return false;

                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // The start volume is read once per drag; mVolume stays set until endGesture
                    // or the hide message resets it.
                    if (mVolume == -1) {
                        fragmentVolume.updateTitle(getString(R.string.strVolume));
                        fragmentVolume.updateImage(R.drawable.ic_volume);
                        mVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        Log.w(TAG, "showFragmentVolume");
                        showFragmentVolume(true);
                    }

                    // Upward travel counts positive and is scaled so a quarter of the screen
                    // height spans the whole range. Example: maximum 15, start 7, an upward drag
                    // of a tenth of the height gives offset 0.4 and volume 6 + 7 = 13; the result
                    // is then kept within 0 to the maximum.
                    float distance = (e1.getY() - e2.getY()) / dm.heightPixels;
                    offset = 4 * distance;
                    if (offset >= 1)
                        offset = 1;

                    int volume = (int) (offset * (maxVolume)) + mVolume;
                    if (volume > maxVolume) {
                        volume = maxVolume;
                    } else if (volume < 0) {
                        volume = 0;
                    }

                    // Bar and DLNA levels are percentages with integer division: 13 of 15 gives
                    // 86.
                    fragmentVolume.updateBar(100 * volume / maxVolume);
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    } catch (SecurityException e) {
                        Log.e(TAG, e.toString());
                    }

                    if (DVBApp.app.dlnaEnable) {
                        int v_pos = volume * 100 / maxVolume;
                        DVBApp.app.dlnaUtils.setVolume(v_pos);
                    }
                } else {
                    // Brightness starts from the window override; 0 or below, which includes the
                    // "no override" value of -1, is taken as 0.5.
                    if (mBrightness < 0) {
                        mBrightness = getWindow().getAttributes().screenBrightness;
                        if (mBrightness <= 0.00f) {
                            mBrightness = 0.50f;
                        }
                        if (mBrightness < 0.01f) {
                            mBrightness = 0.01f;
                        }
                        fragmentVolume.updateTitle(getString(R.string.strBright));
                        fragmentVolume.updateImage(R.drawable.ic_bright);
                        showFragmentVolume(true);
                    }
                    float distance = (e1.getY() - e2.getY()) / dm.heightPixels;
                    offset = 4 * distance;
                    if (offset >= 1)
                        offset = 1;
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    // The new brightness is the start value plus the same offset as for volume,
                    // kept within 0.01 to 1; a start of 0.5 with offset 0.25 gives 0.75 and the
                    // bar shows 75.
                    attributes.screenBrightness = mBrightness + offset;
                    if (attributes.screenBrightness > 1.0f) {
                        attributes.screenBrightness = 1.0f;
                    } else if (attributes.screenBrightness < 0.01f) {
                        attributes.screenBrightness = 0.01f;
                    }

                    getWindow().setAttributes(attributes);
                    fragmentVolume.updateBar((int) (100 * attributes.screenBrightness));
                }
            }
            // Returns false so the detector does not treat the scroll as consumed.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Handles box replies delivered through WM_SAT_MESSAGE; commands other than the two below are
     * ignored.
     */
    private void satMessageProc(SatMsg satMsg) {
        switch (satMsg.cmd) {
            case SatMsg.MSG_GET_SIGNAL_VALUE: {
                final int sigLen = 3;

                // A signal reply must be exactly 3 bytes. data[2] goes to the lock argument,
                // data[0] to strength and data[1] to quality, the same order updateStatus gets
                // from the stbStatus fields.
                if (satMsg.len != sigLen) {
                    Log.w(TAG, "MSG_GET_SIGNAL_VALUE length error " + satMsg.len);
                    return;
                }

                FragmentManager fm = getSupportFragmentManager();
                FragmentBar fbar = (FragmentBar) fm.findFragmentByTag(fragmentBar.getClass().getSimpleName());
                if (fbar != null) {
                    fbar.updateStatus(satMsg.data[2], satMsg.data[0], satMsg.data[1]);
                }

                // Lock 0 during satellite playback shows a "no signal" status unless a status
                // overlay is already present; once lock is nonzero the overlay is removed only if
                // it still shows that text, so other status messages stay.
                FragmentStatus fStatus = (FragmentStatus) fm.findFragmentByTag(FragmentStatus.class.getSimpleName());
                if (fStatus == null && satMsg.data[2] == 0 && isPlayingSatChannel()) {
                    fragmentStatus.updateTxt(getString(R.string.strNoSignal));
                    fragmentStatus.updateTitle(null);
                    fragmentStatus.pbLoadingEnable(false);
                    showLockStatus(true);
                } else if (fStatus != null && satMsg.data[2] != 0) {
                    String strTxt = fStatus.getTxt();
                    if (strTxt != null && strTxt.equals(getString(R.string.strNoSignal))) {
                        showLockStatus(false);
                    }
                }
                break;
            }
            case SatMsg.MSG_DCAM_STATUS: {
                if (satMsg.len >= 4) {
                    Log.w(TAG, CryptoUtils.bytes2String(satMsg.data));
                    // Bytes 0..3 form a little-endian value that is only logged. Each byte is
                    // masked after shifting so a negative byte does not set the bits of its
                    // neighbours. Anything after the first four bytes is the status text; without
                    // it, dcamStatus becomes null. The channel list is then redrawn through
                    // WM_UPDATE_CHANNELLIST.
                    long val = satMsg.data[0] & 0xff | satMsg.data[1] << 8 & 0xff00
                            | satMsg.data[2] << 16 & 0xff0000 | satMsg.data[3] << 24 & 0xff000000;
                    Log.w(TAG, "dcam st:" + val);
                    if (satMsg.len > 4) {
                        DVBApp.app.dcamStatus = CryptoUtils.parseString(satMsg.data, 4);
                        Log.w(TAG, "dcam:" + DVBApp.app.dcamStatus);
                    } else {
                        DVBApp.app.dcamStatus = null;
                    }

                    Message msgUpdata = new Message();
                    msgUpdata.what = DVBApp.WM_UPDATE_CHANNELLIST;
                    Log.e(TAG, "MSG_DCAM_STATUS WM_UPDATE_CHANNELLIST dcamStatus " + DVBApp.app.dcamStatus);
                    msgHandler.sendMessage(msgUpdata);
                } else {
                    Log.w(TAG, "get DCAM_STATUS failed");
                }
                break;
            }
        }
    }

    public class DialogEnterRemoteCallback extends DialogCommom.DialogButtonCallback {

        @Override
        public void button1OnClick() {
            Intent serviceIntent = new Intent(getApplicationContext(), ActivityRemote.class);
            startActivity(serviceIntent);
        }

        @Override
        public void button2OnClick(int which) {
        }
    }

    public class DialogExitCallback extends DialogCommom.DialogButtonCallback {

        @Override
        public void button1OnClick() {
            finish();
        }

        @Override
        public void button2OnClick(int which) {
        }
    }

    public class DialogOpenWifiCallback extends DialogCommom.DialogButtonCallback {

        @Override
        public void button1OnClick() {
            // Opens the system Wi-Fi settings under ACTIVITY_SYSTEM_WIFI_SET, whose result sets
            // checkWifiFlag for the next onResume.
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), DVBApp.ACTIVITY_SYSTEM_WIFI_SET);
        }

        @Override
        public void button2OnClick(int which) {
        }
    }

    /**
     * Stored in dialogSearch so that a box update offer can dismiss it first.
     */
    void askUserToSearch() {
        final DialogChannelSearchCallback callback = new DialogChannelSearchCallback();
        dialogSearch = new DialogCommom();
        dialogSearch.setDialogInfo(getString(R.string.strPrompt),
                getString(R.string.strSearchChannelTips),
                getString(R.string.strOk),
                getString(R.string.strCancel),
                callback);
        dialogSearch.show(getSupportFragmentManager(), dialogSearch.getClass().getSimpleName());
    }

    public class DialogChannelSearchCallback extends DialogCommom.DialogButtonCallback {

        @Override
        public void button1OnClick() {
            // The channel search opens the satellite list under ACTIVITY_INSTALLATION, whose result reloads the group list
            // in onActivityResult. dialogSearch is cleared so WM_SHOW_UPDATE_DIALOG no longer dismisses it.
            Intent serviceIntent = new Intent(getApplicationContext(), ActivitySatList.class);
            startActivityForResult(serviceIntent, DVBApp.ACTIVITY_INSTALLATION);
            dialogSearch = null;
        }

        @Override
        public void button2OnClick(int which) {
            dialogSearch = null;
        }
    }

    public class DialogAppUpdateCallback extends DialogCommom.DialogButtonCallback {

        @Override
        public void button1OnClick() {
            // Opens apk_url with ACTION_VIEW; when no app can handle it the failure is only
            // logged.
            Uri uri = Uri.parse(DVBApp.app.apk_url);
            Log.w(TAG, DVBApp.app.apk_url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.e(TAG, "can not open android.intent.action.VIEW");
            }
        }

        @Override
        public void button2OnClick(int which) {
            DVBApp.app.dialogUpgrade = null;
        }
    }

    public class DialogBoxUpdateCallback extends DialogCommom.DialogButtonCallback {

        @Override
        public void button1OnClick() {

            // Playback is stopped before the box is told to update.
            if (DVBApp.app.videoPlayerType == 0) {
                fragmentPlayer.stop();
            } else {
                fragmentSystemPlayer.stop();
            }

            // The request payload is 81 bytes: the URL's bytes from offset 0, the MD5 decoded from
            // its hex string from offset 64, and at offset 80 the boxDbReset string parsed as an
            // integer and cast to a byte.
            byte[] tmpData = new byte[81];
            System.arraycopy(DVBApp.app.boxUrl.getBytes(), 0, tmpData, 0, DVBApp.app.boxUrl.length());

            byte[] md5Byte = CryptoUtils.hexStrToBytes(DVBApp.app.boxMd5);
            System.arraycopy(md5Byte, 0, tmpData, 64, md5Byte.length);
            Log.w(TAG, CryptoUtils.bytes2String(md5Byte));
            tmpData[80] = (byte) Integer.parseInt(DVBApp.app.boxDbReset);
            SatMsg updMsg = new SatMsg(SatMsg.MSG_NET_UPDATE, tmpData);

            // Posted through the UDP message manager with 0 as first argument; then the progress
            // dialog opens and the upgrade slot is released.
            DVBApp.app.satMsgManager.postMsg(0, updMsg);
            DialogUpdate dialogUpdate = new DialogUpdate();
            dialogUpdate.show(getSupportFragmentManager(), dialogUpdate.getClass().getSimpleName());

            DVBApp.app.dialogUpgrade = null;
        }

        @Override
        public void button2OnClick(int which) {
            DVBApp.app.dialogUpgrade = null;
        }
    }

    /**
     * dialogUpgrade acts as a lock: while it is non-null neither update prompt opens again, and
     * the device lists and the search prompt are held back. The box callbacks and the app
     * callback's cancel set it back to null.
     */
    void askUserToUpdateBox() {
        if (DVBApp.app.dialogUpgrade != null) {
            return;
        }
        final DialogBoxUpdateCallback callback = new DialogBoxUpdateCallback();
        DVBApp.app.dialogUpgrade = new DialogCommom();
        DVBApp.app.dialogUpgrade.setDialogInfo(getString(R.string.strUpgrade),
                getString(R.string.strUpgradeTips),
                getString(R.string.strOk),
                getString(R.string.strCancel),
                callback);
        DVBApp.app.dialogUpgrade.show(getSupportFragmentManager(), DVBApp.app.dialogUpgrade.getClass().getSimpleName());
    }

    void askUserToUpdateApp() {
        if (DVBApp.app.dialogUpgrade != null) {
            return;
        }
        final DialogAppUpdateCallback callback = new DialogAppUpdateCallback();
        DVBApp.app.dialogUpgrade = new DialogCommom();
        DVBApp.app.dialogUpgrade.setDialogInfo(getString(R.string.strUpgrade),
                getString(R.string.strAppUpgradeTips),
                getString(R.string.strOk),
                getString(R.string.strCancel),
                callback);
        DVBApp.app.dialogUpgrade.show(getSupportFragmentManager(), DVBApp.app.dialogUpgrade.getClass().getSimpleName());
    }

    /**
     * Every call shows the label and restarts the elapsed-time origin, but the Timer is created
     * only once; a second call keeps the running timer.
     */
    public void startRecordTimer() {

        Log.e(TAG, "startRecordTimer");
        txtRecordTime.setVisibility(View.VISIBLE);
        recordStartTick = SystemClock.uptimeMillis();
        live_flash_cnt = 0;
        if (timer_record != null) {
            Log.e(TAG, "timer_record!=null");
            return;
        }
        try {
            timer_record = new Timer();
            task_record = new TimerTask() {

                @Override
                public void run() {
                    // The TimerTask runs on the timer's thread, so each second's view update is
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While recording, the label shows the time since recordStartTick: 125
                            // 000 ms reads 02:05 and 3 725 000 ms reads 01:02:05. Otherwise the
                            // LIVE icon follows liveFlag, and the label is hidden only when
                            // liveFlag is false.
                            if (DVBApp.app.recordFlag) {
                                long record_time = SystemClock.uptimeMillis() - recordStartTick;
                                SimpleDateFormat formatter = new SimpleDateFormat(record_time >= 60 * 60 * 1000 ? "HH:mm:ss" : "mm:ss");
                                formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                                String string = formatter.format(record_time);
                                txtRecordTime.setVisibility(View.VISIBLE);
                                txtRecordTime.setText(string);
                            } else {
                                if (DVBApp.app.liveFlag) {
                                    if (imgLIVE.getVisibility() == View.INVISIBLE) {
                                        imgLIVE.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    txtRecordTime.setVisibility(View.INVISIBLE);
                                    imgLIVE.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                }
            };
            timer_record.schedule(task_record, 0, 1000);
        } catch (IllegalStateException e) {
            Log.e(TAG, "timer error");
        }
    }

    /**
     * Hides both indicators and cancels the timer and task, so the next startRecordTimer creates a
     * new timer.
     */
    public void stopRecordTimer() {
        Log.e(TAG, "stopRecordTimer");
        txtRecordTime.setVisibility(View.INVISIBLE);
        imgLIVE.setVisibility(View.INVISIBLE);
        if (timer_record != null) {
            timer_record.cancel();
            timer_record = null;
        }
        if (task_record != null) {
            task_record.cancel();
            task_record = null;
        }
    }

    /**
     * Confirming seeks to the position saved from WM_PLAY_RECORD_POS; tipSeekFlag records the
     * answer as 1 for yes and 0 for no.
     */
    public class DialogPlaySeekCallback extends DialogCommom.DialogButtonCallback {

        @Override
        public void button1OnClick() {
            DVBApp.app.tipSeekFlag = 1;
            playerSeek(playSeekPos);
        }

        @Override
        public void button2OnClick(int which) {
            DVBApp.app.tipSeekFlag = 0;
        }
    }
}
