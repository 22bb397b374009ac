/*
 * Shows the channel panel: a group spinner, a channel list and search and sort buttons, and plays
 * the entry the user taps. The spinner lists the discovered satellite groups from
 * DVBApp.app.mediaGroupList (or one placeholder when there are none), followed by the fixed custom
 * groups for recordings, live, VOD, local network and, when enabled, xtream; each custom position
 * is computed as getCount()-customGroupCnt+GROUP_*. Each group has its own update method that
 * rebuilds progList and points ChannelListAdapter at it, while filterList and the sort listener
 * swap in a filtered or reordered list. listLevel records how deep the user has drilled into
 * folder-like entries, and while it is above zero the sort button acts as a back button.
 * DVBApp.app.currentChannelNum and currentChannelURL are shared with the rest of the app and carry
 * the highlighted row and the channel being played between these methods.
 */
package com.galvinix.dvbplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.IMedia;

public class FragmentChannel extends Fragment {
    /**
     * Adapter behind lvChannel; its chList is the list actually shown, which the update methods
     * set to progList and filterList sets to a filtered copy.
     */
    private ChannelListAdapter clAdapter;
    private final String TAG = this.getClass().getSimpleName();
    private Spinner spGroup=null;
    private Spinner spSort=null;
    private ListView lvChannel=null;
    private EditText txtSearch=null;

    /**
     * Full entry list of the selected group; every update method rebuilds it, and all except
     * updateRecordList release each Media before clearing it.
     */
    private List<Media> progList = new ArrayList<Media>();
    /**
     * Selected spinner position. Fragment fields outlive onDestroyView, so the value is still here
     * when the view is rebuilt, and it is compared with the picked position to skip needless
     * reloads.
     */
    private int groupIdx=0; //reCheck when return back
    /**
     * Entry count recorded by the last list rebuild; onCreate compares it with the discovery media
     * count to decide whether the saved group index is still usable.
     */
    private int currentGroupCount=0; //when group idx>mediaGroupList.size()+1 and check mediaCount change or not
    private SimpleAdapter groupAdapter=null;
    private SimpleAdapter sortAdapter=null;
    /**
     * Set between onPause and onResume; while it is true getView hands back rows without binding
     * any data to them.
     */
    private boolean activityPause=false;
    private ImageButton ibtnSearch=null;
    private ImageButton ibtnSort=null;
    /**
     * Drill-down depth. Live and VOD groups reach 1 after opening a folder entry; the network
     * group counts the nested UPnP folders held in listMedia; the xtream group uses 0 for its
     * sections, 1 for categories and 2 for the streams of one category.
     */
    private int listLevel=0;

    /**
     * Offsets of the custom groups counted from the first custom spinner entry. With 3 discovered
     * groups and xtream disabled the adapter holds 7 entries and customGroupCnt is 4, so record
     * sits at 7-4+0=3, live at 4, VOD at 5 and local network at 6.
     */
    private final int GROUP_RECORD=0;
    private final int GROUP_LIVE=1;
    private final int GROUP_VOD=2;
    private final int GROUP_NET=3;
    private final int GROUP_XTREAM=4;
    /**
     * Number of fixed entries appended after the discovered groups: 4, or 5 when xtream is
     * enabled.
     */
    private int customGroupCnt=0;
    /**
     * Category id taken from meta slot 20 of the tapped xtream category, kept so level 2 can be
     * rebuilt later by updateCurrentGroup or onCreateView.
     */
    private String xtreamCategoryId=null;
    /**
     * Stack of UPnP folders the user has entered; the last element is the folder being shown, and
     * the back button pops it.
     */
    public List<Media> listMedia = new ArrayList<Media>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the whole panel: search controls, group spinner, first fill of the list for the
        // saved group, item click handling and sort/back handling.
        View view=inflater.inflate(R.layout.content_channel, container, false);

        Log.w(TAG,"listLevel "+listLevel);

