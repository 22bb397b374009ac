/*
 * Drives a cable TV tuning screen: it reads scan mode, frequencies, symbol rate, modulation, FTA
 * and NIT choices from the form, and sends tuning and config byte messages through
 * DVBApp.app.satMsgManager. Edits to the frequency or symbol fields and changes to modulation all
 * go through dvbcLock, which re-sends the tuning parameters. A Timer polls signal values every
 * second; the replies come back through mHandler into updateSignal, which redraws the bars. The
 * Search button packs the same form values into an Intent for ActivitySearchChannel.
 */
package com.galvinix.dvbplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityDVBC extends ActivityBase {
	private static final String TAG = "ActivityDVBC";
    ConstraintLayout mRootView;

	private Spinner spMode = null;
	private Spinner spFTA = null;
	private Spinner spNIT = null;
	private Spinner spModulation = null;

	private Button btnSearch = null;

	private AutoFitEditText edtStartFreq = null;
	private AutoFitEditText edtEndFreq = null;
	private AutoFitEditText edtSymb = null;

	private Space space2;
	private Space space5;
	private ConstraintLayout nitItem;
	private ConstraintLayout freqEndItem;
	private ProgressBar pbStrength,pbQuality;
	private TextView txtStrength,txtQuality;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dvbc);

		updateTitle(getString(R.string.strDVBC));

		mRootView = findViewById(R.id.dvbcRoot);
		nitItem = findViewById(R.id.idNITItem);
		freqEndItem = findViewById(R.id.idFreqEndItem);
		space2 = findViewById(R.id.idDVBCSpace2);
		space5 = findViewById(R.id.idDVBCSpace5);

        pbStrength = this
                .findViewById(R.id.idSearchStrengthVal);
        pbQuality = this
                .findViewById(R.id.idSearchQualityVal);
        txtQuality = this.findViewById(R.id.idSearchQualityTxt);
        txtStrength = this.findViewById(R.id.idSearchStrengthTxt);
        txtStrength.setText("00%");
        txtQuality.setText("00%");

		// Each edit box gets its default text before its watcher is attached, so these initial
		// values do not trigger dvbcLock.
		edtStartFreq = findViewById(R.id.etFrequencyStartValue);
		edtStartFreq.setFocusableInTouchMode(true);
        edtStartFreq.setFocusable(true);
        edtStartFreq.setEnableSizeCache(false);
        edtStartFreq.setMaxHeight(660);
        edtStartFreq.setMinTextSize(60f);
        AutoFitEditTextUtil.setNormalization(this, mRootView, edtStartFreq);
		edtStartFreq.setText(String.format(Locale.US, "%d",538000));
		edtStartFreq.addTextChangedListener(dvbcTextWatcher);

        edtEndFreq = findViewById(R.id.etFrequencyEndValue);
        edtEndFreq.setFocusableInTouchMode(true);
        edtEndFreq.setFocusable(true);
        edtEndFreq.setEnableSizeCache(false);
        edtEndFreq.setMaxHeight(660);
        edtEndFreq.setMinTextSize(60f);
        AutoFitEditTextUtil.setNormalization(this, mRootView, edtEndFreq);
		edtEndFreq.setText(String.format(Locale.US, "%d",585000));
        edtEndFreq.addTextChangedListener(dvbcTextWatcher);

        edtSymb = findViewById(R.id.etDVBCSymbValue);
		edtSymb.setFocusableInTouchMode(true);
        edtSymb.setFocusable(true);
        edtSymb.setEnableSizeCache(false);
        edtSymb.setMaxHeight(660);
        edtSymb.setMinTextSize(60f);
        AutoFitEditTextUtil.setNormalization(this, mRootView, edtSymb);
		edtSymb.setText(String.format(Locale.US, "%d",6875));
        edtSymb.addTextChangedListener(dvbcTextWatcher);

		spMode = findViewById(R.id.idSpDVBCSearchModeVal);
		spMode.setAdapter(SpinnerAdapterHelper.getSimpleAdapter(this,
				getResources().getStringArray(R.array.sa_dvbc_seach_mode), R.layout.item_center_spinner));
		spMode.setSelection(0);
		// Any setText in this listener fires dvbcTextWatcher, so changing mode also re-sends the
		// tuning parameters.
		spMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					edtEndFreq.setVisibility(View.GONE);
					space5.setVisibility(View.GONE);
					nitItem.setVisibility(View.GONE);
					edtStartFreq.setText(String.format(Locale.US, "%d",538000));
				}else if(1 == position) {
					edtEndFreq.setVisibility(View.GONE);
					space5.setVisibility(View.VISIBLE);
					nitItem.setVisibility(View.VISIBLE);
					edtStartFreq.setText(String.format(Locale.US, "%d",538000));
				}else {
                    space5.setVisibility(View.GONE);
					nitItem.setVisibility(View.GONE);
                    edtEndFreq.setVisibility(View.VISIBLE);
                    edtStartFreq.setText(String.format(Locale.US, "%d",50000));
				}

				// The position also goes to dvbtCountryIdx and into a 37-byte config payload: byte
				// 0 is 0, bytes 1-12 hold the 12-character key, bytes 13-32 stay zero, and bytes
				// 33-36 hold the position big-endian. For position 2, bytes 33-36 are 00 00 00 02.
				long tmp = position;
				DVBApp.app.dvbtCountryIdx = position;
				byte []data = new byte[37];
				data[0] = 0;
				System.arraycopy("dvbt>country".getBytes(), 0, data, 1, 12);
				data[33] = (byte)((tmp >> 24)&0xFF);
				data[34] = (byte)((tmp >> 16)&0xFF);
				data[35] = (byte)((tmp >> 8)&0xFF);
				data[36] = (byte)((tmp)&0xFF);
				
				SatMsg msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
            	DVBApp.app.satMsgManager.postMsg(0, msg);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spFTA = findViewById(R.id.idSpDVBCFTAVal);
		spFTA.setAdapter(SpinnerAdapterHelper.getSimpleAdapter(this,
				getResources().getStringArray(R.array.sa_on_off), R.layout.item_center_spinner));
		spFTA.setSelection(0);

		spModulation = findViewById(R.id.idSpDVBCModulationVal);
		spModulation.setAdapter(SpinnerAdapterHelper.getSimpleAdapter(this,
				getResources().getStringArray(R.array.sa_dvbc_modulation), R.layout.item_center_spinner));
		spModulation.setSelection(2);
		spModulation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				dvbcLock();
			}
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		spNIT = findViewById(R.id.idSpNITVal);
		spNIT.setAdapter(SpinnerAdapterHelper.getSimpleAdapter(this,
				getResources().getStringArray(R.array.sa_on_off), R.layout.item_center_spinner));
		spNIT.setSelection(0);

		btnSearch = this.findViewById(R.id.idBtnSearchDVBC);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ActivitySearchChannel.class);

				intent.putExtra("modulation", (long)spModulation.getSelectedItemPosition());
				intent.putExtra("ftacas", (long)spFTA.getSelectedItemPosition());
				intent.putExtra("nit", (long)spNIT.getSelectedItemPosition());
				intent.putExtra("tvradio", (long)0);
				long symb = 0;
				long freqStart = 0;
				long freqEnd = 0;
				// Parsing runs in order symb, start, end, so one bad field leaves it and every
				// later field at 0.
				try {
					symb = Long.parseLong(edtSymb.getText().toString());
					freqStart = Long.parseLong(edtStartFreq.getText().toString());
					freqEnd = Long.parseLong(edtEndFreq.getText().toString());
				} catch (Exception e) {
				}

				intent.putExtra("symb", symb);
				intent.putExtra("freqStart", freqStart);
				intent.putExtra("freqEnd", freqEnd);
				
				// scan mode code sent to the search screen, per selected mode
				if(spMode.getSelectedItemPosition() == 0)
					intent.putExtra("scanmode", 97L);
				else if(spMode.getSelectedItemPosition() == 1)
					intent.putExtra("scanmode", 96L);
				else if(spMode.getSelectedItemPosition() == 2)
					intent.putExtra("scanmode", 95L);
				
				// The search screen is started for a result, with DVBApp.ACTIVITY_SEARCH_CHANNEL
				// as the request code.
				startActivityForResult(intent, DVBApp.ACTIVITY_SEARCH_CHANNEL);
			}
		});
		// The init shell command runs only for modelType 2, but onDestroy runs the deinit command
		// for every model.
		if(DVBApp.app.modelType==2){
			DVBApp.app.boxExecShell("dvbc_init");
		}
		// Starts the once-a-second signal polling that lasts until onDestroy.
		tryGetSignal();
		
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Cancelling the timer stops further polls; any reply already posted can still reach
		// mHandler.
		DVBApp.app.boxExecShell("dvbc_deinit");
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
	 * Shared by all three edit boxes; each finished edit re-sends the tuning parameters.
	 */
	TextWatcher dvbcTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			dvbcLock();
		}
	};
	/**
	 * Builds a 15-byte MSG_SET_TP_V2 payload. Byte 0 is the flag 1, byte 1 the mode position and
	 * byte 2 the modulation position, then symbol rate, start frequency and end frequency at bytes
	 * 3-6, 7-10 and 11-14. Each of these is written as a 32-bit big-endian value.
	 */
	private void dvbcLock(){
		Log.w(TAG, "dvbc set lock");
		long freqStart = 0;
		long freqEnd = 0;
		long symb = 0;
		// Same parse order as the Search button: if only the end field is empty, symb and start
		// are still parsed and a lock is sent with end 0.
		try {
			symb = Long.parseLong(edtSymb.getText().toString());
			freqStart = Long.parseLong(edtStartFreq.getText().toString());
			freqEnd = Long.parseLong(edtEndFreq.getText().toString());
		} catch (Exception e) {
		}
		// Nothing is sent while the symbol rate or start frequency is empty, unparsable or zero,
		// e.g. while the user is still typing.
		if(freqStart==0||symb==0)
			return;
		// flag, mode, modulation, then symbol rate, start and end frequency as big-endian 32-bit values
		byte b[] = new byte[15];
		int i = 0;
		b[i] = 1;
		i++;
		b[i] = (byte) spMode.getSelectedItemPosition();
		i++;
		b[i] =  (byte) spModulation.getSelectedItemPosition();
		i++;
		
		// Worked example: symb 6875 is 0x1ADB, so bytes 3-6 become 00 00 1A DB; a start of 538000
		// (0x83590) gives 00 08 35 90 at bytes 7-10.
		b[i] = (byte)(symb>>24&0xFF);
		b[i+1] = (byte)(symb>>16&0xFF);
		b[i+2] = (byte)(symb>>8&0xFF);
		b[i+3] = (byte)(symb&0xFF);
		i = i+4;
		
		b[i] = (byte)(freqStart>>24&0xFF);
		b[i+1] = (byte)(freqStart>>16&0xFF);
		b[i+2] = (byte)(freqStart>>8&0xFF);
		b[i+3] = (byte)(freqStart&0xFF);
		i = i+4;
		
		b[i] = (byte)(freqEnd>>24&0xFF);
		b[i+1] = (byte)(freqEnd>>16&0xFF);
		b[i+2] = (byte)(freqEnd>>8&0xFF);
		b[i+3] = (byte)(freqEnd&0xFF);
		
		SatMsg msg = new SatMsg(SatMsg.MSG_SET_TP_V2,b);
		DVBApp.app.satMsgManager.postMsg(0, msg);
		Log.w(TAG, "dvbc MSG_SET_TP_V2");
	}
	private Timer timer_signal;
    private TimerTask task_signal;

	/**
	 * The task first runs after 1000 ms and then every 1000 ms on the Timer's own thread. Each run
	 * posts a MSG_GET_SIGNAL_VALUE request with resend off and mHandler as the reply target, so
	 * results are handled back on the UI thread.
	 */
	void tryGetSignal(){
        try{
            timer_signal = new Timer();
            task_signal = new TimerTask() {
                public void run() {
                    SatMsg msg = new SatMsg(SatMsg.MSG_GET_SIGNAL_VALUE);
                    msg.resend = false;
                    msg.msgHandler = mHandler;
                    DVBApp.app.satMsgManager.postMsg(0,msg);
                }
            };
            timer_signal.schedule(task_signal, 1000, 1000);
        }catch (IllegalStateException e) {
            Log.e(TAG,"timer error");
        }
    }
    /**
     * Built without an explicit Looper, so it binds to the thread that creates the activity and
     * can touch the views in updateSignal.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {  
        public boolean handleMessage(Message msg) {
            switch(msg.what){
            case DVBApp.WM_SAT_MESSAGE:
                SatMsg callback = (SatMsg)msg.obj;
                switch(callback.cmd){
                case SatMsg.MSG_GET_SIGNAL_VALUE:{
                    // A signal reply must carry exactly 3 bytes: strength at index 0, quality at
                    // index 1 and a lock flag at index 2, where any nonzero value means locked.
                    if(callback.len!=3){
                        Log.w(TAG, "MSG_GET_SIGNAL_VALUE length error " + callback.len);
                        return false;
                    }
                    try{
                        updateSignal(callback.data[2]==0?false:true,callback.data[0],callback.data[1]);
                    }catch(Exception e){
                        return false;
                    }
                    break;
                }
                }
                break;
            }
            // Every path returns false.
            return false;
        }
    });

    /**
     * Sets both bars and shows each value padded to two digits, e.g. strength 7 shows "07%". A
     * lock shows yellow strength and green quality bars; no lock turns both gray.
     */
    void updateSignal(boolean lock,int strength,int quality){
        pbStrength.setProgress(strength);
        pbQuality.setProgress(quality);

        txtStrength.setText(String.format(Locale.US, "%02d%%",strength));
        txtQuality.setText(String.format(Locale.US, "%02d%%",quality));
        if(lock){
            pbStrength.setProgressDrawable(getResources().getDrawable(R.drawable.pb_yellow));
            pbQuality.setProgressDrawable(getResources().getDrawable(R.drawable.pb_green));
        }else{
            pbStrength.setProgressDrawable(getResources().getDrawable(R.drawable.pb_gray));
            pbQuality.setProgressDrawable(getResources().getDrawable(R.drawable.pb_gray));
        }
    }

}
