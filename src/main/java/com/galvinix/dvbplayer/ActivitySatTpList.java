/*
 * Shows a satellite list next to the antenna settings of one satellite, and turns each changed
 * setting into an edit message. onCreate binds the list to the adapter and listeners held in
 * protected fields, then loads every spinner from currentSatItem, so those fields must be set
 * before it runs. One shared spinner listener writes a changed selection into currentSatItem.
 * Unless the satellite id is 0, it then packs the whole record into a 32-byte MSG_EDIT_SATLLITE
 * message and posts it to DVBApp.app.satMsgManager. The nested LNB table converts between a
 * spinner position and a frequency pair, and selectIdList tracks selected ids.
 */
package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ActivitySatTpList extends ActivityBase {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * onCreate attaches whatever adapter this field holds at that moment, so assigning a new
     * adapter later does not rebind the list.
     */
    protected BaseAdapter slAdapter;
    ListView lvSatList;
    protected Spinner spLnbFreq;
    protected Spinner spK22;
    protected Spinner spDiseqc10;
    protected Spinner spDiseqc11;
    protected Spinner spLnbPower;
    protected Spinner spMotorType;
    protected Spinner spFtaCas;
    protected Spinner spScanMode;
    protected ImageButton btnMotorSet;
    private AlertDialog EditDelDialog = null;

    private TextView k22Name;  // greyed out when the LNB type fixes k22
    /**
     * Shared edit target: the spinner listener mutates this object in place, and its id decides
     * whether an edit message is sent. If it is null, onCreate stops right after setContentView.
     */
    protected DVBApp.SatInfo currentSatItem;
    protected Handler mHandler;
    /**
     * Each row index is an LNB type, and the code uses it directly as the position in the
     * sa_lnb_frq spinner. Each row holds lnb1 then lnb2.
     */
    public static class LNB{
        static int [][]lnbFreq = {
                                        {9750,10600},
                                        {9750,10700},
                                        {9750,10750},
                                        {5150,5750},
                                        {5750,5150},
                                        {5150,5150},
                                        {5750,5750},
                                        {5950,5950},
                                        {9750,9750},
                                        {10000,10000},
                                        {10600,10600},
                                        {10700,10700},
                                        {10750,10750},
                                        {11250,11250},
                                        {11300,11300},
                                        };
        /**
         * Returns the table's own row, not a copy, so writing into the result changes the table. A
         * type outside 0 to 14 gives null.
         */
        public static int[] getFreqByType(int type){
            if(type<0 || type>=lnbFreq.length)
                return null;
            return lnbFreq[type];
        }
        /**
         * Linear search for an exact ordered pair, returning the first matching row. For example,
         * (9750,10700) gives 1, but (10700,9750) gives -1 because the order matters. Rows 3 and 4
         * hold the same two values swapped.
         */
        public static int getTypeByFreq(int lnb1, int lnb2){
            for(int i=0;i<lnbFreq.length;i++)
                if(lnbFreq[i][0]==lnb1 && lnbFreq[i][1]==lnb2)
                    return i;
            return -1;
        }
    }
    /**
     * udateSelectIdList keeps this list at no more than 32 ids and free of duplicates.
     */
    protected List<Long> selectIdList = new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_satlist);
        // When this returns, the layout is already set but no view is looked up or wired, so the
        // screen shows no data and reacts to nothing.
        if(currentSatItem == null){ // no satellite selected
            Log.e(TAG, "currentSatItem==null");
            return;
        }
        String language = DVBApp.app.currentLocal.getLanguage();

        k22Name = findViewById(R.id.idTxtAntennaK22Name);
        // For Arabic and Farsi the k22 label is aligned to the end edge.
        if (language.equals("ar") || language.equals("fa") ) {
            k22Name = findViewById(R.id.idTxtAntennaK22Name);
            k22Name.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
        lvSatList = findViewById(R.id.satlist);
        lvSatList.setAdapter(slAdapter);
        Log.w(TAG,"itemClickListener " + itemClickListener+" "+itemLongClickListener);
        lvSatList.setOnItemClickListener(itemClickListener);

        lvSatList.setOnItemLongClickListener(itemLongClickListener);
        TextView btn = findViewById(R.id.idAntennaSearchBtn);
        btn.setOnClickListener(btnSearchClickListener);
        spLnbFreq = findViewById(R.id.idSpAntennaLnbFreqValue);
        SimpleAdapter lnbFreqAdapter = SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_lnb_frq));
        spLnbFreq.setAdapter(lnbFreqAdapter);
        // The spinner position is recovered from the stored lnb1 and lnb2 through the LNB table
        // rather than stored directly.
        spLnbFreq.setSelection(LNB.getTypeByFreq(currentSatItem.lnb1,currentSatItem.lnb2));

        spDiseqc10 = findViewById(R.id.diseqc10Value);
        SimpleAdapter diseqc10Adapter = SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_disq_port));
        spDiseqc10.setAdapter(diseqc10Adapter);
        spDiseqc10.setSelection(currentSatItem.diseqc10);

        spDiseqc11 = findViewById(R.id.diseqc11Value);
        SimpleAdapter diseqc11Adapter = SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_disq_port11));
        spDiseqc11.setAdapter(diseqc11Adapter);
        spDiseqc11.setSelection(currentSatItem.diseqc11);

        spK22 = findViewById(R.id.idSpAntennaK22);
        SimpleAdapter k22Adapter = SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_switch));
        spK22.setAdapter(k22Adapter);
        spK22.setSelection(currentSatItem.k22);
        // Position 2 is the value the LNB branch of the listener forces for the first three LNB
        // types. Starting at 2 therefore shows the spinner locked and its label grey.
        if(currentSatItem.k22==2){
            spK22.setEnabled(false);
            k22Name.setTextColor(getResources().getColor(R.color.colorGray));
        }else{
            spK22.setEnabled(true);
            k22Name.setTextColor(getResources().getColor(R.color.colorItemName));
        }
        spLnbPower = findViewById(R.id.idSpAntennaLnbPower);
        SimpleAdapter lnbPowerAdapter = SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_lnb_power));
        spLnbPower.setAdapter(lnbPowerAdapter);
        spLnbPower.setSelection(currentSatItem.lnbPower);

        spMotorType = findViewById(R.id.idSpAntennaMotor);
        SimpleAdapter motorTypeAdapter = SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_motor_type));
        spMotorType.setAdapter(motorTypeAdapter);
        spMotorType.setSelection(currentSatItem.diseqcVersion);
        // motor set
        btnMotorSet = findViewById(R.id.imgMotorSet);
        // The motor set button appears only for a nonzero diseqcVersion. The motor branch of the
        // listener applies the same rule when the selection changes.
        if(currentSatItem.diseqcVersion==0)
            btnMotorSet.setVisibility(View.GONE);
        else
            btnMotorSet.setVisibility(View.VISIBLE);
        btnMotorSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the same SatInfo object that this screen edits, not a separate
                // copy.
                DialogMotorSet dialog = new DialogMotorSet();
                dialog.setSatInfo(currentSatItem);
                dialog.show(ActivitySatTpList.this.getSupportFragmentManager(), dialog.getClass().getSimpleName());
            }
        });


        // Model type 0 disables both motor controls and greys the motor label. The stored
        // diseqcVersion still sets the initial selection.
        spMotorType.setEnabled(DVBApp.app.modelType==0?false:true);
        btnMotorSet.setEnabled(DVBApp.app.modelType==0?false:true);
        if(DVBApp.app.modelType==0){
            TextView motorName = findViewById(R.id.idTxtAntennaMotorName);
            motorName.setTextColor(getResources().getColor(R.color.colorGray));
        }
        spFtaCas = findViewById(R.id.idSpAntennaFtaCas);
        SimpleAdapter ftaCasAdapter = SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_fta_cas));
        spFtaCas.setAdapter(ftaCasAdapter);
        // FTA/CAS and scan mode always start at their first entry; they are not read from
        // currentSatItem.
        spFtaCas.setSelection(0);

        spScanMode = findViewById(R.id.idSpAntennaScanMode);
        SimpleAdapter scanModeAdapter = SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_scan_mode));
        spScanMode.setAdapter(scanModeAdapter);
        spScanMode.setSelection(0);


        // Listeners are attached after every setSelection call. A callback that reports the value
        // already stored returns at its branch's equality check, so loading the screen posts no
        // message.
        spLnbFreq.setOnItemSelectedListener(SatListSpinnerListener);
        spDiseqc10.setOnItemSelectedListener(SatListSpinnerListener);
        spDiseqc11.setOnItemSelectedListener(SatListSpinnerListener);
        spK22.setOnItemSelectedListener(SatListSpinnerListener);
        spLnbPower.setOnItemSelectedListener(SatListSpinnerListener);
        spMotorType.setOnItemSelectedListener(SatListSpinnerListener);
        spFtaCas.setOnItemSelectedListener(SatListSpinnerListener);
        spScanMode.setOnItemSelectedListener(SatListSpinnerListener);

        Log.w(TAG,"select sat id size "+selectIdList.size());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onPause() {
        Log.e(TAG, "onPause");
        super.onPause();
    }
    protected void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();
    }

    protected AdapterView.OnItemLongClickListener itemLongClickListener;
    protected AdapterView.OnItemClickListener itemClickListener;
    protected View.OnClickListener btnSearchClickListener;

    /**
     * One listener serves all eight spinners and dispatches on the view id. A branch that stores a
     * change falls through to the message-building code after the chain.
     */
    AdapterView.OnItemSelectedListener SatListSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { // spinner

            if(parent.getId()== R.id.idSpAntennaLnbFreqValue){ // lnbFreq
                Log.w(TAG, "LnbFreq sel "+position);
                // The label colour is updated before the equality check, so it follows the shown
                // selection even when nothing is stored.
                if(position<=2){ // the first LNB types fix the k22 setting
                    k22Name.setTextColor(getResources().getColor(R.color.colorGray));
                }else{
                    k22Name.setTextColor(getResources().getColor(R.color.colorItemName));
                }
                // Reselecting the current LNB type stores nothing and sends nothing.
                if(LNB.getTypeByFreq(currentSatItem.lnb1,currentSatItem.lnb2)==position)
                    return;
                int[] freq = LNB.getFreqByType(position);
                currentSatItem.lnb1 = freq[0];
                currentSatItem.lnb2 = freq[1];
                // The first three LNB types force k22 to position 2 and lock it. When the k22
                // selection actually changes, the return skips posting here and the K22 branch
                // posts a message carrying the new lnb1 and lnb2; when k22 is already at 2, no K22
                // callback comes, so the message is posted below.
                if(position<=2){
                    spK22.setEnabled(false);
                    if (spK22.getSelectedItemPosition() != 2) {
                        spK22.setSelection(2);
                        return;
                    }
                }
                else {
                    // Leaving a locked type with k22 still at 2 resets k22 to 0 and enables it,
                    // then returns; the K22 callback that follows posts the message with the new
                    // lnb1 and lnb2. If k22 was not 2, execution falls through and posts here.
                    if (spK22.getSelectedItemPosition() == 2) {
                        spK22.setSelection(0);
                        spK22.setEnabled(true);
                        return;
                    }
                }
            }
            else if(parent.getId()== R.id.idSpAntennaK22){
                Log.w(TAG, "K22 sel "+position);
                // This equality check also ends the chain when the LNB branch has set k22 to a
                // value already stored.
                if(currentSatItem.k22==position)
                    return;
                currentSatItem.k22 = position;
            }
            else if(parent.getId()== R.id.diseqc10Value){
                Log.w(TAG, "diseqc10 sel "+position);
                if(currentSatItem.diseqc10 == position)
                    return;
                currentSatItem.diseqc10 = position;
            }
            else if(parent.getId()== R.id.diseqc11Value){
                Log.w(TAG, "diseqc11 sel "+position);
                if(currentSatItem.diseqc11 == position)
                    return;
                currentSatItem.diseqc11 = position;
            }
            else if(parent.getId()== R.id.idSpAntennaLnbPower){
                Log.w(TAG, "LnbPower sel "+position);
                if(currentSatItem.lnbPower == position)
                    return;
                currentSatItem.lnbPower = position;
            }
            else if(parent.getId()== R.id.idSpAntennaMotor){
                Log.w(TAG, "motorType sel "+position);
                if(currentSatItem.diseqcVersion == position)
                    return;
                currentSatItem.diseqcVersion = position;
                // Same visibility rule as in onCreate, so the button follows the newly stored
                // version.
                if(currentSatItem.diseqcVersion==0)
                    btnMotorSet.setVisibility(View.GONE);
                else
                    btnMotorSet.setVisibility(View.VISIBLE);

            }
            else if(parent.getId()== R.id.idSpAntennaFtaCas){ // fta/cas
                // FTA/CAS and scan mode are not kept in currentSatItem, and selecting them never
                // posts a message.
                return;
            }
            else if(parent.getId()== R.id.idSpAntennaScanMode){
               return;
            }

            if(currentSatItem.id==0) // new satellite, nothing to update yet
                return;
            byte[] msgData = new byte[32]; // count(1)+id(4)+name(16)+longitude(2)+lnb1(2)+lnb2(2)+k22(1)+diseqc10(1)+diseqc11(1)+power(1)+diseqcVersion(1)
            SatMsg msg = new SatMsg(SatMsg.MSG_EDIT_SATLLITE,msgData);

            msgData[0] = 1; // sat count
            // The id is written big-endian into bytes 1 to 4; for example, id 0x01020304 gives
            // bytes 1, 2, 3, 4.
            msgData[1]=(byte)(currentSatItem.id>>24&0xff);
            msgData[2]=(byte)(currentSatItem.id>>16&0xff);
            msgData[3]=(byte)(currentSatItem.id>>8&0xff);
            msgData[4]=(byte)(currentSatItem.id&0xff);
            // getBytes uses the platform default charset. Names longer than 16 bytes are cut at
            // 16, possibly inside a multi-byte character, and shorter names leave the rest of the
            // fresh array as zeros.
            byte[] name = currentSatItem.name.getBytes();
            System.arraycopy(name,0,msgData,5,name.length<=16?name.length:16);
            // Longitude is sent in tenths of a degree: 30.5 becomes 305.
            int lon = (int)(currentSatItem.longitude*10);
            Log.w(TAG,"lon "+lon +" longitude "+ currentSatItem.longitude);
            // A nonzero direction stores the value as 3600 minus the tenths, so 30.5 becomes 3295.
            if(currentSatItem.direction!=0)
                lon = 3600-lon;
            Log.w(TAG,"2 lon "+lon);
            // Longitude, lnb1 and lnb2 each take two big-endian bytes; for example, lnb1 9750 is
            // 0x2616, giving bytes 0x26 and 0x16.
            msgData[21]=(byte)(lon>>8&0xff);
            msgData[22]=(byte)(lon&0xff);
            msgData[23]= (byte) (currentSatItem.lnb1>>8 & 0xff);
            msgData[24]= (byte) (currentSatItem.lnb1 & 0xff);
            msgData[25]= (byte) (currentSatItem.lnb2>>8 & 0xff);
            msgData[26]= (byte) (currentSatItem.lnb2 & 0xff);
            // The remaining settings are spinner positions, each written as one byte.
            msgData[27]=(byte)currentSatItem.k22;
            msgData[28]=(byte)currentSatItem.diseqc10;
            msgData[29]=(byte)currentSatItem.diseqc11;
            msgData[30]=(byte)currentSatItem.lnbPower;
            msgData[31]=(byte)currentSatItem.diseqcVersion;

            // The message is marked unread before it is handed to the manager.
            msg.read = false;
            Log.w(TAG,"sat id "+currentSatItem.id);
            DVBApp.app.satMsgManager.postMsg(0,msg);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Returns the live object that this screen mutates, not a copy.
     */
    public DVBApp.SatInfo getCurrentSatInfo(){
        return currentSatItem;
    }
    /**
     * Must be called with a non-null value before onCreate runs for the settings to load.
     */
    public void setCurrentSatInfo(DVBApp.SatInfo satInfo){
        currentSatItem = satInfo;
    }
    /**
     * Adds or removes id and returns the new list size. An id already present is never added
     * twice, so adding it again just returns the size. Removing an absent id leaves the list
     * unchanged.
     */
    public int udateSelectIdList(long id, boolean add){
        for(int i=0;i<selectIdList.size();i++){
            if(selectIdList.get(i).longValue()==id){
                if(!add){
                    selectIdList.remove(i);
                }
                return selectIdList.size();
            }
        }
        // id not found in selectIdList
        if(selectIdList.size()>=32)
            return -1;
        // When add is false and the id was absent, nothing changes and the current size is
        // returned.
        if(add)
            selectIdList.add(Long.valueOf(id));
        return selectIdList.size();
    }
}
