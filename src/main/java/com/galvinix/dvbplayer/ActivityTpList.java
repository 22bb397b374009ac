/*
 * Shows the transponders of one satellite, picked by the "satIdx" intent extra, in the list
 * supplied by ActivitySatTpList. onCreate sets up the adapter and the click, long-click and search
 * listeners, then calls the base onCreate, and after that uses the base views. Rows can be checked
 * for a search, and a long press or the menu key opens a delete/edit dialog for the current row. A
 * delete is posted to satMsgManager as a byte message and removed from the list at once. Edit
 * replies come back through tpListHandle, which gives a server id to a matching local entry whose
 * id is 0.
 */
package com.galvinix.dvbplayer;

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

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Locale;

public class ActivityTpList extends ActivitySatTpList {
    /**
     * currentItemIdx and currentTpItem track the row last highlighted or long-pressed. The dialog
     * callbacks and getCurrentTpInfo act on them.
     */
    private final String TAG = this.getClass().getSimpleName();
    private int currentItemIdx = 0;
    /**
     * This is the same list object as currentSatItem.tpListData, so removing a row here changes
     * the satellite's data too.
     */
    List<DVBApp.TpInfo> tpList = null;
    private ImageButton ibtnAdd = null;
    private DVBApp.TpInfo currentTpItem = null;

