/*
 * Edits the live-stream encoding settings in a dialog: target URL, stream key, bit rate,
 * resolution and frame rate, all read from and written back to DVBApp.app. On done, it stops any
 * running record timer and stores the values in the "settingConfig" preferences. It then replays
 * the current channel with mode 2, sets liveFlag and starts the record timer. EncodeResolution and
 * EncodeFPS map spinner positions to pixel sizes and frame rates and back. findProgInfoFromUrl
 * pulls a satellite name and a frequency/polarity/symbol-rate label out of a channel URL.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

public class DialogLiveConfig extends DialogFragment {
    private final String TAG = getClass().getSimpleName();

    AutoFitEditText edLiveURL = null;
    AutoFitEditText edLiveStream = null;
    AutoFitEditText edLiveBitRate = null;
    Spinner spLiveResolution = null;
    Spinner spLiveFPS = null;
    ImageButton ibtnDone = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_live_config, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        ConstraintLayout liveConfigRoot = rootView.findViewById(R.id.liveConfigRoot);

        edLiveURL = rootView.findViewById(R.id.edUrlVal);
        // Each of the three edits gets the same setup: focusable by touch, size cache off, max
        // height 660, minimum text size 60, then normalization against liveConfigRoot.
        edLiveURL.setFocusableInTouchMode(true);
        edLiveURL.setFocusable(true);
        edLiveURL.setEnableSizeCache(false);
        edLiveURL.setMaxHeight(660);
        edLiveURL.setMinTextSize(60f);
        AutoFitEditTextUtil.setNormalization(getActivity(), liveConfigRoot, edLiveURL);

        edLiveStream = rootView.findViewById(R.id.edSteamVal);
        edLiveStream.setFocusableInTouchMode(true);
        edLiveStream.setFocusable(true);
        edLiveStream.setEnableSizeCache(false);
        edLiveStream.setMaxHeight(660);
        edLiveStream.setMinTextSize(60f);
        AutoFitEditTextUtil.setNormalization(getActivity(), liveConfigRoot, edLiveStream);

        edLiveBitRate = rootView.findViewById(R.id.edBitRateVal);
        edLiveBitRate.setFocusableInTouchMode(true);
        edLiveBitRate.setFocusable(true);
        edLiveBitRate.setEnableSizeCache(false);
        edLiveBitRate.setMaxHeight(660);
        edLiveBitRate.setMinTextSize(60f);
        AutoFitEditTextUtil.setNormalization(getActivity(), liveConfigRoot, edLiveBitRate);


        spLiveResolution = rootView.findViewById(R.id.spResolutionVal);
        spLiveFPS = rootView.findViewById(R.id.spFPSVal);

        // When the stored URL is the built-in LIVEURL, both fields show empty. Saving with an
        // empty URL selects LIVEURL again with a fresh random key.
        if (DVBApp.app.encodeURL.equals(DVBApp.LIVEURL))
        {
            edLiveURL.setText("");
            edLiveStream.setText("");
        }
        else {
            edLiveURL.setText(DVBApp.app.encodeURL);
            edLiveStream.setText(DVBApp.app.encodeStreamKey);
        }

        // Locale.US keeps the digits ASCII on any device locale.
        edLiveBitRate.setText(String.format(Locale.US, "%d", DVBApp.app.encodeBitRate));

        spLiveResolution.setAdapter(SpinnerAdapterHelper.getSimpleAdapter(getContext(), getResources().getStringArray(R.array.sa_encode_resoultion), R.layout.item_system_spinner));
        // The spinner position is the row of resolutionList matching the stored size; 1280x720
        // gives 5.
        spLiveResolution.setSelection(EncodeResolution.getIndexByResolution(DVBApp.app.encodeVideoW, DVBApp.app.encodeVideoH));

        spLiveFPS.setAdapter(SpinnerAdapterHelper.getSimpleAdapter(getContext(), getResources().getStringArray(R.array.sa_encode_fps), R.layout.item_system_spinner));
        // The position is the FPSList index of the stored rate; 30 fps gives 4.
        spLiveFPS.setSelection(EncodeFPS.getIndexByFPS(DVBApp.app.encodeFPS));

        ImageButton ibtnTips = rootView.findViewById(R.id.btnLiveConfigTips);
        ibtnTips.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogTips dlgTips = new DialogTips();
                dlgTips.setDialogInfo(getString(R.string.strLive), getString(R.string.strLiveConfigTips));
                dlgTips.show(getActivity().getSupportFragmentManager(), dlgTips.getClass().getSimpleName());
            }
        });

        ibtnDone = rootView.findViewById(R.id.btnLiveConfigOk);
        ibtnDone.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v)
            {
                String url = edLiveURL.getText().toString();
                String streamKey = edLiveStream.getText().toString();
                // An active recording is stopped before the settings change; the timer is started
                // again at the end of this handler.
                if (DVBApp.app.recordFlag) {
                    DVBApp.app.recordFlag = false;
                    ((ActivityDesktop) getActivity()).stopRecordTimer();
                }

                // With no URL, a random 4-character liveID becomes the stream key and the URL
                // falls back to LIVEURL. Otherwise the stream key is taken as typed, even if
                // empty.
                if (url.length() == 0) {
                    DVBApp.app.liveID = CryptoUtils.getRandStr(4);
                    DVBApp.app.encodeURL = DVBApp.LIVEURL;
                    DVBApp.app.encodeStreamKey = DVBApp.app.liveID;
                }
                else {
                    DVBApp.app.encodeURL = url;
                    DVBApp.app.encodeStreamKey = streamKey;
                }

                String bitRateText = edLiveBitRate.getText().toString();

                int resolutionSelect = spLiveResolution.getSelectedItemPosition();
                int fpsSelect = spLiveFPS.getSelectedItemPosition();

                try {
                    // Empty or non-numeric text stores 0; "2500" stores 2500, "2.5M" stores 0.
                    DVBApp.app.encodeBitRate = Integer.parseInt(bitRateText);
                }
                catch (Exception e)
                {
                    DVBApp.app.encodeBitRate = 0;
                }

                // Position 0 maps to {-1, -1}. The returned row is the table's own array, not a
                // copy.
                int [] resolution = EncodeResolution.getResolutionByIndex(resolutionSelect);
                DVBApp.app.encodeVideoW = resolution[0];
                DVBApp.app.encodeVideoH = resolution[1];
                DVBApp.app.encodeFPS = EncodeFPS.getFPSByIndex(fpsSelect);
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("settingConfig", Context.MODE_PRIVATE).edit();

                // The URL and key are saved only when the user typed a URL. Otherwise blanks are
                // saved, so the generated liveID is not kept in preferences.
                if (url.length() > 0) {
                    editor.putString("encodeURL", DVBApp.app.encodeURL);
                    editor.putString("encodeStreamKey", DVBApp.app.encodeStreamKey);
                }
                else{
                    editor.putString("encodeURL", "");
                    editor.putString("encodeStreamKey", "");
                }
                editor.putString("liveShareURL", DVBApp.app.liveShareURL);
                editor.putInt("encodeFPS", DVBApp.app.encodeFPS);
                editor.putInt("encodeVideoW", DVBApp.app.encodeVideoW);
                editor.putInt("encodeVideoH", DVBApp.app.encodeVideoH);
                editor.putInt("encodeBitRate", DVBApp.app.encodeBitRate);
                // apply() writes in the background. The in-memory DVBApp.app values are already
                // updated.
                editor.apply();

                // Playback restarts with mode 2; satellite channels get the device and lock keys
                // appended as wkey and lkey.
                if (((ActivityDesktop)getActivity()).isPlayingSatChannel()) {
                    ((ActivityDesktop) getActivity()).playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL + "&wkey=" + DVBApp.app.deviceKey + "&lkey=" + DVBApp.app.lockKey, 2);
                }
                else
                    ((ActivityDesktop)getActivity()).playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL, 2);
                DVBApp.app.liveFlag = true;

                ((ActivityDesktop)getActivity()).startRecordTimer();

                dismiss();
            }
        });

        return  rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The width is capped at 1.8 times the height before the fraction is applied. For
            // 2400x1080 the ratio is 2.22, so the base becomes 1944 px.
            float w = getResources().getFraction(R.fraction.liveConfigDialogWidth, 1, 1);
            int width = metrics.widthPixels;
            if ((float) metrics.widthPixels / metrics.heightPixels > 1.8)
                width = (int)(metrics.heightPixels * 1.8);
            dialog.getWindow().setLayout((int)(width*w), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Row 0, {-1, -1}, occupies position 0 ahead of the real sizes.
     */
    public static class EncodeResolution {
        static int[][] resolutionList = {
                {-1, -1},
                {256, 144},
                {426, 240},
                {640, 360},
                {854, 480},
                {1280, 720},
                {1920, 1080}
        };

        /**
         * An index outside the table returns null.
         */
        public static int[] getResolutionByIndex(int idx) {
            int[] ret = null;
            if (idx >= 0 && idx < resolutionList.length)
                ret = resolutionList[idx];
            return  ret;
        }

        /**
         * Linear scan: the first exact width-and-height match wins, and -1 is returned when there
         * is none.
         */
        public static int getIndexByResolution(int w, int h) {
            int ret = -1;

            for (int i = 0; i < resolutionList.length; i++) {
                if (resolutionList[i][0] == w && resolutionList[i][1] == h) {
                    ret = i;
                    break;
                }
            }
            return  ret;
        }
    }

    /**
     * Index 0 holds -1, like row 0 of the resolution table.
     */
    public static class EncodeFPS {
        static int[] FPSList = {
                -1, 15, 20, 25, 30, 40, 50, 60
        };

        /**
         * Out-of-range indices return 0, not -1.
         */
        public static int getFPSByIndex(int idx) {
            int ret = 0;
            if (idx >= 0 && idx < FPSList.length)
                ret = FPSList[idx];
            return  ret;
        }

        /**
         * 25 gives 3; a rate missing from the list gives -1.
         */
        public static int getIndexByFPS(int fps) {
            int ret = -1;

            for (int i = 0; i < FPSList.length; i++) {
                if (FPSList[i] == fps) {
                    ret = i;
                    break;
                }
            }
            return  ret;
        }
    }

    /**
     * Returns {satellite name, "freq/POL/sr"}, or two empty strings unless "sat=" is found with an
     * '&' after it. For "...sat=12&freq=11494&sr=22000&pol=h&", the second entry is
     * "11494/H/22000".
     */
    String[] findProgInfoFromUrl(String url) {
        int p1=-1, p2=-1;

        String [] ret = new String[2];
        ret[0]=ret[1]="";

        p1 = url.indexOf("sat=");
        // The '&' search starts at p1, so it ends the sat value; when p1 is -1 it starts from 0.
        p2 = url.indexOf('&', p1);
        Log.w(TAG, "p1 " + p1 + " p2 " + p2);
        if (p1 != -1 && p2 != -1) {
            String p = url.substring(p1+4, p2);
            Log.w(TAG, p);
            // The sat value must parse as a long for the lookup.
            DVBApp.SatInfo sat = DVBApp.app.findSatInfoById(Long.parseLong(p));
            p1 = url.indexOf("freq=");
            // freq, sr and pol are each expected to be followed by '&'; the substring runs from
            // after the key up to it.
            p2 = url.indexOf('&', p1);
            Log.w(TAG, "p1 " + p1 + " p2 " + p2);
            String f = url.substring(p1+5, p2);
            Log.w(TAG, f);

            p1 = url.indexOf("sr=");
            p2 = url.indexOf('&', p1);
            Log.w(TAG, "p1 " + p1 + " p2 " + p2);
            String sr = url.substring(p1+3, p2);
            Log.w(TAG, sr);

            p1 = url.indexOf("pol=");
            p2 = url.indexOf('&', p1);
            Log.w(TAG, "p1 " + p1 + " p2 " + p2);
            String pol = url.substring(p1+4, p2);
            Log.w(TAG, pol);

            // findSatInfoById returning null leaves the name empty.
            ret[0] = sat!=null?sat.name:"";
            ret[1] = String.format(Locale.US, "%s/%s/%s", f, pol.toUpperCase(), sr);
        }

        return  ret;
    }
}
