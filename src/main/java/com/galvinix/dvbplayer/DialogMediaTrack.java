/*
 * Shows the audio or subtitle tracks of the playing channel and switches the active track when the
 * user taps an entry. onCreateView fetches the track list and the current track id from the
 * ActivityDesktop host and binds MediaTrackListAdapter to the list. It then installs a click
 * handler that updates the host and sends track-update command bytes to the peer: Base64 over
 * HttpDownload in wanLanMode, or as a SatMsg otherwise. The adapter reads the shared tracks,
 * currentTrack and trackType fields, so notifyDataSetChanged after a tap moves the highlight.
 * findProgId extracts the program number that the audio start command carries.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

public class DialogMediaTrack extends DialogFragment
{
    private final String TAG = this.getClass().getSimpleName();

    private ListView lvTrackList;

    private TextView txtTitle = null;
    /**
     * Selects the mode: 0 builds the audio list and any other value the subtitle list. It is read
     * in onCreateView, so setTrackType has to be called before the dialog is shown.
     */
    private int trackType = 0;
    /**
     * Id of the selected track. It is compared with TrackDescription.id to highlight a row and to
     * ignore taps on the entry that is already active. In the audio path -1 means no active track.
     */
    private int currentTrack = 0;

    /**
     * Filled in onCreateView; the adapter treats null as an empty list.
     */
    TrackDescription[] tracks = null;

    MediaTrackListAdapter trackAdapter = null;

    public static class TrackDescription{
        public int id;
        public String name;

        TrackDescription(int id, String name){
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Position doubles as the item id, and getItem indexes tracks directly.
     */
    class MediaTrackListAdapter extends BaseAdapter {

        @Override
        public int getCount()
        {
            if(tracks == null)
                return 0;
            return tracks.length;
        }

        @Override
        public TrackDescription getItem(int position)
        {
            if(tracks == null)
                return null;
            return tracks[position];
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder viewHolder;
            // Only a freshly inflated view gets a new ViewHolder; a recycled view already carries
            // its holder as a tag, which the next line reads back for both cases.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_media_track, null);
                // the holder attaches itself to the view as its tag
                viewHolder = new ViewHolder(convertView);
            }
            viewHolder = (ViewHolder) convertView.getTag();
            TrackDescription td = getItem(position);
            // Both branches set a background because a recycled view may still carry the highlight
            // from the row it showed before.
            if(td.id == currentTrack)
                convertView.setBackgroundResource(R.drawable.ic_highlight_red);
            else
                convertView.setBackgroundResource(R.color.colorItemBg);

            viewHolder.text_name.setText(td.name);
            // Audio rows show the id in decimal, e.g. 257 shows "257"; subtitle rows hide that
            // field.
            if(trackType == 0)
                viewHolder.text_address.setText(String.format(Locale.US,"%d", td.id));
            else
                viewHolder.text_address.setVisibility(View.GONE);

            return convertView;
        }

        class ViewHolder {
            TextView text_idx;
            TextView text_name;
            TextView text_address;

            ViewHolder(View convertView) {
                text_idx = convertView.findViewById(R.id.device_idx);
                text_name = convertView.findViewById(R.id.device_name);
                text_address = convertView.findViewById(R.id.device_address);
                convertView.setTag(this);
            }
        }

    }

    public void setTrackType(int type){
        trackType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.content_media_track, container,  false);
        Dialog dlg = getDialog();
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Tapping outside closes the dialog without changing the track.
        getDialog().setCanceledOnTouchOutside(true);

        txtTitle = root.findViewById(R.id.idDeviceListTitle);
        lvTrackList = root.findViewById(R.id.idDeviceList);

        if(trackType == 0){
            txtTitle.setText(R.string.strAudioTrack);

            TrackDescription[] audioTracks = ((ActivityDesktop)getActivity()).getAudioTracks();

            // the first entry is skipped
            tracks = new TrackDescription[audioTracks.length-1];

            // Copies entries 1..n-1, so tracks[0] is audioTracks[1]; with 3 host entries the list
            // shows 2.
            for (int i = 1; i < audioTracks.length; i++) {
                tracks[i-1] = audioTracks[i];
            }

            currentTrack = ((ActivityDesktop)getActivity()).getCurrentAudioTracks();

            Log.w(TAG, "currentTrack " + currentTrack);

            trackAdapter = new MediaTrackListAdapter();

            lvTrackList.setAdapter(trackAdapter);

            lvTrackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                    TrackDescription td = trackAdapter.getItem(position);
                    // Tapping the active track only closes the dialog; no command is sent.
                    if(currentTrack == td.id){
                        dismiss();
                        return;
                    }

                    ((ActivityDesktop)getActivity()).setCurrentAudioTrack(-1);
                    // The host is set to -1 first, so no audio track counts as active while the
                    // commands go out. The 4-byte command for the old track is only sent when
                    // there was one.
                    if(currentTrack != -1){
                        //stop
                        byte[] cmd = new byte[4];
                        cmd[0] = 0;
                        cmd[1] = 1;
                        // Bytes 2 and 3 hold the low 16 bits of the id, high byte first: 257
                        // (0x0101) gives 0x01, 0x01. Higher bits are dropped.
                        cmd[2] = (byte)((currentTrack >> 8) & 0xff);
                        cmd[3] = (byte)(currentTrack & 0xff);

                        // In wanLanMode the bytes are Base64-encoded without line wraps and sent
                        // through HttpDownload to update.pid on peerIP:peerPort. Otherwise they
                        // are wrapped in a MSG_UPDATE_PIDS SatMsg and posted to satMsgManager.
                        if(DVBApp.app.wanLanMode){
                            byte[] payload = Base64.encode(cmd, Base64.NO_WRAP);
                            HttpDownload hd = new HttpDownload(450, "http://"+DVBApp.app.peerIP+":"+DVBApp.app.peerPort+"/update.pid",
                                    null, null, null,
                                    false, DVBApp.app.serviceHandler, payload);
                            hd.start();
                        }
                        else{
                            SatMsg satMsg = new SatMsg(SatMsg.MSG_UPDATE_PIDS,cmd);
                            DVBApp.app.satMsgManager.postMsg(0, satMsg);
                        }
                    }

                    // Updated before the host is told and before the start command is built, so
                    // both use the new id.
                    currentTrack = td.id;

                    ((ActivityDesktop)getActivity()).setCurrentAudioTrack(currentTrack);

                    //start

                    if(currentTrack != -1){
                        // Program number from the current channel URL, or -1 when it is absent or
                        // not numeric.
                        long programID = findProgId(DVBApp.app.currentChannelURL);
                        byte[] cmd = new byte[8];
                        cmd[0] = 4;
                        cmd[1] = 1;
                        cmd[2] = (byte)((currentTrack >> 8) & 0xff);
                        cmd[3] = (byte)(currentTrack & 0xff);
                        // Bytes 4 to 7 carry the low 32 bits of programID, high byte first: 1000
                        // gives 00 00 03 E8, and -1 gives FF FF FF FF.
                        cmd[4] = (byte)((programID >> 24) & 0xff);
                        cmd[5] = (byte)((programID >> 16) & 0xff);
                        cmd[6] = (byte)((programID >> 8) & 0xff);
                        cmd[7] = (byte)(programID & 0xff);

                        if(DVBApp.app.wanLanMode){
                            byte[] payload = Base64.encode(cmd, Base64.NO_WRAP);
                            HttpDownload hd = new HttpDownload(450, "http://"+DVBApp.app.peerIP+":"+DVBApp.app.peerPort+"/update.pid",
                                    null, null, null,
                                    false, DVBApp.app.serviceHandler, payload);
                            hd.start();
                        }
                        else{
                            SatMsg satMsg = new SatMsg(SatMsg.MSG_UPDATE_PIDS,cmd);
                            DVBApp.app.satMsgManager.postMsg(0, satMsg);
                        }
                    }

                    // Redraws the rows so the highlight follows the new id; the dialog stays open.
                    trackAdapter.notifyDataSetChanged();
                }
            });
        }
        else{
            txtTitle.setText(R.string.strSubtTrack);
            tracks = ((ActivityDesktop)getActivity()).getSubTTracks();

            currentTrack = ((ActivityDesktop)getActivity()).getCurrentSubTTrack();

            Log.w(TAG, "currentTrack " + currentTrack);

            trackAdapter = new MediaTrackListAdapter();

            lvTrackList.setAdapter(trackAdapter);

            lvTrackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                    TrackDescription td = trackAdapter.getItem(position);
                    // Same rule as the audio path: a tap on the active entry just closes the
                    // dialog.
                    if(currentTrack == td.id){
                        dismiss();
                        return;
                    }

                    ((ActivityDesktop)getActivity()).setCurrentSubTTrack(-1);

                    // Unlike the audio path, only one 4-byte command for the new id is sent.
                    // Nothing is sent for the previous subtitle, and -1 is not treated specially.
                    currentTrack = td.id;

                    {
                        byte[] cmd = new byte[4];
                        cmd[0] = 3;
                        cmd[1] = 1;
                        cmd[2] = (byte)((currentTrack >> 8) & 0xff);
                        cmd[3] = (byte)(currentTrack & 0xff);

                        Log.w(TAG, "subt pid "+currentTrack);

                        if(DVBApp.app.wanLanMode){
                            byte[] payload = Base64.encode(cmd, Base64.NO_WRAP);
                            HttpDownload hd = new HttpDownload(450, "http://"+DVBApp.app.peerIP+":"+DVBApp.app.peerPort+"/update.pid",
                                    null, null, null,
                                    false, DVBApp.app.serviceHandler, payload);
                            hd.start();
                        }
                        else{
                            SatMsg satMsg = new SatMsg(SatMsg.MSG_UPDATE_PIDS,cmd);
                            DVBApp.app.satMsgManager.postMsg(0, satMsg);
                        }
                    }
                    ((ActivityDesktop)getActivity()).setCurrentSubTTrack(currentTrack);

                    trackAdapter.notifyDataSetChanged();
                }
            });
        }

        // Logs every loaded track's name and id for both modes.
        for (int i = 0; i < tracks.length; i++) {
            Log.e(TAG, tracks[i].name + " pid "+tracks[i].id);
        }

        return root;
    }

    /**
     * Uses only the first "prog=" and cuts at the next "&". For example "...?prog=123&x=1" gives
     * 123 and "...prog=77" gives 77. No key gives "-1" and so -1, and "prog=&" leaves an empty
     * string that fails to parse and also gives -1.
     */
    static long findProgId(String url){
        String key = "prog=";
        int n = url.indexOf(key);

        String progid = "-1";
        if(n != -1){
            progid = url.substring(n+key.length());
            n = progid.indexOf("&");
            if(n != -1){
                progid = progid.substring(0, n);
            }
        }
        long id = 0;
        try{
            id = Long.parseLong(progid);
        }
        catch (Exception e){
            id = -1;
        }
        return id;
    }

}