    /**
     * Installed as mHandler after the base onCreate. It reacts only to MSG_EDIT_TRANSPONDER
     * satellite messages.
     */
    private Handler tpListHandle = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == DVBApp.WM_SAT_MESSAGE) {
                SatMsg satMsg = (SatMsg)msg.obj;
                if (satMsg.cmd == SatMsg.MSG_EDIT_TRANSPONDER) {
                    long tpId = 0, freq = 0, symb = 0;
                    byte polar = 0;
                    int isid = 0;
                    long satId = 0;
                    // get tpid msg
                    tpId |= satMsg.data[0] << 24 & 0xff000000;
                    tpId |= satMsg.data[1] << 16 & 0xff0000;
                    tpId |= satMsg.data[2] << 8 & 0xff00;
                    tpId |= satMsg.data[3] & 0xff;
                    freq |= satMsg.data[4] << 24 & 0xff000000;
                    freq |= satMsg.data[5] << 16 & 0xff0000;
                    freq |= satMsg.data[6] << 8 & 0xff00;
                    freq |= satMsg.data[7] & 0xff;
                    symb |= satMsg.data[8] << 24 & 0xff000000;
                    symb |= satMsg.data[9] << 16 & 0xff0000;
                    symb |= satMsg.data[10] << 8 & 0xff00;
                    symb |= satMsg.data[11] & 0xff;
                    polar = satMsg.data[12];
                    isid |= satMsg.data[13] << 24 & 0xff000000L;
                    isid |= satMsg.data[14] << 16 & 0xff0000L;
                    isid |= satMsg.data[15] << 8 & 0xff00L;
                    isid |= satMsg.data[16] & 0xffL;
                    satId = isid;
                    Log.w(TAG, "tp id " + tpId + " freq " + freq +
                            " symb " + symb + " polar " + polar + " sat id " + satId);
                    // Only the first entry with id 0 that matches the frequency, symbol rate and
                    // polarisation takes the new id, and only when the satellite id matches the
                    // shown satellite. Without a match, nothing changes.
                    for (int i=0; i<currentSatItem.tpListData.size(); i++) {
                        DVBApp.TpInfo tpInfo = currentSatItem.tpListData.get(i);
                        if (tpInfo.id == 0 && currentSatItem.id == satId &&
                            tpInfo.frq == freq && tpInfo.sym == symb && tpInfo.pol == polar) {
                            tpInfo.id = tpId;
                            Log.w(TAG, "update tp id " + tpId + " pos " + i);
                            updateData();
                            break;
                        }
                    }
                }
            }

            // Returning false leaves the message unconsumed, so the Handler's own handleMessage
            // still runs.
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int satIdx = getIntent().getIntExtra("satIdx",-1);
        Log.w(TAG, "TPList satId" + satIdx + " satListSize " + DVBApp.app.satListData.size());
        // With an index out of range, only the base onCreate runs. No list, listeners or title are
        // set up.
        if (satIdx < 0 || satIdx >= DVBApp.app.satListData.size()) {
            super.onCreate(savedInstanceState);
            return;
        }
        currentSatItem = DVBApp.app.satListData.get(satIdx);
        tpList = currentSatItem.tpListData;
        // The checked flags are cleared so that no row starts checked.
        for (int i=0; i<tpList.size(); i++) tpList.get(i).selected = false;

        if (tpList.size() > 0) currentTpItem = tpList.get(0);

        // The adapter and listeners are assigned before super.onCreate. The base views, such as
        // spScanMode and lvSatList, are used only after it.
        slAdapter = new TpListAdapter(tpList);

        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.w("tp pos", position + " tp id " + currentSatItem.tpListData.get(position).id);
                // On TV, clicking a row toggles its checkbox through a simulated click, which runs
                // the same listener as a direct tick.
                if (DVBApp.app.isTV) {
                    CheckBox cbTemp = view.findViewById(R.id.checkSelect);
                    cbTemp.performClick();
                }
            }
        };

        itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press makes the pressed row current before the dialog opens, so delete
                // and edit act on it.
                currentItemIdx = position;
                currentTpItem = ((TpListAdapter)slAdapter).getItem(currentItemIdx);
                Log.w(TAG, "onItemLongClick " + currentItemIdx);
                openDialogEdit();
                return true;
            }
        };

        btnSearchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w(TAG, "selectIdList.size() " + selectIdList.size());
                // When no row is checked, the current row is searched instead, but only if its id
                // is not 0.
                if (selectIdList.size() == 0 && currentTpItem != null) {
                    if (currentTpItem.id != 0) {
                        selectIdList.add(currentTpItem.id);
                    }
                }
                if (selectIdList.size() > 0) {
                    long[] idList = new long[selectIdList.size()];

                    Log.w(TAG, "idList size " + idList.length);
                    for (int i = 0; i< selectIdList.size(); i++) {
                        idList[i] = selectIdList.get(i);
                        Log.w(TAG, "tp " + i +  " id " + idList[i]);
                    }
                    // The id list is cleared once it has been copied. The rows' selected flags
                    // stay until onResume clears them.
                    selectIdList.clear();
                    DialogSearchSet dSearchSet = new DialogSearchSet();
                    dSearchSet.setIdList(idList, true);
                    dSearchSet.show(getSupportFragmentManager(), dSearchSet.getClass().getSimpleName());
                }
            }
        };

        super.onCreate(savedInstanceState);
        mHandler = tpListHandle;
        // Scan mode is disabled on this screen.
        spScanMode.setEnabled(false);


        updateTitle(currentSatItem.name);

        ibtnAdd = findViewById(R.id.ibtnSatListAdd);
        ibtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button opens the transponder dialog in add mode. The edit action opens
                // the same dialog with setIsEdit(true).
                DialogTpEdit dTp = new DialogTpEdit();
                dTp.setIsEdit(false);
                dTp.show(getSupportFragmentManager(), dTp.getClass().getSimpleName());
            }
        });

        lvSatList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Tracks the highlighted row, which the menu key and the dialog actions use on devices
        // driven by keys.
        lvSatList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentItemIdx = position;
                currentTpItem = ((TpListAdapter)slAdapter).getItem(currentItemIdx);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        if (DVBApp.app.isTV) lvSatList.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the menu key pressed while the list has focus opens the dialog. Every other key
        // goes to the base class.
        if (keyCode != KeyEvent.KEYCODE_MENU || !lvSatList.isFocused()) {
            return super.onKeyDown(keyCode, event);
        }
        openDialogEdit();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All checked flags are reset and the list redrawn, so the checkboxes match the now empty
        // selection.
        for (int i=0; i< currentSatItem.tpListData.size(); i++) {
            currentSatItem.tpListData.get(i).selected = false;
        }
        Log.w(TAG, "updateData");
        slAdapter.notifyDataSetChanged();
    }

    /**
     * The delete button maps to button1OnClick and the edit button to button2OnClick. Both act on
     * currentItemIdx.
     */
    private void openDialogEdit() {
        DialogEditDelCallback clickEdit = new DialogEditDelCallback();

        DialogCommom dialog = new DialogCommom();
        dialog.setDialogInfo(null, null,
                getString(R.string.strDel),
                getString(R.string.strEdit), clickEdit);
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    /**
     * Returns the current row, or null when the list is empty or its last row was deleted.
     */
    public DVBApp.TpInfo getCurrentTpInfo() {
        return currentTpItem;
    }

    class DialogEditDelCallback extends DialogCommom.DialogButtonCallback {
        @Override
        public void button1OnClick() {
            DVBApp.TpInfo tpInfo = tpList.get(currentItemIdx);
            byte[] msgData = new byte[6];
            // The delete message is 6 bytes: 0, 1, then the id big-endian. For an id of 258 that
            // gives 00 01 00 00 01 02.
            SatMsg delTpMsg = new SatMsg(SatMsg.MSG_EDIT_TRANSPONDER, msgData); // del tp
            msgData[0] = 0;
            msgData[1] = 1;
            msgData[2] = (byte) (tpInfo.id >> 24 & 0xff);
            msgData[3] = (byte) (tpInfo.id >> 16 & 0xff);
            msgData[4] = (byte) (tpInfo.id >> 8 & 0xff);
            msgData[5] = (byte) (tpInfo.id & 0xff);
            delTpMsg.read = false;
            Log.w(TAG, "tp id " + tpInfo.id);
            // The message is posted before the row is removed, and the list does not wait for a
            // reply.
            DVBApp.app.satMsgManager.postMsg(0, delTpMsg);
            tpList.remove(currentItemIdx);
            // The deleted transponder leaves the search selection, and the current item moves to
            // the row now at its place, or to the new last row.
            udateSelectIdList(tpInfo.id, false);
            if (currentItemIdx >= tpList.size()) currentItemIdx = tpList.size() - 1;
            // For example, with 3 rows, deleting index 2 leaves 2 rows and moves the index to 1.
            // Deleting the only row gives -1, and currentTpItem becomes null.
            currentTpItem = currentItemIdx < 0 ? null : tpList.get(currentItemIdx);

            slAdapter.notifyDataSetChanged();
        }

        @Override
        public void button2OnClick(int state) {
            // A state of 1 closes the dialog without opening the editor.
            if (state == 1) return;
            DialogTpEdit dTp = new DialogTpEdit();
            dTp.setIsEdit(true);
            dTp.show(getSupportFragmentManager(), dTp.getClass().getSimpleName());
        }
    }

    /**
     * Rebinds the adapter to the satellite's current list, makes the first entry current, and
     * invalidates the list so that every row is rebuilt.
     */
    public void updateData() {
        // for tp scanned. not modify list
        ((TpListAdapter)slAdapter).list = currentSatItem.tpListData;
        if (currentSatItem.tpListData.size() > 0) currentTpItem = currentSatItem.tpListData.get(0);
        slAdapter.notifyDataSetInvalidated();

    }

    /**
     * Adapter over TpInfo entries. The row position is also the item id.
     */
    class TpListAdapter extends BaseAdapter {
        List<DVBApp.TpInfo> list;

        TpListAdapter(List<DVBApp.TpInfo> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public DVBApp.TpInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each new row view gets a ViewHolder, which stores itself as the view's tag. Recycled
            // views reuse that tag.
            if (convertView == null) {
                convertView = View.inflate(ActivityTpList.this.getApplicationContext(),
                        R.layout.item_tp_info, null);
                new ViewHolder(convertView);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            DVBApp.TpInfo tpInfo = getItem(position);
            // The old listener is removed before setChecked, so restoring the state of a recycled
            // row does not report a change for another transponder.
            holder.cb_select.setOnCheckedChangeListener(null);
            holder.cb_select.setChecked(tpInfo.selected);
            holder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.w(TAG, buttonView.getContentDescription() + " " + isChecked);
                    // The row position is read back from the content description set below,
                    // because the view may since have been reused for another row.
                    int pos = Integer.parseInt(buttonView.getContentDescription().toString());
                    if (pos < 0 || pos >= list.size()) return;
                    DVBApp.TpInfo tpInfo = getItem(pos);
                    tpInfo.selected = isChecked;
                    // A negative result means the selection limit was reached. The box is
                    // unchecked again and a message is shown.
                    if (udateSelectIdList(tpInfo.id, isChecked) < 0) {
                        tpInfo.selected = false;
                        buttonView.setChecked(false);
                        Toast.makeText(getApplicationContext(), getString(R.string.strMaxSupportTp),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            holder.cb_select.setContentDescription(Integer.toString(position));
            // Rows are numbered from 1, so position 0 shows "1".
            holder.text_idx.setText(String.format(Locale.US, "%d", position + 1));
            holder.text_freq.setText(tpInfo.getFrq());
            holder.text_symb.setText(tpInfo.getSym());
            holder.text_polar.setText(tpInfo.getPol());

            return convertView;
        }

        class ViewHolder {
            CheckBox cb_select;
            TextView text_idx;
            TextView text_freq;
            TextView text_symb;
            TextView text_polar;

            ViewHolder(View v) {
                cb_select = v.findViewById(R.id.checkSelect);
                text_idx = v.findViewById(R.id.text1);
                text_freq = v.findViewById(R.id.text2);
                text_symb = v.findViewById(R.id.text3);
                text_polar = v.findViewById(R.id.text4);
                v.setTag(this);
            }
        }
    }
}
