/*
 * Runs a dialog for steering a satellite dish motor and watching the signal while it moves. Each
 * motor button packs the selected satellite's id big-endian into bytes 0–3, adds a command byte
 * and arguments, and posts the result as a SatMsg through the app's satMsgManager; the layout and
 * several handlers branch on the satellite's diseqcVersion. The driveContinue flag is shared
 * across the buttons: a long press on left or right sets it and swaps a button label to stop, and
 * most other button taps clear it again. A Timer polls signal values every second, and replies
 * return through mHandler to updateSignal. setSatInfo must be called before the view is created,
 * because onCreateView reads currentSatItem straight away.
 */
package com.galvinix.dvbplayer;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DialogMotorSet extends DialogFragment {
	private final String TAG = this.getClass().getSimpleName();
	
	RelativeLayout mRootView;
	ConstraintLayout clLongitudeItem;
	ConstraintLayout clLatitudeItem;
	ConstraintLayout clMotorPosition;
	/**
	 * Satellite being adjusted; its id is the four-byte prefix of every motor message and its
	 * diseqcVersion picks the layout and commands.
	 */
	DVBApp.SatInfo currentSatItem;

	private Spinner spLongDir;
	private Spinner spLatDir;
	private AutoFitEditText edtLongitude;
	private AutoFitEditText edtLatitude;
	/**
	 * True while the motor was started in continuous mode by a long press; while set, btnSave
	 * (version 1) or btnGoto (otherwise) shows the stop label.
	 */
	boolean driveContinue = false;

    private ProgressBar pbStrength;
    private ProgressBar pbQuality;
    private TextView txtStrength;
    private TextView txtQuality;
    private Timer timer_signal;
    private TimerTask task_signal;
	private Spinner spTpList;
	private Spinner spPosition;
	private ImageButton ibtnLocation;
	private Button btnGoto;
	private Button btnSave;
	private Button btnNoLitmit;
	private Button btnEastLitmit;
	private Button btnWestLitmit;
	private ImageButton ibtnLeft;
	private ImageButton ibtnRight;
	
	/**
	 * Receives the buttons of the prompt shown when location services are off; the first button
	 * opens the system location settings for result, the second does nothing.
	 */
	public class DialogEnableLocationCallback extends DialogCommom.DialogButtonCallback {

		@Override
		public void button1OnClick() {
			try {
				// Any exception from starting the settings screen, such as no activity to handle
				// the intent, is discarded and the prompt simply closes.
				startActivityForResult(
						new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), DVBApp.ACTIVITY_SYSTEM_LOCATION);
			} catch (Exception ex) {
			}
		}

		@Override
		public void button2OnClick(int i) {
			
		}
		
	}

	public void setSatInfo(DVBApp.SatInfo sat){
		currentSatItem = sat;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.content_motor_set, container, false);
		// Dialog options are set here on the dialog that DialogFragment has already built, before
		// its content is shown.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        mRootView = v.findViewById(R.id.motroSetRoot);
        clLongitudeItem = v.findViewById(R.id.idLongitudeItem);
        clLatitudeItem = v.findViewById(R.id.idLatitudeItem);
        clMotorPosition = v.findViewById(R.id.idMotorPositionItem);
        edtLongitude = v.findViewById(R.id.edtLongVal);
        edtLongitude.setFocusableInTouchMode(true);
		edtLongitude.setFocusable(true);
		// Both coordinate fields get the same auto-fit setup: size cache off, a 660 px height cap
		// and a 60 minimum text size.
		edtLongitude.setEnableSizeCache(false);
		edtLongitude.setMaxHeight(660);
		edtLongitude.setMinTextSize(60f);
		AutoFitEditTextUtil.setNormalization(getActivity(),mRootView,edtLongitude);

		edtLatitude = v.findViewById(R.id.edtLatVal);
		edtLatitude.setFocusableInTouchMode(true);
		edtLatitude.setFocusable(true);
		edtLatitude.setEnableSizeCache(false);
		edtLatitude.setMaxHeight(660);
		edtLatitude.setMinTextSize(60f);
		AutoFitEditTextUtil.setNormalization(getActivity(),mRootView,edtLatitude);

        spLongDir = v.findViewById(R.id.spLongDir);
        // Both direction spinners are filled from string arrays; index 0 and 1 are the values
        // written by the location listener and sent as direction bytes.
        SimpleAdapter adapter = SpinnerAdapterHelper.getSimpleAdapter(getContext(),getResources().getStringArray(R.array.sa_sat_dir),R.layout.item_spinner);
        spLongDir.setAdapter(adapter);

        spLatDir = v.findViewById(R.id.spLatDir);
        adapter = SpinnerAdapterHelper.getSimpleAdapter(getContext(),getResources().getStringArray(R.array.sa_lat_dir),R.layout.item_spinner);
        spLatDir.setAdapter(adapter);

        pbStrength = v.findViewById(R.id.idSearchStrengthVal);
        pbQuality = v.findViewById(R.id.idSearchQualityVal);

        txtQuality = v.findViewById(R.id.idSearchQualityTxt);
        txtStrength = v.findViewById(R.id.idSearchStrengthTxt);
        // Readouts start at zero until the first signal reply reaches updateSignal.
        txtStrength.setText("00%");
        txtQuality.setText("00%");

        spPosition = v.findViewById(R.id.spMotorPosition);
        
        ibtnLocation = v.findViewById(R.id.ibtnLocation);
        ibtnLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            /**判断是否已有定位权限*/
				boolean hasLocationPermission = ActivityCompat.checkSelfPermission(getContext(),
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

				Log.e(TAG, "permission " + hasLocationPermission);
	            // Without the permission the click only requests it and returns, so the user has
	            // to tap again after granting it.
	            if(!hasLocationPermission){
	            	/**没有权限*/
					Log.w(TAG, "request Manifest.permission_group.LOCATION");
					ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, DVBApp.REQUEST_PERMISSIONS_LOCATION);
	            	return ;
	            }
	            
	            // With permission but location turned off, a prompt is shown whose first button
	            // leads to the system settings through DialogEnableLocationCallback.
	            if(!DVBApp.app.isLocationEnable()){
	    			DialogEnableLocationCallback callback = new DialogEnableLocationCallback();
	            	DialogCommom d = new DialogCommom();
	            	d.setDialogInfo(getString(R.string.app_name), getString(R.string.strNoLocationTips), 
	            			getString(R.string.strSetting),
	            			getString(R.string.strCancel),
	            			callback);
	    			d.show(getActivity().getSupportFragmentManager(),d.getClass().getSimpleName());
	    			return ;
	            }
				
				// 获取最佳的可用位置提供器
				Criteria criteria = new Criteria();
				// Asks for the best provider that is currently enabled; an empty Criteria places
				// no accuracy or power limits on the choice.
				String provider = DVBApp.app.locationManager.getBestProvider(criteria, true);
				
				Log.e(TAG, "location Provider " + provider);
				
				LocationListener listener = new DVBAppLocationListener();
				
				// Only network or GPS providers start an update; any other result leaves the
				// fields untouched and just vibrates.
				if (LocationManager.NETWORK_PROVIDER.equals(provider)
						|| LocationManager.GPS_PROVIDER.equals(provider)) {
					try {
						edtLatitude.setText("");
						// Fields are cleared so that a value appearing later is known to come from
						// the new fix.
						edtLongitude.setText("");
						
						// 监视地理位置变化
						DVBApp.app.locationManager.requestLocationUpdates(provider,
								0, 1, listener);
						Toast.makeText(getContext(), R.string.strLocating, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				DVBApp.app.vibrate(50);
			}
			
		});

        btnGoto = v.findViewById(R.id.btnMotorGoto);
        btnGoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Version 1 moves to the stored position chosen in spPosition with command byte
				// 0x07; the Goto button has no stop role in this mode.
				if(currentSatItem.diseqcVersion == 1){
					byte[] data = new byte[6];
					data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
					data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
					data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
					data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
					data[4] = 0x07;
					data[5] = (byte) (spPosition.getSelectedItemPosition()&0xff); //position
					SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
					DVBApp.app.satMsgManager.postMsg(0, msg);
				}
				else{
					// Outside version 1, a Goto press during continuous drive sends the stop
					// command (0x00, 0x01) in place of a goto and restores the label.
					if(driveContinue){
						driveContinue = false;
						
						btnGoto.setText(R.string.strGoto);
						
						byte[] data = new byte[6];
						data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
						data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
						data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
						data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
						data[4] = 0x00;//command
						data[5] = 0x01;//stop
						SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
						DVBApp.app.satMsgManager.postMsg(0, msg);
					}
					else{
						// Builds an 11-byte request: id, command 0x08, longitude direction,
						// longitude in tenths (2 bytes), latitude direction, latitude in tenths (2
						// bytes).
						byte[] data = new byte[11];
						data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
						data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
						data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
						data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
						data[4] = 0x08;	//command
						data[5] = (byte) (spLongDir.getSelectedItemPosition()&0xff); //satDir
						
						// Direction and coordinates are also kept in DVBApp.app, where
						// onCreateView reads them back the next time the dialog opens in version
						// 2.
						DVBApp.app.stbLongitudeDir = data[5];
						
						int satPos = 0;
						int latitude = 0;
						
						try{
							// Text is scaled to tenths and truncated; "24.67" gives 246. A parse
							// failure leaves 0 in the message and keeps the previous stored value.
							satPos = (int)(Double.parseDouble(edtLongitude.getText().toString())*10);
							DVBApp.app.stbLongitude = satPos;
						}catch(Exception ex){}
						try{
							latitude = (int)(Double.parseDouble(edtLatitude.getText().toString())*10);
							DVBApp.app.stbLatitude = latitude;
						}catch(Exception ex){}
						
						// Only the low 16 bits go out high byte first; 246 becomes bytes 0x00,
						// 0xF6.
						data[6] = (byte) ((satPos >> 8) & 0xff);   //satpos 24.6E
						data[7] = (byte) ((satPos >> 0) & 0xff);   //satpos 24.6E
						data[8] = (byte) (spLatDir.getSelectedItemPosition()&0xff);	//latDir
						
						DVBApp.app.stbLatitudeDir = data[8];
						
						data[9] = (byte) ((latitude >> 8) & 0xff);   //latitude
						data[10] = (byte) ((latitude >> 0) & 0xff);   //latitude
						
						SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
						DVBApp.app.satMsgManager.postMsg(0, msg);
					}
				}
				
				DVBApp.app.vibrate(100);
			}
		});
        
        btnSave = v.findViewById(R.id.btnMotorSave);
        
        spTpList = v.findViewById(R.id.spTpList);
        // One label per transponder, in list order, so a spinner index maps straight back to
        // tpListData.
        String[] tps = new String[currentSatItem.tpListData.size()];
        for (int ii = 0; ii < currentSatItem.tpListData.size(); ii++) {
        	tps[ii] = currentSatItem.tpListData.get(ii).toString();
		}
        
        SimpleAdapter tpAdapterSp = SpinnerAdapterHelper.getSimpleAdapter(getActivity(), tps);
        spTpList.setAdapter(tpAdapterSp);
        spTpList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				// Posts a tune request: device byte 0 followed by the transponder id big-endian. A
				// Spinner usually reports its initial selection too, so the first transponder is
				// tuned when the dialog opens.
				long tpId = currentSatItem.tpListData.get(position).id;
				byte[] data = new byte[5];
				data[0] = 0;	//device
				data[1] = (byte) ((tpId >> 24) & 0xff);
				data[2] = (byte) ((tpId >> 16) & 0xff);
				data[3] = (byte) ((tpId >> 8)  & 0xff);
				data[4] = (byte) ((tpId >> 0)  & 0xff);
				// tune to the selected transponder
				SatMsg msg = new SatMsg(SatMsg.MSG_SET_TP_V2, data);
				DVBApp.app.satMsgManager.postMsg(0, msg);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        
        spPosition = v.findViewById(R.id.spMotorPosition);
        // Positions 0 to 63 are listed as plain numbers; the spinner index is the position byte
        // sent, and the save button rejects index 0.
        String[] pos = new String[64];
        for (int ii = 0; ii < 64; ii++) {
        	pos[ii] = String.format(Locale.US,"%d",ii);
		}
        
        SimpleAdapter posAdapterSp = SpinnerAdapterHelper.getSimpleAdapter(getActivity(),pos);
      spPosition.setAdapter(posAdapterSp);
        
        ibtnLeft = v.findViewById(R.id.ibtnMotorLeft);
        ibtnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A single tap first ends any continuous drive and restores the label, then sends
				// a one-step move (argument 0x00).
				if(driveContinue){
					driveContinue = false;
					
					if(currentSatItem.diseqcVersion == 1){
						btnSave.setText(R.string.strSave);
					}
					else{
						btnGoto.setText(R.string.strGoto);
					}
				}
				byte[] data = new byte[6];
				data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
				data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
				data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
				data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
				data[4] = 0x01; // command motor move left
				data[5] = 0x00; // primitive
				SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
				DVBApp.app.satMsgManager.postMsg(0, msg);
				DVBApp.app.vibrate(100);
			}
		});
        
        ibtnLeft.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {

				// Returning true consumes the long press, so the click handler does not also send
				// a single step afterwards.
				driveContinue = true;
				
				if(currentSatItem.diseqcVersion == 1){
					btnSave.setText(R.string.strStop);
				}
				else{
					btnGoto.setText(R.string.strStop);
				}
				
				
				byte[] data = new byte[6];
				data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
				data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
				data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
				data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
				data[4] = 0x01; // command motor move left
				data[5] = 0x01; // continue
				SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
				DVBApp.app.satMsgManager.postMsg(0, msg);
				DVBApp.app.vibrate(200);
				return true;
			}
		});
        
        ibtnRight = v.findViewById(R.id.ibtnMotorRight);
        ibtnRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				// Same as the left button but with command 0x02.
				if(driveContinue){
					driveContinue = false;
					
					if(currentSatItem.diseqcVersion == 1){
						btnSave.setText(R.string.strSave);
					}
					else{
						btnGoto.setText(R.string.strGoto);
					}
				}
				
				byte[] data = new byte[6];
				data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
				data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
				data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
				data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
				data[4] = 0x02; // command motor move right
				data[5] = 0x00; // primitive
				SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
				DVBApp.app.satMsgManager.postMsg(0, msg);
				DVBApp.app.vibrate(100);
			}
		});
        
        ibtnRight.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Continuous right move: argument 0x01 and the stop label, as in the left long
				// press.
				driveContinue = true;
				
				if(currentSatItem.diseqcVersion == 1){
					btnSave.setText(R.string.strStop);
				}
				else{
					btnGoto.setText(R.string.strStop);
				}
				
				byte[] data = new byte[6];
				data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
				data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
				data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
				data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
				data[4] = 0x02; // command motor move right
				data[5] = 0x01; // continue
				SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
				DVBApp.app.satMsgManager.postMsg(0, msg);
				DVBApp.app.vibrate(200);
				return true;
			}
		});
        
        btnSave = v.findViewById(R.id.btnMotorSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While driving continuously, Save acts as Stop: it sends 0x00, 0x01, restores its
				// label and returns without saving.
				if(driveContinue){
					driveContinue = false;
					
					btnSave.setText(R.string.strSave);
					
					byte[] data = new byte[6];
					data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
					data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
					data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
					data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
					data[4] = 0x00;//command
					data[5] = 0x01;//stop
					SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
					DVBApp.app.satMsgManager.postMsg(0, msg);
					DVBApp.app.vibrate(100);
					return ;
				}
				
				if(currentSatItem.diseqcVersion == 1){//Save DiSEqC 1.2 position
					
					// Position 0 is refused with a toast, so a stored version 1 position is always
					// 1 to 63.
					if(spPosition.getSelectedItemPosition() == 0){
						Toast.makeText(getContext(), R.string.strTipsInvalidPosition, Toast.LENGTH_LONG).show();
						return ;
					}

					// The chosen position is written into the satellite object before command 0x06
					// is sent, so reopening the dialog preselects it.
					currentSatItem.diseqc12Pos = spPosition.getSelectedItemPosition();
					byte[] data = new byte[6];
					data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
					data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
					data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
					data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
					data[4] = 0x06;
					data[5] = (byte) (spPosition.getSelectedItemPosition()&0xff);
					SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
					DVBApp.app.satMsgManager.postMsg(0, msg);
				}
				else{
					// Outside version 1 the save sends command 0x08 with just the position byte,
					// unlike Goto's 11-byte 0x08 request.
					byte[] data = new byte[6];
					data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
					data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
					data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
					data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
					data[4] = 0x08;
					data[5] = (byte) (spPosition.getSelectedItemPosition()&0xff); //position
					SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
					DVBApp.app.satMsgManager.postMsg(0, msg);
				}
				
				DVBApp.app.vibrate(100);
			}
		});
        
        btnWestLitmit = v.findViewById(R.id.btnMotorWestLimit);
        btnWestLitmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(driveContinue){
					driveContinue = false;
					
					if(currentSatItem.diseqcVersion == 1){
						btnSave.setText(R.string.strSave);
					}
					else{
						btnGoto.setText(R.string.strGoto);
					}
				}
				
				// Limit messages are five bytes: the id and one command byte (0x03 here, 0x04
				// east, 0x05 no limit) with no argument.
				byte[] data = new byte[5];
				data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
				data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
				data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
				data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
				data[4] = 0x03;
				
				SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
				DVBApp.app.satMsgManager.postMsg(0, msg);
				DVBApp.app.vibrate(100);
			}
		});
        
        btnEastLitmit = v.findViewById(R.id.btnMotorEastLimit);
        btnEastLitmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(driveContinue){
					driveContinue = false;
					
					if(currentSatItem.diseqcVersion == 1){
						btnSave.setText(R.string.strSave);
					}
					else{
						btnGoto.setText(R.string.strGoto);
					}
				}
				
				byte[] data = new byte[5];
				data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
				data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
				data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
				data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
				data[4] = 0x04;
				
				SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
				DVBApp.app.satMsgManager.postMsg(0, msg);
				DVBApp.app.vibrate(100);
			}
		});
        
        btnNoLitmit = v.findViewById(R.id.btnMotorNoLimit);
        btnNoLitmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(driveContinue){
					driveContinue = false;
					
					if(currentSatItem.diseqcVersion == 1){
						btnSave.setText(R.string.strSave);
					}
					else{
						btnGoto.setText(R.string.strGoto);
					}
				}
				
				byte[] data = new byte[5];
				data[0] = (byte) ((currentSatItem.id >> 24) & 0xff);
				data[1] = (byte) ((currentSatItem.id >> 16) & 0xff);
				data[2] = (byte) ((currentSatItem.id >> 8)  & 0xff);
				data[3] = (byte) ((currentSatItem.id >> 0)  & 0xff);
				data[4] = 0x05;
				
				SatMsg msg = new SatMsg(SatMsg.MSG_SET_DISEQC12, data);
				DVBApp.app.satMsgManager.postMsg(0, msg);
				DVBApp.app.vibrate(100);
			}
		});
        
        // Version 1 shows the position spinner and hides coordinates and the location button;
        // version 2 does the reverse and hides Save. For any other value the layout defaults are
        // kept.
        if(currentSatItem.diseqcVersion == 1){
        	clLongitudeItem.setVisibility(View.GONE);
        	clLatitudeItem.setVisibility(View.GONE);
        	clMotorPosition.setVisibility(View.VISIBLE);
        	
        	ibtnLocation.setVisibility(View.INVISIBLE);
        	
        	Log.e(TAG, "currentSatItem.diseqc12Pos " + currentSatItem.diseqc12Pos);
        	spPosition.setSelection(currentSatItem.diseqc12Pos);
        	btnSave.setText(R.string.strSave);
        }
        else if(currentSatItem.diseqcVersion == 2){
        	clLongitudeItem.setVisibility(View.VISIBLE);
        	clLatitudeItem.setVisibility(View.VISIBLE);
        	clMotorPosition.setVisibility(View.GONE);
        	ibtnLocation.setVisibility(View.VISIBLE);
        	btnSave.setVisibility(View.GONE);
        	
        	// Stored tenths are shown with one decimal; 246 displays as "24.6".
        	edtLongitude.setText(String.format(Locale.US,"%.1f",DVBApp.app.stbLongitude/10f));
        	edtLatitude.setText(String.format(Locale.US,"%.1f",DVBApp.app.stbLatitude/10f));
        	spLongDir.setSelection(DVBApp.app.stbLongitudeDir);
        	spLatDir.setSelection(DVBApp.app.stbLatitudeDir);
        }

		// For model type 2 the box runs "motor_init" here and "motor_deinit" in onDismiss, so the
		// two calls pair with the dialog's lifetime.
		if(DVBApp.app.modelType == 2){
			DVBApp.app.boxExecShell("motor_init");
		}
		
        // Polling starts only after every view is bound, since replies write to the progress bars
        // and text fields.
        tryGetSignal();
        return v;
	}
	
	@Override
	public void onStart() {
	    super.onStart();

	    Dialog dialog = getDialog();
	    if (dialog != null)
	    {
	        int width;
	        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

			DisplayMetrics metric = new DisplayMetrics();
			// Width is the screen width times a fraction resource; with 1080 px and a fraction of
			// 0.8 the dialog is 864 px wide, and height follows the content.
			float fractionWidth = getResources().getFraction(R.fraction.motorSetDialogWidth, 1, 1);
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
			width = (int)(metric.widthPixels * fractionWidth);

	        dialog.getWindow().setLayout(width, height);
	    }
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if(DVBApp.app.modelType == 2){
			DVBApp.app.boxExecShell("motor_deinit");
		}

        // Cancelling the timer stops the polling started in tryGetSignal, so no signal request is
        // posted after the dialog closes.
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
	 * Posts a signal request every 1000 ms after a first 1000 ms delay; each request carries
	 * mHandler so its reply comes back to this dialog.
	 */
	void tryGetSignal(){
        try {
            timer_signal = new Timer();
            task_signal = new TimerTask() {
                @Override
                public void run() {
                    SatMsg msg = new SatMsg(SatMsg.MSG_GET_SIGNAL_VALUE);
                    // resend is turned off for polling, since a fresh request follows one second
                    // later anyway.
                    msg.resend = false;
                    msg.msgHandler = mHandler;
                    DVBApp.app.satMsgManager.postMsg(0, msg);
                }
            };

            timer_signal.schedule(task_signal, 1000l, 1000l);
        }catch (IllegalStateException ex){
            Log.e(TAG, "timer error");
        }
	}
	
	void updateSignal(boolean lock,int signalStrength,int signalQuality){
        pbStrength.setProgress(signalStrength);
        pbQuality.setProgress(signalQuality);

        // Values are shown zero-padded to two digits; 5 becomes "05%".
        txtStrength.setText(String.format(Locale.US,"%02d%%",signalStrength));
        txtQuality.setText(String.format(Locale.US,"%02d%%",signalQuality));

        // A locked signal colours the bars yellow and green; without lock both turn gray.
        if(lock){
            pbStrength.setProgressDrawable(getResources().getDrawable(R.drawable.pb_yellow));
            pbQuality.setProgressDrawable(getResources().getDrawable(R.drawable.pb_green));
        }
        else{
            pbStrength.setProgressDrawable(getResources().getDrawable(R.drawable.pb_gray));
            pbQuality.setProgressDrawable(getResources().getDrawable(R.drawable.pb_gray));
        }
	}

    /**
     * A Handler built without a Looper uses the one of the thread that constructs the dialog, so
     * updateSignal runs on that thread and not on the Timer thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case DVBApp.WM_SAT_MESSAGE:
                    SatMsg satMsg = (SatMsg)msg.obj;

                    switch (satMsg.cmd){
                        case SatMsg.MSG_GET_SIGNAL_VALUE:
                            // The reply must be exactly three bytes: strength, quality, then lock
                            // flag (non-zero means locked).
                            if(satMsg.len != 3){
                                Log.w(TAG, "MSG_GET_SIGNAL_VALUE length error "+satMsg.len);
                                break;
                            }

                            // data: strength, quality, lock flag
                            try {
                                // Any exception thrown while updating the views is discarded.
                                updateSignal((satMsg.data[2] != 0), satMsg.data[0], satMsg.data[1]);
                            }catch (Exception ex){
                            }
                            break;

                        default:
                            break;
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Posts four config reads for the stored longitude, longitude direction, latitude and latitude
     * direction, each filling the matching DVBApp.app field when its reply arrives.
     */
    static void getSTBLocation(){
		// Request layout: byte 0 is 0, the key's bytes start at index 1, and the rest of the 33
		// bytes stay zero.
		byte[] data = new byte[33];
		data[0] = 0;
		// The copy length, 20, equals the key's length; each following request copies its own key
		// length the same way.
		System.arraycopy("coordinate>longitude".getBytes(), 0, data, 1, 2*10);
		// read a stored value from the box
		SatMsg msg = new SatMsg(SatMsg.MSG_GET_USER_CONFIG,data);
		msg.msgListener = new SatMsg.OnMsgResponseListener() {
			
			@Override
			public void onMsgResponse(SatMsg msg) {
				if(msg == null || msg.data == null || msg.data.length == 0){
					return ;
				}

				// The value is read from reply bytes 33–36, high byte first; masking each shifted
				// byte drops sign extension, so bytes 00 00 00 F6 give 246.
				DVBApp.app.stbLongitude = (msg.data[33]<<24)  & 0xff000000
						 | (msg.data[34]<<16) & 0xff0000
						 | (msg.data[35]<<8)  & 0xff00
						 | (msg.data[36]<<0)  & 0xff;
			}
		};
		DVBApp.app.satMsgManager.postMsg(0,msg);
		
		data = new byte[33];
		data[0] = 0;
		// Key length 27.
		System.arraycopy("coordinate>longitude_direct".getBytes(), 0, data, 1, 2*10+7);
		msg = new SatMsg(SatMsg.MSG_GET_USER_CONFIG,data);
		msg.msgListener = new SatMsg.OnMsgResponseListener() {
			
			@Override
			public void onMsgResponse(SatMsg msg) {
				if(msg.data == null || msg.data.length == 0){
					return ;
				}
				
				DVBApp.app.stbLongitudeDir = (msg.data[33]<<24)   & 0xff000000
										   | (msg.data[34]<<16) & 0xff0000
										   | (msg.data[35]<<8)  & 0xff00
										   | (msg.data[36]<<0) & 0xff;
			}
		};
		DVBApp.app.satMsgManager.postMsg(0,msg);

		data = new byte[33];
		data[0] = 0;
		// Key length 19.
		System.arraycopy("coordinate>latitude".getBytes(), 0, data, 1, 2*9+1);
		msg = new SatMsg(SatMsg.MSG_GET_USER_CONFIG,data);
		msg.msgListener = new SatMsg.OnMsgResponseListener() {
			
			@Override
			public void onMsgResponse(SatMsg msg) {
				if(msg.data == null || msg.data.length == 0){
					return ;
				}
				
				DVBApp.app.stbLatitude = (msg.data[33]<<24) & 0xff000000
									   | (msg.data[34]<<16) & 0xff0000
									   | (msg.data[35]<<8) & 0xff00
									   | (msg.data[36]<<0) & 0xff;
			}
		};
		DVBApp.app.satMsgManager.postMsg(0,msg);
		
		
		data = new byte[33];
		data[0] = 0;
		// Key length 26.
		System.arraycopy("coordinate>latitude_direct".getBytes(), 0, data, 1, 2*9+8);
		msg = new SatMsg(SatMsg.MSG_GET_USER_CONFIG,data);
		msg.msgListener = new SatMsg.OnMsgResponseListener() {
			
			@Override
			public void onMsgResponse(SatMsg msg) {
				if(msg.data == null || msg.data.length == 0){
					return ;
				}
				
				DVBApp.app.stbLatitudeDir = (msg.data[33]<<24)  & 0xff000000
											  | (msg.data[34]<<16) & 0xff0000
											  | (msg.data[35]<<8)  & 0xff00
											  | (msg.data[36]<<0) & 0xff;
			}
		};
		DVBApp.app.satMsgManager.postMsg(0,msg);
	}
	
	/**
	 * Turns one location fix into the dialog's fields: each coordinate is written as a magnitude
	 * with one decimal and its sign goes to the direction spinner.
	 */
	private class DVBAppLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if (location == null)
				return;
			
			// 更新当前经纬度 
			double newLatitude = location.getLatitude();
			double newLongitude = location.getLongitude();
			
			Log.w(TAG, "longitude:"+newLongitude + "  latitude:"+newLatitude);
			
			DecimalFormat df = new DecimalFormat("###0.0");
			String latitude = null;
			String longitude = null;
			// Zero and negative values select index 1 and keep the magnitude; -12.34 gives "12.3"
			// with index 1, and exactly 0 also selects index 1.
			if (newLatitude <= 0) {
				latitude = df.format(-newLatitude);
				spLatDir.setSelection(1);
			} else {
				latitude = df.format(newLatitude);
				spLatDir.setSelection(0);
			}

			if (newLongitude <= 0) {
				longitude = df.format(-newLongitude);
				spLongDir.setSelection(1);
			} else {
				longitude = df.format(newLongitude);
				spLongDir.setSelection(0);
			}

			edtLongitude.setText(longitude);
			edtLatitude.setText(latitude);

            // The listener removes itself after the first fix, so later position changes don't
            // overwrite values the user edits.
            DVBApp.app.locationManager.removeUpdates(this);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

}
