/*
 * Builds a row of image buttons over playback whose icons mirror shared state in DVBApp.app
 * (recording, DLNA, aspect ratio, server count). One click listener dispatches by view id to
 * dialogs, menus, recording and aspect-ratio changes, mostly calling back into the hosting
 * ActivityDesktop and hiding the overlay through showChannelAndHelp(false). onCreateView must run
 * before setFocus, isFocusSwitch or the listener, because they dereference the button fields it
 * assigns; only updateStatus tolerates them being null. The activity drives D-pad movement into
 * and out of the row with setFocus and isFocusSwitch, and asks isFragmentFocused whether a focused
 * id belongs here. Starting a recording on Android Q and later may detour through a folder picker
 * whose result comes back to onActivityResult.
 */
package com.galvinix.dvbplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import static com.galvinix.dvbplayer.DVBApp.app;

public class FragmentHelp extends Fragment {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Button fields are assigned in onCreateView and stay null until it runs.
     */
    private ImageButton ibtnWan, ibtnDevice;
    private ImageButton ibtnRecord, ibtnAspectRatio;
    private ImageButton ibtnInfo, ibtnSettings, ibtnSubT, ibtnAudio, ibtnMore, ibtnDlna;

    // set while paused so that clicks are ignored
    boolean fragmentPause = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each lifecycle log writes a method name and line number read from frame 2 of the current
        // thread's stack trace.
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());

        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.content_help, container, false);
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        ibtnRecord = view.findViewById(R.id.ibtnRecord);
        ibtnRecord.setOnClickListener(ibtnListener);
        // The record icon reflects app.recordFlag at creation; updateStatus refreshes it again on
        // every resume.
        if (app.recordFlag) {
            ibtnRecord.setImageResource(R.drawable.ic_menu_rec_ing);
        } else {
            ibtnRecord.setImageResource(R.drawable.ic_menu_rec);
        }
        ibtnWan = view.findViewById(R.id.ibtnWan);
        ibtnWan.setOnClickListener(ibtnListener);
        ibtnInfo = view.findViewById(R.id.ibtnInfo);
        ibtnInfo.setOnClickListener(ibtnListener);
        ibtnSettings = view.findViewById(R.id.ibtnSettings);
        ibtnSettings.setOnClickListener(ibtnListener);
        ibtnMore = view.findViewById(R.id.ibtnMore);
        ibtnMore.setOnClickListener(ibtnListener);
        ibtnDevice = view.findViewById(R.id.ibtnDevice);
        ibtnDevice.setOnClickListener(ibtnListener);
        // The Device button is shown only when updateServerList(0) returns a positive count, and
        // its visibility also decides which button setFocus and isFocusSwitch use.
        if (app.updateServerList(0) > 0) {
            ibtnDevice.setVisibility(View.VISIBLE);
        } else {
            ibtnDevice.setVisibility(View.GONE);
        }
        ibtnDlna = view.findViewById(R.id.ibtnDlna);
        ibtnDlna.setOnClickListener(ibtnListener);
        if (app.dlnaEnable) {
            ibtnDlna.setImageResource(R.drawable.ic_menu_dlna_on);
        } else {
            ibtnDlna.setImageResource(R.drawable.ic_menu_dlna);
        }
        ibtnAspectRatio = view.findViewById(R.id.ibtnAspectRatio);
        ibtnAspectRatio.setOnClickListener(ibtnListener);
        // Icon per aspectRatioIdx: 0 fullscreen, 1 16:9, 2 16:10, 3 4:3, any other value the
        // original-ratio icon; the click handler repeats this mapping after stepping the index.
        if (app.aspectRatioIdx == 0) {
            ibtnAspectRatio.setImageResource(R.drawable.ic_fullscreen);
        } else if (app.aspectRatioIdx == 3) {
            ibtnAspectRatio.setImageResource(R.drawable.ic_4_3);
        } else if (app.aspectRatioIdx == 1) {
            ibtnAspectRatio.setImageResource(R.drawable.ic_16_9);
        } else if (app.aspectRatioIdx == 2) {
            ibtnAspectRatio.setImageResource(R.drawable.ic_16_10);
        } else { // 4
            ibtnAspectRatio.setImageResource(R.drawable.ic_orig_ratio);
        }
        return view;
    }

    /**
     * Moves focus into the row: RIGHT lands on Device when it is visible, otherwise on Wan, and
     * every other key lands on More. When languageIdx is 3 the direction is mirrored first, and
     * any key that is not LEFT then becomes LEFT, so callers should pass only the two horizontal
     * keys.
     */
    public void setFocus(int keyCode) {
        // keyCode only check left/right key
        if (DVBApp.app.languageIdx == 3) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            } else {
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (ibtnDevice.getVisibility() == View.VISIBLE)
                ibtnDevice.requestFocus();
            else
                ibtnWan.requestFocus();
        } else { // KeyEvent.KEYCODE_DPAD_LEFT
            ibtnMore.requestFocus();
        }
    }

    /**
     * Returns true when focusId is the button that setFocus would focus for the opposite key, with
     * the same languageIdx 3 mirroring. Example: setFocus(RIGHT) with Device visible focuses
     * ibtnDevice, and isFocusSwitch(R.id.ibtnDevice, LEFT) then returns true, while for RIGHT only
     * ibtnMore matches.
     */
    public boolean isFocusSwitch(int focusId, int keyCode) {
        // keyCode only check left/right key
        if (DVBApp.app.languageIdx == 3) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            } else {
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (ibtnDevice.getVisibility() == View.VISIBLE)
                return (focusId == R.id.ibtnDevice);
            else
                return (focusId == R.id.ibtnWan);
        } else { // KeyEvent.KEYCODE_DPAD_RIGHT
            return (focusId == R.id.ibtnMore);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before updateStatus, so clicks work again and the DLNA and record icons catch up
        // with changes made while the fragment was paused.
        fragmentPause = false;
        updateStatus();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    @Override
    public void onPause() {
        // Set before super.onPause so the More button stops reacting from this point on.
        fragmentPause = true;
        super.onPause();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    /**
     * One listener is shared by every button; it switches on the clicked view's id, and an id with
     * no case is only logged.
     */
    View.OnClickListener ibtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.w(TAG, "focus " + view.getId());
            switch (view.getId()) {
                case R.id.ibtnSubT:
                    // The subtitle button passes track type 1 and the audio button passes 0 to the
                    // same DialogMediaTrack class.
                    DialogMediaTrack dialogSubtitle = new DialogMediaTrack();
                    dialogSubtitle.setTrackType(1);
                    dialogSubtitle.show(getActivity().getSupportFragmentManager(), dialogSubtitle.getClass().getSimpleName());
                    break;
                case R.id.ibtnAudio:
                    DialogMediaTrack dialogAudio = new DialogMediaTrack();
                    dialogAudio.setTrackType(0);
                    dialogAudio.show(getActivity().getSupportFragmentManager(), dialogAudio.getClass().getSimpleName());
                    break;
                case R.id.ibtnWan:
                    ((ActivityDesktop) getActivity()).showChannelAndHelp(false);
                    // Any exception thrown by show is swallowed, so the click cannot crash even if
                    // the dialog cannot be added; the overlay has already been hidden by then.
                    DialogHostList dialogHostList = new DialogHostList();
                    try {
                        dialogHostList.show(getActivity().getSupportFragmentManager(), dialogHostList.getClass().getSimpleName());
                    } catch (Exception e) {
                    }
                    break;
                case R.id.ibtnAspectRatio:
                    // With videoPlayerType 1 only the strUnsupportSysPlayer toast appears and the
                    // index stays unchanged; the record button applies the same check.
                    if (app.videoPlayerType == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.strUnsupportSysPlayer, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Steps through five modes and wraps around: 3 becomes 4 (original-ratio
                    // icon), and 4 becomes 5 % 5 = 0 (fullscreen icon). The player surfaces are
                    // updated before the icon is swapped.
                    app.aspectRatioIdx++;
                    app.aspectRatioIdx %= 5;
                    ((ActivityDesktop) getActivity()).fragmentPlayer.updateVideoSurfaces();
                    if (app.aspectRatioIdx == 0 ) {
                        ibtnAspectRatio.setImageResource(R.drawable.ic_fullscreen);
                    } else if (app.aspectRatioIdx == 3 ) {
                        ibtnAspectRatio.setImageResource(R.drawable.ic_4_3);
                    } else if (app.aspectRatioIdx == 1 ) {
                        ibtnAspectRatio.setImageResource(R.drawable.ic_16_9);
                    } else if (app.aspectRatioIdx == 2 ) {
                        ibtnAspectRatio.setImageResource(R.drawable.ic_16_10);
                    } else { // 4
                        ibtnAspectRatio.setImageResource(R.drawable.ic_orig_ratio);
                    }
                    break;
                case R.id.ibtnRecord:
                    if (app.videoPlayerType == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.strUnsupportSysPlayer, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Recording needs isPlayingSatChannel() to be true; otherwise strUnsupport is
                    // shown and neither the icon nor the flag changes.
                    if(!((ActivityDesktop)getActivity()).isPlayingSatChannel()) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.strUnsupport, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // The icon is flipped to the opposite state before the stop or start below
                    // runs.
                    if (app.recordFlag)
                        ibtnRecord.setImageResource(R.drawable.ic_menu_rec);
                    else
                        ibtnRecord.setImageResource(R.drawable.ic_menu_rec_ing);

                    // Stop order: the record timer, then the player's recording, then recordFlag
                    // is cleared.
                    if (app.recordFlag) {
                        ((ActivityDesktop)getActivity()).stopRecordTimer();
                        ((ActivityDesktop) getActivity()).fragmentPlayer.record_stop();
                        app.recordFlag = false;
                    } else {
                        // Starting a recording clears app.liveFlag first.
                        if (app.liveFlag)
                            app.liveFlag = false;
                        // The persistable grant for the stored recordContent URI is taken again,
                        // using the read and write bits from the activity's launch intent flags.
                        // If parsing, the grant, record_start or the timer throws, nothing is
                        // started and a document-tree picker opens instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // check uri is accessible, otherwise ask for a record folder
                            try {
                                Uri uri = Uri.parse(app.getRecordContent());
                                final int takeFlags = getActivity().getIntent().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);

                                ((ActivityDesktop)getActivity()).fragmentPlayer.record_start();
                                ((ActivityDesktop)getActivity()).startRecordTimer();
                                // recordFlag becomes true only after record_start and
                                // startRecordTimer have returned without throwing.
                                app.recordFlag = true;
                            } catch (Exception e) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                // Started from the fragment, so the picker result arrives in this
                                // fragment's onActivityResult under ACTIVITY_RECORD_DIR_SELECT.
                                startActivityForResult(intent, DVBApp.ACTIVITY_RECORD_DIR_SELECT);
                            }
                        } else {
                            ((ActivityDesktop)getActivity()).fragmentPlayer.record_start();
                            ((ActivityDesktop)getActivity()).startRecordTimer();
                            app.recordFlag = true;
                        }
                    }
                    break;
                case R.id.ibtnInfo:
                    // Channel info opens only while DLNA is off; with DLNA on the click does
                    // nothing.
                    if (!app.dlnaEnable) {
                        ((ActivityDesktop) getActivity()).showChannelInfo(true);
                        ((ActivityDesktop) getActivity()).showChannelAndHelp(false);

                    }
                    break;
                case R.id.ibtnSettings:
                    ((ActivityDesktop) getActivity()).showChannelAndHelp(false);
                    ((ActivityDesktop) getActivity()).showMainMenu(true);
                    break;
                case R.id.ibtnMore:
                    // This branch is the one that checks fragmentPause; while paused it returns
                    // without opening DialogTools.
                    if (fragmentPause)
                        return;
                    DialogTools dialogTools = new DialogTools();
                    dialogTools.show(getActivity().getSupportFragmentManager(), dialogTools.getClass().getSimpleName());
                    ((ActivityDesktop) getActivity()).showChannelAndHelp(false);
                    break;
                case R.id.ibtnDevice:
                    ((ActivityDesktop) getActivity()).showChannelAndHelp(false);
                    // The new dialog replaces whatever was stored in the shared
                    // app.deviceListDialog field; this button uses type 0 and the DLNA button uses
                    // type 2.
                    app.deviceListDialog = new DialogDeviceList();
                    app.deviceListDialog.setType(0);
                    app.deviceListDialog.show(getActivity().getSupportFragmentManager(), app.deviceListDialog.getClass().getSimpleName());
                    break;
                case R.id.ibtnDlna:
                    // if dlna is running, ask to stop it
                    if (app.dlnaEnable) {
                        // With DLNA running, a confirmation dialog is shown whose first button
                        // runs DialogStopDlnaCallback.button1OnClick.
                        DialogCommom.DialogButtonCallback callback = new DialogStopDlnaCallback();
                        DialogCommom dialogCommom = new DialogCommom();
                        dialogCommom.setDialogInfo(getString(R.string.strPrompt), getString(R.string.strStopDlnaTips), getString(R.string.strOk), getString(R.string.strCancel), callback);
                        dialogCommom.show(getActivity().getSupportFragmentManager(), dialogCommom.getClass().getSimpleName());
                    } else {
                        // Starting DLNA is refused while isPlayingRecordChannel() is true;
                        // otherwise a type 2 device list is shown, and a failing show is
                        // swallowed.
                        if (((ActivityDesktop) getActivity()).isPlayingRecordChannel()) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.strUnsupportRecordChannel, Toast.LENGTH_LONG).show();
                            break;
                        }

                        app.deviceListDialog = new DialogDeviceList();
                        app.deviceListDialog.setType(2);
                        try {
                            app.deviceListDialog.show(getActivity().getSupportFragmentManager(), app.deviceListDialog.getClass().getSimpleName());
                        } catch (Exception e) {

                        }
                    }
                    break;
                default:
                    Log.w(TAG, "view id " + view.getId());
                    break;
            }
        }
    };

    /**
     * True for each button id the listener handles, including the subtitle and audio ids, so the
     * activity can tell whether the focused view belongs to this row.
     */
    public boolean isFragmentFocused(int id) {
        return ((id == R.id.ibtnMore) || (id == R.id.ibtnSettings) ||
                (id == R.id.ibtnInfo) || (id == R.id.ibtnRecord) ||
                (id == R.id.ibtnSubT) || (id == R.id.ibtnAudio) ||
                (id == R.id.ibtnAspectRatio) ||
                (id == R.id.ibtnDlna) || (id == R.id.ibtnDevice) || (id == R.id.ibtnWan));
    }

    /**
     * The first button stops app.dlnaUtils, clears dlnaEnable, resets the DLNA icon and replays
     * the current channel by name and URL; the second button does nothing.
     */
    public class DialogStopDlnaCallback extends DialogCommom.DialogButtonCallback {

        @Override
        public void button1OnClick() {
            app.dlnaUtils.stop();
            app.dlnaEnable = false;
            ibtnDlna.setImageResource(R.drawable.ic_menu_dlna);
            ((ActivityDesktop)getActivity()).playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL);
        }

        @Override
        public void button2OnClick(int which) {

        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Log.w(TAG, "enter " + enter);
        // Entering slides in with anim_enter_top; on exit null is returned, so no custom exit
        // animation is supplied.
        return (enter) ? AnimationUtils.loadAnimation(getActivity(), R.anim.anim_enter_top) : null;
    }

    // for record
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the record-folder request is handled, and a cancelled picker leaves the saved
        // settings and recordFlag as they were.
        if (requestCode == DVBApp.ACTIVITY_RECORD_DIR_SELECT) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();

                // The grant bits are taken from the picker's result intent, which carries the read
                // and write grant for the chosen tree.
                final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The tree URI is saved under recordContent, and recordPath is saved as
                    // CryptoUtils.ContentDir2Path of it plus a trailing slash. Recording is not
                    // started here: needRecord is set and the overlay is hidden.
                    String treeUri = uri.toString();
                    DVBApp.app.saveString("recordContent", treeUri);
                    DVBApp.app.recordPath = CryptoUtils.ContentDir2Path(treeUri) + "/";
                    DVBApp.app.saveString("recordPath", DVBApp.app.recordPath);
                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    DVBApp.app.needRecord = true;
                    ((ActivityDesktop) getActivity()).showChannelAndHelp(false);
                }
            }
        }
    }

    public void updateStatus() {
            // Guards against a call before onCreateView has assigned the buttons; the method is
            // public and also runs from onResume.
            if ((ibtnDlna == null) || (ibtnRecord == null))
                return;
            if (app.dlnaEnable) {
                ibtnDlna.setImageResource(R.drawable.ic_menu_dlna_on);
            } else {
                ibtnDlna.setImageResource(R.drawable.ic_menu_dlna);
            }
            if (app.recordFlag)
                ibtnRecord.setImageResource(R.drawable.ic_menu_rec_ing);
            else
                ibtnRecord.setImageResource(R.drawable.ic_menu_rec);
    }
}
