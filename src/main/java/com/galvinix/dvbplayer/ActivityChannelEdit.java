/*
 * Loads the box's program list over HTTP and lets the user edit it, with a channel list filtered
 * by satellite group (or a local recordings list) beside a favourite-group list. A download
 * handled in msgHandler fills progData, satData and favData through parseProgList, rebuilds both
 * spinners and hands filtered lists to the two ProgListAdapter instances. Edits are done on the
 * shared ProgInfo objects in place and sent to the box as SatMsg byte packets. These include
 * favourite adds and removals, deletions, renames, sorts and the edit dialog. Rename and sort show
 * a wait dialog and start a polling timer, and a reply with a zero status byte stops it and
 * downloads the list again.
 */
package com.galvinix.dvbplayer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChannelEdit extends ActivityBase {
    private final String TAG = this.getClass().getSimpleName();

    private Spinner spChGroup = null;
    private Spinner spFavGroup = null;
    private Spinner spSort = null;
    private ListView lvChannel = null;
    private ListView lvFavorite = null;
    private ImageButton ibtnDelete = null;
    private CheckBox cbProgSelectAll = null;
    private CheckBox cbFavSelectAll = null;
    /**
     * Initial empty lists for the two adapters; updateListData replaces them once real data
     * arrives, so later code reads progListData rather than these fields.
     */
    public List<ProgInfo> channelListData = new ArrayList<>();
    public List<ProgInfo> favoriteListData = new ArrayList<>();
    private ProgListAdapter chProgAdapter = null;
    private ProgListAdapter favProgAdapter = null;
    private SimpleAdapter chGroupAdapter = null;
    private SimpleAdapter favAdapter = null;
    /**
     * Toggled by the delete button; while true, rows show their select checkbox and item clicks on
     * TV toggle it instead of adding favourites.
     */
    private boolean isDelMode = false;
    /**
     * Kept in step with selectProgData: each selected channel's id goes here and its object goes
     * there, and both are cleared together after a delete is applied.
     */
    private List<Long> selectProgIdList = new ArrayList<>();
    private List<Long> selectFavIdList = new ArrayList<>();
    List<ProgInfo> selectProgData = new ArrayList<>();
    List<ProgInfo> selectFavData = new ArrayList<>();
    /**
     * Filled only by parseProgList from the downloaded list; adapter lists are built from
     * progData, and for satellite id 0 the adapter shares this very list.
     */
    List<ProgInfo> progData = new ArrayList<>();
    List<GroupInfo> satData = new ArrayList<>();
    List<GroupInfo> favData = new ArrayList<>();
    /**
     * Wait dialog for rename and sort; the handler dismisses it when the box reports the operation
     * finished.
     */
    DialogCommom wait_dialog;

    /**
     * One program from the box's list, or one recording file when built by updateRecordList; the
     * same object can sit in progData, a filtered list and the favourite list at once.
     */
    public class ProgInfo {
        public long id;
        public String name;
        int vpid;
        int apid;
        int ppid;
        /**
         * Favourite membership bitmask where group id n uses bit n-1; for example fav 5 (binary
         * 101) puts the program in groups 1 and 3.
         */
        long fav;
        long pos;
        long satid;
        boolean scramble;
        boolean lock;
        boolean hide;
        boolean cam;
        boolean selected;
    }

    public class GroupInfo {
        public long id;
        public String name;
    }

    /**
     * Backs both list views; layout_id tells which selection lists a row checkbox updates and
     * which optional row views exist.
     */
    class ProgListAdapter extends BaseAdapter {
        List<ProgInfo> progListData;
        private int layout_id = 0;

        ProgListAdapter(List<ProgInfo> itemlist, int layout) {
            progListData = itemlist;
            layout_id = layout;
        }

        /**
         * Passing the list already shown only redraws it, while a different list is swapped in and
         * the view invalidated so cached rows are not reused against the old data.
         */
        void updateListData(List<ProgInfo> itemlist) {
            if (progListData == itemlist) {
                this.notifyDataSetChanged();
            }
            else {
                progListData = itemlist;
                this.notifyDataSetInvalidated();
            }
        }

        @Override
        public int getCount() {
            return progListData.size();
        }

        @Override
        public ProgInfo getItem(int position) {
            return progListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, not program ids; code that needs the program id reads it from
            // getItem.
            return position;
        }

        /**
         * Caches the row's child views in the row's tag; image_fav and ibtn_fav_add are looked up
         * in every layout but are null where the layout lacks them, hence the null checks in
         * getView.
         */
        class ViewHolder {
            ViewHolder(View view) {
                text_idx = view.findViewById(R.id.item_channel_text_idx);
                text_title = view.findViewById(R.id.item_channel_text_title);
                image_scramble = view.findViewById(R.id.item_channel_image_scramble);
                cb_del = view.findViewById(R.id.item_channel_select);
                image_fav = view.findViewById(R.id.item_channel_image_fav);
                ibtn_fav_add = view.findViewById(R.id.item_channel_add_fav);
                view.setTag(this);
            }
            TextView text_idx;
            TextView text_title;
            ImageView image_scramble;
            CheckBox cb_del;
            ImageView image_fav;
            ImageButton ibtn_fav_add;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled, so every per-item property below must be set on both branches or
            // a reused row keeps the previous item's look.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), layout_id, null);
                Log.w(TAG, "layout_id " + layout_id + " convertview " + convertView);
                holder = new ViewHolder(convertView);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            ProgInfo item = getItem(position);
            // Numbers rows from one with four digits, so position 0 shows "0001" and position 122
            // shows "0123".
            holder.text_idx.setText(String.format(Locale.US, "%04d", position + 1));
            Log.w(TAG, item.name);
            // Only one status icon fits, chosen in order hidden, locked, radio (no video PID),
            // scrambled; a hidden scrambled program shows only the hide icon.
            if (item.hide) {
                holder.image_scramble.setImageResource(R.drawable.ic_hide);
            }
            else if (item.lock) {
                holder.image_scramble.setImageResource(R.drawable.ic_lock);
            }
            else if (item.vpid == 0) {
                holder.image_scramble.setImageResource(R.drawable.ic_radio);
            }
            else if (item.scramble) {
                holder.image_scramble.setImageResource(R.drawable.ic_scramble_yellow_24dp);
            }
            else {
                holder.image_scramble.setImageDrawable(null);
            }
            // CAM programs are marked by a blue index; the else branch restores the normal color
            // on recycled rows.
            if (item.cam) {
                holder.text_idx.setTextColor(Color.BLUE);
            }
            else {
                holder.text_idx.setTextColor(getResources().getColor(R.color.colorItemText));
            }
            // The recordings entry is always the last spinner item, so this position test tells
            // recordings from programs.
            if (spChGroup.getSelectedItemPosition() == chGroupAdapter.getCount() - 1) { // record list
                // Shows only the file name, with .mp4 or .ts stripped; "/rec/news.ts" shows
                // "news", while .avi and .mkv names keep their extension.
                String[] fn = item.name.split(File.separator);
                String title = fn[fn.length - 1];
                if (title.endsWith(".mp4")) {
                    title = title.substring(0, title.length() - 4);
                }
                else if (title.endsWith(".ts")) {
                    title = title.substring(0, title.length() - 3);
                }
                holder.text_title.setText(title);
                holder.image_scramble.setImageDrawable(null);
            }
            else {
                holder.text_title.setText(item.name);
            }
            // The listener is removed before setChecked so restoring a recycled row's state does
            // not fire the old listener and change the selection of another item.
            holder.cb_del.setTag(position);
            holder.cb_del.setOnCheckedChangeListener(null);
            if (isDelMode) {
                holder.cb_del.setVisibility(View.VISIBLE);
                Log.w(TAG, "pos " + position + " select " + item.selected);
                holder.cb_del.setChecked(item.selected);
            }
            else {
                holder.cb_del.setVisibility(View.INVISIBLE);
            }
            // Reads the row position from the tag at click time, so one listener shape serves
            // whichever item the recycled row now holds.
            holder.cb_del.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.w(TAG, buttonView.getContentDescription() + " " + isChecked + " tag " + buttonView.getTag());
                    int pos = (Integer) buttonView.getTag();
                    ProgInfo item = getItem(pos);
                    item.selected = isChecked;
                    // update select id list
                    if (layout_id == R.layout.item_edit_prog)
                        udateProgSelectIdList(item, isChecked);
                    else
                        udateFavSelectIdList(item, isChecked);
                }
            });
            // Any set favourite bit shows the favourite icon, whichever group it belongs to.
            if (holder.image_fav != null) {
                if (item.fav != 0) {
                    holder.image_fav.setImageResource(R.drawable.ic_fav);
                }
                else {
                    holder.image_fav.setImageDrawable(null);
                }
            }
            if (holder.ibtn_fav_add != null) {
                // Recordings are files and cannot join a favourite group, so the add button is
                // hidden for them.
                if (spChGroup.getSelectedItemPosition() == chGroupAdapter.getCount() - 1) { // record list
                    holder.ibtn_fav_add.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.ibtn_fav_add.setVisibility(View.VISIBLE);
                    // Keeps the button from taking focus, which would otherwise stop the row
                    // itself from getting item clicks and key focus.
                    holder.ibtn_fav_add.setFocusable(false);
                    holder.ibtn_fav_add.setImageResource(R.drawable.ic_fav_add);
                    holder.ibtn_fav_add.setTag(position);
                    holder.ibtn_fav_add.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.w(TAG, "pos " + v.getTag());
                            ProgInfo item = chProgAdapter.getItem((Integer) v.getTag());
                            // With no favourite group loaded there is no group to add to.
                            if (spFavGroup.getSelectedItemPosition() < 0 || spFavGroup.getSelectedItemPosition() >= favData.size()) return;
                            GroupInfo curr_fav = favData.get(spFavGroup.getSelectedItemPosition());
                            // Tests the current group's bit; for group id 3 the shift is 2, so fav
                            // 4 (binary 100) counts as already added.
                            if (((item.fav >> (curr_fav.id - 1)) & 1) != 0) { // avoid duplicated add
                                Toast.makeText(getApplicationContext(), getString(R.string.strDupAdd), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Sets the bit, appends the same object to the shown favourite list
                            // and sends the updated record to the box; both lists are redrawn
                            // because the heart icon changes too.
                            item.fav |= (1 << (curr_fav.id - 1));
                            favProgAdapter.progListData.add(item);
                            chProgAdapter.notifyDataSetChanged();
                            favProgAdapter.notifyDataSetChanged();
                            syncProgInfoToBox(item);
                        }
                    });
                }
            }
            return convertView;
        }
    }

    /**
     * Polling timer for rename and sort completion; created by startCountTimeout and released by
     * stopCountTimeout.
     */
    private Timer timerCount;
    private TimerTask taskCount;

    /**
     * Runs on the main thread, handling the finished list download and the box's rename/sort
     * status replies.
     */
    private Handler msgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == DVBApp.WM_HTTP_DOWNLOAD_FINISH) {
                parseProgList((byte[]) msg.obj);
                spChGroup.setSelection(0);
                // Satellite names come first and the recordings entry last, so the recordings
                // index always equals satData.size(); favourite names have no such extra entry.
                String[] satname = new String[satData.size() + 1];
                for (int i = 0; i < satData.size(); i ++) {
                    satname[i] = satData.get(i).name;
                }
                satname[satData.size()] = getString(R.string.strRecord);
                String[] favname = new String[favData.size()];
                for (int i = 0; i < favData.size(); i ++) {
                    favname[i] = favData.get(i).name;
                }
                chGroupAdapter = SpinnerAdapterHelper.getSimpleAdapter(getApplicationContext(), satname, R.layout.item_ch_edt_group);
                spChGroup.setAdapter(chGroupAdapter);
                chGroupAdapter.notifyDataSetChanged();
                favAdapter = SpinnerAdapterHelper.getSimpleAdapter(getApplicationContext(), favname, R.layout.item_ch_edt_group);
                spFavGroup.setAdapter(favAdapter);
                favAdapter.notifyDataSetChanged();
                int idx = spChGroup.getSelectedItemPosition();
                // Idx is -1 when nothing is selected; otherwise the channel list shows either
                // recordings or the full unfiltered program list.
                if (idx != -1 && idx == chGroupAdapter.getCount() -1) { // record list
                    chProgAdapter.updateListData(updateRecordList());
                }
                else
                    chProgAdapter.updateListData(progData);
                // With no favourite groups the favourite list keeps its previous contents.
                if (favData.size() > 0) {
                    favProgAdapter.updateListData(filterProgByFavId(favData.get(0).id));
                }
                // On TV the focus goes to the channel list when it has programs, otherwise to the
                // group spinner so the remote still has a target.
                if (DVBApp.app.isTV) {
                    if (progData.size() > 0)
                        lvChannel.requestFocus();
                    else
                        spChGroup.requestFocus();
                }
            }
            else if (msg.what == DVBApp.WM_SAT_MESSAGE) {
                SatMsg satmsg = (SatMsg) msg.obj;
                if (satmsg.cmd == SatMsg.MSG_NET_RENAME_PROGS) {
                    // A nonzero first status byte means the box is not finished yet; the timer
                    // keeps polling until a zero arrives.
                    if (satmsg.data == null || satmsg.data[0] != 0) return false;
                    stopCountTimeout();
                    // Downloads the whole list again so renamed or sorted programs replace the
                    // stale objects.
                    new HttpDownload(0,
                            "http://" + DVBApp.app.peerIP + ":" + DVBApp.app.peerPort + "/proglist&satid=0&fav=0&sort=0",
                            null, null, DVBApp.app.stbSN, false, msgHandler).start();
                    // The dialog may never have been shown or may already be gone, so any
                    // exception from dismiss is swallowed.
                    try {
                        wait_dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Returning false leaves the message unconsumed by the callback, letting the Handler's
            // own handleMessage also run.
            return false;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the box to rebuild its M3U list, schedules local rediscovery a second later, stops any
     * polling and, on model type 2, undoes the UI lock taken in onCreate.
     */
    @Override
    public void onBackPressed() {
        SatMsg satmsg = new SatMsg(SatMsg.MSG_UPDATE_M3U_LIST);
        DVBApp.app.satMsgManager.postMsg(0, satmsg);
        updateM3UlistLater();
        stopCountTimeout();
        if (DVBApp.app.modelType == 2)
            DVBApp.app.boxExecShell( "ui_unlock");
        super.onBackPressed();
    }

    /**
     * Builds placeholder spinners and empty lists, wires all controls, then starts the list
     * download whose result msgHandler applies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_edit);
        spChGroup = findViewById(R.id.idEditChGroup);
        // Until the download finishes the channel spinner holds only the recordings entry, so the
        // channel list can show local recordings before the box answers.
        String[] satname = new String[1];
        satname[0] = getString(R.string.strRecord);
        chGroupAdapter = SpinnerAdapterHelper.getSimpleAdapter(this, satname, R.layout.item_ch_edt_group);
        spChGroup.setAdapter(chGroupAdapter);
        spChGroup.setSelection(0);
        spChGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Positions past the satellite groups can only be the recordings entry; satellite
                // id 0 makes filterProgBySatId return progData itself.
                if (pos >= satData.size()) {
                    if (pos == chGroupAdapter.getCount() -1) { // record list
                        chProgAdapter.updateListData(updateRecordList());
                    }
                    return;
                }
                GroupInfo curr_sat = satData.get(pos);
                chProgAdapter.updateListData(filterProgBySatId(curr_sat.id));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spFavGroup = findViewById(R.id.idEditFavGroup);
        // Placeholder "none" entry; favData is still empty, so the selection listener below
        // ignores it.
        String[] favname = new String[1];
        favname[0] = getString(R.string.strNone);
        favAdapter = SpinnerAdapterHelper.getSimpleAdapter(this, favname, R.layout.item_ch_edt_group);
        spFavGroup.setAdapter(favAdapter);
        spFavGroup.setSelection(0);
        spFavGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Guards the placeholder entry and any position past the loaded groups.
                if (pos >= favData.size())
                    return;
                GroupInfo curr_fav = favData.get(pos);
                favProgAdapter.updateListData(filterProgByFavId(curr_fav.id));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        lvChannel = findViewById(R.id.idEditChannel);
        chProgAdapter = new ProgListAdapter(channelListData, R.layout.item_edit_prog);
        lvChannel.setAdapter(chProgAdapter);
        // Item clicks act only on TV; touch devices use the row's add button and checkbox instead.
        lvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!DVBApp.app.isTV) return;
                ProgInfo pi = chProgAdapter.getItem(position);
                if (isDelMode) {
                    // Clicking the checkbox runs its change listener, so the selection lists
                    // update as with a touch.
                    CheckBox del = view.findViewById(R.id.item_channel_select);
                    del.performClick();
                }
                else {
                    // Recordings are files, not programs, so they are not added to favourites; nor
                    // is anything while no favourite group is loaded.
                    if (spChGroup.getSelectedItemPosition() == chGroupAdapter.getCount() -1) return; // record list
                    if (spFavGroup.getSelectedItemPosition() < 0 || spFavGroup.getSelectedItemPosition() >= favData.size()) return;
                    GroupInfo curr_fav = favData.get(spFavGroup.getSelectedItemPosition());
                    if (((pi.fav >> (curr_fav.id - 1)) & 1) != 0) { // avoid duplicated add
                        Toast.makeText(getApplicationContext(), getString(R.string.strDupAdd), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    pi.fav |= (1 << (curr_fav.id - 1));
                    favProgAdapter.progListData.add(pi);
                    chProgAdapter.notifyDataSetChanged();
                    favProgAdapter.notifyDataSetChanged();
                    syncProgInfoToBox(pi);
                }
            }
        });
        // Long press opens the edit dialog for programs; for recordings it is consumed with no
        // action.
        lvChannel.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (spChGroup.getSelectedItemPosition() == spChGroup.getCount() -1) { // record list
                    return true;
                }
                openDialogProgEdit(position);
                return true;
            }
        });

        lvFavorite = findViewById(R.id.idEditFavorite);
        favProgAdapter = new ProgListAdapter(favoriteListData, R.layout.item_edit_fav);
        lvFavorite.setAdapter(favProgAdapter);
        lvFavorite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!DVBApp.app.isTV) return;
                if (isDelMode) {
                    CheckBox del = view.findViewById(R.id.item_channel_select);
                    del.performClick();
                }
            }
        });
        // Consumed so a long press on a favourite row does nothing.
        lvFavorite.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });

        cbProgSelectAll = findViewById(R.id.idEditChSelectAll);
        // Rebuilds the program selection from the items the adapter shows now; unchecking clears
        // the lists and each item's flag.
        cbProgSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectProgIdList.clear();
                selectProgData.clear();
                if (isChecked) {
                    for (int i = 0; i < chProgAdapter.getCount(); i++) {
                        ProgInfo pi = chProgAdapter.getItem(i);
                        pi.selected = true;
                        selectProgIdList.add(pi.id);
                        selectProgData.add(pi);
                    }
                }
                else {
                    for (int i = 0; i < chProgAdapter.getCount(); i++) {
                        ProgInfo pi = chProgAdapter.getItem(i);
                        pi.selected = false;
                    }
                }
                chProgAdapter.notifyDataSetChanged();
            }
        });
        cbFavSelectAll = findViewById(R.id.idEditFavSelectAll);
        // Same as the program select-all, applied to the favourite list and its selection lists.
        cbFavSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectFavIdList.clear();
                selectFavData.clear();
                if (isChecked) {
                    for (int i = 0; i < favProgAdapter.getCount(); i++) {
                        ProgInfo pi = favProgAdapter.getItem(i);
                        pi.selected = true;
                        selectFavIdList.add(pi.id);
                        selectFavData.add(pi);
                    }
                }
                else {
                    for (int i = 0; i < favProgAdapter.getCount(); i++) {
                        ProgInfo pi = favProgAdapter.getItem(i);
                        pi.selected = false;
                    }
                }
                favProgAdapter.notifyDataSetChanged();
            }
        });
        ibtnDelete = findViewById(R.id.ibtnDelete);
        // The first press enters delete mode; the second applies the selections and leaves it.
        ibtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDelMode = !isDelMode;
                if (isDelMode) {
                    ibtnDelete.setImageResource(R.drawable.ic_done_green_24dp);
                    cbProgSelectAll.setVisibility(View.VISIBLE);
                    cbFavSelectAll.setVisibility(View.VISIBLE);
                }
                else {
                    // Selected favourites are only taken out of the current group by clearing its
                    // bit and syncing; the programs stay on the box and in progData.
                    for (int i = 0; i < selectFavData.size(); i++) { // just clear favorite flag
                        ProgInfo hfav = selectFavData.get(i);
                        GroupInfo curr_fav = favData.get(spFavGroup.getSelectedItemPosition());
                        hfav.fav = hfav.fav & (~(1 << (curr_fav.id - 1)));
                        hfav.selected = false;
                        syncProgInfoToBox(hfav);
                        favProgAdapter.progListData.remove(selectFavData.get(i));
                        chProgAdapter.notifyDataSetChanged();
                        favProgAdapter.notifyDataSetChanged();
                    }
                    // Recordings are deleted as files while programs are deleted on the box; this
                    // must run before the recordings list is rebuilt, because deleteRecordById
                    // maps ids to positions in the list still shown.
                    if (spChGroup.getSelectedItemPosition() == chGroupAdapter.getCount() -1) { // record list
                        deleteRecordById(selectProgIdList);
                    }
                    else {
                        deleteProgById(selectProgIdList);
                    }
                    ibtnDelete.setImageResource(R.drawable.ic_delete);
                    // The recordings list is read again from disk; program deletions are mirrored
                    // locally without a new download.
                    if (spChGroup.getSelectedItemPosition() == chGroupAdapter.getCount() -1) // record list
                        chProgAdapter.updateListData(updateRecordList());
                    else
                        for (int i = 0; i < selectProgData.size(); i++) { // just remove visible items
                            // The selected items are removed from the list the adapter shows, and
                            // from progData when that list is a satellite's filtered copy.
                            chProgAdapter.progListData.remove(selectProgData.get(i));
                            progData.remove(selectProgData.get(i));
                        }
                    // Selections are cleared and the favourite list refiltered from progData, so
                    // removed programs also drop out of it.
                    selectProgIdList.clear();
                    selectProgData.clear();
                    selectFavIdList.clear();
                    selectFavData.clear();
                    if (spFavGroup.getSelectedItemPosition() != -1 && spFavGroup.getSelectedItemPosition() < favData.size())
                        favProgAdapter.updateListData(filterProgByFavId(favData.get(spFavGroup.getSelectedItemPosition()).id));
                    cbProgSelectAll.setChecked(false);
                    cbFavSelectAll.setChecked(false);
                    cbProgSelectAll.setVisibility(View.INVISIBLE);
                    cbFavSelectAll.setVisibility(View.INVISIBLE);
                }
                chProgAdapter.notifyDataSetChanged();
                favProgAdapter.notifyDataSetChanged();
            }
        });
        // Sends the rename request, shows the wait dialog and starts polling; the handler closes
        // the dialog when the box reports completion.
        ImageButton ibtnRename = findViewById(R.id.ibtnRename);
        ibtnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                netRenamePrograms();
                wait_dialog = new DialogCommom();
                wait_dialog.setDialogInfo(getString(R.string.strPrompt), getString(R.string.strWait), null, null, null);
                wait_dialog.show(getSupportFragmentManager(), wait_dialog.getClass().getSimpleName());
                startCountTimeout();
            }
        });
        // The sort listener is attached only for this button press and removes itself on the first
        // selection, so other selection changes never send a sort.
        spSort = findViewById(R.id.idSpSortType);
        ImageButton ibtn = findViewById(R.id.ibtnSort);
        ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // reset the old selection so picking the same entry fires again
                    Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition");
                    field.setAccessible(true);
                    field.setInt(spSort, AdapterView.INVALID_POSITION); //set -1
                }
                catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

                spSort.setOnItemSelectedListener(sortSpinnerListener);
                spSort.performClick();
            }
        });
        ImageButton ibtnSetPassword = findViewById(R.id.ibtnSetPassword);
        ibtnSetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogSetPassword passDialog = new DialogSetPassword();
                passDialog.show(getSupportFragmentManager(), passDialog.getClass().getSimpleName());
            }
        });

        // The download result arrives in msgHandler as WM_HTTP_DOWNLOAD_FINISH.
        new HttpDownload(0,
                "http://" + DVBApp.app.peerIP + ":" + DVBApp.app.peerPort + "/proglist",
                null, null, DVBApp.app.stbSN, false, msgHandler).start();
        updateTitle(getString(R.string.strChannelEdit));
        // On model type 2 the box UI is locked while editing; onBackPressed unlocks it.
        if (DVBApp.app.modelType == 2)
            DVBApp.app.boxExecShell( "ui_lock");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The menu key on the focused channel list opens the edit dialog for the selected row; a -1
     * position is rejected by openDialogProgEdit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && lvChannel.isFocused()) {
            openDialogProgEdit(lvChannel.getSelectedItemPosition());
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds recording entries from the files directly under recordPath with the four listed
     * extensions, in listFiles order.
     */
    public List<ProgInfo> updateRecordList() {
        List<ProgInfo> record = new ArrayList<>();
        File dir = new File(DVBApp.app.recordPath);
        long idx = 0;
        File[] vecFile = dir.listFiles();
        // A missing or unreadable directory gives null from listFiles, and an empty list is
        // returned.
        if (vecFile == null || vecFile.length == 0)
            return record;
        for (File file : vecFile) {
            if (file.isDirectory())
                continue;

            String fn = file.getName();
            if (fn.endsWith(".mp4") || fn.endsWith(".ts") || fn.endsWith(".avi") || fn.endsWith(".mkv")) {
                ProgInfo pi = new ProgInfo();
                pi.name = file.getAbsolutePath();
                // Record ids start at 1 << 28 (268435456) so they never collide with program ids;
                // the third matching file gets 268435458, and deleteRecordById subtracts the
                // offset to get back position 2.
                pi.id = idx + (0x1 << 28);
                idx ++;
                record.add(pi);
            }
        }
        return record;
    }

    /**
     * Rejects -1 and positions past the end, then passes the shared ProgInfo object so the
     * dialog's edits change the listed item in place.
     */
    private void openDialogProgEdit(int position) {
        if (position == -1 || position >= chProgAdapter.getCount()) return;
        ProgInfo progInfo = chProgAdapter.getItem(position);
        DialogProgEdit dlg = new DialogProgEdit();
        dlg.pi = progInfo;
        dlg.show(getSupportFragmentManager(), dlg.getClass().getSimpleName());
    }

    /**
     * Clears and refills progData, satData and favData from the JSON body; a null body leaves them
     * untouched.
     */
    public void parseProgList(byte[] jsonstr_u8) {
        if (jsonstr_u8 == null) {
            Log.w(TAG, "json == null");
            return;
        }
        // Decoded with the platform default charset.
        String jsonstr = new String(jsonstr_u8);
        try {
            // The lists are cleared before parsing, so a JSON error part way through leaves them
            // holding only what was read up to that point.
            progData.clear();
            satData.clear();
            favData.clear();

            JSONObject jobj = new JSONObject(jsonstr);
            JSONArray progNode = jobj.getJSONArray("proglist");

            for (int i = 0; i < progNode.length(); i++) {
                ProgInfo pi = new ProgInfo();
                JSONObject obj = progNode.getJSONObject(i);
                pi.name = obj.getString("name");
                pi.id = obj.getLong("id");
                pi.vpid = obj.getInt("vpid");
                pi.apid = obj.getInt("apid");
                pi.ppid = obj.getInt("ppid");
                pi.fav = obj.getLong("fav");
                pi.pos = obj.getLong("pos");
                pi.satid = obj.getLong("satid");
                // If "scramble" is missing the whole block is skipped, flag included; if "flag"
                // exists its bit 2 overrides scramble, and flag 5 (binary 101) sets hide and
                // scramble but not lock.
                try {
                    pi.scramble = obj.getLong("scramble") != 0;
                    long flag = obj.getLong("flag");
                    pi.hide = ((flag >> 0) & 0x1) == 1;
                    pi.lock = ((flag >> 1) & 0x1) == 1;
                    pi.scramble = ((flag >> 2) & 0x1) == 1;
                }
                catch (JSONException jsonE) {
                }
                progData.add(pi);
            }

            JSONArray satNode = jobj.getJSONArray("grouplist");
            for (int i = 0; i < satNode.length(); i++) {
                GroupInfo gi = new GroupInfo();
                JSONObject obj = satNode.getJSONObject(i);
                gi.id = obj.getLong("id");
                gi.name = obj.getString("name");
                satData.add(gi);
            }

            JSONArray favNode = jobj.getJSONArray("favGroup");
            for (int i = 0; i < favNode.length(); i++) {
                GroupInfo gi = new GroupInfo();
                JSONObject obj = favNode.getJSONObject(i);
                gi.id = obj.getLong("id");
                gi.name = obj.getString("name");
                favData.add(gi);
            }
        } catch (JSONException e) {
           e.printStackTrace();
        }
    }

    /**
     * Returns a new list of programs with bit favId-1 set; favId 2 tests bit 1, so fav 2 or 3
     * matches.
     */
    List<ProgInfo> filterProgByFavId(long favId) {
        List<ProgInfo> vec_return = new ArrayList<>();
        for (int i = 0; i < progData.size(); i++) {
            ProgInfo pi = progData.get(i);
            if (((pi.fav >> (favId -1 )) & 1) != 0) {
                vec_return.add(pi);
            }
        }
        return vec_return;
    }

    List<ProgInfo> filterProgBySatId(long satId) {
        // Id 0 means all satellites and returns progData itself, not a copy, so changes to the
        // adapter's list then also change progData.
        if (satId == 0)
            return progData;
        List<ProgInfo> vec_return = new ArrayList<>();
        for (int i = 0; i < progData.size(); i++) {
            ProgInfo pi = progData.get(i);
            if (pi.satid == satId)
                vec_return.add(pi);
        }
        return vec_return;
    }

    /**
     * Sends the changed program to the box and redraws both lists, since the same object may
     * appear in each.
     */
    public void updateProg(ProgInfo pi) {
        syncProgInfoToBox(pi);
        chProgAdapter.notifyDataSetChanged();
        favProgAdapter.notifyDataSetChanged();
    }

    /**
     * Packet is a zero byte followed by the first two bytes of the current language code, for
     * example "en"; a code shorter than two bytes makes arraycopy throw.
     */
    private void netRenamePrograms() {
        byte[] data = new byte[3];
        data[0] = 0;
        Log.w(TAG, DVBApp.app.currentLocal.getLanguage());
        System.arraycopy(DVBApp.app.currentLocal.getLanguage().getBytes(), 0, data, 1, 2);
        SatMsg satmsg = new SatMsg(SatMsg.MSG_NET_RENAME_PROGS, data);
        DVBApp.app.satMsgManager.postMsg(0, satmsg);
    }

    /**
     * Packet is the sort type (the chosen sort spinner position) in byte 0 followed by the
     * satellite id as 4 big-endian bytes.
     */
    private void sortPrograms(int type, long satId) {
        byte[] data = new byte[5];
        data[0] = (byte) type;
        data[1] = (byte)((satId >> 24) & 0xFF);
        data[2] = (byte)((satId >> 16) & 0xFF);
        data[3] = (byte)((satId >> 8) & 0xFF);
        data[4] = (byte)(satId & 0xFF);
        Log.w(TAG, "type " + type + " sat_id " + satId);
        SatMsg satmsg = new SatMsg(SatMsg.MSG_CHANNEL_SORT, data);
        DVBApp.app.satMsgManager.postMsg(0, satmsg);
    }

    /**
     * Packs one program into 53 bytes: byte 0 is 1, then id and fav as 4 big-endian bytes each,
     * vpid, apid and ppid as 2 bytes each, pos as 4 bytes, the name at bytes 19 to 50, and hide
     * and lock flags at bytes 51 and 52.
     */
    private void syncProgInfoToBox(ProgInfo prog) {
        byte[] data = new byte[53];
        data[0] = 1;
        data[1] = (byte)((prog.id >> 24) & 0xFF);
        data[2] = (byte)((prog.id >> 16) & 0xFF);
        data[3] = (byte)((prog.id >> 8) & 0xFF);
        data[4] = (byte)(prog.id & 0xFF);
        data[5] = (byte)((prog.fav >> 24) & 0xFF);
        data[6] = (byte)((prog.fav >> 16) & 0xFF);
        data[7] = (byte)((prog.fav >> 8) & 0xFF);
        data[8] = (byte)(prog.fav & 0xFF);
        data[9] = (byte)((prog.vpid >> 8) & 0xFF);
        data[10] = (byte)(prog.vpid & 0xFF);
        data[11] = (byte)((prog.apid >> 8) & 0xFF);
        data[12] = (byte)(prog.apid & 0xFF);
        data[13] = (byte)((prog.ppid >> 8) & 0xFF);
        data[14] = (byte)(prog.ppid & 0xFF);
        data[15] = (byte)((prog.pos >> 24) & 0xFF);
        data[16] = (byte)((prog.pos >> 16) & 0xFF);
        data[17] = (byte)((prog.pos >> 8) & 0xFF);
        data[18] = (byte)(prog.pos & 0xFF);
        byte[] u8_name = null;
        try {
            u8_name = prog.name.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The UTF-8 name is cut at 32 bytes; shorter names leave the remaining bytes zero because
        // new arrays are zero-filled.
        int len = u8_name.length <= 32 ? u8_name.length : 32;
        System.arraycopy(u8_name, 0, data, 19, len);
        data[51] = (byte) (prog.hide ? 1 : 0);
        data[52] = (byte) (prog.lock ? 1 : 0);
        SatMsg satmsg = new SatMsg(SatMsg.MSG_PROG_EDIT, data);
        DVBApp.app.satMsgManager.postMsg(0, satmsg);
    }

    /**
     * Returns the selection size after the change; an id already present is removed only when
     * select is false, and an id not yet present is added whatever select is.
     */
    public int udateProgSelectIdList(ProgInfo pi, boolean select) {
        Log.w(TAG, "selectIdList size " + selectProgIdList.size());
        for (int i = 0; i < selectProgIdList.size(); i++) {
            // Unboxes the stored Long, so ids compare by value.
            if (selectProgIdList.get(i) == pi.id) {
                if (!select) {
                    selectProgIdList.remove(i);
                    selectProgData.remove(pi);
                    Log.w(TAG, "remove id " + pi.id);
                }
                return selectProgIdList.size();
            }
        }
        Log.w(TAG, "add id " + pi.id);
        selectProgIdList.add(pi.id);
        selectProgData.add(pi);
        return selectProgIdList.size();
    }

    /**
     * Same rules as udateProgSelectIdList, applied to the favourite selection lists.
     */
    public int udateFavSelectIdList(ProgInfo pi, boolean select) {
        Log.w(TAG, "selectIdList size " + selectFavIdList.size());
        for (int i = 0; i < selectFavIdList.size(); i++) {
            if (selectFavIdList.get(i) == pi.id) {
                if (!select) {
                    selectFavIdList.remove(i);
                    selectFavData.remove(pi);
                    Log.w(TAG, "remove id " + pi.id);
                }
                return selectFavIdList.size();
            }
        }
        Log.w(TAG, "add id " + pi.id);
        selectFavIdList.add(pi.id);
        selectFavData.add(pi);
        return selectFavIdList.size();
    }

    /**
     * Sends delete requests in batches of at most 32 ids, with a 30 ms pause after each message;
     * 70 ids go as 32, 32 and 6.
     */
    private void deleteProgById(List<Long> idSelect) {
        Log.w(TAG, "del list size " + idSelect.size());
        for (int i = 0; i < idSelect.size(); ) {

            // Each batch is a zero byte, the count byte, then each id as 4 big-endian bytes; 32
            // ids give 2 + 4 * 32 = 130 bytes.
            int cnt = idSelect.size() - i > 32 ? 32 : idSelect.size() - i; // 32 ids once
            // max data size is 130 bytes(128 + reserved + cnt)
            byte[] data = new byte[2 + 4 * cnt];
            // The first byte is 0 here, while syncProgInfoToBox sends 1 in the same place under
            // the same message type.
            data[0] = 0; // reserved
            data[1] = (byte) cnt;
            Log.w(TAG, "cnt " + cnt);
            for (int j = 0; j < cnt; j++) {
                long id = idSelect.get(i + j);
                data[2 + 4*j] = (byte)((id >> 24) & 0xFF);
                data[2 + 4*j + 1] = (byte)((id >> 16) & 0xFF);
                data[2 + 4*j + 2] = (byte)((id >> 8) & 0xFF);
                data[2 + 4*j + 3] = (byte)(id & 0xFF);
            }
            SatMsg satmsg = new SatMsg(SatMsg.MSG_PROG_EDIT, data);
            DVBApp.app.satMsgManager.postMsg(0, satmsg);
            i += cnt;
            CryptoUtils.sleepMs(30);
        }
    }

    /**
     * Deletes recording files whose ids carry the 1 << 28 offset, looking up each file name by its
     * position in the list the adapter shows now.
     */
    private void deleteRecordById(List<Long> idSelect) {
        Log.w(TAG, "del list size " + idSelect.size());
        for (int i = 0; i < idSelect.size(); i++) {
            if (idSelect.get(i) < (0x1 << 28)) continue; // a channel picked in another group, not a record
            Log.w(TAG, "del id " + (idSelect.get(i) - (0x1 << 28)));
            // Id 268435458 becomes position 2; this holds only while the adapter still shows the
            // record list built with those ids.
            String filename = chProgAdapter.getItem((int) (idSelect.get(i) - (0x1 << 28))).name;
            Log.w(TAG, "del file "+ filename);
            File file = new File(filename);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Schedules one task a second later on a timer thread that clears the current media group and
     * channel lists and browses the current uri again, if one is set.
     */
    void updateM3UlistLater() {
        Log.e(TAG, "updateM3UlistLater");
        try {
            Timer timerReset = new Timer();
            TimerTask taskReset = new TimerTask() {
                @Override
                public void run() {
                    if (DVBApp.app.uri[DVBApp.app.ipIdx] != null) {
                        DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].clear();
                        DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].listClear();
                        DVBApp.app.mbGroupDiscovery[DVBApp.app.ipIdx].browse(DVBApp.app.uri[DVBApp.app.ipIdx], 0, 5000);
                    }
                }
            };
            timerReset.schedule(taskReset, 1000);
        }
        catch (IllegalStateException e){
            Log.e(TAG, "timer error");
        }
    }

    /**
     * Cancels any earlier timer first so only one poll runs; the status request is first sent
     * after 2000 ms and then every 500 ms until stopCountTimeout.
     */
    void startCountTimeout() {
        try {
            stopCountTimeout();
            timerCount = new Timer();
            taskCount = new TimerTask() {
                @Override
                public void run() {
                    byte[] data = new byte[]{1};
                    SatMsg satmsg = new SatMsg(SatMsg.MSG_NET_RENAME_PROGS, data);
                    satmsg.msgHandler = msgHandler;
                    DVBApp.app.satMsgManager.postMsg(0, satmsg); // reply goes to msgHandler
                }
            };
            // Both rename and sort end through the MSG_NET_RENAME_PROGS reply handled in
            // msgHandler, which stops this timer.
            timerCount.schedule(taskCount, 2000, 500);
        }
        catch (IllegalStateException e){
            Log.e(TAG, "timer error");
        }
    }

    /**
     * Safe to call repeatedly, since each timer and task is cancelled once and then set to null.
     */
    void stopCountTimeout() {
        if (timerCount != null) {
            timerCount.cancel();
            timerCount = null;
        }
        if (taskCount != null) {
            taskCount.cancel();
            taskCount = null;
        }
    }

    /**
     * Sends a sort for the current satellite group using the chosen position as the sort type,
     * then shows the wait dialog and starts polling.
     */
    AdapterView.OnItemSelectedListener sortSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Detaches itself at once so later selection changes on this spinner do not send
            // another sort.
            spSort.setOnItemSelectedListener(null);
            Log.w(TAG, "pos " + pos);
            int spa_idx = spChGroup.getSelectedItemPosition();
            // The recordings entry sits at satData.size(), so it is skipped and no sort is sent
            // for it.
            if (spa_idx < satData.size()) {
                GroupInfo curr_sat = satData.get(spa_idx);
                sortPrograms(pos, curr_sat.id);
                wait_dialog = new DialogCommom();
                wait_dialog.setDialogInfo(getString(R.string.strPrompt), getString(R.string.strWait), null, null, null);
                try {
                    wait_dialog.show(getSupportFragmentManager(), wait_dialog.getClass().getSimpleName());
                }
                catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                startCountTimeout();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            spSort.setOnItemSelectedListener(null);
            Log.w(TAG, "onNothingSelected " + spSort.getSelectedItemPosition());
        }
    };
}
