/*
 * A dialog fragment that lists one of three kinds of target, chosen by listType: saved media
 * servers, Bluetooth devices found by discovery, or DLNA renderers. Picking an entry rewrites
 * shared state in DVBApp.app (peer address, connections, channel and group lists, the DLNA target)
 * and then dismisses the dialog. For the Bluetooth list, a location permission check and a
 * location settings prompt must pass before discovery starts. A broadcast receiver fills
 * device_list, and a 30-second timer posts to msgHandler so the user can search again or exit.
 * setType has to be called before the view is created, because onCreateView reads listType.
 */
package com.galvinix.dvbplayer;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.model.meta.Device;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.IMedia;

public class DialogDeviceList extends DialogFragment
{
	private final static String TAG = "DialogDeviceList";
	/**
	 * Selects the list kind: 0 is servers, 1 is Bluetooth, and any other value is DLNA; onDismiss
	 * reads it again to decide whether to unregister the receiver.
	 */
	int listType = 0;
	ProgressBar pb = null;
	public ListView lvDeviceList;
	ServerListAdapter slAdapter = null;
	DeviceListAdapter dlAdapter = null;
	DLNAListAdapter dlnaAdapter = null;
	/**
	 * Bluetooth devices found so far, with no repeated address (see AddDevice); DeviceListAdapter
	 * reads it directly, so a click position indexes it as well.
	 */
	public List<BluetoothDevice> device_list = new ArrayList<BluetoothDevice>();
	/**
	 * timer and task together form the one-shot search timeout; stopSearchTimeout nulls both, so
	 * it can run any number of times and startSearchTimeout can replace them.
	 */
	private Timer timer;
	private TimerTask task;
	private TextView txtTitle = null;
	/**
	 * Created and registered only for listType 1, and unregistered in onDismiss.
	 */
	SatIPReceiver localReceiver = null;
	/**
	 * Read once in onCreateView and reused by onRequestPermissionsResult without being read again.
	 */
	boolean locationEnable = false;
	/**
	 * Starts true, becomes false in onResume and true again in onPause; msgHandler drops every
	 * message while it is true, so a timeout that fires while the fragment is not resumed shows no
	 * prompt.
	 */
	boolean dialogPause = true;
	/**
	 * When it is 1, dismissing cancels discovery and calls tryConnectServer(1000); it is set to 1
	 * for the Bluetooth list and cleared to 0 when a device is picked, because that path connects
	 * on its own.
	 */
	int dismissType = 0;
	/**
	 * Set by onActivityResult when location is still off after the settings screen returns;
	 * onResume then shows the prompt again.
	 */
	boolean showNoLocationDialog = false;
	
