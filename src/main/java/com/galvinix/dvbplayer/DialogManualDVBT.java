/*
 * Shows a manual DVB-T tuning dialog. The user either picks a channel number from a country's
 * channel plan or types a frequency and chooses a bandwidth, and each new frequency/bandwidth pair
 * is posted to the tuner through the app's message manager. A one-second timer polls for signal
 * values, and the replies come back on a Handler that updates two progress bars and their labels.
 * setInfo must run before the view is built, because onCreateView builds the channel list from the
 * country and the custom range it stores. Choosing a channel fills the frequency field and the
 * bandwidth spinner, and edits to either of them call dvbtLock. Pressing Search stops the polling,
 * starts the channel search activity with the chosen values and closes the dialog; dismissing the
 * dialog also stops the polling.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DialogManualDVBT extends DialogFragment {
    /**
     * Log tag, taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Assigned in onCreateView only after the channel spinner's listener has been installed;
     * dvbtLock and the search button parse its text as a whole number.
     */
    private AutoFitEditText etFrequency= null;
    private Spinner spChannelNo = null;
    private Spinner spBandwidth = null;
    /**
     * Its selected position is passed to the search activity as the "nit" extra.
     */
    private Spinner spNIT = null;
    private Button btnSearch = null;
    private ProgressBar pbStrength, pbQuality;
    private TextView txtStrength, txtQuality;
    /**
     * The timer and task are created by tryGetSignal and cancelled when Search is pressed or the
     * dialog is dismissed.
     */
    private Timer timer_signal;
    private TimerTask task_signal;
    /**
     * Channel numbers shown in the channel spinner, as strings; a spinner position indexes this
     * array directly.
     */
    private String[] dvbtChNo;
    RelativeLayout mRootView;

    /**
     * When true, countries with a VHF band start their channel list at 5 instead of 21 in
     * dvbt_get_min_rf_ch_num.
     */
    boolean g_enable_vhf = true;

    /**
     * Country codes that setInfo accepts and the channel-plan methods switch on; the code -1 is
     * handled separately as a custom range.
     */
    static final int COUNTRY_TYPE_ENGLAND	 		= 0;
    static final int COUNTRY_TYPE_GERMANY	 		= 1;
    static final int COUNTRY_TYPE_TAIWAN	 		= 2;
    static final int COUNTRY_TYPE_ITALY	 			= 3;
    static final int COUNTRY_TYPE_FRANCE			= 4;
    static final int COUNTRY_TYPE_CHINA				= 5;
    static final int COUNTRY_TYPE_AUSTRALIA 		= 6;
    static final int COUNTRY_TYPE_BRAZIL 			= 7;
    static final int COUNTRY_TYPE_CHILE 			= 8;
    static final int COUNTRY_TYPE_HONGKONG 			= 9;
    static final int COUNTRY_TYPE_ARGENTINA 		= 10;
    static final int COUNTRY_TYPE_PERU 				= 11;
    static final int COUNTRY_TYPE_UK 				= 12;

    static final int COUNTRY_TYPE_RUSSIAN 			= 13;
    static final int COUNTRY_TYPE_INDIA 			= 14;
    static final int COUNTRY_TYPE_COLOMBIA 			= 15;
    static final int COUNTRY_TYPE_THAILAND 			= 16;
    static final int COUNTRY_TYPE_VIETNAM 			= 17;
    static final int COUNTRY_TYPE_NIGERIA 			= 18;
    static final int COUNTRY_TYPE_SINGAPORE 		= 19;
    static final int COUNTRY_TYPE_GHANA 			= 20;
    static final int COUNTRY_TYPE_AFRICA 			= 21;
    static final int COUNTRY_TYPE_DJIBOUTI			= 22;

    static final int COUNTRY_TYPE_MONGOLIA			= 23;
    static final int COUNTRY_TYPE_POLAND			= 24;
    static final int COUNTRY_TYPE_GREEK				= 25;
    static final int COUNTRY_TYPE_SLOVENIAN			= 26;
    static final int COUNTRY_TYPE_SPAIN				= 27;
    static final int COUNTRY_TYPE_DENMARK			= 28;
    static final int COUNTRY_TYPE_FINLAND			= 29;
    static final int COUNTRY_TYPE_SWEDEN			= 30;
    static final int COUNTRY_TYPE_PHILIPPINES		= 31;
    static final int COUNTRY_TYPE_OTHER				= 32;

    /**
     * Country code stored by setInfo; it stays 0 if setInfo is never called.
     */
    private int dvbtCountry = 0;
    /**
     * Used only when the country is -1, where channel n maps to start + n * other_bandwidth.
     */
    private int dvbtFreqStart = 0;
    private int dvbtFreqEnd = 0;
    /**
     * Channel spacing for the custom range. The bandwidth spinner sets it: position 0 gives 6000,
     * position 1 gives 7000, and any other position gives 8000.
     */
    private int other_bandwidth = 8000;

    /**
     * Last pair sent by dvbtLock, kept so that an unchanged pair is not sent again; 0 means
     * nothing has been sent yet.
     */
    private long lockFreq = 0;
    private int lockBWidx = 0;

    /**
     * Stores the country and the custom range. onCreateView reads them to build the channel list,
     * so this must be called before the view is created.
     */
    public void setInfo(int country, int freqStart, int freqEnd) {
        dvbtCountry = country;
        dvbtFreqStart = freqStart;
        dvbtFreqEnd = freqEnd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_dvbt_manual, container, false);

        // Removes the dialog's title bar; this is done before the content is shown.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        mRootView = view.findViewById(R.id.dvbtManualRoot);

        spChannelNo = view.findViewById(R.id.idSpChannelNo);
        spNIT = view.findViewById(R.id.idSpNIT);
        pbStrength = view.findViewById(R.id.idSearchStrengthVal);
        pbQuality = view.findViewById(R.id.idSearchQualityVal);

        txtQuality = view.findViewById(R.id.idSearchQualityTxt);
        txtStrength = view.findViewById(R.id.idSearchStrengthTxt);
        // Both labels start at zero until the first signal reply arrives.
        txtStrength.setText("00%");
        txtQuality.setText("00%");

        SimpleAdapter saTuningChannel;
        List<String> list = new ArrayList<>();

        // -1: custom frequency range given by setInfo
        if (dvbtCountry == -1){
            // Lists 0, 1, 2, … while the channel's frequency stays below the end. For example,
            // start 474000, end 500000 and spacing 8000 give channels 0 to 3: 498000 is below the
            // end, 506000 is not.
            for (int current_ch = 0; (dvbtFreqStart + (current_ch * other_bandwidth)) < dvbtFreqEnd ; current_ch++) {
                list.add(String.format(Locale.US, "%d", current_ch));
            }
        }else{
            // Walks from the country's minimum to its maximum channel and keeps only the channels
            // that resolve to a frequency. For example, Australian channels 14–20 return null and
            // are left out.
            int max_rf_ch_num = dvbt_get_max_rf_ch_num(dvbtCountry);
            int min_rf_ch_num = dvbt_get_min_rf_ch_num(dvbtCountry);
            for (int current_ch = min_rf_ch_num; current_ch <= max_rf_ch_num; current_ch++) {
                long[] freq_setting;
                freq_setting = dvbt_get_tp_setting(current_ch, dvbtCountry);
                if (freq_setting != null) {
                    list.add(String.format(Locale.US, "%d", current_ch));
                }
            }
        }
        // Copied into an array so the selection listener can index it by spinner position.
        dvbtChNo = new String[list.size()];
        for (int current_ch = 0; current_ch < (dvbtChNo.length); current_ch++) {
            dvbtChNo[current_ch] = list.get(current_ch);
        }

        saTuningChannel = SpinnerAdapterHelper.getSimpleAdapter(this.getContext(), dvbtChNo, R.layout.item_center_spinner2);
        spChannelNo.setAdapter(saTuningChannel);
        spChannelNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                String str;
                int chInt;
                str = dvbtChNo[position];
                Log.w(TAG, str);
                try {
                    chInt = Integer.parseInt(str);
                } catch (Exception ex) {
                    return;
                }
                long[] freq_setting;
                freq_setting = dvbt_get_tp_setting(chInt, dvbtCountry);
                if (freq_setting == null) {
                    Log.w(TAG, "dvbt_get_tp_setting null ch " + chInt + " dvbtCountry " + dvbtCountry);
                    return;
                }

                etFrequency.setText(String.format(Locale.US, "%d", freq_setting[0]));
                // Maps the bandwidth value to a spinner position: 8000 gives 2, 7000 gives 1,
                // anything else gives 0. This mirrors the mapping in the bandwidth listener below.
                if (freq_setting[1] == 8000) {
                    spBandwidth.setSelection(2);
                } else if (freq_setting[1] == 7000) {
                    spBandwidth.setSelection(1);
                } else {
                    spBandwidth.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
        // Starts on the first channel in the list.
        spChannelNo.setSelection(0);

        etFrequency = view.findViewById(R.id.etFrequencyValue);
        etFrequency.setFocusableInTouchMode(true);
        etFrequency.setFocusable(true);
        etFrequency.setEnableSizeCache(false);
        etFrequency.setMaxHeight(660);
        etFrequency.setMinTextSize(60);
        // Fits the text size of the frequency field to the root layout.
        AutoFitEditTextUtil.setNormalization(this.getActivity(), mRootView, etFrequency);
        etFrequency.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                dvbtLock();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        spBandwidth = view.findViewById(R.id.idSpBandwidth);

        SimpleAdapter saBandwidth = SpinnerAdapterHelper.getSimpleAdapter(this.getContext(),
                getResources().getStringArray(R.array.sa_bandwidth), R.layout.item_center_spinner2);
        spBandwidth.setAdapter(saBandwidth);
        spBandwidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                // dvbtLock reads the spinner position directly, so it does not depend on
                // other_bandwidth being updated first.
                dvbtLock();
                // The new spacing changes later custom-range frequencies in dvbt_get_tp_setting,
                // but the channel list built in onCreateView is not rebuilt.
                if (position == 0) {
                    other_bandwidth = 6000;
                } else if (position == 1) {
                    other_bandwidth = 7000;
                } else {
                    other_bandwidth = 8000;
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Adapter with the on/off choices for the NIT spinner.
        SimpleAdapter saNIT = SpinnerAdapterHelper.getSimpleAdapter(this.getContext(),
                getResources().getStringArray(R.array.sa_on_off), R.layout.item_center_spinner2);
        spNIT.setAdapter(saNIT);

        btnSearch = view.findViewById(R.id.idBtnSearchDVBT);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays 0 if the text is empty or not a number.
                long freq = 0;
                try {
                    freq = Long.parseLong(etFrequency.getText().toString());
                } catch (Exception ex) {
                }

                // Stops signal polling before leaving, so no more requests carry this dialog's
                // handler.
                if (timer_signal != null) {
                    timer_signal.cancel();
                    timer_signal = null;
                }
                if (task_signal != null) {
                    task_signal.cancel();
                    timer_signal = null;
                }

                Intent i = new Intent(getActivity(), ActivitySearchChannel.class);

                // The numeric codes are passed as longs, while the bandwidth and NIT values are
                // passed as int spinner positions.
                i.putExtra("scanmode", 98L);
                i.putExtra("ftacas", 3L);
                i.putExtra("tvradio", 0L);
                i.putExtra("freq", freq);
                i.putExtra("bandwidth", spBandwidth.getSelectedItemPosition());
                i.putExtra("nit", spNIT.getSelectedItemPosition());
                // Started from this fragment, so any result is delivered back to the fragment.
                startActivityForResult(i, DVBApp.ACTIVITY_SEARCH_CHANNEL);

                // Closes the dialog; onDismiss runs the timer cleanup as well.
                DialogManualDVBT.this.dismiss();
            }
        });

        // Signal polling starts as soon as the view is built.
        tryGetSignal();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // set Fragment width and height
        Dialog dlg = getDialog();
        if (dlg != null) {
            DisplayMetrics dm = new DisplayMetrics();
            // The dialog width is a fraction resource times the screen width, and the height wraps
            // the content. For example, a fraction of 0.5 on a 1920-pixel-wide screen gives 960.
            float wWidth = getResources().getFraction(R.fraction.manualDVBTDialogWidth, 1, 1);
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = (int) (dm.widthPixels * wWidth);
            dlg.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops polling when the dialog closes by any route.
        if (timer_signal != null) {
            timer_signal.cancel();
            timer_signal = null;
        }
        if (task_signal != null) {
            task_signal.cancel();
            timer_signal = null;
        }
    }

    /**
     * Builds a tune message from the frequency field and the bandwidth spinner and posts it. It
     * posts nothing for a zero or unparsable frequency, or when the pair matches the one last
     * sent.
     */
    private void dvbtLock() {
        long iFreq = 0;
        Log.w(TAG, "dvbt set lock");
        SatMsg satMsg;
        byte[] data;

        try {
            iFreq = Long.parseLong(etFrequency.getText().toString());
        } catch (Exception ex) {
        }
        if (iFreq == 0) return;
        if ((lockFreq == iFreq) && (lockBWidx == spBandwidth.getSelectedItemPosition())) return;

        // The payload is 6 bytes: byte 0 is the fixed value 2, byte 1 is the bandwidth spinner
        // position, and bytes 2–5 hold the low 32 bits of the frequency, most significant byte
        // first. For example, 474000 = 0x00073B90 gives 00 07 3B 90.
        data = new byte[6];
        data[0] = 2;
        data[1] = (byte) spBandwidth.getSelectedItemPosition();
        data[2] = (byte) ((iFreq >> 24) & 0x00000000000000FFL);
        data[3] = (byte) ((iFreq >> 16) & 0x00000000000000FFL);
        data[4] = (byte) ((iFreq >> 8) & 0x00000000000000FFL);
        data[5] = (byte) ((iFreq >> 0) & 0x00000000000000FFL);

        satMsg = new SatMsg(SatMsg.MSG_SET_TP_V2, data);
        DVBApp.app.satMsgManager.postMsg(0, satMsg);

        Log.w(TAG, "dvbt MSG_SET_TP_V2");

        // Recorded only after posting, so the next call with the same values returns early.
        lockFreq = iFreq;
        lockBWidx = spBandwidth.getSelectedItemPosition();
    }

    /**
     * Returns the highest channel number for a country. For -1 it returns how many spacings fit in
     * the custom range, for example (500000 − 474000) / 8000 = 3. Unknown codes return 0. Their
     * minimum is also 0, so only channel 0 passes the range check, and dvbt_get_tp_setting then
     * rejects it in its default branch, leaving the list empty.
     */
    int dvbt_get_max_rf_ch_num(int u8Country)
    {
        switch (u8Country)
        {
            case COUNTRY_TYPE_ENGLAND:
            case COUNTRY_TYPE_GERMANY:
            case COUNTRY_TYPE_ITALY:
            case COUNTRY_TYPE_UK:
            case COUNTRY_TYPE_RUSSIAN:
            case COUNTRY_TYPE_THAILAND:
            case COUNTRY_TYPE_NIGERIA:
            case COUNTRY_TYPE_SINGAPORE:
            case COUNTRY_TYPE_GHANA:
            case COUNTRY_TYPE_GREEK:
            case COUNTRY_TYPE_SLOVENIAN:
            case COUNTRY_TYPE_SPAIN:
            case COUNTRY_TYPE_DENMARK:
            case COUNTRY_TYPE_FINLAND:
            case COUNTRY_TYPE_SWEDEN:
                return 70;
            case COUNTRY_TYPE_CHINA:
            case COUNTRY_TYPE_FRANCE:
            case COUNTRY_TYPE_HONGKONG:
            case COUNTRY_TYPE_BRAZIL:
            case COUNTRY_TYPE_COLOMBIA:
            case COUNTRY_TYPE_PERU:
                return 69;
            case  COUNTRY_TYPE_AUSTRALIA:
                return 75;
            case COUNTRY_TYPE_CHILE:
                return 79;
            case COUNTRY_TYPE_TAIWAN:
                return 36;
            case COUNTRY_TYPE_AFRICA:
                return 10;
            case COUNTRY_TYPE_VIETNAM:
                return 60;
            case COUNTRY_TYPE_ARGENTINA:
                return 15;
            case COUNTRY_TYPE_DJIBOUTI:
                return 13;
            case COUNTRY_TYPE_MONGOLIA:
                return 14;
            case COUNTRY_TYPE_POLAND:
                return 61;
            case COUNTRY_TYPE_PHILIPPINES:
                return 51;
            case -1:
                return ((dvbtFreqEnd - dvbtFreqStart) / other_bandwidth);
            default:
                return 0;
        }
    }
    /**
     * Returns the lowest channel number for a country. VHF-capable plans start at 5 when
     * g_enable_vhf is set and at 21 otherwise. The code -1 falls to the default of 0, which
     * matches the custom list starting at channel 0.
     */
    int dvbt_get_min_rf_ch_num(int u8Country)
    {
        switch (u8Country)
        {
            case COUNTRY_TYPE_AFRICA:
                return 1;
            case COUNTRY_TYPE_AUSTRALIA:
            case COUNTRY_TYPE_NIGERIA:
            case COUNTRY_TYPE_VIETNAM:
                return 6;
            case COUNTRY_TYPE_ITALY:
                return (true == g_enable_vhf) ? 5 : 21;
            case COUNTRY_TYPE_ENGLAND:
            case COUNTRY_TYPE_GERMANY:
            case COUNTRY_TYPE_RUSSIAN:
                return (true == g_enable_vhf) ? 5 : 21;
            case COUNTRY_TYPE_FRANCE:
                return (true == g_enable_vhf) ? 5 : 21;
            case COUNTRY_TYPE_CHINA:
            case COUNTRY_TYPE_UK:
                return 21;
            case COUNTRY_TYPE_TAIWAN:
                return 24;
            case COUNTRY_TYPE_BRAZIL:
                return 7;
            case COUNTRY_TYPE_CHILE:
                return 7;
            case COUNTRY_TYPE_HONGKONG:
                return 21;
            case COUNTRY_TYPE_THAILAND:
                return (true == g_enable_vhf) ? 5 : 21;
            case COUNTRY_TYPE_SINGAPORE:
                return (true == g_enable_vhf) ? 5 : 21;
            case COUNTRY_TYPE_DJIBOUTI:
                return 4;
            case COUNTRY_TYPE_MONGOLIA:
                return 1;
            case COUNTRY_TYPE_ARGENTINA:
                return 14;
            case COUNTRY_TYPE_PERU:
                return 7;
            case COUNTRY_TYPE_GHANA:
                return 5;
            case COUNTRY_TYPE_POLAND:
                return 6;
            case COUNTRY_TYPE_GREEK:
            case COUNTRY_TYPE_SLOVENIAN:
            case COUNTRY_TYPE_SPAIN:
            case COUNTRY_TYPE_DENMARK:
            case COUNTRY_TYPE_FINLAND:
            case COUNTRY_TYPE_SWEDEN:
                return (true == g_enable_vhf) ? 5 : 21;
            case COUNTRY_TYPE_PHILIPPINES:
                return 14;
            case COUNTRY_TYPE_COLOMBIA:
                return 2;
            default:
                return 0;
        }
    }
    /**
     * Returns {frequency, bandwidth} for a channel in a country's plan. It returns null when the
     * channel is outside the country's minimum–maximum range, falls in a gap between bands, or
     * resolves to frequency 0.
     */
    long[] dvbt_get_tp_setting(int u8RF_CH, int u8Country){
        long[] freq_setting;

        freq_setting = new long[2];  //0:Frequency;1:Bandwidth

        int chk_max, chk_min;
        chk_max = dvbt_get_max_rf_ch_num(u8Country);
        chk_min = dvbt_get_min_rf_ch_num(u8Country);

        // Checked first, so each country branch only sees channels inside the range; the branches
        // still check their own band limits.
        if ((u8RF_CH < chk_min) || (u8RF_CH > chk_max)) {
            Log.w(TAG, "ch " + u8RF_CH + " min " + chk_min + " max " + chk_max);
            return null;
        }

        // The Italian VHF frequencies are listed per channel and indexed by channel − 5, because
        // their spacing is uneven: channel 5 gives 177500 and channel 12 gives 233500.
        long[] iVhfBounds = {177500,// channel 5-12
                186000,
                194500,
                203500,
                212500,
                219500,
                226500,
                233500, //8
        };

        switch(u8Country)
        {
            case COUNTRY_TYPE_AFRICA:
                if((u8RF_CH>=1) && (u8RF_CH<=10))
                {
                    // For example, channel 10 gives 653000 + 9 × 6000 = 707000.
                    freq_setting[0] = 653000 + (u8RF_CH-1)*6000;
                    freq_setting[1] = 6000;
                }
                else
                {
                    return null;
                }
                break;
            case COUNTRY_TYPE_AUSTRALIA:
                if ((u8RF_CH >= 6) && (u8RF_CH <= 13))
                {
                    // Channel 13 gives 177500 + 7 × 7000 = 226500. In the UHF branch, channel 21
                    // gives 480500 and channel 75 gives 480500 + 54 × 7000 = 858500.
                    freq_setting[0] = 177500 + (u8RF_CH - 6) * 7000;
                }
                else if ((u8RF_CH >= 21) && (u8RF_CH <= 75))
                {
                    freq_setting[0] = 480500 + (u8RF_CH - 21) * 7000;
                }
                else
                {
                    return null;
                }
                freq_setting[1] = 7000;
                break;
            case COUNTRY_TYPE_BRAZIL:
            case COUNTRY_TYPE_PERU:
                if ((u8RF_CH >= 14) && (u8RF_CH <= 69))
                {
                    // Channel 14 gives 473143 and channel 69 gives 473143 + 55 × 6000 = 803143.
                    freq_setting[0] = 473143 + (u8RF_CH - 14) * 6000;
                }
                else if ((u8RF_CH >= 7) && (u8RF_CH <= 13))
                {
                    freq_setting[0] = 177143 + (u8RF_CH - 7) * 6000;
                }
                else
                {
                    return null;
                }
                freq_setting[1] = 6000;
                break;
            case COUNTRY_TYPE_CHILE:
                if ((u8RF_CH >= 14) && (u8RF_CH <= 79))
                {
                    freq_setting[0] = 473000 + (u8RF_CH - 14) * 6000;
                }
                else if ((u8RF_CH >= 7) && (u8RF_CH <= 13))
                {
                    freq_setting[0] = 177000 + (u8RF_CH - 7) * 6000;
                }
                else
                {
                    return null;
                }
                freq_setting[1] = 6000;
                break;
            case COUNTRY_TYPE_ARGENTINA:
                // The range allows only channels 14 and 15, so channel 15 takes the else branch
                // and gets 647000.
                if (u8RF_CH == 14)
                {
                    freq_setting[0] = 527000;
                }
                else
                {
                    freq_setting[0] = 647000;
                }
                freq_setting[1] = 6000;
                break;
            case COUNTRY_TYPE_HONGKONG:
            case COUNTRY_TYPE_CHINA:
            case COUNTRY_TYPE_UK:
            case COUNTRY_TYPE_ENGLAND:
            case COUNTRY_TYPE_GERMANY:
            case COUNTRY_TYPE_FRANCE:
            case COUNTRY_TYPE_RUSSIAN:
            case COUNTRY_TYPE_THAILAND:
            case COUNTRY_TYPE_SINGAPORE:
            case COUNTRY_TYPE_GHANA:
            case COUNTRY_TYPE_GREEK:
            case COUNTRY_TYPE_SLOVENIAN:
            case COUNTRY_TYPE_SPAIN:
            case COUNTRY_TYPE_DENMARK:
            case COUNTRY_TYPE_FINLAND:
            case COUNTRY_TYPE_SWEDEN:
                // VHF channels 5–12 are spaced 7000 apart from 177500, so channel 12 gives 226500.
                // UHF channels 21–70 are spaced 8000 apart from 474000, so channel 70 gives
                // 866000. Channels 13–20 return null. Countries whose minimum is 21 never reach
                // the VHF branch.
                if ((u8RF_CH >= 5) && (u8RF_CH <= 12)) {
                    freq_setting[0] = 177500 + (u8RF_CH - 5) * 7000;
                    freq_setting[1] = 7000;
                }
                else if ((u8RF_CH >= 21) && (u8RF_CH <= 70)) {
                    freq_setting[0] = 474000 + (u8RF_CH - 21) * 8000;
                    freq_setting[1] = 8000;
                }
                else {
                    return null;
                }
                break;
            case COUNTRY_TYPE_ITALY:
                if ((u8RF_CH >= 5) && (u8RF_CH <= 12)) {
                    // The UHF band matches the shared plan above, but VHF frequencies come from
                    // the table.
                    freq_setting[0] = iVhfBounds[u8RF_CH - 5];
                    freq_setting[1] = 7000;
                }
                else if ((u8RF_CH >= 21) && (u8RF_CH <= 70)) {
                    freq_setting[0] = 474000 + (u8RF_CH - 21) * 8000;
                    freq_setting[1] = 8000;
                }
                else {
                    return null;
                }
                break;
            case COUNTRY_TYPE_TAIWAN:
                if ((u8RF_CH >= 24) && (u8RF_CH <= 36)) {
                    // Channel 36 gives 533000 + 12 × 6000 = 605000.
                    freq_setting[0] = 533000 + (u8RF_CH - 24) * 6000;
                }
                else
                {
                    return null;
                }
                freq_setting[1] = 6000;
                break;
            case COUNTRY_TYPE_VIETNAM:
                if ((u8RF_CH >= 6) && (u8RF_CH <= 12))
                {
                    // Both bands use 8000 spacing. Channel 12 gives 178000 + 6 × 8000 = 226000,
                    // and channel 60 gives 474000 + 39 × 8000 = 786000.
                    freq_setting[0] = 178000 + (u8RF_CH - 6) * 8000;
                }
                else if ((u8RF_CH >= 21) && (u8RF_CH <= 60))
                {
                    freq_setting[0] = 474000 + (u8RF_CH - 21) * 8000;
                }
                else
                {
                    return null;
                }
                freq_setting[1] = 8000;
                break;
            case COUNTRY_TYPE_NIGERIA:
                // Like the shared plan, but VHF numbering runs from 6 to 13, so channel 13 gives
                // 226500.
                if ((u8RF_CH >= 6) && (u8RF_CH <= 13)) {
                    freq_setting[0] = 177500 + (u8RF_CH - 6) * 7000;
                    freq_setting[1] = 7000;
                }
                else if ((u8RF_CH >= 21) && (u8RF_CH <= 70)) {
                    freq_setting[0] = 474000 + (u8RF_CH - 21) * 8000;
                    freq_setting[1] = 8000;
                }
                else
                {
                    return null;
                }
                break;
            case COUNTRY_TYPE_DJIBOUTI:
                if ((u8RF_CH >= 4) && (u8RF_CH <= 13))
                {
                    // Channel 4 gives 167000 and channel 13 gives 230000.
                    freq_setting[0] = 167000 + (u8RF_CH - 4) * 7000;
                }
                else
                {
                    return null;
                }
                freq_setting[1] = 7000;
                break;
            case COUNTRY_TYPE_MONGOLIA:
                if ((u8RF_CH >= 1) && (u8RF_CH <= 14))
                {
                    // Channel 1 gives 582000 and channel 14 gives 686000.
                    freq_setting[0] = 582000 + (u8RF_CH - 1) * 8000;
                }
                else
                {
                    return null;
                }
                freq_setting[1] = 8000;
                break;
            case COUNTRY_TYPE_COLOMBIA:
                if ((u8RF_CH >= 2) && (u8RF_CH <= 6))
                {
                    freq_setting[0] = 54000 + (u8RF_CH - 2) * 6000;
                }
                else if ((u8RF_CH >= 7) && (u8RF_CH <= 13))
                {
                    freq_setting[0] = 174000 + (u8RF_CH - 7) * 6000;
                }
                else
                {
                    // Covers channels 14–69 because the range check above stops at 69; channel 14
                    // gives 470000.
                    freq_setting[0] = 470000 + (u8RF_CH - 14) * 6000;
                }
                freq_setting[1] = 6000;
                break;
            case  COUNTRY_TYPE_POLAND:
                if ((u8RF_CH >= 6) && (u8RF_CH <= 12))
                {
                    // Channel 12 gives 219000. UHF numbering starts at 13, so channel 13 gives
                    // 474000 and channel 61 gives 474000 + 48 × 8000 = 858000.
                    freq_setting[0] = 171000 + (u8RF_CH - 6) * 8000;
                }
                else if ((u8RF_CH >= 13) && (u8RF_CH <= 61))
                {
                    freq_setting[0] = 474000 + (u8RF_CH - 13)*8000;
                }
                else
                {
                    return null;
                }
                freq_setting[1] = 8000;
                break;
            case COUNTRY_TYPE_PHILIPPINES:
                if ((u8RF_CH >= 14) && (u8RF_CH <= 51))
                {
                    // Uses the same base and spacing as the Brazil/Peru UHF band; channel 51 gives
                    // 473143 + 37 × 6000 = 695143.
                    freq_setting[0] = 473143 + (u8RF_CH - 14) * 6000;
                }
                else
                {
                    return null;
                }
                freq_setting[1] = 6000;
                break;
            case -1:
                // Uses the current other_bandwidth, which the bandwidth spinner may have changed
                // since the channel list was built.
                freq_setting[0] = dvbtFreqStart + (u8RF_CH * other_bandwidth);
                freq_setting[1] = other_bandwidth;
                break;
            default:
                // A frequency of 0 makes the check below return null.
                freq_setting[0] = 0;
                break;
        }

        // Any branch that produced frequency 0 counts as no channel.
        if (freq_setting[0] == 0) {
            return null;
        }

        return freq_setting;
    }
    /**
     * Schedules a signal request every 1000 ms, starting after 1000 ms. Each request carries
     * mHandler so the reply is delivered to this dialog, and it is marked not to be resent.
     * Timer.schedule throws IllegalStateException if the timer was cancelled or the task is
     * already scheduled; that is logged instead of thrown.
     */
    void tryGetSignal() {
        try{
            timer_signal = new Timer();
            task_signal = new TimerTask() {

                @Override
                public void run() {
                    SatMsg satMsg = new SatMsg(SatMsg.MSG_GET_SIGNAL_VALUE);
                    satMsg.resend = false;
                    satMsg.msgHandler = mHandler;
                    DVBApp.app.satMsgManager.postMsg(0, satMsg);
                }
            };
            timer_signal.schedule(task_signal, 1000, 1000);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "timer error");
        }
    }

    /**
     * Created with the no-Looper constructor, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Only messages whose what is 3 are handled; other kinds are ignored.
            if (msg.what != 3) return false;

            SatMsg satMsg = (SatMsg) msg.obj;

            if (satMsg.cmd == SatMsg.MSG_GET_SIGNAL_VALUE) {
                if (satMsg.len != 3) {//data contains 3 byte: strength, quality, is_locked.
                    Log.w(TAG, "MSG_GET_SIGNAL_VALUE length error " + satMsg.len);
                    return false;
                }
                try {
                    // data[0] is strength, data[1] is quality, and a non-zero data[2] means
                    // locked. Any exception from the update is dropped, so polling continues.
                    updateSignal(satMsg.data[2] != 0, satMsg.data[0], satMsg.data[1]);
                } catch (Exception ex) {
                }
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });
    /**
     * Sets both bars and labels from the raw values; %02d pads single digits, so 7 shows as "07%".
     * When locked, strength turns yellow and quality green; otherwise both are gray.
     */
    private void updateSignal(boolean istplock, int ss, int snr) {
        //使用Locale.US，防止特殊语言环境把%使用非阿拉伯数字解析
        pbStrength.setProgress(ss);
        pbQuality.setProgress(snr);
        txtStrength.setText(String.format(Locale.US, "%02d%%", ss));
        txtQuality.setText(String.format(Locale.US, "%02d%%", snr));

        if (istplock) {
            pbStrength.setProgressDrawable(getResources().getDrawable(R.drawable.pb_yellow));
            pbQuality.setProgressDrawable(getResources().getDrawable(R.drawable.pb_green));
        } else {
            pbStrength.setProgressDrawable(getResources().getDrawable(R.drawable.pb_gray));
            pbQuality.setProgressDrawable(getResources().getDrawable(R.drawable.pb_gray));
        }
    }
}
