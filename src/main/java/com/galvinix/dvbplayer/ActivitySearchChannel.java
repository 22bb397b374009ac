/*
 * Runs a channel scan on the receiver and shows its progress. onCreate packs the scan settings
 * from the intent into a MSG_SEARCH_START message for the sat message manager. It then starts a
 * timer that asks for search replies every 300 ms, and in scan mode 0 a second timer that asks for
 * signal values every second. Replies reach mHandler on the main thread, which updates the
 * progress bar, the satellite and TP labels, the signal bars and the list of found programs. The
 * activity finishes when progress reaches 100 with no TP or program data in the reply; the back
 * key sends MSG_SEARCH_STOP.
 */
package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySearchChannel extends ActivityBase {
	private final static String TAG = "ActivitySearchChannel";

	private	TextView	txtSatName;
	private	TextView	txtTpName;
	private	ProgressBar	pbStrength;
	private	ProgressBar	pbQuality;
	private	ProgressBar	pbProgress;
	private TextView	txtStrength;
	private TextView	txtQuality;
	private TextView	txtProgress;

	private SearchChannelAdapter ListSa;
	
	private TimerTask	task;
	private TimerTask	task_signal;
	private Timer		timer;
	private Timer		timer_signal;
	/**
	 * Picks the layout of the start message (99, 98, 95–97, or any other value used as a base for
	 * the command byte) and the format of the TP label.
	 */
	private long		scanMode = 0;
	/**
	 * Set in onPause and cleared in onResume, so the saving dialog is only dismissed while the
	 * activity is in the foreground.
	 */
	private boolean		activityPause = false;
	/**
	 * Created in onBackPressed when programs were found; dismissed when the final search reply
	 * arrives.
	 */
	private DialogCommom SaveDialog = null;
	long[] idList;
	/**
	 * Copied from reply byte 2; the signal timer sends requests only while this is 0.
	 */
	int searchStage = 0;
	/**
	 * Counts replies with a nonzero frequency and symbol rate; a zero pair resets it and blanks
	 * the TP label.
	 */
	int tpCnt = 0;
	
	/**
	 * Only replies with what == WM_SAT_MESSAGE are handled; the handler is created on the main thread, so the
	 * views can be updated here.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if( msg.what == DVBApp.WM_SAT_MESSAGE ) {
				SatMsg result = (SatMsg)msg.obj;
				switch( result.cmd ) {
				case SatMsg.MSG_SEARCH_REPLY:
					// search progress, current TP and newly found program
					if( result.data != null ) {
						// While byte 0 still flags TP (bit 1) or program (bit 2) data, progress is
						// held at 99, so 100% appears only on the final reply without data; e.g.
						// data[0]=0x04, data[1]=100 shows 99%.
						searchStage = result.data[2];
						if( result.data[1] >= 100 && (result.data[0]&0x06) != 0 ) 
							result.data[1] = 99;
						
						pbProgress.setProgress(result.data[1]);
						txtProgress.setText(String.format(Locale.US, "%d%%", (int)result.data[1]));
						// Offset after the 3 header bytes; the TP block takes bytes 3..29, so a
						// program block starts at 30 when a TP block is present.
						int pos = 3;
						{
							//TP
							if( ((result.data[0] >> 1)&0x1) != 0 ) {
								{
									byte[] dst = new byte[16];
									// Bytes 3..18 hold the 16-byte satellite name, decoded with
									// the default charset.
									System.arraycopy(result.data, 3, dst, 0, 16);
									String satName = new String(dst);
									
									Log.w(TAG, "satName " + satName);
									
									String name = String.format(Locale.US, "(%d/%d) ", (int)result.data[20], (int)result.data[19]) +
											satName;
									txtSatName.setText(name);
									
									/* Get current frequency and symb */
									int pol = result.data[21];
									
									// Frequency is little-endian in bytes 22..25 and symbol rate
									// in 26..29; e.g. bytes 22..25 = 0x10,0x27,0,0 give 10000.
									long freq = (result.data[25]<<24&0xff000000)|(result.data[24]<<16&0xff0000)|(result.data[23]<<8&0xff00)|(result.data[22]&0xff);
									long symb = (result.data[29]<<24&0xff000000)|(result.data[28]<<16&0xff0000)|(result.data[27]<<8&0xff00)|(result.data[26]&0xff);
									
									Log.w(TAG, "freq " + freq + " symb " + symb);
									if( freq != 0 && symb != 0 ) {
										tpCnt++;
										// Modes 98 and up append "M", modes 95–97 omit polarity,
										// and others show H for pol 0 and V otherwise; e.g. tpCnt
										// 3, freq 11700, pol 0, symb 27500 gives "3
										// 11700/H/27500".
										if( scanMode >= 98 )
											txtTpName.setText(String.format(Locale.US, "%d   %d/%dM", tpCnt, freq, symb));
										else if( scanMode >= 95 )
											txtTpName.setText(String.format(Locale.US, "%d   %d/%d", tpCnt, freq, symb));
										else
											txtTpName.setText(String.format(Locale.US, "%d   %d/%s/%d", tpCnt, freq, (pol==0?"H":"V"), symb));
									}
									else {
										tpCnt = 0;
										txtTpName.setText(" ");	
									}
									// Counts TP replies; get_prog_list sends this back so the next
									// request follows on from what was already received.
									tpIdx++;
								}
								pos += 27;
							}
							{
								//Prog
								if( ((result.data[0] >> 2)&0x1) != 0 ) {
									/* Get scramble */
									ChannelItem info = new ChannelItem();
									// Program block: scramble flag, service type, 32-byte name,
									// lock, strength, quality, 37 bytes in all.
									boolean scramble = result.data[pos++]!=0;										
									int stype = result.data[pos++];
									
									byte[] dst = new byte[32];
									System.arraycopy(result.data, pos, dst, 0, 32);
									pos += 32;
									
									boolean lock = result.data[pos++] != 0;
									
									int strength = result.data[pos++];
									int quality = result.data[pos++];
									
									updateSignal(lock, strength, quality);
																			
									String name = new String(dst);
									info.scramble = scramble;
									info.name = name;
									info.type = stype;
									// The list size is the program index that get_prog_list sends
									// with the next request.
									ListSa.list.add(info);
									ListSa.notifyDataSetChanged();
								}							
							}
						}
						// Search is over once progress is at least 100 and neither the TP nor the
						// program bit is set; both timers are stopped before finishing.
						if( result.data[1] >= 100 && (result.data[0]&0x06) == 0) {
							if( timer_signal != null ) {
								timer_signal.cancel();
								timer_signal = null;
							}
							if( task_signal != null ) {
								task_signal.cancel();
								timer_signal = null;
							}
							timer.cancel();
							task.cancel();
							
							// Dismissing a dialog fragment while paused would run a fragment
							// transaction after the state is saved.
							if( !activityPause ) {
								if( SaveDialog != null )
									SaveDialog.dismiss();
							}
							/* Check db full */
							if( (((int)result.data[2])&0xff) == 255 ) {
								Toast.makeText(getApplicationContext(),getString(R.string.strDBFull), Toast.LENGTH_LONG).show();
								Log.e(TAG, "db full");
							}
							
							finish();
						}
					}
					break;
				case SatMsg.MSG_GET_SIGNAL_VALUE:
					// signal value: strength, quality, lock
					if( result.len != 3 ) {
						Log.w(TAG, "MSG_GET_SIGNAL_VALUE length error " + result.len);
						return false;
					}
					Log.w(TAG, "lock " + (int)result.data[2] + " strength " + (int)result.data[0] + " quality " + (int)result.data[1]);
					pbStrength.setProgress(result.data[0]);
					pbQuality.setProgress(result.data[1]);
					txtStrength.setText(String.format(Locale.US, "%d%%", (int)result.data[0]));
					txtQuality.setText(String.format(Locale.US, "%d%%", (int)result.data[1]));
					if( result.data[2] != 0 )	{
						pbStrength.setProgressDrawable(
								getResources().getDrawable(R.drawable.pb_yellow));
						
						pbQuality.setProgressDrawable(
								getResources().getDrawable(R.drawable.pb_green));
					}
					else {
						pbStrength.setProgressDrawable(
								getResources().getDrawable(R.drawable.pb_gray));
						
						pbQuality.setProgressDrawable(
								getResources().getDrawable(R.drawable.pb_gray));					
					}
					break;
				}						
			}
			return false;
		}
	});

	
	int tpIdx = 0;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search_channel);
		
		Log.w(TAG, "ActivitySearchChannel");
		txtSatName	= findViewById(R.id.idSearchSatName);
		txtTpName	= findViewById(R.id.idSearchTpName);
		pbStrength	= findViewById(R.id.idSearchStrengthVal);
		pbQuality	= findViewById(R.id.idSearchQualityVal);
		pbProgress	= findViewById(R.id.idSearchProcessVal);
		txtStrength	= findViewById(R.id.idSearchStrengthTxt);
		txtQuality	= findViewById(R.id.idSearchQualityTxt);
		txtProgress  = findViewById(R.id.idSearchProgressTxt);
		
		txtStrength.setText("0%");
		txtQuality.setText("0%");
		txtProgress.setText("0%");
		
		ListSa = new SearchChannelAdapter();
		((ListView)findViewById(R.id.tvList)).setAdapter(ListSa);
		
		updateTitle(getString(R.string.strSearch));		
		scanMode = getIntent().getLongExtra("scanmode", 0);
		Log.w(TAG, "scanmode "	+ scanMode);
		long freecas = getIntent().getLongExtra("ftacas", 0);
		long tvradio = getIntent().getLongExtra("tvradio", 0);
		
		// Command 4 with 3 bytes. Byte 1 holds ftacas in the low bits and tvradio shifted left by
		// 6, each 3 when 0; e.g. freecas 1, tvradio 0 gives 1 | 3<<6 = 0xC1.
		if( scanMode == 99 )	{
			byte[] data = new byte[3];
			data[0] = 4;
			data[1] = (byte)((freecas==0?0x3:freecas)|(tvradio==0?0x3:tvradio)<<6);
			data[2] = 0;
			SatMsg msg = new SatMsg(SatMsg.MSG_SEARCH_START, data);
			msg.read = false;
			
			DVBApp.app.satMsgManager.postMsg(0, msg);			
		}
		else if( scanMode == 98 ) {
			long freq = getIntent().getLongExtra("freq", 0);
			
			byte[] data = new byte[9];
			data[0] = 5;
			data[1] = (byte)((freecas==0?0x3:freecas)|(tvradio==0?0x3:tvradio)<<6);
			data[2] = 0;
			
			// Outgoing values are big-endian, unlike the little-endian fields in replies.
			data[3] = (byte)((freq>>24)&0xff);
			data[4] = (byte)((freq>>16)&0xff);
			data[5] = (byte)((freq>>8)&0xff);
			data[6] = (byte)(freq&0xff);
			
			data[7] = (byte)getIntent().getIntExtra("bandwidth", 0);
			data[8] = (byte)getIntent().getIntExtra("nit", 0);
			SatMsg msg = new SatMsg(SatMsg.MSG_SEARCH_START, data);
			msg.read = false;
			
			DVBApp.app.satMsgManager.postMsg(0, msg);
			
			Log.w(TAG, "dvbt manual search start");
		}
		else if( scanMode >= 95 && scanMode <=97 ) {
			// Defaults apply when the intent lacks the extra: symbol rate 6875, start and end 538.
			long symb	= getIntent().getLongExtra("symb", 6875);
			long start	= getIntent().getLongExtra("freqStart", 538);
			long end	= getIntent().getLongExtra("freqEnd", 538);
			byte[] data = new byte[17];

			// Modes 97, 96 and 95 map to commands 6, 7 and 8.
			if( scanMode == 97) data[0] = 6;
			else if( scanMode == 96) data[0] = 7;
			else if( scanMode == 95) data[0] = 8;
			
			// Only the ftacas filter is sent here; tvradio is not included.
			data[1] = (byte)(freecas==0?0x3:freecas);
			data[2] = 0;
			data[3] = (byte)getIntent().getLongExtra("nit", 0);
			data[4] = (byte)getIntent().getLongExtra("modulation", 0);
			
			data[5] = (byte)((symb >> 24)&0xff);
			data[6] = (byte)((symb >> 16)&0xff);
			data[7] = (byte)((symb >> 8)&0xff);
			data[8] = (byte)(symb&0xff);
			
			data[9] = (byte)((start >> 24)&0xff);
			data[10] = (byte)((start >> 16)&0xff);
			data[11] = (byte)((start >> 8)&0xff);
			data[12] = (byte)(start&0xff);

			data[13] = (byte)((end >> 24)&0xff);
			data[14] = (byte)((end >> 16)&0xff);
			data[15] = (byte)((end >> 8)&0xff);
			data[16] = (byte)(end&0xff);
			
			SatMsg msg = new SatMsg(SatMsg.MSG_SEARCH_START, data);
			msg.read = false;
			
			DVBApp.app.satMsgManager.postMsg(0, msg);
			
			Log.w(TAG, "DVBC Search Start");
		}
		else {
			// Any other mode scans the given ids; with no ids onCreate returns before any timer
			// starts, so no replies are requested.
			idList	= getIntent().getLongArrayExtra("id");
			if( idList == null ) 	{
				return;
			}
			Log.w(TAG, "idList size "	+ idList.length);
			// Three header bytes plus 4 per id; e.g. 2 ids make an 11-byte message, and byte 2
			// holds the count truncated to a byte.
			byte[] data = new byte[3+idList.length*4];
			data[0] = (byte)(scanMode+1);
			data[1] = (byte)((freecas==0?0x3:freecas)|(tvradio==0?0x3:tvradio)<<6);
			data[2] = (byte)(idList.length);
			int i;
			// ids are sent least significant byte first
			for( i = 0; i < idList.length; i++ )	{
				Log.w(TAG, "id "+i+" "  + idList[i]);
				data[6+i*4] = (byte)((idList[i] >> 24)&0xff);
				data[5+i*4] = (byte)((idList[i] >> 16)&0xff);
				data[4+i*4] = (byte)((idList[i] >> 8)&0xff);
				data[3+i*4] = (byte)((idList[i]&0xff));
			}

			SatMsg msg = new SatMsg(SatMsg.MSG_SEARCH_START, data);
			msg.read = false;
			DVBApp.app.satMsgManager.postMsg(0, msg);
		}
		
		// Signal polling runs only in mode 0; other modes get signal values from program blocks.
		if( scanMode == 0 )
			tryGetSignal();
		
		tryGetChannelList();
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();

		if( timer_signal != null ) {
			timer_signal.cancel();
			timer_signal = null;
		}
		if( task_signal != null ) {
			task_signal.cancel();
			timer_signal = null;
		}
		
		if( timer != null ) {
			timer.cancel();
			task.cancel();
		}
		// Returns the scan mode as the result code to the caller.
		setResult((int)scanMode);
    }

    @Override
    protected void onPause() {
    	activityPause = true;
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	activityPause = false;
    }

	@Override
	public void onBackPressed() {
		SatMsg msg = new SatMsg(SatMsg.MSG_SEARCH_STOP);
		DVBApp.app.satMsgManager.postMsg(0, msg);

		// The dialog stays up until the final reply dismisses it and finishes the activity; with
		// no programs and modelType other than 2, the activity closes at once.
		if( ListSa != null && ListSa.list != null && ListSa.list.size() > 0
			|| DVBApp.app.modelType == 2) {
			SaveDialog = new DialogCommom();
			SaveDialog.setDialogInfo(getString(R.string.strPrompt), getString(R.string.strSavingProg),
					null, null, null);
			SaveDialog.show(getSupportFragmentManager(), SaveDialog.getClass().getSimpleName());
		}
		else
			super.onBackPressed();
	}

	/**
	 * The list is filled only by mHandler; items are never removed.
	 */
	class SearchChannelAdapter extends BaseAdapter {

		List<ChannelItem> list = new ArrayList<>();

		@Override	public int getCount() { return list.size(); }
		@Override	public ChannelItem getItem(int position) { return list.get(position); }
		@Override	public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row gets a ViewHolder, which stores itself as the view's tag for reuse.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.item_search, null);
				new ViewHolder(convertView);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			ChannelItem item = getItem(position);
			// Rows are numbered from 1.
			holder.text_idx.setText(String.format(Locale.US, "%d", position+1));
			holder.text_title.setText(item.name);
			if (item.scramble)
				holder.image_scramble.setImageResource(R.drawable.ic_scramble_yellow_24dp);
			else
				holder.image_scramble.setImageDrawable(null);
			
			return convertView;
		}
		
		class ViewHolder {
			TextView text_idx;
			TextView text_title;
			ImageView image_scramble;
			ViewHolder(View view) {
				text_idx = view.findViewById(R.id.item_channel_text_idx);
				text_title = view.findViewById(R.id.item_channel_text_title);
				image_scramble = view.findViewById(R.id.item_channel_image_scramble);
				view.setTag(this);
			}
		}
	}

	class ChannelItem {
		String name;
		boolean scramble;
		int type;
	}
	
	/**
	 * Same rendering as the MSG_GET_SIGNAL_VALUE branch: yellow and green bars when locked, gray
	 * otherwise.
	 */
	void updateSignal(boolean lock, int strength, int quality)	{
		pbStrength.setProgress(strength);
		pbQuality.setProgress(quality);
		txtStrength.setText(String.format(Locale.US, "%d%%", strength));
		txtQuality.setText(String.format(Locale.US, "%d%%", quality));
		if( lock )	{
			pbStrength.setProgressDrawable(
				getResources().getDrawable(R.drawable.pb_yellow));
			
			pbQuality.setProgressDrawable(
				getResources().getDrawable(R.drawable.pb_green));
		}
		else {
			pbStrength.setProgressDrawable(
				getResources().getDrawable(R.drawable.pb_gray));
			
			pbQuality.setProgressDrawable(
				getResources().getDrawable(R.drawable.pb_gray));					
		}
	}
	
	/**
	 * Runs on the timer thread. It asks for replies from TP tpIdx and program index list size,
	 * both big-endian ints; read=true and mHandler route the reply back to the UI.
	 */
	void get_prog_list() {
		SatMsg msg = new SatMsg(SatMsg.MSG_SEARCH_REPLY);
		int tp_id = tpIdx;
		int prog_id = ListSa.list.size();
		msg.data = new byte[8];
		msg.len = 8;
		msg.data[0] = (byte)((tp_id >> 24)&0xff);
		msg.data[1] = (byte)((tp_id >> 16)&0xff);
		msg.data[2] = (byte)((tp_id >> 8)&0xff);
		msg.data[3] = (byte)(tp_id&0xff);
		msg.data[4] = (byte)((prog_id >> 24)&0xff);
		msg.data[5] = (byte)((prog_id >> 16)&0xff);
		msg.data[6] = (byte)((prog_id >> 8)&0xff);
		msg.data[7] = (byte)(prog_id&0xff);
		
		msg.read = true;
		msg.msgHandler = mHandler;
		DVBApp.app.satMsgManager.postMsg(0, msg);
	}
	
	void tryGetChannelList() {
		try {
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					get_prog_list();				
				}
			};
			// First request after 2 s, then every 300 ms, until the final reply or onDestroy
			// cancels the timer.
			timer.schedule(task, 2000, 300);
		}
		catch( IllegalStateException ex )	{
			Log.e(TAG, "timer error");
		}
	}
	void tryGetSignal() {
		try {
			timer_signal = new Timer();
			task_signal = new TimerTask() {
				@Override
				public void run() {
					// Requests are skipped while the last reply reported a nonzero stage.
					if( searchStage == 0 ) {
						SatMsg msg = new SatMsg(SatMsg.MSG_GET_SIGNAL_VALUE);
						msg.resend = false;
						msg.msgHandler = mHandler;
						DVBApp.app.satMsgManager.postMsg(0, msg);
					}
				}
			};
			// First request after 1 s, then once per second.
			timer_signal.schedule(task_signal, 1000, 1000);
		}
		catch( IllegalStateException ex )	{
			Log.e(TAG, "timer error");
		}
	}
}