	/**
	 * Takes effect only if called before onCreateView runs.
	 */
	public void setType(int type)
	{
		listType = type;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		
		View view = inflater.inflate(R.layout.content_device, container, false);
		// The no-title feature is requested here, before the dialog's content is set, because the
		// Window API accepts feature requests only at that stage.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		txtTitle = view.findViewById(R.id.idDeviceListTitle);
		lvDeviceList = view.findViewById(R.id.idDeviceList);
		pb = view.findViewById(R.id.idPbLoading);
		
		
		if(listType == 0)
		{
			DVBApp.app.fddpServer.searchFlag = true;
			pb.setVisibility(View.GONE);
			txtTitle.setText(R.string.deviceList);
			// The adapter keeps a reference to the shared serverList itself, not a copy.
			slAdapter = new ServerListAdapter(DVBApp.app.serverList);
			lvDeviceList.setAdapter(slAdapter);
			lvDeviceList.setOnItemClickListener(new OnItemClickListener(){
			    public void onItemClick(AdapterView<?> parent, View view, int position,long id)
				{
			    	Log.w("pop channel",""+position);
					// The branch depends on the entry: a Publisher of "player" marks a restream, a
					// URI with the satip_channel.m3u path is browsed as a playlist, and anything
					// else is a regular server reached over UDP.
					IMedia media = slAdapter.getItem(position);
					DVBApp.app.deviceName = media.getMeta(Media.Meta.Title);
					Uri uri = media.getUri();
					// Slot 0 is chosen before branching, so every later index into uri,
					// mediaGroupList and the discovery arrays uses slot 0.
					DVBApp.app.ipIdx = 0;
					
					if("player".equals(media.getMeta(Media.Meta.Publisher)))
					{	
						// This branch and the next close the UDP control connection and open no
						// new one.
						DVBApp.app.udpConn.close();
	        			DVBApp.app.peerIP = DeviceParseHost(uri.toString());
	    				
	    				// If the host activity is not ActivityDesktop the cast throws; the
	    				// exception is logged and the rest of the branch still runs.
	    				try
		         		{
		         			((ActivityDesktop)getActivity()).fragmentChannel = new FragmentChannel();
		         		}
		         		catch(Exception e)
		         		{
		         			Log.e(TAG,e.toString());
		         		}
	         			
	         			// Both slots are cleared so that no groups or channels from the previous
	         			// server remain.
	         			DVBApp.app.mediaGroupList[0].clear();
	        			DVBApp.app.mbChannelDiscovery[0].listClear();
	        			DVBApp.app.mediaGroupList[1].clear();
	        			DVBApp.app.mbChannelDiscovery[1].listClear();
	        			
	        			// Writes a one-entry M3U playlist that points at the chosen URI; the file
	        			// is then opened as Media and browsed, so the restream appears as a
	        			// channel.
	        			String data = "#EXTM3U\n#EXTINF:0," + DVBApp.app.deviceName + "\n" + uri.toString();
	        			CryptoUtils.writeStringtoFile(data,DVBApp.app.filesDir + "/lan.m3u");
	        			
	        			Media media_tmp = new Media(DVBApp.app.libVLC,DVBApp.app.filesDir + "/lan.m3u");
	        			media_tmp.setMeta(Media.Meta.Title, getString(R.string.strRestream));
	        			
	        			DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].add(media_tmp);
	        			DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].browse(media_tmp.getUri(),0,5000);
	        			
	        			dismiss();
					}
					else if(media.getUri().toString().contains("home/gx/satip_channel.m3u"))
					{
						Log.w(TAG,"gxsatip");
						DVBApp.app.udpConn.close();
	        			DVBApp.app.peerIP = DeviceParseHost(uri.toString());
	    				
	    				try
		         		{
		         			((ActivityDesktop)getActivity()).fragmentChannel = new FragmentChannel();
		         		}
		         		catch(Exception e)
		         		{
		         			Log.e(TAG,e.toString());
		         		}
	         			
	         			DVBApp.app.mediaGroupList[0].clear();
	        			DVBApp.app.mbChannelDiscovery[0].listClear();
	        			DVBApp.app.mediaGroupList[1].clear();
	        			DVBApp.app.mbChannelDiscovery[1].listClear();
	        			
	        			// The URI is already a playlist, so it is browsed directly with its own
	        			// title and no file is written.
	        			Media media_tmp = new Media(DVBApp.app.libVLC,uri);
	        			media_tmp.setMeta(Media.Meta.Title, media.getMeta(Media.Meta.Title));
	        			DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].add(media_tmp);
	        			
	        			
	        			DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].browse(media_tmp.getUri(),0,5000);
	        			
	        			dismiss();
						
					}
					else
					{
						// Stores the URI for the slot, takes the peer host with the default HTTP
						// port, and saves the host as the last IP connected to.
						DVBApp.app.uri[DVBApp.app.ipIdx] = uri;
						DVBApp.app.peerIP = DeviceParseHost(uri.toString());
						DVBApp.app.peerPort = DVBApp.app.defaultHttpPort;
						DVBApp.app.saveLastConnectIP(DVBApp.app.peerIP);
						Log.w(TAG,"peerIP " + DVBApp.app.peerIP);
						
						// A new UDP connection to the peer on port 6666 is opened with the service
						// handler and handed to satMsgManager, so later messages go through it.
						DVBApp.app.udpConn = new SatUdpConn(DVBApp.app.peerIP,6666);
						DVBApp.app.udpConn.open(DVBApp.app.serviceHandler);
						DVBApp.app.satMsgManager.changeConnInterface(DVBApp.app.udpConn);
						DVBApp.app.currentChannelNum = -1;
						
						try
		         		{
		         			((ActivityDesktop)getActivity()).fragmentChannel = new FragmentChannel();
		         		}
		         		catch(Exception e)
		         		{
		         			Log.e(TAG,e.toString());
		         		}
						
						// State left from the previous server is cleared before the group browse
						// of the new URI; this branch uses group discovery, while the other two
						// use channel discovery.
						DVBApp.app.dcamStatus = null;
						DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].clear();
						DVBApp.app.satListData.clear();
						Log.w(TAG,"switch dev " + uri.toString());
						DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].listClear();
	        			DVBApp.app.mbGroupDiscovery[DVBApp.app.ipIdx].browse(uri,0,5000);
	        			DVBApp.app.wanLanMode = false;
						
