/*
 * Shows the player's tools menu as a dialog of image buttons and routes each tap to the matching
 * feature. onCreateView sets each button's icon, enabled state and "new" badge from the shared
 * DVBApp.app state and from track counts reported by the host, which is cast to ActivityDesktop,
 * so the host must be one. One shared click listener opens a further dialog, starts an activity or
 * toggles live or barrage mode, then closes this dialog. fragmentPause, kept by onResume and
 * onPause, stops the listener from starting activities while the fragment is paused.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class DialogTools extends DialogFragment {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * True from onPause until the next onResume; the EPG, About and Remote cases check it before
     * calling startActivity.
     */
    private boolean fragmentPause = false;
    /**
     * Badge views are kept as fields so the listener can hide each one the first time its feature
     * is used.
     */
    private ImageView imgLiveNew;
    private ImageView imgBarrageNew;
    private ImageView imgXtreamNew;
    private ImageView imgSSHNew;
    /**
     * Kept as fields because the listener swaps their icons when live or barrage mode changes.
     */
    private ImageButton ibtnLive;
    private ImageButton ibtnBarrage;

    public DialogTools() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vContent = inflater.inflate(R.layout.content_tools, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton ibtnSubT = vContent.findViewById(R.id.ibtnSubT);
        ibtnSubT.setOnClickListener(ibtnListener);
        // Subtitles are selectable only when the host reports more than one track; a count of 0 or
        // 1 disables the button and shows the greyed icon.
        if (((ActivityDesktop)getActivity()).getSubTCount() > 1) {
            ibtnSubT.setEnabled(true);
            ibtnSubT.setImageResource(R.drawable.ic_menu_subt);
        } else {
            ibtnSubT.setEnabled(false);
            ibtnSubT.setImageResource(R.drawable.ic_menu_subt_disable);
        }

        ImageButton ibtnAudio = vContent.findViewById(R.id.ibtnAudio);
        ibtnAudio.setOnClickListener(ibtnListener);
        // Audio needs more than two tracks, so a count of exactly 2 still disables the button.
        if (((ActivityDesktop)getActivity()).getAudioCount() > 2) {
            ibtnAudio.setEnabled(true);
            ibtnAudio.setImageResource(R.drawable.ic_menu_audio);
        } else {
            ibtnAudio.setEnabled(false);
            ibtnAudio.setImageResource(R.drawable.ic_menu_audio_disable);
        }

        ibtnLive = vContent.findViewById(R.id.ibtnLive);
        ibtnLive.setOnClickListener(ibtnListener);
        // The icon only mirrors the current live flag here; the listener changes it when tapped.
        if (DVBApp.app.liveFlag == true) {
            ibtnLive.setImageResource(R.drawable.ic_menu_live_ing);
        } else {
            ibtnLive.setImageResource(R.drawable.ic_menu_live);
        }

        ibtnBarrage = vContent.findViewById(R.id.ibtnBarrage);
        if (DVBApp.app.barrageEnable == true) {
            ibtnBarrage.setImageResource(R.drawable.ic_menu_barrage_on);
        } else {
            ibtnBarrage.setImageResource(R.drawable.ic_menu_barrage);
        }
        ibtnBarrage.setOnClickListener(ibtnListener);

        ImageButton ibtnEPG = vContent.findViewById(R.id.ibtnEPG);
        ibtnEPG.setOnClickListener(ibtnListener);

        ImageButton ibtnRecordTimer = vContent.findViewById(R.id.ibtnRecordTimer);
        ibtnRecordTimer.setOnClickListener(ibtnListener);

        ImageButton ibtnAbout = vContent.findViewById(R.id.ibtnAbout);
        ibtnAbout.setOnClickListener(ibtnListener);

        ImageButton ibtnRemote = vContent.findViewById(R.id.ibtnRemote);
        ibtnRemote.setOnClickListener(ibtnListener);
        // Enabled only when the box version string is known and contains "r:1"; a null version
        // disables the button.
        if (DVBApp.app.stbVersion != null && DVBApp.app.stbVersion.contains("r:1")) {
            ibtnRemote.setImageResource(R.drawable.ic_menu_remote);
            ibtnRemote.setEnabled(true);
        } else {
            ibtnRemote.setImageResource(R.drawable.ic_menu_remote_disable);
            ibtnRemote.setEnabled(false);
        }

        ImageButton ibtnXtream = vContent.findViewById(R.id.ibtnXtream);
        ibtnXtream.setOnClickListener(ibtnListener);

        ImageButton ibtnSSH = vContent.findViewById(R.id.ibtnSSH);
        ibtnSSH.setOnClickListener(ibtnListener);
        // All three must hold: the client handshake is done, the model type is 0 and the API
        // version is 64 or higher.
        if (DVBApp.app.clientHandshaked == true && DVBApp.app.modelType == 0 && DVBApp.app.apiVersion > 63) {
            ibtnSSH.setImageResource(R.drawable.ic_menu_ssh);
            ibtnSSH.setEnabled(true);
        } else {
            ibtnSSH.setImageResource(R.drawable.ic_menu_ssh_disable);
            ibtnSSH.setEnabled(false);
        }

        imgLiveNew = vContent.findViewById(R.id.imgLiveNew);
        // Badges are only ever made visible here; the listener hides them and persists the cleared
        // flag.
        if (DVBApp.app.isLiveNew) {
            imgLiveNew.setVisibility(View.VISIBLE);
        }

        imgBarrageNew = vContent.findViewById(R.id.imgBarrageNew);
        if (DVBApp.app.isBarrageNew) {
            imgBarrageNew.setVisibility(View.VISIBLE);
        }

        imgXtreamNew = vContent.findViewById(R.id.imgXtreamNew);
        if (DVBApp.app.isXtreamNew) {
            imgXtreamNew.setVisibility(View.VISIBLE);
        }

        imgSSHNew = vContent.findViewById(R.id.imgSSHNew);
        if (DVBApp.app.isSSHNew) {
            imgSSHNew.setVisibility(View.VISIBLE);
        }

        // On TV devices the SSH button is asked to take the initial focus.
        if (DVBApp.app.isTV)
            ibtnSSH.requestFocus();

        return vContent;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The fraction resource is read with base 1, so it comes back as a plain multiplier;
            // e.g. 0.6 on a 1920 px wide display gives a 1152 px dialog.
            float width = getResources().getFraction(R.fraction.toolsDialogWidth, 1, 1);
            Window dialogWin = dialog.getWindow();
            dialogWin.setLayout((int)(dm.widthPixels * width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentPause = false;
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    @Override
    public void onPause() {
        // Set before super.onPause so that the flag is already true once pausing begins.
        fragmentPause = true;
        super.onPause();

        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    /**
     * One listener serves every button, dispatched by view id. Every handled case falls through to
     * the shared dismiss(), including cases that only show a toast and break; an unknown id
     * returns early and leaves the dialog open.
     */
    View.OnClickListener ibtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.w(TAG, "focus " + v.getId());
            switch (v.getId()) {
                case R.id.ibtnSubT:
                    DialogMediaTrack dialogSubT = new DialogMediaTrack();
                    // The subtitle button passes track type 1 and the audio button passes 0.
                    dialogSubT.setTrackType(1);
                    dialogSubT.show(getActivity().getSupportFragmentManager(), dialogSubT.getClass().getSimpleName());
                    break;
                case R.id.ibtnAudio:
                    DialogMediaTrack dialogAudio = new DialogMediaTrack();
                    dialogAudio.setTrackType(0);
                    dialogAudio.show(getActivity().getSupportFragmentManager(), dialogAudio.getClass().getSimpleName());
                    break;
                case R.id.ibtnLive:
                    // With player type 1, live mode is refused with a toast, and the dialog still
                    // closes.
                    if (DVBApp.app.videoPlayerType == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.strUnsupportSysPlayer, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Turning live off resets the icon, stops the record timer and replays the
                    // current channel with 0 as the third argument, then clears the flag.
                    if (DVBApp.app.liveFlag == true) {
                        ibtnLive.setImageResource(R.drawable.ic_menu_live);
                        ((ActivityDesktop)getActivity()).stopRecordTimer();
                        ((ActivityDesktop)getActivity()).playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL, 0);
                        DVBApp.app.liveFlag = false;
                    } else {
                        // Turning live on requires a satellite channel to be playing; otherwise a
                        // toast is shown and the dialog closes.
                        if (((ActivityDesktop)getActivity()).isPlayingSatChannel() == false) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.strUnsupport, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // First use hides the badge and persists the cleared flag under
                        // "isLiveNew", so the badge stays hidden in later dialogs.
                        imgLiveNew.setVisibility(View.GONE);
                        DVBApp.app.isLiveNew = false;
                        DVBApp.app.saveBoolean("isLiveNew", DVBApp.app.isLiveNew);
                        ((ActivityDesktop)getActivity()).getCurrentTrackFormat();
                        // liveFlag is not set here; the icon switches to the active state before
                        // either config dialog opens.
                        ibtnLive.setImageResource(R.drawable.ic_menu_live_ing);
                        // liveType 0 opens the P2P config dialog; any other value opens the live
                        // config dialog.
                        if (DVBApp.app.liveType == 0) {
                            DialogP2PConfig p2pConfigDialog = new DialogP2PConfig();
                            p2pConfigDialog.show(getActivity().getSupportFragmentManager(), p2pConfigDialog.getClass().getSimpleName());
                        } else {
                            DialogLiveConfig liveConfigDialog = new DialogLiveConfig();
                            liveConfigDialog.show(getActivity().getSupportFragmentManager(), liveConfigDialog.getClass().getSimpleName());
                        }
                    }
                    break;
                case R.id.ibtnBarrage:
                    if (DVBApp.app.isBarrageNew) {
                        imgBarrageNew.setVisibility(View.GONE);
                        DVBApp.app.isBarrageNew = false;
                        DVBApp.app.saveBoolean("isBarrageNew", DVBApp.app.isBarrageNew);
                    }
                    // The barrage input view follows the new state, the barrage manager is then
                    // started or closed, and the new state is persisted under "barrageEnable".
                    DVBApp.app.barrageEnable = !DVBApp.app.barrageEnable;
                    DVBApp.app.showInput = DVBApp.app.barrageEnable;
                    ((ActivityDesktop)getActivity()).fragmentBarrage.inputShow(DVBApp.app.showInput);
                    if (DVBApp.app.barrageEnable == true) {
                        ibtnBarrage.setImageResource(R.drawable.ic_menu_barrage_on);
                        DVBApp.app.startBarrage();
                    } else {
                        ibtnBarrage.setImageResource(R.drawable.ic_menu_barrage);
                        DVBApp.app.barrageManager.close();
                    }
                    DVBApp.app.saveBoolean("barrageEnable", DVBApp.app.barrageEnable);
                    break;
               case R.id.ibtnEPG:
                    // The same paused guard applies to the About and Remote cases; when paused,
                    // only the dialog closes.
                    if (!fragmentPause) {
                        // Only with player type 0 is the player fragment asked to refresh its EPG
                        // data before ActivityEPG starts.
                        if (DVBApp.app.videoPlayerType == 0) {
                            ((ActivityDesktop)getActivity()).fragmentPlayer.updateEPG();
                        }
                        Intent intent = new Intent(getActivity(), ActivityEPG.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.ibtnRecordTimer:
                    DialogTimerList timerListDialog = new DialogTimerList();
                    timerListDialog.show(getActivity().getSupportFragmentManager(), timerListDialog.getClass().getSimpleName());
                    break;
                case R.id.ibtnAbout:
                    if (!fragmentPause) {
                        Intent intent = new Intent(getActivity(), ActivityAbout.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.ibtnRemote:
                    if (!fragmentPause) {
                        Intent intent = new Intent(getActivity(), ActivityRemote.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.ibtnXtream:
                    // As with live and barrage, first use clears the badge and persists the flag
                    // before the config dialog opens.
                    if (DVBApp.app.isXtreamNew) {
                        imgXtreamNew.setVisibility(View.GONE);
                        DVBApp.app.isXtreamNew = false;
                        DVBApp.app.saveBoolean("isXtreamNew", DVBApp.app.isXtreamNew);
                    }

                    DialogXtreamConfig xtreamConfigDialog = new DialogXtreamConfig();
                    xtreamConfigDialog.show(getActivity().getSupportFragmentManager(), xtreamConfigDialog.getClass().getSimpleName());
                    break;
                case R.id.ibtnSSH:
                    if (DVBApp.app.isSSHNew) {
                        imgSSHNew.setVisibility(View.GONE);
                        DVBApp.app.isSSHNew = false;
                        DVBApp.app.saveBoolean("isSSHNew", DVBApp.app.isSSHNew);
                    }

                    DialogSSHConfig sshConfigDialog = new DialogSSHConfig();
                    sshConfigDialog.show(getActivity().getSupportFragmentManager(), sshConfigDialog.getClass().getSimpleName());
                    break;
                default:
                    Log.w(TAG, "view id " + v.getId());
                    return;
            }
            dismiss();
        }
    };
}
