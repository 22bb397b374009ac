/*
 * Shows the DVB-S satellites (msys 0) from the app's global satellite list and loads the
 * highlighted one's antenna settings into the spinners inherited from ActivitySatTpList.
 * Satellites can be ticked for a channel search, added, edited or deleted. onCreate builds the
 * filtered list, adapter and listeners before calling the base onCreate. Clicks, D-pad selection
 * and checkbox changes all update the shared currentItemIdx and currentSatItem. satListHandle
 * reloads the list when a satlist.json download arrives after a cancelled search, and
 * onBackPressed removes from the global list the DVB-S entries deleted here.
 */
package com.galvinix.dvbplayer;

import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivitySatList extends ActivitySatTpList {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Index into the adapter list of the current satellite; getView uses it to draw the highlight,
     * and changeAntenna and the delete callback move it.
     */
    private int currentItemIdx = 0;

    /**
     * Holds the same SatInfo objects as the global list, not copies made by filterSatDVBS, so
     * changing a field such as selected also changes the global entry.
     */
    private List<DVBApp.SatInfo> localSatList = null;

    /**
     * One handler serves three roles: it is assigned to mHandler, it is set as the app's
     * activityHandler while this screen is resumed, and it receives the satellite list download.
     */
    private Handler satListHandle = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            Log.w(TAG, "satListHandle " + msg.what);
            switch (msg.what) {
                case DVBApp.WM_HTTP_DOWNLOAD_FINISH:
                    Log.w(TAG, "arg1 " + msg.arg1 + "arg2 " + msg.arg2);
                    // An arg1 of 10 matches the id given to HttpDownload in onActivityResult; a
                    // non-zero arg2 or a missing body ends handling without touching the list.
                    if (msg.arg1 == 10) {
                        if (msg.arg2 != 0 || msg.obj == null) {
                            return true;
                        }
                        // The downloaded bytes are handed to SatListLoad together with the global
                        // list, which is then filtered again so the adapter shows the reloaded
                        // DVB-S entries.
                        DVBApp.app.SatListLoad(DVBApp.app.satListData, (byte[]) msg.obj);
                        localSatList = filterSatDVBS(DVBApp.app.satListData);
                        ((SatListAdapter)slAdapter).list = localSatList;
                        // The adapter's list reference is replaced, not edited in place, so the
                        // views are invalidated as a whole.
                        slAdapter.notifyDataSetInvalidated();
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        localSatList = filterSatDVBS(DVBApp.app.satListData);
        // Ticks left from an earlier visit would persist in the shared objects, so every entry
        // starts unticked.
        for (int i = 0; i < localSatList.size(); i++) {
            localSatList.get(i).selected = false;
        }
        slAdapter = new SatListAdapter(localSatList);
        itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.w("sat pos", "" + position);
                // On a TV box a click toggles the checkbox, whose listener then makes that row
                // current. On touch devices a click only moves the current satellite.
                if(DVBApp.app.isTV){
                    /* on TV boxes, selecting an item toggles its checkbox */
                    CheckBox cb = view.findViewById(R.id.idSatSelect);
                    cb.performClick();
                }
                else{
                    changeAntenna(position);
                    slAdapter.notifyDataSetChanged();
                }
            }
        };
        itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press first makes the pressed row current, because the Del/Edit dialog
                // callback acts on currentItemIdx.
                changeAntenna(position);
                openDialogEdit();
                return true;
            }
        };
        btnSearchClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // With nothing ticked, the search falls back to the current satellite; a current
                // satellite with id 0 is not added, so the search can start with an empty id list.
                if(selectIdList.size() == 0){
                    if(currentSatItem.id != 0) {
                        selectIdList.add(currentSatItem.id);
                    }
                }
                long[] list = new long[selectIdList.size()];
                for (int i = 0; i < selectIdList.size(); i++) {
                    list[i] = selectIdList.get(i);
                }
                DialogSearchSet cd = new DialogSearchSet();
                cd.setIdList(list,false);
                cd.show(getSupportFragmentManager(), cd.getClass().getSimpleName());
            }
        };

        // An empty list gets a placeholder SatInfo, so later reads of currentSatItem fields have
        // an object to read.
        if(slAdapter.getCount() > 0) {
            currentSatItem = ((SatListAdapter) slAdapter).getItem(currentItemIdx);
        }
        else {
            currentSatItem = new DVBApp.SatInfo("satNull",0,0);
        }
        for(int i = 0; i < slAdapter.getCount(); i++){
            DVBApp.SatInfo sat = ((SatListAdapter) slAdapter).getItem(i);
            if(sat.selected) {
                udateSelectIdList(sat.id, true);
            }
        }

        //call super onCreate after setting the adapter and listeners.
        super.onCreate(savedInstanceState);

        mHandler = satListHandle;

        lvSatList.setSelection(currentItemIdx);

        Log.w(TAG, "select sat id size " + selectIdList.size());

        updateTitle(getString(R.string.strInstallation));

        ImageButton btnAdd = findViewById(R.id.ibtnSatListAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cap counts only the DVB-S entries shown here. At 199 or more entries, adding
                // is refused with a toast.
                if(slAdapter.getCount() >= 199) {
                    Toast.makeText(getApplicationContext(), getString(R.string.strSatListFull), Toast.LENGTH_LONG).show();
                }
                else {
                    DialogSatEdit cd = new DialogSatEdit();
                    cd.setIsEdit(false);
                    cd.show(getSupportFragmentManager(), cd.getClass().getSimpleName());
                }
            }
        });

        // getView's highlight depends on parent.isFocused(), so gaining or losing focus needs a
        // redraw.
        lvSatList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                slAdapter.notifyDataSetChanged();
            }
        });

        // Moving through the list with the D-pad loads each newly selected satellite's settings.
        lvSatList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position , long id) {
                changeAntenna(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // On modelType 2 the box's "ui_lock" command runs here, and onBackPressed runs "ui_unlock"
        // on leaving.
        if (DVBApp.app.modelType == 2)
            DVBApp.app.boxExecShell("ui_lock");

        // On touch devices the list is made unfocusable, so isFocused() stays false and getView
        // always highlights currentItemIdx.
        if(DVBApp.app.isTV) {
            lvSatList.requestFocus();
        }
        else{
            lvSatList.setFocusable(false);
        }

        if(DVBApp.app.apiVersion > 62) {
            DialogMotorSet.getSTBLocation();
        }
    }

    @Override
    public void onBackPressed() {
        Log.w(TAG,"localsat size " + localSatList.size() + "adapter size " + slAdapter.getCount());
        // The adapter list holds only msys 0 entries. The satellites deleted from it leave the
        // global list here; its other entries stay.
        List<DVBApp.SatInfo> deleted = filterSatDVBS(DVBApp.app.satListData);
        // removeAll relies on SatInfo equality. Example: global [A msys0, B msys1, C msys0] and
        // adapter [A] give deleted [C], and the global list becomes [A, B].
        deleted.removeAll(((SatListAdapter)slAdapter).list);
        DVBApp.app.satListData.removeAll(deleted);

        if (DVBApp.app.modelType == 2)
            DVBApp.app.boxExecShell("ui_unlock");
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return from a child activity empties the ticked id list.
        selectIdList.clear();

        if (DVBApp.ACTIVITY_SEARCH_CHANNEL == requestCode){
            if(resultCode == RESULT_CANCELED) {
                // After a cancelled channel search, satlist.json is fetched again from the peer
                // box, and satListHandle reloads the list from it.
                String url = "http://" + DVBApp.app.peerIP + ":" + DVBApp.app.peerPort + "/satlist.json";
                HttpDownload SatListHttpDownload = new HttpDownload(10,
                        url,
                        null, null,
                        DVBApp.app.stbSN,
                        false,
                        satListHandle);
                SatListHttpDownload.start();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        // Set only between onResume and onPause, so app-wide messages reach this screen only while
        // it is in the foreground.
        DVBApp.app.activityHandler = satListHandle;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        DVBApp.app.activityHandler = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Menu key opens the Del/Edit dialog only when the list has focus; otherwise the key
        // goes to the base class.
        if(keyCode == KeyEvent.KEYCODE_MENU) { //menu to open the sat edit dialog
            if (lvSatList.isFocused()) {
                openDialogEdit();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    class SatListAdapter extends BaseAdapter {
        /**
         * Public so that the download handler and updateData can swap in a freshly filtered list.
         */
        public List<DVBApp.SatInfo> list;

        SatListAdapter(List<DVBApp.SatInfo> satList){
            list = satList;
        }

        public int getCount() {
            return list.size();
        }

        public DVBApp.SatInfo getItem(int position) {
            // A position past the end yields null, and getView then returns the row unfilled.
            if (list == null || position >= list.size())
                return null;
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            CheckBox   cb_select;
            TextView   text_idx;
            TextView   text_name;
            TextView   text_longitude;

            ConstraintLayout titleLayout;

            /**
             * The holder stores itself as the view's tag, so a recycled convertView can be bound
             * without new lookups.
             */
            ViewHolder(View v) {
                cb_select = v.findViewById(R.id.idSatSelect);
                text_idx = v.findViewById(R.id.idSatIdx);
                text_name = v.findViewById(R.id.idSatName);
                text_longitude = v.findViewById(R.id.idSatLongitude);
                titleLayout = v.findViewById(R.id.clSatItem);
                v.setTag(this);
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            if (convertView == null) {
                v = View.inflate(getApplicationContext(), R.layout.item_satllite, null);
                holder = new ViewHolder(v);
            } else {
                v = convertView;
                holder = (ViewHolder)convertView.getTag();
            }

            // The current row is highlighted only while the list is unfocused. It gets a name
            // height of 98% instead of 75%, a red background, highlight text colours and a
            // selected name view.
            if(currentItemIdx == position && parent.isFocused() == false){
                ConstraintSet set = new ConstraintSet();
                set.clone(holder.titleLayout);
                set.constrainPercentHeight(R.id.idSatName, 0.98f);
                set.applyTo(holder.titleLayout);

                v.setBackgroundResource(R.drawable.ic_highlight_red);
                holder.text_idx.setTextColor(getResources().getColor(R.color.colorHighlightItemText));
                holder.text_name.setTextColor(getResources().getColor(R.color.colorHighlightItemText));
                holder.text_longitude.setTextColor(getResources().getColor(R.color.colorHighlightItemText));
                holder.text_name.setSelected(true);
            }
            else {
                ConstraintSet set = new ConstraintSet();
                set.clone(holder.titleLayout);
                set.constrainPercentHeight(R.id.idSatName, 0.75f);
                set.applyTo(holder.titleLayout);

                v.setBackgroundResource(R.color.colorTrans);
                holder.text_idx.setTextColor(getResources().getColor(R.color.colorItemText));
                holder.text_name.setTextColor(getResources().getColor(R.color.colorItemText));
                holder.text_longitude.setTextColor(getResources().getColor(R.color.colorItemText));
                holder.text_name.setSelected(false);
            }

            DVBApp.SatInfo info = getItem(position);
            if (info == null)
                return v;

            // The old listener is removed before setChecked; otherwise a recycled row's listener
            // would fire for another satellite during binding.
            holder.cb_select.setOnCheckedChangeListener(null);
            holder.cb_select.setChecked(info.selected);
            holder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.w(TAG, buttonView.getContentDescription() + " " + isChecked);
                    // The row index is read back from the content description set below for this
                    // binding.
                    int position = Integer.parseInt(buttonView.getContentDescription().toString());

                    if (position < 0 || position >= getCount())
                        return;

                    DVBApp.SatInfo info = getItem(position);
                    info.selected = isChecked;

                    currentItemIdx = position;
                    currentSatItem = info;
                    Log.w(TAG, "sat name " + currentSatItem.name + " id " + currentSatItem.id);
                    Log.w(TAG, "lnb1 " + currentSatItem.lnb1 + "lnb2 " + currentSatItem.lnb2);
                    Log.w(TAG, "diseqc10 " + currentSatItem.diseqc10 + " diseqc11 " + currentSatItem.diseqc11 + " k22 " + currentSatItem.k22 + " lnbPower " + currentSatItem.lnbPower);
                    spLnbFreq.setSelection(LNB.getTypeByFreq(currentSatItem.lnb1, currentSatItem.lnb2));
                    spDiseqc10.setSelection(currentSatItem.diseqc10);
                    spDiseqc11.setSelection(currentSatItem.diseqc11);
                    spK22.setSelection(currentSatItem.k22);
                    if (currentSatItem.k22 == 2) {
                        spK22.setEnabled(false);
                    }else {
                        spK22.setEnabled(true);
                    }
                    spLnbPower.setSelection(currentSatItem.lnbPower);

                    slAdapter.notifyDataSetChanged();

                    // A negative result from udateSelectIdList means no more satellites can be
                    // ticked. Unticking calls this listener again with false, which clears
                    // selected and updates the list for that id.
                    if(udateSelectIdList(info.id, isChecked) < 0){
                        info.selected = false;
                        buttonView.setChecked(false);
                        Toast.makeText(getApplicationContext(), getString(R.string.strMaxSupportSat), Toast.LENGTH_LONG).show();
                    }
                }
            });
            holder.cb_select.setContentDescription(Integer.toString(position));

            // The index column is 1-based: position 0 is shown as "1".
            holder.text_idx.setText(String.format(Locale.US,"%d", (position + 1)));
            holder.text_name.setText(info.name);
            holder.text_longitude.setText(info.getLongitude() + info.getDirection());

            return v;
        }
    }

    /**
     * The index is stored even when out of range, for example -1 after the last satellite is
     * deleted, but only an in-range index loads settings. A k22 of 2 disables its spinner, and a
     * diseqcVersion of 0 hides the motor button.
     */
    private void changeAntenna(int position){
        currentItemIdx = position;
        if(currentItemIdx >= 0 && currentItemIdx < slAdapter.getCount()) {
            currentSatItem = ((SatListAdapter) slAdapter).getItem(currentItemIdx);
            slAdapter.notifyDataSetChanged();

            Log.w(TAG, "sat name " + currentSatItem.name + " id " + currentSatItem.id);
            Log.w(TAG, "lnb1 " + currentSatItem.lnb1 + "lnb2 " + currentSatItem.lnb2);
            Log.w(TAG, "diseqc10 " + currentSatItem.diseqc10 + " diseqc11 " + currentSatItem.diseqc11 + " k22 " + currentSatItem.k22 + " lnbPower " + currentSatItem.lnbPower);
            spLnbFreq.setSelection(ActivitySatTpList.LNB.getTypeByFreq(currentSatItem.lnb1, currentSatItem.lnb2));
            spDiseqc10.setSelection(currentSatItem.diseqc10);
            spDiseqc11.setSelection(currentSatItem.diseqc11);
            spK22.setSelection(currentSatItem.k22);
            if (currentSatItem.k22 == 2) {
                spK22.setEnabled(false);
            }else {
                spK22.setEnabled(true);
            }
            spLnbPower.setSelection(currentSatItem.lnbPower);
            spMotorType.setSelection(currentSatItem.diseqcVersion);
            if(currentSatItem.diseqcVersion == 0) {
                btnMotorSet.setVisibility(View.GONE);
            }
            else {
                btnMotorSet.setVisibility(View.VISIBLE);
            }
        }
    }

    private void openDialogEdit() {

        DialogEditDelCallback callback = new DialogEditDelCallback();
        // The callback below handles this dialog's buttons, acting on the satellite at
        // currentItemIdx.
        DialogCommom cd = new DialogCommom();
        try {
            cd.setDialogInfo(null, null, getString(R.string.strDel),getString(R.string.strEdit), "TP", callback);
            cd.show(getSupportFragmentManager(), cd.getClass().getSimpleName());
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    private class DialogEditDelCallback extends DialogCommom.DialogButtonCallback3{
        public void button1OnClick(){
            DVBApp.SatInfo sat = ((SatListAdapter) slAdapter).getItem(currentItemIdx);
            // The payload is two fixed bytes followed by the satellite id, most significant byte
            // first. Example: id 0x01020304 gives {0, 1, 1, 2, 3, 4}.
            byte[] data = new byte[]{0,1, (byte) ((sat.id >> 24)&0xff),(byte) ((sat.id >> 16)&0xff), (byte) ((sat.id >> 8)&0xff),(byte) (sat.id&0xff)};
            SatMsg msg = new SatMsg(SatMsg.MSG_EDIT_SATLLITE, data);
            msg.read = false;
            // The delete request is posted as an unread SatMsg, then the entry is removed only
            // from the adapter list; the global list catches up in onBackPressed.
            DVBApp.app.satMsgManager.postMsg(0, msg);

            ((SatListAdapter)slAdapter).list.remove(currentItemIdx);
            // The index is clamped after removal. Example: with three entries, deleting index 2
            // leaves a count of 2, so the index becomes 1. Deleting the only entry gives -1.
            if(currentItemIdx >= slAdapter.getCount())
                currentItemIdx = slAdapter.getCount() - 1;

            lvSatList.setSelection(currentItemIdx);
            changeAntenna(currentItemIdx);
        }

        public void button2OnClick(int idx){
            // An idx of 1 does nothing; any other value opens the satellite editor in edit mode.
            if(idx == 1) {
                return;
            }
            //sat edit
            DialogSatEdit sedit = new DialogSatEdit();
            sedit.setIsEdit(true);
            sedit.show(getSupportFragmentManager(), sedit.getClass().getSimpleName());
        }

        public void button3OnClick(){
            Intent intent = new Intent(getApplicationContext(), ActivityTpList.class);
            // ActivityTpList receives the position in the global list, not in the filtered list,
            // so the index is mapped through the satellite id.
            intent.putExtra("satIdx",findSatIdxFromGlobleList(currentItemIdx));
            startActivityForResult(intent,DVBApp.ACTIVITY_TPLIST);
        }
    }

    /**
     * Refilters from the global list, then reapplies the spinners from currentSatItem as it
     * stands; currentSatItem is not looked up again in the new list.
     */
    public void updateData(){
        localSatList = filterSatDVBS(DVBApp.app.satListData);
        ((SatListAdapter)slAdapter).list = localSatList;
        slAdapter.notifyDataSetInvalidated();

        spLnbFreq.setSelection(ActivitySatTpList.LNB.getTypeByFreq(currentSatItem.lnb1, currentSatItem.lnb2));
        spDiseqc10.setSelection(currentSatItem.diseqc10);
        spDiseqc11.setSelection(currentSatItem.diseqc11);
        spK22.setSelection(currentSatItem.k22);
        if (currentSatItem.k22 == 2) {
            spK22.setEnabled(false);
        }else {
            spK22.setEnabled(true);
        }
        spLnbPower.setSelection(currentSatItem.lnbPower);
        spMotorType.setSelection(currentSatItem.diseqcVersion);
        if(currentSatItem.diseqcVersion == 0) {
            btnMotorSet.setVisibility(View.GONE);
        }
        else {
            btnMotorSet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps entries whose msys is 0, in their original order, as the same objects. An empty input
     * gives an empty list.
     */
    private List<DVBApp.SatInfo> filterSatDVBS(List<DVBApp.SatInfo> list){
        List<DVBApp.SatInfo> dvbs = new ArrayList<>();
        DVBApp.SatInfo sat;

        for(int i = 0; i < list.size(); i ++){
            sat = list.get(i);
            if(sat.msys == 0)
                dvbs.add(sat);
        }
        return dvbs;
    }

    /**
     * idx must be a valid position in localSatList. The first global entry with the same id wins,
     * and -1 means no match. Example: local [C] with global [A, B, C] returns 2.
     */
    private int findSatIdxFromGlobleList(int idx){
        DVBApp.SatInfo sat = localSatList.get(idx);

        for(int i = 0; i < DVBApp.app.satListData.size(); i++){
            DVBApp.SatInfo temp = DVBApp.app.satListData.get(i);
            if(sat.id == temp.id){
                return i;
            }
        }
        return -1;
    }
}