						dismiss();
					}
					
	        	}
			});
		}
		else if(listType == 1)
		{
			// Closing without a pick must cancel discovery and try the server connection again.
			dismissType = 1;
			localReceiver = new SatIPReceiver();
			pb.setVisibility(View.VISIBLE);
	    	// One receiver is registered twice, once for adapter state changes and once for found
	    	// devices.
	    	IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	    	
	    	filter.setPriority(Integer.MAX_VALUE);
	    	getActivity().registerReceiver(localReceiver, filter);
	    	filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	    	filter.setPriority(Integer.MAX_VALUE);
	    	getActivity().registerReceiver(localReceiver, filter);
	    	
	    	txtTitle.setText(R.string.strBluetoothDevice);
			device_list.clear();
			dlAdapter = new DeviceListAdapter();
			lvDeviceList.setAdapter(dlAdapter);
			lvDeviceList.setOnItemClickListener(new OnItemClickListener(){
			    public void onItemClick(AdapterView<?> parent, View view, int position,long id)
				{
				    // Discovery is cancelled before connecting, and dismissType is cleared so
				    // onDismiss neither cancels it again nor calls tryConnectServer.
				    DVBApp.app.bleAdapter.cancelDiscovery();
	        		DVBApp.app.bleConn.connect(DVBApp.app.serviceHandler, device_list.get(position));
	        		dismissType = 0;
	        		dismiss();
	        	}
			});
			
			// Checks run in order: a missing permission leads to a request (answered in
			// onRequestPermissionsResult), location off leads to a settings prompt (answered
			// through onActivityResult), and otherwise Bluetooth is started or enabled.
			int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
			boolean permissioned = (permissionCheck == PackageManager.PERMISSION_GRANTED);
	    	
	    	locationEnable = DVBApp.app.isLocationEnable();
	    	
	    	if(permissioned == false)
	    	{
	    		Log.w(TAG,"request permission");
	    		ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},DVBApp.REQUEST_PERMISSIONS_LOCATION);
	    	}
	    	else if(locationEnable == false)
	    	{
	    		DialogEnableLocationCallback callback = new DialogEnableLocationCallback();
	    		
    			DialogCommom dialog=new DialogCommom();
    			dialog.setDialogInfo(getString(R.string.app_name), getString(R.string.strNoLocationTips), 
    					getString(R.string.strSetting), getString(R.string.strExit), callback);
    			dialog.show(getActivity().getSupportFragmentManager(), dialog.getClass().getSimpleName());
	    		
	    	}
	    	else if(DVBApp.app.bleAdapter != null)
			{
				if(DVBApp.app.bleAdapter.isEnabled())
				{
					Log.w(TAG,"search bt dev");
					DVBApp.app.bleAdapter.startDiscovery();
			    	// The timeout is armed only when discovery starts here.
			    	startSearchTimeout();
				}
				else
				{
					Log.w(TAG,"enable bt dev");
					// No timer is armed here; when the receiver sees STATE_ON it starts both
					// discovery and the timer.
					DVBApp.app.bleAdapter.enable();
				}
			}
			else
			{
				Toast.makeText(getActivity(), "No Bluetooth", Toast.LENGTH_LONG).show();
			}
	    	
	    	
	    	
		}
		else
		{
			pb.setVisibility(View.GONE);
			txtTitle.setText(R.string.strDlnaList);
			dlnaAdapter = new DLNAListAdapter(DVBApp.app.dlnaUtils.getDlnaList());
			lvDeviceList.setAdapter(dlnaAdapter);
			lvDeviceList.setOnItemClickListener(new OnItemClickListener(){
			    public void onItemClick(AdapterView<?> parent, View view, int position,long id)
				{
			    	Log.w("pop channel",""+position);
				    // videoPlayerType picks which local player to stop before the stream is handed
				    // to the chosen renderer.
				    if(DVBApp.app.videoPlayerType == 0)
				    	((ActivityDesktop)getActivity()).fragmentPlayer.stop();
					else
						((ActivityDesktop)getActivity()).fragmentSystemPlayer.stop();
				    
					DVBApp.app.dlnaEnable = true;
					
				    ((ActivityDesktop)getActivity()).fragmentHelp.updateStatus();
					DVBApp.app.dlnaUtils.upnpDevice = dlnaAdapter.getItem(position);
				    // The key, lock and token values are appended with '&', so currentChannelURL
				    // must already hold a query string.
				    DVBApp.app.dlnaUtils.play(DVBApp.app.currentChannelURL + "&wkey=" + DVBApp.app.deviceKey + "&lkey=" + DVBApp.app.lockKey + "&token=" + DVBApp.app.getTokenList());
				    dismiss();
				    
				    
	        	}
			});
		}
		
		return view;
	}
	
	
	
	@Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
        	DisplayMetrics metrics = new DisplayMetrics();
        	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	// The width is the screen width times a fraction from resources, for example 1080 px ×
        	// 0.8 = 864 px; the height wraps the content.
        	float frac = getResources().getFraction(R.fraction.deviceListWidth, 1, 1);
            int width = (int)(metrics.widthPixels * frac);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
	
	
	
	@Override
	public void onDestroy()
	{
    	// onDismiss repeats this cleanup; both steps can run again without harm.
    	stopSearchTimeout();
    	DVBApp.app.deviceListDialog = null;
    	super.onDestroy();
    }
	
	@Override
	public void onPause()
	{
		dialogPause = true;
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		dialogPause = false;
		
		// This is the same prompt as in onCreateView, but its second button reads Cancel rather
		// than Exit.
		if(showNoLocationDialog)
		{
    		DialogEnableLocationCallback callback = new DialogEnableLocationCallback();
    		
			DialogCommom dialog=new DialogCommom();
			dialog.setDialogInfo(getString(R.string.app_name), getString(R.string.strNoLocationTips), 
					getString(R.string.strSetting), getString(R.string.strCancel), callback);
			dialog.show(getActivity().getSupportFragmentManager(), dialog.getClass().getSimpleName());
		}
		
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Discovery is cancelled only if an adapter exists, and the app then tries to reconnect to
		// the server after 1000.
		if(dismissType == 1)
		{
			if(DVBApp.app.bleAdapter != null)
				DVBApp.app.bleAdapter.cancelDiscovery();
			
			DVBApp.app.tryConnectServer(1000);
		}
		
		if(listType == 1)
		{
			// unregisterReceiver throws if the receiver is not registered; that exception is
			// ignored here.
			try
			{
				getActivity().unregisterReceiver(localReceiver);
			}
			catch(Exception e){}
		}
		super.onDismiss(dialog);
		// Clearing the timer here keeps a pending timeout from prompting after the list has
		// closed.
		stopSearchTimeout();
		DVBApp.app.deviceListDialog = null;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.w(TAG,"requestCode " + requestCode + " resultCode " + resultCode);
		
		// DialogEnableLocationCallback passes this request code to startActivityForResult.
		if(requestCode == DVBApp.ACTIVITY_SYSTEM_LOCATION)
		{
			// Location is checked again on return from the settings screen; if it is still off,
			// onResume shows the prompt again, and otherwise the start-or-enable step from
			// onCreateView runs.
			if(DVBApp.app.isLocationEnable() == false)
			{
				Log.w(TAG,"location not enable");
				showNoLocationDialog = true;
			}
			else
			{
				showNoLocationDialog = false;
			
				if(DVBApp.app.bleAdapter.isEnabled())
		    	{
		    		Log.w(TAG,"search bt dev");
		    		DVBApp.app.bleAdapter.startDiscovery();
		    		startSearchTimeout();
		    	}
		    	else
		    	{
		    		Log.w(TAG,"enable bt dev");
		    		DVBApp.app.bleAdapter.enable();
		    	}
			}
	    }
    }
	
	void startSearchTimeout()
	{
		tick_start = SystemClock.uptimeMillis();
		try
		{
			timer = new Timer();
			// The task runs on the Timer's own thread, so it touches no views; it posts what=2 to
			// msgHandler, which handles the message on the thread that created the fragment.
			task = new TimerTask() {
				@Override
				public void run() {
					// The one-shot timer releases itself from inside its own task.
					stopSearchTimeout();
					Message msg = new Message();
					msg.what = 2;
					msgHandler.sendMessage(msg);
				}
	
			};
			
			// The delay is in milliseconds, so the prompt appears 30 seconds after the search
			// starts unless a matching device cancels it first.
			timer.schedule(task, 30000);
		}
		catch (java.lang.IllegalStateException e) 
		{
			Log.e(TAG,"timer error");
		}
	}
	
	void stopSearchTimeout()
	{
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		if(task != null)
		{
			task.cancel();
			task = null;
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
	{
		Log.w(TAG,"onRequestPermissionsResult");
		switch(requestCode)
		{
		// Both requestPermissions calls use this request code.
		case DVBApp.REQUEST_PERMISSIONS_LOCATION:
			Log.w(TAG,"permissions cnt " + permissions.length);
			// A denied entry shows an explanation dialog and moves on to the next entry; a granted
			// entry shows the settings prompt or starts Bluetooth, then breaks. Only one
			// permission is requested, so there is one entry.
			for(int i = 0; i < permissions.length; i++)
			{
				Log.w(TAG,permissions[i]);	
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					// The OK button of this dialog requests the permission again, and its other
					// button finishes the activity.
					DialogRequestLocationCallback callback = new DialogRequestLocationCallback();
		    		
					DialogCommom dialog = new DialogCommom();
					try
					{
						dialog.setDialogInfo(getString(R.string.strPrompt), getString(R.string.strNoLocationTips), 
								getString(R.string.strOk), getString(R.string.strCancel), callback);
						dialog.show(getActivity().getSupportFragmentManager(), dialog.getClass().getSimpleName());
					}
					catch(Exception e)
					{
						Log.e(TAG,e.toString());
					}
					continue;
				}
				else if(locationEnable == false)
				{
					DialogEnableLocationCallback callback = new DialogEnableLocationCallback();
					
					DialogCommom dialog = new DialogCommom();
					dialog.setDialogInfo(getString(R.string.app_name), getString(R.string.strNoLocationTips), 
							getString(R.string.strSetting), getString(R.string.strCancel), callback);
					try
					{
						dialog.show(getActivity().getSupportFragmentManager(), dialog.getClass().getSimpleName());
					}
					catch(Exception e)
		    		{
		    			Log.e(TAG,e.toString());
		    		}
				}
				else
				{
					if(DVBApp.app.bleAdapter.isEnabled())
			    	{
			    		Log.w(TAG,"search bt dev");
			    		DVBApp.app.bleAdapter.startDiscovery();
			    		startSearchTimeout();
			    	}
			    	else
			    	{
			    		Log.w(TAG,"enable bt dev");
			    		DVBApp.app.bleAdapter.enable();
			    	}
				}
				break;
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Matches on hardware address, so a device reported twice keeps its first entry and the list
	 * does not grow.
	 */
	private void AddDevice(BluetoothDevice device)
	{
		for (BluetoothDevice dev : device_list) 
		{
			if (dev.getAddress().equals(device.getAddress())) 
			{
				Log.w(TAG,"same dev");
				return;
			}
		}

		device_list.add(device);
	}
	
	/**
	 * Each row shows "Box n", where n is the position plus 1 (position 0 shows "Box 1"), together
	 * with the address; the advertised name is not shown.
	 */
	class DeviceListAdapter extends BaseAdapter {
		DeviceListAdapter() {
			
		}

		@Override
		public int getCount() {
			return device_list.size();
		}

		@Override
		public BluetoothDevice getItem(int position) {
			return device_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The holder stores itself as the view's tag when it is built, so getView can read it back
		 * from new and recycled views alike.
		 */
		class ViewHolder {
			TextView text_name;
			TextView text_address;

			ViewHolder(View view) {
				text_name = view.findViewById(R.id.device_name);
				text_address = view.findViewById(R.id.device_address);
				view.setTag(this);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;

			if (convertView == null) {
				view = View.inflate(getActivity(), R.layout.item_device, null);
				viewHolder = new ViewHolder(view);
			} else {
				view = convertView;
			}
			
			// The tag is read in both branches, so recycled rows reuse their holder.
			viewHolder = (ViewHolder) view.getTag();

			BluetoothDevice device = getItem(position);

			viewHolder.text_name.setText(String.format(Locale.US, "Box %d", position + 1));
			viewHolder.text_address.setText(device.getAddress());

			return view;
		}
	}
	
	class ServerListAdapter extends BaseAdapter {
		List<IMedia> serverList;
		ServerListAdapter(List<IMedia> list) 
		{
			serverList = list;
		}

		@Override
		public int getCount() {
			return serverList.size();
		}

		@Override
		public IMedia getItem(int position) {
			return serverList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView text_name;
			TextView text_address;

			ViewHolder(View view) {
				text_name = view.findViewById(R.id.device_name);
				text_address = view.findViewById(R.id.device_address);
				view.setTag(this);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			
			if (convertView == null) 
			{
				view = View.inflate(getActivity(), R.layout.item_device, null);
				viewHolder = new ViewHolder(view);
				Log.w(TAG,"new ViewHolder " + view.getLayoutDirection());
			} 
			else 
			{
				view = convertView;
			}
			
			viewHolder = (ViewHolder) view.getTag();

			IMedia media = getItem(position);
			
			// The entry whose parsed host equals the current peerIP is drawn in
			// colorExpiredScamText; all other entries use colorItemText.
			String ip = DeviceParseHost(media.getUri().toString());
			int text_color = 0;
			
			if(ip.equals(DVBApp.app.peerIP))
				text_color = getResources().getColor(R.color.colorExpiredScamText);
			else
				text_color = getResources().getColor(R.color.colorItemText);
					
			viewHolder.text_name.setTextColor(text_color);
			viewHolder.text_address.setTextColor(text_color);
			
			// Restream entries get the prefix "RS-", matching the "player" check used on click.
			if("player".equals(media.getMeta(Media.Meta.Publisher)))
				viewHolder.text_name.setText("RS-" + media.getMeta(Media.Meta.Title));
			else
				viewHolder.text_name.setText(media.getMeta(Media.Meta.Title));
			
			viewHolder.text_address.setText(ip);

			return view;
		}
	}
	
	public class SatIPReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			BluetoothDevice device = null;
			
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
	     	{
	     		Log.w(TAG,"ACTION_STATE_CHANGED");
	     		// The default is -1 when the extra is missing; only STATE_ON has an effect, arming
	     		// the timeout and starting discovery.
	     		int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
	     		Log.e("MainActivity","ACTION_STATE_CHANGED status " + status);
	     		if(BluetoothAdapter.STATE_OFF != status)
	     		{
	     			if(BluetoothAdapter.STATE_ON == status)
						{
	     					startSearchTimeout();
							DVBApp.app.bleAdapter.startDiscovery();
						}
	     		}
	     	}
			else if(BluetoothDevice.ACTION_FOUND.equals(action))
	        {
	        	device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        	Log.w(TAG,device.getName() + " " + device.getAddress());
	        	if(device.getName() != null)
	        	{
	        		// Only devices whose advertised name is exactly "GalviNix" are listed.
	        		// Unnamed devices are skipped by the null check above.
	        		if(device.getName().equals("GalviNix"))
		        	{
	        			// The timeout stops at the first matching device, so the no-device prompt
	        			// cannot appear once the list holds something; discovery keeps running.
	        			stopSearchTimeout();
		        		AddDevice(device);
		        		dlAdapter.notifyDataSetChanged();
		        	}
	        	}
	        }
		}
	}
	
	/**
	 * Each row shows only the device's display string.
	 */
	class DLNAListAdapter extends BaseAdapter 
	{
		List<Device> list;
		DLNAListAdapter(List<Device> dlnaList) 
		{
			list = dlnaList;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Device getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView text_name;

			ViewHolder(View view) {
				text_name = view.findViewById(R.id.device_name);
				view.setTag(this);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;

			if (convertView == null) {
				view = View.inflate(getActivity(), R.layout.item_dlna, null);
				viewHolder = new ViewHolder(view);
			} else {
				view = convertView;
			}
			
			viewHolder = (ViewHolder) view.getTag();

			Device device = getItem(position);

			viewHolder.text_name.setText(device.getDisplayString());

			return view;
		}
	}
	
	/**
	 * what=1 refreshes the Bluetooth list, and what=2, posted by the search timeout, offers to
	 * search again or exit.
	 */
	public Handler msgHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
        	if(dialogPause) return true;
        	
            if(msg.what == 1)
            {
            	dlAdapter.notifyDataSetChanged();
            }
            else if(msg.what == 2)
            {
            	DialogNoDeviceCallback callback = new DialogNoDeviceCallback();
				DialogCommom dialog=new DialogCommom();
				dialog.setDialogInfo(getString(R.string.strPrompt), getString(R.string.strNoDevice), 
						getString(R.string.strSearch), getString(R.string.strExit), callback);
				
				dialog.show(getActivity().getSupportFragmentManager(), dialog.getClass().getSimpleName());
            }
            
            return true;
        }
    });
	
	long tick_start;
	
	/**
	 * Search cancels and restarts discovery, so a scan still running starts over, and it arms a
	 * new timeout; Exit finishes the owner activity and logs any failure.
	 */
	public class DialogNoDeviceCallback extends DialogCommom.DialogButtonCallback
    {
		
		@Override
    	public void button1OnClick()
    	{
    		Log.w(TAG,"button1OnClick");
			
			if(DVBApp.app.bleAdapter != null)
			{
				DVBApp.app.bleAdapter.cancelDiscovery();
				DVBApp.app.bleAdapter.startDiscovery();
			}
			startSearchTimeout();
    	}
		
		@Override
    	public void button2OnClick(int type)
    	{
			Log.w(TAG,"button2OnClick");
			try
        	{
				getDialog().getOwnerActivity().finish();
        	}
			catch(Exception e)
      		{
      			Log.w(TAG,e.toString());
      		}
    	}
    }
	
	/**
	 * The first button opens location settings with a request code that onActivityResult handles;
	 * if that activity cannot be started, the code falls back to starting or enabling Bluetooth at
	 * once.
	 */
	public class DialogEnableLocationCallback extends DialogCommom.DialogButtonCallback
    {
		@Override
		public void button1OnClick()
    	{
			try
			{
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
		        startActivityForResult(intent, DVBApp.ACTIVITY_SYSTEM_LOCATION);
			}
			catch(Exception e)
			{
				if(DVBApp.app.bleAdapter.isEnabled())
				{
					Log.w(TAG,"search bt dev");
					DVBApp.app.bleAdapter.startDiscovery();
			    	startSearchTimeout();
				}
				else
				{
					Log.w(TAG,"enable bt dev");
					DVBApp.app.bleAdapter.enable();
				}
			}

    	}
 
		@Override
    	public void button2OnClick(int type)
    	{
			try
        	{
				// This dismisses the device list dialog itself, which runs the onDismiss cleanup.
				getDialog().dismiss();
        	}
      		catch(Exception e)
      		{
      			e.printStackTrace();
      		}
    	}
    }
	
	/**
	 * Shown after a denial: the first button requests the permission again, and the second
	 * finishes the owner activity.
	 */
	public class DialogRequestLocationCallback extends DialogCommom.DialogButtonCallback
    {
		@Override
		public void button1OnClick()
    	{
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},DVBApp.REQUEST_PERMISSIONS_LOCATION);

    	}
 
		@Override
    	public void button2OnClick(int type)
    	{
			try
        	{
				getDialog().getOwnerActivity().finish();
        	}
      		catch(Exception e)
      		{
      			Log.e(TAG,e.toString());
      		}
    	}
    }
	
	static String DeviceParseHost(String host)
	{
		int start = host.indexOf("http://");
		if(start == -1) return "";
		start += 7;
		String ip = host.substring(start);
		if(ip.indexOf(':') != -1)
			ip = ip.substring(0,ip.indexOf(':'));
		
		return ip;
	}
	
}