        clAdapter=new ChannelListAdapter();
        ibtnSort=view.findViewById(R.id.idBtnChannelSort);
        txtSearch=view.findViewById(R.id.idTxtChannelSearch);
        txtSearch.setText("");
        // Pressing the keyboard action key closes search mode and applies the typed text;
        // returning false leaves the editor's default action handling in place.
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                txtSearch.setVisibility(View.INVISIBLE);
                spGroup.setVisibility(View.VISIBLE);
                Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+""+Thread.currentThread().getStackTrace()[2].getLineNumber());
                filterList(txtSearch.getText().toString());

                return false;
            }
        });
        ibtnSearch=view.findViewById(R.id.idBtnChannelSearch);
        // Toggles search mode. Opening it empties the field before attaching textWatcher, so the
        // clearing does not filter; closing it detaches the watcher first, so emptying the field
        // afterwards leaves the list filtered by the text that was typed.
        ibtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(txtSearch.getVisibility()==View.INVISIBLE) {
                    txtSearch.setVisibility(View.VISIBLE);
                    spGroup.setVisibility(View.INVISIBLE);
                    Log.w(TAG,"txt show");
                    txtSearch.setText("");
                    txtSearch.addTextChangedListener(textWatcher);
                    // Focuses the field and toggles the soft keyboard so the user can type at
                    // once; the null check covers a missing input method service.
                    InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    txtSearch.requestFocus();
                    if(imm!=null){
                        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                else {
                    txtSearch.removeTextChangedListener(textWatcher);
                    txtSearch.setVisibility(View.INVISIBLE);
                    spGroup.setVisibility(View.VISIBLE);
                    Log.w(TAG,"txt hide");
                    filterList(txtSearch.getText().toString());
                    txtSearch.setText("");
                }
            }
        });
        // The search listeners above read spGroup, which is assigned only here; they run on user
        // actions after onCreateView has returned, so it is set by then.
        spGroup=view.findViewById(R.id.idMainGroup);

        // One spinner row per discovered group title. When no groups exist a placeholder row is
        // added instead, so position 0 stays a satellite slot and the custom offsets still begin
        // at getCount()-customGroupCnt.
        List<Map<String, Object>> lData=new ArrayList<Map<String, Object>>();

        for(int i=0;i<DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].size();i++) {
            Map<String, Object> mapData = new HashMap<String, Object>();
            mapData.put("name", DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].get(i).getMeta(Media.Meta.Title));
            lData.add(mapData);
        }
        if(DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].size()==0){
            Map<String, Object> mapData = new HashMap<String, Object>();
            mapData.put("name", getString(R.string.strDVB));
            lData.add(mapData);
        }

        // Reset because onCreateView runs again whenever the view is recreated, and the field
        // keeps its previous count.
        customGroupCnt=0;
        Map<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("name", getString(R.string.strRecord));
        lData.add(mapData);
        customGroupCnt++;

        mapData = new HashMap<String, Object>();
        mapData.put("name", getString(R.string.strLive));
        lData.add(mapData);
        customGroupCnt++;

        mapData = new HashMap<String, Object>();
        mapData.put("name", getString(R.string.strVOD));
        lData.add(mapData);
        customGroupCnt++;

        mapData = new HashMap<String, Object>();
        mapData.put("name", getString(R.string.strLocalNet));
        lData.add(mapData);
        customGroupCnt++;

        // The xtream row is added only when enabled. When it is absent,
        // getCount()-customGroupCnt+GROUP_XTREAM equals getCount(): with 7 entries and
        // customGroupCnt 4 that is 7, a position the spinner cannot report.
        if(DVBApp.app.xtreamEnable) {
            mapData = new HashMap<String, Object>();
            mapData.put("name", getString(R.string.strXtream));
            lData.add(mapData);
            customGroupCnt++;
        }

        groupAdapter=new SimpleAdapter(getActivity(), lData, R.layout.item_spinner,
                new String[] { "name" },
                new int[] { R.id.text1 });
        Log.w(TAG,"group cnt "+DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].size());
        Log.w(TAG,"spGroup "+spGroup.getSelectedItemPosition()+" groupIdx "+groupIdx);
        spGroup.setAdapter(groupAdapter);
        // Restores the saved group before the listener is attached; the same-position check in the
        // listener keeps any selection callback for this index from reloading the list.
        spGroup.setSelection(groupIdx);
        spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Log.w(TAG,"group pos "+pos);
                if(groupIdx==pos){ //return from program and group not change then don't refresh current channel list
                    Log.w(TAG,"same group");
                    return;
                }
                // True only for a discovered satellite group; the spinner never reports
                // pos>=getCount(), so that half only matters for a value passed in by other means.
                // Everything else, including the no-group placeholder, goes to the custom handling
                // below.
                if(DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].size()!=0 && (pos<(groupAdapter.getCount()-customGroupCnt) || pos>=groupAdapter.getCount())) {
                    listLevel=0;
                }
                else { //when enter other group reset discover to list level zero
                    // Any custom group starts at the top level with an empty discovery list, so
                    // leftover browse results are not shown under the new group.
                    DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].listClear();
                    listLevel=0;
                    // Recordings come from local files, so the refresh timer is stopped and the
                    // back button is shown disabled.
                    if (pos == (groupAdapter.getCount() - customGroupCnt + GROUP_RECORD)){

                        groupIdx = pos;
                        updateRecordList();
                        ibtnSort.setImageResource(R.drawable.ic_return_disable);
                        stopTimerUpdateList();
                        return;
                    }
                    else if (pos == (groupAdapter.getCount() - customGroupCnt + GROUP_LIVE)){

                        groupIdx = pos;
                        clearCurrentList();
                        ibtnSort.setImageResource(R.drawable.ic_return_disable);
                        clAdapter.notifyDataSetInvalidated();
                        DVBApp.app.requestLiveList(0);
                        startTimerUpdateList();
                        return;

                    } else if (pos == (groupAdapter.getCount() - customGroupCnt + GROUP_VOD)) {
                        stopTimerUpdateList();
                        groupIdx = pos;
                        clearCurrentList();
                        ibtnSort.setImageResource(R.drawable.ic_return_disable);
                        clAdapter.notifyDataSetInvalidated();
                        DVBApp.app.requestLiveList(1);
                        return;
                    }
                    else if (pos == (groupAdapter.getCount() - customGroupCnt + GROUP_NET)){
                        stopTimerUpdateList();
                        groupIdx = pos;
                        // The group opens at its server list, so no folder is left to go back to.
                        listMedia.clear();
                        clearCurrentList();
                        ibtnSort.setImageResource(R.drawable.ic_return_disable);
                        clAdapter.notifyDataSetInvalidated();
                        updateUpnpList();
                        return;
                    }
                    else if (pos == (groupAdapter.getCount() - customGroupCnt + GROUP_XTREAM)){
                        stopTimerUpdateList();
                        clearCurrentList();
                        clAdapter.notifyDataSetInvalidated();
                        ibtnSort.setImageResource(R.drawable.ic_return_disable);
                        groupIdx = pos;
                        if(DVBApp.app.xtream_url.isEmpty()){
                            DialogXtreamConfig df=new DialogXtreamConfig();
                            df.downloadList=true;
                            df.show(getActivity().getSupportFragmentManager(),df.getClass().getSimpleName());
                        }
                        else{
                            String url=xtreamBaseUrl();
                            url+="/player_api.php?username="+DVBApp.app.xtream_name+"&password="+DVBApp.app.xtream_password;
                            HttpDownload getxDownload=new HttpDownload(356, url,null,null, null,false,DVBApp.app.serviceHandler);
                            getxDownload.start();
                            updateXtreamList(null);
                        }
                        return;
                    }
                    else if (DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].size() > 0)
                        pos = 0;
                    else { //reset
                        groupIdx = 0;
                        if(clAdapter.chList!=null){
                            clAdapter.chList.clear();
                        }
                        clAdapter.notifyDataSetInvalidated();
                        stopTimerUpdateList();
                        return;
                    }
                }
                // Satellite group: the sort icon returns, the media_found_finish flag of the
                // current IP slot is cleared and browsing of the group URI starts; progList is not
                // rebuilt in this method.
                ibtnSort.setImageResource(R.drawable.ic_sort);
                stopTimerUpdateList();

                groupIdx = pos;
                Uri uri = DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].get(groupIdx).getUri();
                DVBApp.app.media_found_finish[DVBApp.app.ipIdx] = false;
                Log.w(TAG, "switch group " + uri.toString());
                DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].browse(uri, 0, 5000);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.w(TAG,"pos no change");
            }
        });

        lvChannel = view.findViewById(R.id.idMainChannel);

        // The saved index may point past the end when the group count shrank since the last view,
        // so it falls back to the first entry.
        if (groupIdx >= groupAdapter.getCount()) {
                groupIdx = 0;
                Log.e(TAG, groupIdx+" "+groupAdapter.getCount() );
        }

        // First fill of the list for the restored group, mirroring updateCurrentGroup but also
        // setting the back-button icon and requesting the live or VOD list when none has been
        // received yet.
        if (groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_RECORD)) {
            ibtnSort.setImageResource(R.drawable.ic_return_disable);
            Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
            updateRecordList();
        }
        else if (groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_LIVE)) {
            Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
            if(DVBApp.app.liveListData==null)
                DVBApp.app.requestLiveList(0);
            if(listLevel==0) {
                ibtnSort.setImageResource(R.drawable.ic_return_disable);
            }
            else{
                ibtnSort.setImageResource(R.drawable.ic_return);
            }
            // Only the live group runs the refresh timer; VOD does not.
            startTimerUpdateList();
            updateLiveList();
        }else if (groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_VOD)) {
                Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
            if(DVBApp.app.liveListData==null)
                DVBApp.app.requestLiveList(1);
            if(listLevel==0) {
                ibtnSort.setImageResource(R.drawable.ic_return_disable);
            }
            else{
                ibtnSort.setImageResource(R.drawable.ic_return);
            }
            updateLiveList();
        }
        else if (groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_NET)){
            updateUpnpList();
        }
        else if (groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_XTREAM)){
            // At levels 0 and 1 the category id is not used; at level 2 the saved category limits
            // the streams shown.
            if(listLevel<2) {
                if(listLevel==0) {
                    ibtnSort.setImageResource(R.drawable.ic_return_disable);
                }
                else{
                    ibtnSort.setImageResource(R.drawable.ic_return);
                }
                updateXtreamList(null);
            }
            else{
                ibtnSort.setImageResource(R.drawable.ic_return);
                updateXtreamList(xtreamCategoryId);
            }
        }
        else {
            updateList();
        }

        // The adapter is attached after the list is filled so the first layout already has rows,
        // then the list scrolls to the current channel.
        lvChannel.setAdapter(clAdapter);
        lvChannel.setSelection(DVBApp.app.currentChannelNum);
        Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber()+" currentChannelNum "+DVBApp.app.currentChannelNum);

        lvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // Handles a tap: depending on the group and the entry's player value it drills
                // down, opens an external viewer or plays the channel.
                final Media media=clAdapter.getItem(position);
                final Uri uri=media.getUri();
                Log.w(TAG,uri.toString());
                Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
                // Tapping the row already current in a satellite or recording group only hides the
                // channel panel via showChannelAndHelp(false); live, VOD and UPnP entries always
                // go through the handling below.
                if(DVBApp.app.currentChannelNum==position
                        && groupIdx!=(groupAdapter.getCount()-customGroupCnt+GROUP_LIVE)
                        && groupIdx!=(groupAdapter.getCount()-customGroupCnt+GROUP_VOD)
                        && !uri.toString().startsWith("upnp://")){
                    ((ActivityDesktop) getActivity()).showChannelAndHelp(false);
                    return;
                }

                if(position >=clAdapter.getCount()){
                    Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
                    return;
                }
                // While recording, a prompt is shown and the channel is not changed.
                if(DVBApp.app.recordFlag){
                    DialogCommom df=new DialogCommom();
                    df.setDialogInfo(getString(R.string.strPrompt),getString(R.string.strRecordingTips),getString(R.string.strOk),null,null);
                    df.show(getActivity().getSupportFragmentManager(),df.getClass().getSimpleName());
                    return;
                }

                // The player value sits in meta slot 24 as a decimal string written by
                // updateLiveList or updateXtreamList; an entry without it counts as 0.
                int iPlayer=0;
                if (groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_LIVE)||groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_VOD)) {
                    DVBApp.app.currentChannelURL=uri.toString();
                    DVBApp.app.currentChannelName=media.getMeta(Media.Meta.Title);
                    String sPlayer=media.getMeta(24);
                    if(sPlayer!=null)
                        iPlayer=Integer.parseInt(sPlayer);
                    // Player 2 entries carry a placeholder URI and keep their real URL in meta
                    // slot 16, so that URL is played with player value 3; "0" is used when the
                    // slot is empty.
                    if(iPlayer==2){
                        DVBApp.app.currentChannelURL=media.getMeta(16);
                        if(DVBApp.app.currentChannelURL==null)
                            DVBApp.app.currentChannelURL="0";
                        iPlayer=3;
                    }
                    else if(iPlayer==1){
                        iPlayer=0;
                    }
                    else{
                        // Player 99 entries only move the highlight; when the entry's URI equals
                        // the fixed string compared here, the view returns to level 0 and rebuilds
                        // the live list. Nothing is played.
                        if(iPlayer==99){
                            DVBApp.app.currentChannelNum =position;
                            clAdapter.notifyDataSetChanged();
                            if("http://256.256.256.256".equals(media.getUri().toString())){
                                listLevel=0;
                                DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].listClear();
                                updateLiveList();
                            }
                            return;
                        }
                        // Player 3 entries are folders: the highlight moves, listLevel becomes 1
                        // and the discovery browse of that URI is started in place of playback.
                        if(iPlayer==3){
                            DVBApp.app.currentChannelNum =position;
                            clAdapter.notifyDataSetChanged();
                            listLevel=1;
                            DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].listClear();
                            DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].browse(media.getUri(),0,5000);
                            return;
                        }

                        // Any other player value, 0 included, hands the URI to an external app
                        // with ACTION_VIEW; when no app can handle it the failure is only logged.
                        clAdapter.notifyDataSetChanged();
                        Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(media.getUri().toString()));
                        try {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e){
                            Log.e(TAG,"can not open android.intent.action.VIEW");
                        }
                        return;
                    }
                }
                else if (groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_NET)){
                    if (uri.toString().startsWith("upnp://")) {
                        DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].listClear();
                        updateUpnpList();
                        listLevel++;
                        listMedia.add(media);

                        DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].browse(media.getUri(),0,5000);
                        return;
                    }
                    else {
                        DVBApp.app.currentChannelURL = uri.toString();
                        DVBApp.app.currentChannelName=media.getMeta(Media.Meta.Title);
                    }
                }
                else if(groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_XTREAM)){
                    if(listLevel<2) {
                        // Level 0 shows two entries, so position%3 gives 0 for Live and 1 for VOD.
                        // If that section's category list is still empty a download is started and
                        // the code falls through; otherwise the level rises and the categories are
                        // shown at once.
                        if (listLevel==0) {
                            DVBApp.app.xtreamGrouopIdx=position%3;
                            Log.w(TAG,"GroupIdx "+DVBApp.app.xtreamGrouopIdx+" "+DVBApp.app.xtreamGroup.size()+" "+DVBApp.app.xtreamGroupVod.size());
                            if(DVBApp.app.xtreamGrouopIdx==0 && DVBApp.app.xtreamGroup.size()==0) { //live group
                                new HttpDownload(352, uri.toString(), null, null, null, false, DVBApp.app.serviceHandler).start();
                            }
                            else if(DVBApp.app.xtreamGrouopIdx==1 && DVBApp.app.xtreamGroupVod.size()==0) { //vod group
                                new HttpDownload(353, uri.toString(), null, null, null, false, DVBApp.app.serviceHandler).start();
                            }
                            else{
                                listLevel++;
                                updateXtreamList(null);
                                clAdapter.notifyDataSetChanged();
                                return;
                            }
                            // After a download has started, the level still advances to 1 below,
                            // but the shown rows are only replaced when updateXtreamList is next
                            // called.
                            DVBApp.app.currentChannelNum =position;
                        }
                        else{
                            // Level 1 tap on a category: the stream list of the section is
                            // downloaded if it is still empty, and the level then rises to 2.
                            if(DVBApp.app.xtreamGrouopIdx==0) { //live group
                                if(DVBApp.app.xtreamChannel.size()==0)
                                    new HttpDownload(354, uri.toString(), null, null, null, false, DVBApp.app.serviceHandler).start();
                            }
                            else if(DVBApp.app.xtreamGrouopIdx==1){ //vod group
                                if(DVBApp.app.xtreamChannelVod.size()==0)
                                    new HttpDownload(355, uri.toString(), null, null, null, false, DVBApp.app.serviceHandler).start();
                            }
                        }
                        listLevel++;
                        // Entering level 2 saves the category id from meta slot 20 and lists only
                        // the streams with that id.
                        if(listLevel==2){
                            xtreamCategoryId=media.getMeta(20);
                            Log.w(TAG,"XtreamGroupName "+xtreamCategoryId);
                            updateXtreamList(xtreamCategoryId); //load list
                        }
                        clAdapter.notifyDataSetChanged();
                        return;
                    }
                    // Level 2 entries are streams and are played with the URL and title of the
                    // tapped row.
                    DVBApp.app.currentChannelURL = uri.toString();
                    DVBApp.app.currentChannelName=media.getMeta(Media.Meta.Title);
                }
                else{
                    DVBApp.app.currentChannelURL=uri.toString();
                    DVBApp.app.currentChannelName=media.getMeta(Media.Meta.Title);
                }
                Log.e(TAG,DVBApp.app.currentChannelName+" "+DVBApp.app.currentChannelURL);
                // For satellite playback a locked channel needs the box lock key. If the stored
                // lockKey is missing or differs from boxLockKey, a password dialog opens; on
                // success it plays with the device and lock keys appended and reDrawList(true)
                // finds the row by URL, and on cancel revertChannelFocus restores the URL.
                if (((ActivityDesktop) getActivity()).isPlayingSatChannel()) {
                    if (isChannelLock(DVBApp.app.currentChannelURL)) {
                        Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber()+""+uri.toString());
                        if (isChannelLock(DVBApp.app.currentChannelURL)) {
                            if (DVBApp.app.lockKey == null || !DVBApp.app.lockKey.equals(DVBApp.app.boxLockKey)) {
                                DialogPassword df = new DialogPassword();
                                df.setPasswordExitCallback(new DialogPassword.PasswordExitCallback() {
                                    @Override
                                    public void done() {
                                        ((ActivityDesktop) getActivity()).playChannel(DVBApp.app.currentChannelName,DVBApp.app.currentChannelURL + "&wkey=" + DVBApp.app.deviceKey + "&lkey=" + DVBApp.app.lockKey);
                                        reDrawList(true);
                                    }

                                    @Override
                                    public void cancel() {
                                        revertChannelFocus();
                                    }
                                });
                                df.show(getActivity().getSupportFragmentManager(), df.getClass().getSimpleName());

                                // Returning here leaves currentChannelNum on the old row until the
                                // dialog succeeds.
                                return;
                            } else {
                                ((ActivityDesktop) getActivity()).playChannel(DVBApp.app.currentChannelName,DVBApp.app.currentChannelURL + "&wkey=" + DVBApp.app.deviceKey + "&lkey=" + DVBApp.app.lockKey);
                            }
                        }
                    } else {
                        ((ActivityDesktop) getActivity()).playChannel(DVBApp.app.currentChannelName,DVBApp.app.currentChannelURL + "&wkey=" + DVBApp.app.deviceKey);
                    }
                } else { //net channel
                    // Non-satellite playback passes the player value worked out above to
                    // playChannel.
                    Log.w(TAG,DVBApp.app.currentChannelName+" "+DVBApp.app.currentChannelURL+" "+iPlayer);
                    ((ActivityDesktop) getActivity()).playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL,iPlayer);
                }

                // Moves the highlight to the row that was started; if the liveFlag of the app was
                // set, a toast tells the user and the flag is cleared.
                DVBApp.app.currentChannelNum =position;
                clAdapter.notifyDataSetChanged();
                Log.w(TAG,"liveFlag "+DVBApp.app.liveFlag);
                if(DVBApp.app.liveFlag) {
                    Log.w(TAG,"live stoped 2");
                    Toast.makeText(getActivity().getApplicationContext(), R.string.strLiveStoped,Toast.LENGTH_LONG).show();
                    DVBApp.app.liveFlag=false;
                }
            }
        });

        // Sort choices come from the sa_prog_sort_type array; the order of that array has to match
        // the position checks in sortSpinnerListener.
        spSort=view.findViewById(R.id.idSpChannelSort);
        sortAdapter = SpinnerAdapterHelper.getSimpleAdapter(getActivity(),  getResources().getStringArray(R.array.sa_prog_sort_type), R.layout.item_spinner);
        spSort.setAdapter(sortAdapter);

        ibtnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With listLevel above zero the sort button is a back button; it only opens the
                // sort menu at the top level.
                if(listLevel>0){
                    listLevel--;
                    if(listLevel==0)
                        ibtnSort.setImageResource(R.drawable.ic_return_disable);
                    // Network group: the current folder is popped and the previous one browsed
                    // again. Example: listMedia [A, B] at level 2 becomes [A] at level 1 and A is
                    // browsed; popping the last folder shows the server list.
                    if(groupIdx==(groupAdapter.getCount()-customGroupCnt+GROUP_NET)){
                        Log.w(TAG,"listMedia size "+listMedia.size()+" listLevel "+listLevel);
                        listMedia.remove(listMedia.size()-1);
                        if(listMedia.size()>0) {
                            Media media=listMedia.get(listMedia.size()-1);
                            DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].listClear();
                            DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].browse(media.getUri(),0,5000);
                        }
                        else {
                            updateUpnpList();
                        }
                    }
                    else if(groupIdx==(groupAdapter.getCount()-customGroupCnt+GROUP_XTREAM)){
                        // xtream: at level 1 this shows the categories again, at level 0 the two
                        // sections; the category id is not needed at either level.
                        updateXtreamList(null);
                    }
                    else{
                        // Live or VOD: leaving the folder clears its browse results and rebuilds
                        // from the live list data.
                        DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].listClear();
                        updateLiveList();
                    }
                    return;
                }
                // Sorting is offered only for satellite groups.
                if(!isSatGroup()) //only for sat group sort
                    return;
                // Turns off the selected state of the current row's title, if that row is on
                // screen, before the sort menu opens.
                if (DVBApp.app.currentChannelNum >= 0) {
                    View v2=getViewByPosition(DVBApp.app.currentChannelNum,lvChannel);
                    if(v2!=null) {
                        TextView tv = v2.findViewById(R.id.item_channel_text_title);
                        tv.setSelected(false);
                    }
                }
                // AdapterView reports a selection only when it differs from the stored old
                // position; setting the private mOldSelectedPosition to -1 lets picking the same
                // sort entry again still run a sort. Reflection failures are only logged.
                try{
                    Field field=AdapterView.class.getDeclaredField("mOldSelectedPosition");
                    field.setAccessible(true);
                    field.setInt(spSort, -1);
                }catch (Exception e){
                    Log.e(TAG,e.toString());
                }

                // On API 24 and 25 the hidden spinner is made visible, opened and cleared while no
                // listener is attached; the listener returns after 100 ms, so selection events
                // raised by these calls before then find no listener, and the spinner is hidden
                // again after one second.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N &&Build.VERSION.SDK_INT<=Build.VERSION_CODES.N_MR1) {
                    spSort.setOnItemSelectedListener(null);
                    spSort.setVisibility(View.VISIBLE);
                    spSort.performClick();
                    spSort.setSelection(-1);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spSort.setOnItemSelectedListener(sortSpinnerListener);
                        }
                    }, 100);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spSort.setVisibility(View.INVISIBLE);
                        }
                    }, 1000);
                }
                else{
                    // On other versions the listener is attached first and the menu opened 10 ms
                    // later from a posted runnable.
                    spSort.setOnItemSelectedListener(sortSpinnerListener);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spSort.performClick();
                        }
                    }, 10);
                }
            }
        });

        // Asks for the status when none is cached yet; which request is made depends on the
        // handshake state and wanLanMode.
        if(DVBApp.app.clientHandshaked && DVBApp.app.dcamStatus==null)
            DVBApp.app.getDcamStatus();
        if(DVBApp.app.dcamStatus==null && DVBApp.app.wanLanMode)
            DVBApp.app.getStbStatus();

        // On TV devices focus is placed for D-pad use.
        if(DVBApp.app.isTV) {
            setFocus();
        }
        return view;
    }
    /**
     * Sorts progList by the chosen entry and shows it. The listener detaches itself on the first
     * event, so each opening of the menu sorts at most once.
     */
    AdapterView.OnItemSelectedListener sortSpinnerListener=new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            spSort.setOnItemSelectedListener(null);
            Log.w(TAG,"pos "+pos);
            // Position 0 sorts by title A to Z and position 1 Z to A, both ignoring case by
            // comparing upper-cased titles.
            if(pos==0){
                Collections.sort(progList, new Comparator<Media>() {
                    @Override
                    public int compare(Media o1, Media o2) {
                        return o1.getMeta(Media.Meta.Title).toUpperCase().compareTo(o2.getMeta(Media.Meta.Title).toUpperCase());
                    }
                });
            }
            else if(pos==1){
                Collections.sort(progList, new Comparator<Media>() {
                    @Override
                    public int compare(Media o1, Media o2) {
                        return o2.getMeta(Media.Meta.Title).toUpperCase().compareTo(o1.getMeta(Media.Meta.Title).toUpperCase());
                    }
                });
            }
            else if(pos==2){
                Collections.sort(progList, new Comparator<Media>() {
                    @Override
                    public int compare(Media o1, Media o2) {
                        String freq1=urlGetParam(o1.getUri().toString(),"freq");
                        String freq2=urlGetParam(o2.getUri().toString(),"freq");
                        return (freq1!=null ? Integer.parseInt(freq1) : 0)-(freq2!=null ? Integer.parseInt(freq2) : 0);
                    }
                });
            }
            else{
                Collections.sort(progList, new Comparator<Media>() {
                    @Override
                    public int compare(Media o1, Media o2) {
                        String ca1=urlGetParam(o1.getUri().toString(),"ca");
                        String ca2=urlGetParam(o2.getUri().toString(),"ca");
                        return (ca1!=null ? Integer.parseInt(ca1) : 0)-(ca2!=null ? Integer.parseInt(ca2) : 0);
                    }
                });
            }
            // Finds the current channel again by exact URL, since sorting moved it.
            for(int i=0;i<progList.size();i++){
                if(progList.get(i).getUri().toString().equals(DVBApp.app.currentChannelURL))
                    DVBApp.app.currentChannelNum =i; //select current item
            }
            Log.w(TAG,"currentChannelNum "+ DVBApp.app.currentChannelNum);
            // The sorted full list replaces whatever was shown, so a search filter is dropped.
            clAdapter.chList=progList;
            clAdapter.notifyDataSetChanged();
            lvChannel.setSelectionFromTop(DVBApp.app.currentChannelNum, 0);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            spSort.setOnItemSelectedListener(null);
            Log.w(TAG,"onNothingSelected "+spSort.getSelectedItemPosition());
        }
    };

    /**
     * Maps an adapter position to its row view, which exists only while that row is on screen.
     * Example: first visible 10 with 8 children covers 10 to 17, so position 12 returns child 2
     * and position 20 returns null.
     */
    private View getViewByPosition(int pos, ListView listView)
    {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition  = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition )
        {
            return null;
        }
        else
        {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }


    private static String xtreamBaseUrl(){
        String u=DVBApp.app.xtream_url;
        if(u.startsWith("http://") || u.startsWith("https://"))
            return u;
        return "http://"+u;
    }

    public static String urlGetParam(String url, String paramName){
        String param=paramName+"=";
        int idx=url.indexOf(param);
        if(idx!=-1){
            String d=url.substring(idx+param.length());
            int idy=d.indexOf("&");
            if(idy!=-1){
                d=d.substring(0,idy);
            }
            return d;
        }
        return null;
    }
    /**
     * Gives focus to the first of list, group spinner or search button that can take it; the list
     * and spinner are chosen only when they hold entries.
     */
    public void setFocus(){
        if(lvChannel.getCount()>0)
            lvChannel.requestFocus();
        else if(spGroup.getCount()>0)
            spGroup.requestFocus();
        else
            ibtnSearch.requestFocus();
    }
    /**
     * Routes D-pad focus between the panel's views. It returns false after it has moved focus
     * itself and true when the key was not handled here. When languageIdx is 3, DPAD_LEFT is
     * treated as RIGHT and every other key as LEFT.
     */
    public boolean isFocusSwitch(int focusId ,int keyCode)
    {
        if(DVBApp.app.languageIdx==3){
            if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT) {
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            }else {
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            }
        }
        // From the channel list any key passed here moves focus to the group spinner.
        if(focusId==R.id.idMainChannel) {
            spGroup.requestFocus();
            return false;
        }
        else if(focusId==R.id.idMainGroup){
            if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)
                ibtnSearch.requestFocus();
            else if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT)
                ibtnSort.requestFocus();
            else
                return true;
            return false;
        }
        else if(focusId==R.id.idBtnChannelSearch){
            if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
                spGroup.requestFocus();
                return false;
            }
        }
        else if(focusId==R.id.idBtnChannelSort){
            if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){
                spGroup.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the pause flag so getView binds rows again, and scrolls back to the current channel.
     */
    @Override
    public void onResume() {
        Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+""+Thread.currentThread().getStackTrace()[2].getLineNumber()+" currentChannelNum "+DVBApp.app.currentChannelNum);

        super.onResume();
        activityPause=false;
        if(lvChannel!=null) {
            lvChannel.setSelectionFromTop(DVBApp.app.currentChannelNum, 0);
        }
    }

    @Override
    public void onPause() {
        Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+""+Thread.currentThread().getStackTrace()[2].getLineNumber());
        activityPause=true;
        super.onPause();
    }

    /**
     * Detaches the search watcher and stops the refresh timer, so neither runs after the view is
     * gone.
     */
    @Override
    public void onDestroyView(){
        Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+""+Thread.currentThread().getStackTrace()[2].getLineNumber());
        txtSearch.removeTextChangedListener(textWatcher);
        stopTimerUpdateList();
        super.onDestroyView();
    }
   /**
    * Refilters on every edit, reading the text from the field itself.
    */
   TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){
            Log.w(TAG,"s:"+s+" text "+txtSearch.getText().toString());
                filterList(txtSearch.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * When the stored index points to a discovered group (or the first custom position) and the
     * discovery count differs from the one recorded at the last rebuild, the group is reset to 0.
     * Example: groupIdx 2 with 120 recorded and 95 now resets it. Any exception from the lookups
     * is only logged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        try{
            if(groupIdx<=DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].size() && currentGroupCount!=DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaCount()){
                Log.e(TAG, "onCreate reset groupIdx to 0 ");
                groupIdx=0;
            }
        }
        catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    /**
     * The same enter and leave animations are used for every transition; the requested nextAnim is
     * not used.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if(enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.anim_enter_start);
        }
        else{
            return AnimationUtils.loadAnimation(getActivity(), R.anim.anim_leave_start);
        }
    }

    /**
     * Rebuilds the list of the selected group by calling its update method; the index is clamped
     * to 0 first when it lies past the adapter's end.
     */
    public void updateCurrentGroup(){
        if(groupAdapter==null)
            return;
        if(groupIdx>=groupAdapter.getCount()){
            Log.e(TAG,"groupIdx clear to 0 "+ groupIdx+" "+groupAdapter.getCount());
            groupIdx=0;
        }
        if (groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_RECORD)){
            Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
            updateRecordList();}
        else if (groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_LIVE)||groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_VOD) ){
            Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
            updateLiveList();
        }
        else if (groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_NET)){
            Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
            updateUpnpList();
        }
        else if (groupIdx == (groupAdapter.getCount() - customGroupCnt + GROUP_XTREAM)){
            Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
            updateXtreamList(xtreamCategoryId);
            // Once either xtream category list holds entries and the backup flag is set, the
            // config is backed up and the flag cleared, so this happens once per setting of the
            // flag.
            if((DVBApp.app.xtreamGroup.size()>0 || DVBApp.app.xtreamGroupVod.size()>0) && DVBApp.app.xtreamBackup) {
                DialogXtreamConfig.backupXtream(DVBApp.app.xtream_url, DVBApp.app.xtream_name, DVBApp.app.xtream_password, DVBApp.app.androidID, DVBApp.app.serviceHandler);
                DVBApp.app.xtreamBackup=false;
            }
        }
        else{
            Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
            updateList();
        }
    }
     /**
      * Releases and clears progList and also clears chList, which may be a separate filtered list.
      */
     private void clearCurrentList(){
        for (int i = 0; i < progList.size(); i++) {
            progList.get(i).release();
        }
        progList.clear();
        if(clAdapter.chList!=null)
            clAdapter.chList.clear();
     }
    /**
     * Rebuilds the list from the discovery results of the current IP slot, marks the row matching
     * the current channel and, when nothing is playing, starts the current or first entry.
     */
    public void updateList(){
        Log.w(TAG, "DVBApp.app.mbChannelDiscovery.getMediaCount() "+
                DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaCount());

        // Recorded before the adapter check, so onCreate sees the count even when no view exists.
        currentGroupCount=DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaCount();

        if (clAdapter == null)
            return;
        for (int i = 0; i < progList.size(); i++) {
            progList.get(i).release();
        }
        progList.clear();
        DVBApp.app.currentChannelNum =-1;

        Media media;
        for (int i = 0; i < DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaCount(); i++) {
            media = DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaAt(i);
            // In wanLanMode each entry is recreated with its host and port replaced by the peer's;
            // on IP slot 1 the IPv6 address is put in brackets, as URLs need. The title is copied
            // over.
            if(DVBApp.app.wanLanMode){
                Uri uri;
                String host=DVBApp.app.ipIdx==1 ? "["+DVBApp.app.peerIP6+"]" : DVBApp.app.peerIP;
                uri=Uri.parse(DVBApp.replaceUrlHost(media.getUri().toString(),host,DVBApp.app.peerPort));
                Media media2=new Media(DVBApp.app.libVLC, uri);
                media2.setMeta(Media.Meta.Title,media.getMeta(Media.Meta.Title));
                media=media2;
            }
            progList.add(media);
            // Matching uses isSameSatChannel, so a URL that differs outside the programme id, vpid
            // and sid still finds its row.
            if ((isSameSatChannel(media.getUri().toString(),DVBApp.app.currentChannelURL))){
               DVBApp.app.currentChannelNum =i;
            }
        }
        clAdapter.chList=progList;

        // When nothing matched and nothing is playing, the first row becomes current so it can be
        // started below.
        if(DVBApp.app.currentChannelNum ==-1 && progList.size()>0 && !((ActivityDesktop)getActivity()).isPlaying())
            DVBApp.app.currentChannelNum =0;
        // Auto-starts the current row when the player is idle, using the same lock and key
        // handling as a tap.
        if(!((ActivityDesktop)getActivity()).isPlaying() && DVBApp.app.currentChannelNum !=-1){
            DVBApp.app.currentChannelURL=progList.get(DVBApp.app.currentChannelNum).getUri().toString();
            DVBApp.app.currentChannelName=progList.get(DVBApp.app.currentChannelNum).getMeta(Media.Meta.Title);
            Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
            if (((ActivityDesktop) getActivity()).isPlayingSatChannel()) {
                if (isChannelLock(DVBApp.app.currentChannelURL)) {
                    Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
                    if (isChannelLock(DVBApp.app.currentChannelURL)) {
                        if (DVBApp.app.lockKey == null || !DVBApp.app.lockKey.equals(DVBApp.app.boxLockKey)) {
                            DialogPassword df = new DialogPassword();
                            df.setPasswordExitCallback(new DialogPassword.PasswordExitCallback() {
                                @Override
                                public void done() {
                                    ((ActivityDesktop) getActivity()).playChannel(DVBApp.app.currentChannelName,DVBApp.app.currentChannelURL + "&wkey=" + DVBApp.app.deviceKey + "&lkey=" + DVBApp.app.lockKey);
                                    reDrawList(true);
                                }

                                @Override
                                public void cancel() {
                                    revertChannelFocus();
                                }
                            });
                            df.show(getActivity().getSupportFragmentManager(), df.getClass().getSimpleName());
                        }
                        else {
                            ((ActivityDesktop) getActivity()).playChannel(DVBApp.app.currentChannelName,DVBApp.app.currentChannelURL + "&wkey=" + DVBApp.app.deviceKey + "&lkey=" + DVBApp.app.lockKey);
                        }
                    }
                } else {
                    ((ActivityDesktop) getActivity()).playChannel(DVBApp.app.currentChannelName,DVBApp.app.currentChannelURL + "&wkey=" + DVBApp.app.deviceKey);
                }
            } else { //net channel
                ((ActivityDesktop) getActivity()).playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL);
            }
        }

        clAdapter.notifyDataSetInvalidated();
        Log.w(TAG,"updateList currentChannelNum "+DVBApp.app.currentChannelNum);
        if(lvChannel!=null) {
            lvChannel.setSelectionFromTop(DVBApp.app.currentChannelNum, 0);
        }
    }

    /**
     * Lists titles that start with the search text first, then titles that only contain it, each
     * in progList order. Example: searching "ne" over News, One, Net gives News, Net, One. An
     * empty search keeps every entry in the first pass.
     */
    private void filterList(String search){
        // The highlight becomes the current channel's position in the filtered list, or stays -1
        // when it was filtered out.
        DVBApp.app.currentChannelNum =-1;
        List<Media> tmpList=new ArrayList<Media>();
        Log.w(TAG,"current list size "+progList.size());
        for (int i = 0; i < progList.size(); i++) {
            Media media=progList.get(i);
            if(media.getMeta(Media.Meta.Title).toLowerCase().startsWith(search.toLowerCase())) {
                if (media.getUri().toString().equals(DVBApp.app.currentChannelURL))
                    DVBApp.app.currentChannelNum =tmpList.size();
                tmpList.add(media);
            }
        }
        for (int i = 0; i < progList.size(); i++) {
            Media media=progList.get(i);
            String title=media.getMeta(Media.Meta.Title).toLowerCase();
            if(title.contains(search.toLowerCase()) && !title.startsWith(search.toLowerCase())) {
                if (media.getUri().toString().equals(DVBApp.app.currentChannelURL))
                    DVBApp.app.currentChannelNum =tmpList.size();
                tmpList.add(media);
            }
        }
        clAdapter.chList=tmpList;
        Log.w(TAG,"filterList currentChannelNum "+DVBApp.app.currentChannelNum);
        clAdapter.notifyDataSetInvalidated();
        if(lvChannel!=null)
            lvChannel.setSelectionFromTop(DVBApp.app.currentChannelNum, 0);
    }
    /**
     * Lists the .mp4, .ts, .avi and .mkv files directly inside recordPath, titled without the
     * extension after the last dot ("a.b.ts" becomes "a.b"). A missing or unreadable folder gives
     * a null array and an empty list.
     */
    public void updateRecordList() {
        if (clAdapter == null)
            return;
        progList.clear();
        DVBApp.app.currentChannelNum =-1;
        File[] files = new File(DVBApp.app.recordPath).listFiles();
        if (files != null){
            Media media;
            for (File f : files) {
                if (!f.isDirectory()) {
                    String name = f.getName();

                    if (name.endsWith(".mp4") || name.endsWith(".ts") || name.endsWith(".avi") || name.endsWith(".mkv")) {
                        int index = name.lastIndexOf(".");
                        Log.e(TAG, "filename:" + name+f.getAbsolutePath());
                        media = new Media(DVBApp.app.libVLC,
                                f.getAbsolutePath());
                        media.setMeta(Media.Meta.Title, name.substring(0, index));
                        if (media.getUri().toString().equals(DVBApp.app.currentChannelURL))
                            DVBApp.app.currentChannelNum =progList.size();
                        progList.add(media);

                    }
                }
            }
        }
        clAdapter.chList=progList;
        // When nothing is playing the current or first recording is started, like updateList does
        // for channels.
        if(DVBApp.app.currentChannelNum ==-1 && progList.size()>0 && !((ActivityDesktop)getActivity()).isPlaying())
            DVBApp.app.currentChannelNum =0;
        if(!((ActivityDesktop)getActivity()).isPlaying() && DVBApp.app.currentChannelNum !=-1){
            DVBApp.app.currentChannelURL=progList.get(DVBApp.app.currentChannelNum).getUri().toString();
            DVBApp.app.currentChannelName=progList.get(DVBApp.app.currentChannelNum).getMeta(Media.Meta.Title);
            Log.e("playChannel", ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
            ((ActivityDesktop) getActivity()).playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL);
        }
        clAdapter.notifyDataSetInvalidated();

        if(lvChannel!=null)
            lvChannel.setSelectionFromTop(DVBApp.app.currentChannelNum, 0);
        // Records the number of files so onCreate can compare it.
        currentGroupCount=progList.size();
    }

    /**
     * Rebuilds the live or VOD list. Without received list data a message is shown and the current
     * rows stay. Level 0 comes from liveListData, deeper levels from the discovery results of the
     * opened folder.
     */
    public void updateLiveList(){
        if (clAdapter == null)
            return;
        if(DVBApp.app.liveListData==null) {
            DVBApp.app.showMessage(R.string.strGetChannelListFailed);
            return;
        }
        for (int i = 0; i < progList.size(); i++) {
            progList.get(i).release();
        }
        progList.clear();
        DVBApp.app.currentChannelNum =-1;

        if (listLevel==0) {
            ibtnSort.setImageResource(R.drawable.ic_return_disable);
            for (int i = 0; i < DVBApp.app.liveListData.size(); i++) {

                DVBApp.LiveChannelInfo lci = DVBApp.app.liveListData.get(i);
                final Media media;

                // Player 2 entries get a placeholder UDP URI and keep the real URL in meta slot
                // 16, where the click handler and playPos read it back.
                if(lci.player==2){
                    media = new Media(DVBApp.app.libVLC, Uri.parse("udp://@:4000"));
                    media.setMeta(16,lci.url);
                }
                else{
                    media = new Media(DVBApp.app.libVLC, Uri.parse(lci.url));
                }
                media.setMeta(Media.Meta.Title, lci.channel);
                // The player value is saved in meta slot 24 as a decimal string, written with
                // Locale.US so the digits parse back with Integer.parseInt.
                media.setMeta(24,String.format(Locale.US,"%d",lci.player));
                // Current channel is matched against the list URL, which for player 2 entries is
                // the meta-16 URL and not the placeholder.
                if (lci.url.equals(DVBApp.app.currentChannelURL))
                    DVBApp.app.currentChannelNum =i;
                progList.add(media);
            }
        }
        else{
            ibtnSort.setImageResource(R.drawable.ic_return);
            Media media;
            int i=0;
            for (i = 0; i < DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaCount(); i++) {
                media = DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaAt(i);
                progList.add(media);

                if (media.getUri().toString().equals(DVBApp.app.currentChannelURL))
                    DVBApp.app.currentChannelNum =i;
            }
        }
        clAdapter.chList=progList;
        clAdapter.notifyDataSetInvalidated();
        Log.w(TAG,"currentChannelNum "+DVBApp.app.currentChannelNum);
        if(lvChannel!=null) {
            Log.w(TAG, "top " + lvChannel.getTop() + " firstVisible " + lvChannel.getFirstVisiblePosition());
            lvChannel.setSelectionFromTop(DVBApp.app.currentChannelNum, 0);
        }
        currentGroupCount=progList.size();
    }
    /**
     * Rebuilds the xtream list for the current level. Level 0 shows the Live and VOD sections and
     * starts a download for every cached list that is still empty; level 1 shows the categories of
     * the chosen section; level 2 shows the streams of categoryId.
     */
    public void updateXtreamList(String categoryId){
    Log.w(TAG, "DVBApp.app.mbChannelDiscovery.getMediaCount() "+
            DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaCount());
    Log.w(TAG,"listLevel "+listLevel+" "+DVBApp.app.currentChannelNum+" "+DVBApp.app.currentChannelURL);
    if (clAdapter == null)
        return;
    for (int i = 0; i < progList.size(); i++) {
        progList.get(i).release();
    }
    progList.clear();
    DVBApp.app.currentChannelNum =-1;


    if (listLevel==0) {
        String url=xtreamBaseUrl();
        url+="/player_api.php?username="+ DVBApp.app.xtream_name+"&password="+DVBApp.app.xtream_password;

        final Media media = new Media(DVBApp.app.libVLC, Uri.parse(url+"&action=get_live_categories"));
        media.setMeta(Media.Meta.Title,"Live");
        // Player value 3 makes the row show a folder icon in getView.
        media.setMeta(24,String.format(Locale.US,"%d",3));//get group
        progList.add(media);
        final Media mediaVod = new Media(DVBApp.app.libVLC, Uri.parse(url+"&action=get_vod_categories"));
        mediaVod.setMeta(Media.Meta.Title,"VOD");
        mediaVod.setMeta(24,String.format(Locale.US,"%d",3));//get group
        progList.add(mediaVod);
        // Each empty cache gets its own download with a distinct id on XtreamDownload; these run
        // every time level 0 is rebuilt while the caches are empty.
        if(DVBApp.app.xtreamGroup==null || DVBApp.app.xtreamGroup.size()==0) {
            DialogXtreamConfig.XtreamDownload xd=new DialogXtreamConfig.XtreamDownload();
            xd.id=0;
            String urlx = xtreamBaseUrl();
            urlx += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password;

            HttpDownload getxDownload = new HttpDownload(urlx + "&action=get_live_categories", null, null, xd);
            getxDownload.start();
        }
        if(DVBApp.app.xtreamGroupVod==null || DVBApp.app.xtreamGroupVod.size()==0) {
            DialogXtreamConfig.XtreamDownload xd=new DialogXtreamConfig.XtreamDownload();
            xd.id=1;
            String urlx = xtreamBaseUrl();
            urlx += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password;

            HttpDownload getxDownload = new HttpDownload(urlx + "&action=get_vod_categories", null, null, xd);
            getxDownload.start();
        }
        if(DVBApp.app.xtreamChannel==null || DVBApp.app.xtreamChannel.size()==0) {
            DialogXtreamConfig.XtreamDownload xd=new DialogXtreamConfig.XtreamDownload();
            xd.id=3;
            String urlx = xtreamBaseUrl();
            urlx += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password;

            HttpDownload getxDownload = new HttpDownload(urlx + "&action=get_live_streams", null, null, xd);
            getxDownload.start();
        }
        if(DVBApp.app.xtreamChannelVod==null || DVBApp.app.xtreamChannelVod.size()==0) {
            DialogXtreamConfig.XtreamDownload xd=new DialogXtreamConfig.XtreamDownload();
            xd.id=4;
            String urlx = xtreamBaseUrl();
            urlx += "/player_api.php?username=" + DVBApp.app.xtream_name + "&password=" + DVBApp.app.xtream_password;

            HttpDownload getxDownload = new HttpDownload(urlx + "&action=get_vod_streams", null, null, xd);
            getxDownload.start();
        }
    }
    else if (listLevel==1) {
        ibtnSort.setImageResource(R.drawable.ic_return);

        // xtreamGrouopIdx 0 selects the live categories, any other value the VOD ones.
        List<Media> srcList = (DVBApp.app.xtreamGrouopIdx==0 ? DVBApp.app.xtreamGroup : DVBApp.app.xtreamGroupVod);
        for (int i = 0; i < srcList.size(); i++) {

            final Media media = srcList.get(i);
            // Copies are shown because progList entries are released on the next rebuild; this
            // leaves the cached Media untouched.
            final Media mediaCopy = new Media(DVBApp.app.libVLC,  media.getUri());
            mediaCopy.setMeta(Media.Meta.Title, media.getMeta(Media.Meta.Title));
            mediaCopy.setMeta(20, media.getMeta(20));
            mediaCopy.setMeta(24,String.format(Locale.US,"%d",3));//get group
            progList.add(mediaCopy);
        }
    }
    else{
        ibtnSort.setImageResource(R.drawable.ic_return);
        Media media;
        List<Media> srcList = (DVBApp.app.xtreamGrouopIdx==0 ? DVBApp.app.xtreamChannel : DVBApp.app.xtreamChannelVod);
        for (int i = 0; i < srcList.size(); i++) {
            media = srcList.get(i);
            String cid=media.getMeta(20);
            // Only streams whose meta slot 20 equals the chosen category are kept; a null
            // categoryId gives an empty list.
            if(categoryId==null || !categoryId.equals(cid))
                continue;
            final Media mediaCopy = new Media(DVBApp.app.libVLC,  media.getUri());
            mediaCopy.setMeta(Media.Meta.Title, media.getMeta(Media.Meta.Title));

            // The current row is marked only while something is playing.
            if (media.getUri().toString().equals(DVBApp.app.currentChannelURL) && ((ActivityDesktop)getActivity()).isPlaying()){
                DVBApp.app.currentChannelNum =progList.size();
            }
            progList.add(mediaCopy);
        }

    }
    clAdapter.chList=progList;
    clAdapter.notifyDataSetInvalidated();
    Log.w(TAG,"updateXtreamList currentChannelNum "+DVBApp.app.currentChannelNum);
    if(lvChannel!=null) {

        lvChannel.setSelectionFromTop(DVBApp.app.currentChannelNum, 0);
    }
}

    /**
     * Rebuilds the network list: level 0 holds a copy of every known UPnP server, deeper levels
     * hold the discovery results of the folder being browsed.
     */
    public void updateUpnpList(){
        Log.w(TAG,"upnp server  "+DVBApp.app.upnpList.size());

        Log.w(TAG,"listLevel "+listLevel+" "+DVBApp.app.currentChannelNum+" "+DVBApp.app.currentChannelURL);
        if (clAdapter == null)
            return;
        for (int i = 0; i < progList.size(); i++) {
            progList.get(i).release();
        }
        progList.clear();
        DVBApp.app.currentChannelNum =-1;
        if (listLevel==0) {
            ibtnSort.setImageResource(R.drawable.ic_return_disable);
            for (int i = 0; i < DVBApp.app.upnpList.size(); i++) {
                IMedia m2 = DVBApp.app.upnpList.get(i);
                final Media media=new Media(DVBApp.app.libVLC,m2.getUri());
                media.setMeta(Media.Meta.Title, m2.getMeta(Media.Meta.Title));

                progList.add(media);
            }
        }
        else{
            ibtnSort.setImageResource(R.drawable.ic_return);
            Media media;
            int i=0;
            for (i = 0; i < DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaCount(); i++) {
                media = DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].getMediaAt(i);
                progList.add(media);

                if (media.getUri().toString().equals(DVBApp.app.currentChannelURL))
                    DVBApp.app.currentChannelNum =i;
            }
        }
        clAdapter.chList=progList;
        clAdapter.notifyDataSetInvalidated();
        Log.w(TAG,"updateUpnpList currentChannelNum "+DVBApp.app.currentChannelNum);
        if(lvChannel!=null)
            lvChannel.setSelectionFromTop(DVBApp.app.currentChannelNum, 0);
    }
    /**
     * With findFocus set, the first row whose URL equals the current channel URL becomes current;
     * when none matches, the index keeps its old value. The rows are then redrawn.
     */
    public void reDrawList(boolean findFocus){
        if(findFocus){
            for(int i=0;i<clAdapter.chList.size();i++){
                if(clAdapter.chList.get(i).getUri().toString().equals(DVBApp.app.currentChannelURL)){
                    DVBApp.app.currentChannelNum=i;
                    break;
                }
            }
        }

        if(clAdapter!=null)
            clAdapter.notifyDataSetChanged();
    }
    /**
     * Called when the password dialog is cancelled: the tap handler already replaced the current
     * URL, so it is set back to the URL of the row still marked current.
     */
    public void revertChannelFocus(){
        // The channel playing may be missing from the list shown, e.g. after a search filter.
        if (DVBApp.app.currentChannelNum >= 0)
            DVBApp.app.currentChannelURL=clAdapter.chList.get(DVBApp.app.currentChannelNum).getUri().toString();
    }
    /**
     * Adapter over chList; the fragment swaps that reference and then notifies, and a null list
     * counts as zero rows.
     */
    class ChannelListAdapter extends BaseAdapter{
        List<Media> chList;
        @Override
        public int getCount() {
            return (chList==null ? 0 : chList.size());
        }

        @Override
        public Media getItem(int position) {
            return chList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a row: the current one gets a taller title, a red highlight and a selected title,
         * other rows the plain look. It also draws the 1-based index and one status icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder=null;
            // New rows are inflated and their ViewHolder stores itself as the view's tag, so
            // recycled rows skip the lookups.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_channel2, null);
                viewHolder = new ViewHolder(convertView);
            }
            // While paused the row is returned without binding, so a recycled row keeps its old
            // content.
            if(activityPause)
                return convertView;
            viewHolder = (ViewHolder) convertView.getTag();

                final Media media = getItem(position);
                final String url=media.getUri().toString();
                final String player=media.getMeta(24);

                if (DVBApp.app.currentChannelNum == position) {
                    ConstraintSet set=new ConstraintSet();
                    set.clone(viewHolder.titleLayout);
                    set.constrainPercentHeight(R.id.item_channel_text_title,0.98f);
                    set.applyTo(viewHolder.titleLayout);


                    convertView.setBackgroundResource(R.drawable.ic_highlight_red);
                    viewHolder.text_idx.setTextColor(getResources().getColor(R.color.colorHighlightItemText));
                    viewHolder.text_title.setTextColor(getResources().getColor(R.color.colorHighlightItemText));

                    viewHolder.text_title.setSelected(true);
                } else {
                    ConstraintSet set=new ConstraintSet();
                    set.clone(viewHolder.titleLayout);
                    set.constrainPercentHeight(R.id.item_channel_text_title,0.6f);
                    set.applyTo(viewHolder.titleLayout);

                    convertView.setBackgroundResource(R.color.colorTrans);
                    viewHolder.text_idx.setTextColor(getResources().getColor(R.color.colorItemText));
                    viewHolder.text_title.setTextColor(getResources().getColor(R.color.colorItemText));
                    viewHolder.text_title.setSelected(false);
                }

                viewHolder.text_idx.setText(String.format(Locale.US,"%d",position + 1));

                // Runs after the highlight colours, so it sets the index colour of every row, the
                // current one included.
                if(isDcamSupport(url)){
                    if(!DcamIsExpired())
                        viewHolder.text_idx.setTextColor(getResources().getColor(R.color.colorScamText));
                    else
                        viewHolder.text_idx.setTextColor(getResources().getColor(R.color.colorExpiredScamText));
                }
                else {
                    viewHolder.text_idx.setTextColor(getResources().getColor(R.color.colorItemText));
                }
                // One icon per row, first match wins: timer, lock=1, a fav value other than 0,
                // vpid=0, ca=1 or an rtsp title containing ". $", then player 3 or upnp as folder;
                // otherwise no icon.
                if(DVBBroadcastReceiver.haveTimeConfigByUrl(url)) {
                    viewHolder.image_fav.setImageResource(R.drawable.ic_clock_on);
                }
                else if(url.contains("lock=1")) {
                    viewHolder.image_fav.setImageResource(R.drawable.ic_lock);
                }
                else if(url.contains("fav=") && !url.contains("fav=0")) {
                    viewHolder.image_fav.setImageResource(R.drawable.ic_fav);
                }
                else if(url.contains("vpid=0")) {
                    viewHolder.image_fav.setImageResource(R.drawable.ic_radio);
                }
                else if(url.contains("ca=1") || (url.startsWith("rtsp") && media.getMeta(Media.Meta.Title).contains(". $"))) {
                    viewHolder.image_fav.setImageResource(R.drawable.ic_scramble_yellow_24dp);
                }
                else if("3".equals(player) || url.startsWith("upnp")){
                    viewHolder.image_fav.setImageResource(R.drawable.ic_dir);
                }
                else{
                    viewHolder.image_fav.setImageDrawable(null);
                }
                // rtsp titles drop their leading numbering: "12. $Sport" shows "Sport", and "12.
                // Sport" also shows "Sport".
                if(url.startsWith("rtsp")){
                    String name=media.getMeta(Media.Meta.Title);
                    int idx=name.indexOf(". $");


                    if(idx!=-1)
                        idx+=3;
                    else
                        idx=name.indexOf(". ")+2;
                    name=name.substring(idx);

                    viewHolder.text_title.setText(name);
                }
                else
                    viewHolder.text_title.setText(media.getMeta(Media.Meta.Title));
            return convertView;
        }

        /**
         * Holds the row's views, found once per inflated row.
         */
        class ViewHolder {
            TextView text_idx;
            TextView text_title;
            ImageView image_fav;
            ConstraintLayout titleLayout;
            ViewHolder(View view) {
                text_idx = view.findViewById(R.id.item_channel_text_idx);
                text_title = view.findViewById(R.id.item_channel_text_title);
                image_fav = view.findViewById(R.id.item_channel_image_fav);
                titleLayout = view.findViewById(R.id.CLChannelItem);
                view.setTag(this);
            }
        }

    }

    /**
     * Reads freq, longitude and sid from the URL (each "0" when absent) and asks the scam object
     * whether it supports that channel. Example: freq=11778&longitude=130&sid=5 asks with (130,
     * 11778, 5). A value that does not parse as an integer returns false.
     */
    boolean isDcamSupport(String url){
        int idx=url.indexOf("freq=");
        String freq="0";
        if(idx!=-1){
            String d=url.substring(idx+5);
            idx=d.indexOf("&");
            if(idx!=-1){
                d=d.substring(0,idx);
            }
            freq=d;
        }
        String longitude="0";
        idx=url.indexOf("longitude=");
        if(idx!=-1){
            String d=url.substring(idx+10);
            idx=d.indexOf("&");
            if(idx!=-1){
                d=d.substring(0,idx);
            }
            longitude=d;
        }
        String sid="0";
        idx=url.indexOf("sid=");
        if(idx!=-1){
            String d=url.substring(idx+4);
            idx=d.indexOf("&");
            if(idx!=-1){
                d=d.substring(0,idx);
            }
            sid=d;
        }

        try {
            return DVBApp.app.scam.isSupportScamChannle(Integer.parseInt(longitude),Integer.parseInt(freq), Integer.parseInt(sid));
        }
        catch (Exception e){
            return false;
        }
    }
    /**
     * A channel counts as locked when its URL contains lock=1 anywhere.
     */
    static boolean isChannelLock(String url){
        return url.contains("lock=1");
    }
    /**
     * Treats a null or empty status as expired.
     */
    boolean DcamIsExpired(){
        Log.e(TAG,"dcamStatus "+DVBApp.app.dcamStatus);
        if(DVBApp.app.dcamStatus==null || DVBApp.app.dcamStatus.length()==0)
            return true;
        else
            return false;
    }

    /**
     * The group predicates return false while the adapter is not built or the index lies past its
     * end, and otherwise compare with the computed custom position.
     */
    boolean isRecordGroup(){
        if(groupAdapter==null)
            return false;
        if(groupIdx>=groupAdapter.getCount())
            return false;
        return groupIdx==(groupAdapter.getCount()-customGroupCnt+GROUP_RECORD);
    }
    boolean isLiveGroup(){
        if(groupAdapter==null)
            return false;
        if(groupIdx>=groupAdapter.getCount())
            return false;
        return groupIdx==(groupAdapter.getCount()-customGroupCnt+GROUP_LIVE);
    }

    boolean isVodGroup(){
        if(groupAdapter==null)
            return false;
        if(groupIdx>=groupAdapter.getCount())
            return false;
        return groupIdx==(groupAdapter.getCount()-customGroupCnt+GROUP_VOD);
    }
    boolean isXtreamGroup(){
        if(groupAdapter==null)
            return false;
        if(groupIdx>=groupAdapter.getCount())
            return false;
        return groupIdx==(groupAdapter.getCount()-customGroupCnt+GROUP_XTREAM);
    }
    boolean isLocalNetGroup(){
        if(groupAdapter==null)
            return false;
        if(groupIdx>=groupAdapter.getCount())
            return false;
        return groupIdx==(groupAdapter.getCount()-customGroupCnt+GROUP_NET);
    }
    /**
     * True when the adapter is not built or the index lies before the first custom entry, the
     * no-group placeholder included.
     */
    boolean isSatGroup(){
        if(groupAdapter==null)
            return true;
        if(groupIdx<(groupAdapter.getCount()-customGroupCnt))
            return true;

        return false;
    }
    /**
     * True when the adapter is not built or the placeholder position is selected while no groups
     * exist.
     */
    boolean isGroupNull(){
        return groupAdapter==null ||(groupIdx==0 && DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].size()==0);
    }
    /**
     * When either URL has no programme id, the two URLs must be equal; otherwise the programme
     * ids, vpid and sid must all match, and a missing vpid or sid fails the match.
     */
    private boolean isSameSatChannel(String u1, String u2){
        long p1=DialogMediaTrack.findProgId(u1);
        long p2=DialogMediaTrack.findProgId(u2);
        if(p1==-1 || p2==-1)
            return u1.equals(u2);

        String v1=urlGetParam(u1,"vpid");
        String v2=urlGetParam(u2,"vpid");
        String s1=urlGetParam(u1,"sid");
        String s2=urlGetParam(u2,"sid");
        return (p1==p2 && p1!=-1 && v1!=null && v1.equals(v2) && s1!=null && s1.equals(s2));
    }
    static public boolean isSatChannel(String url){
        return url!=null && url.startsWith("http://") && url.contains("freq")&& url.contains("sr")&& url.contains("pids");
    }
    /**
     * Counts the rows shown, which after a search is the filtered count.
     */
    public int getCurrentGroupCount(){
        if(clAdapter==null || clAdapter.chList==null||clAdapter.chList.size()==0)
            return 0;
        return clAdapter.chList.size();
    }
    /**
     * Plays the entry at pos in the shown list, wrapping around: -1 becomes the last row and a
     * position equal to the count becomes 0.
     */
    public void playPos(ActivityDesktop activity, int pos){

        if(clAdapter==null || clAdapter.chList==null||clAdapter.chList.size()==0)
            return;
        if(pos<0)
            pos=clAdapter.chList.size()-1;
        else if(pos>=clAdapter.chList.size())
            pos=0;
        Media media=clAdapter.chList.get(pos);

        if(DVBApp.app.recordFlag){
            DialogCommom df=new DialogCommom();
            df.setDialogInfo(activity.getString(R.string.strPrompt),activity.getString(R.string.strRecordingTips),activity.getString(R.string.strOk),null,null);
            df.show(activity.getSupportFragmentManager(),df.getClass().getSimpleName());
            return;
        }
        // Past the discovered groups plus one, only entries whose player value is 1 are played.
        // Example: with 3 discovered groups groupIdx 5 and above are limited.
        if(groupIdx>(DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].size()+1)){
            String player=media.getMeta(24);
            if(player==null || Integer.parseInt(player)!=1){
                return;
            }

        }
        Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber());
        final Uri uri=media.getUri();
        Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber()+""+uri.toString());

        DVBApp.app.currentChannelName=media.getMeta(Media.Meta.Title);
        DVBApp.app.currentChannelURL=uri.toString();
        Log.e(TAG, DVBApp.app.currentChannelName+" "+DVBApp.app.currentChannelURL);
        // For a locked channel without a matching key, success of the password dialog first finds
        // the row by URL, then posts WM_PLAY_CHANNEL with that row plus one in arg1 and 1 in arg2
        // to desktopMsgHandler; cancelling does nothing.
        if (ActivityDesktop.isSatChannel(DVBApp.app.currentChannelURL)) {
            if (isChannelLock(DVBApp.app.currentChannelURL)) {
                Log.e(TAG, ""+ Thread.currentThread().getStackTrace()[2].getMethodName()+" line "+Thread.currentThread().getStackTrace()[2].getLineNumber()+""+uri.toString());
                if (DVBApp.app.lockKey == null || !DVBApp.app.lockKey.equals(DVBApp.app.boxLockKey)) {
                    DialogPassword df = new DialogPassword();
                    df.setPasswordExitCallback(new DialogPassword.PasswordExitCallback() {
                        @Override
                        public void done() {
                            reDrawList(true);
                            Message msg=new Message();
                            msg.what= DVBApp.WM_PLAY_CHANNEL;
                            msg.arg1=DVBApp.app.currentChannelNum+1;
                            msg.arg2=1;
                            DVBApp.app.desktopMsgHandler.sendMessage(msg);
                        }

                        @Override
                        public void cancel() {

                        }
                    });
                    df.show(activity.getSupportFragmentManager(), df.getClass().getSimpleName());
                    return;
                } else {
                    activity.playChannel(DVBApp.app.currentChannelName,DVBApp.app.currentChannelURL + "&wkey=" + DVBApp.app.deviceKey + "&lkey=" + DVBApp.app.lockKey);
                }
            } else {
                activity.playChannel(DVBApp.app.currentChannelName,DVBApp.app.currentChannelURL + "&wkey=" + DVBApp.app.deviceKey);
            }
        } else { //net channel
            // Same player mapping as a tap (2 plays the meta-16 URL as 3, 1 becomes 0), but
            // players 3 and 99 get no folder handling here.
            int iPlayer=0;
            String sPlayer=media.getMeta(24);
            if(sPlayer!=null)
                iPlayer=Integer.parseInt(sPlayer);
            if(iPlayer==2){
                iPlayer=3;
                DVBApp.app.currentChannelURL=media.getMeta(16);
                if(DVBApp.app.currentChannelURL==null)
                    DVBApp.app.currentChannelURL="0";
            }
            else if(iPlayer==1)
                iPlayer=0;
            activity.playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL, iPlayer);
        }

        // Marks the started row as current and clears liveFlag with a toast, as the tap handler
        // does.
        DVBApp.app.currentChannelNum =pos;
        Log.w(TAG,"liveFlag "+DVBApp.app.liveFlag);
        if(DVBApp.app.liveFlag) {
            Log.w(TAG,"live stoped 2");
            Toast.makeText(activity.getApplicationContext(), R.string.strLiveStoped,Toast.LENGTH_LONG).show();
            DVBApp.app.liveFlag=false;
        }
    }

    /**
     * Timer and task that refresh the live list; both are null while no refresh is scheduled.
     */
    private Timer timer_update_list=null;
    private TimerTask task_update_list=null;
    /**
     * Schedules a refresh every 60 seconds after a first 60-second delay, requesting the live list
     * only while at level 0. A second call while a timer exists does nothing. The task runs on the
     * Timer's own thread.
     */
    void startTimerUpdateList(){
        try {
            if(timer_update_list!=null){
                Log.e(TAG,"timer_update_list!=null");
                return;
            }
            timer_update_list=new Timer();
            task_update_list=new TimerTask(){
                @Override
                public void run(){
                    if(listLevel==0) {
                        DVBApp.app.requestLiveList(0);
                    }
                }
            };
            timer_update_list.schedule(task_update_list,60*1000, 60*1000);
        }
        catch (IllegalStateException e){
            Log.e(TAG,"timer error");
        }

    }

    /**
     * Cancels and drops both objects; a cancelled Timer cannot be scheduled again, so
     * startTimerUpdateList creates a new one.
     */
    void stopTimerUpdateList(){
        Log.e(TAG,"stopGetSignal");
        if (timer_update_list != null) {
            timer_update_list.cancel();
            timer_update_list=null;
        }
        if(task_update_list!=null) {
            task_update_list.cancel();
            task_update_list = null;
        }
    }
    /**
     * True for the group spinner, channel list, search button and sort button ids.
     */
    public boolean isFragmentFocused(int id) {
        if(id==R.id.idMainGroup || id==R.id.idMainChannel ||id==R.id.idBtnChannelSearch || id==R.id.idBtnChannelSort)
            return true;
        return false;
    }
}
