/*
 * Builds the terrestrial tuning settings screen, where country, antenna power and LCN spinners
 * start from indices held on the shared DVBApp.app object. When the user picks a new value, the
 * index is stored there and a MSG_UPDATE_USER_CONFIG message naming the setting is posted to the
 * app's message manager. Picking the last country entry shows the start and end frequency fields,
 * which the search button reads for a manual search. The search button either opens the channel
 * search screen or shows the manual search dialog. On model type 2 a shell step brackets the
 * screen's lifetime, run once in onCreate and once in onDestroy.
 */
package com.galvinix.dvbplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ActivityDVBT extends ActivityBase {
    private final static String TAG = "ActivityDVBT";
    private Spinner spCountry = null;
    private Spinner spPower = null;
    private Spinner spLCN = null;
    private Spinner spSearchMode = null;
    private AutoFitEditText edtFreqStart = null;
    private AutoFitEditText edtFreqEnd = null;
    private Button btnSearch = null;
    private ConstraintLayout freqStartItem = null;
    private ConstraintLayout freqEndItem = null;
    private Space space4, space5;
    ConstraintLayout mRootView;

    // Moves the cursor to the start on DPAD up and to the end on DPAD down
    View.OnKeyListener etKeylistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            EditText et = (EditText)v;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    et.setSelection(0);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    et.setSelection(et.getText().toString().length());
                    break;
            }
            // Returning false leaves the key unconsumed, so the usual DPAD focus movement still
            // happens after the cursor is placed.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvbt);
        updateTitle(getString(R.string.strDVBT));

        mRootView = findViewById(R.id.dvbtRoot);
        freqStartItem = findViewById(R.id.idFreqStartItem);
        freqEndItem = findViewById(R.id.idFreqEndItem);
        space4 = findViewById(R.id.idDVBTSpace4);
        space5 = findViewById(R.id.idDVBTSpace5);

        edtFreqStart = findViewById(R.id.etFrequencyStartValue);
        edtFreqStart.setFocusableInTouchMode(true);
        edtFreqStart.setFocusable(true);
        // Both frequency fields get the same sizing setup; the two blocks must stay in step so the
        // fields look alike.
        edtFreqStart.setEnableSizeCache(false);
        edtFreqStart.setMaxHeight(660);
        edtFreqStart.setMinTextSize(60.f);
        AutoFitEditTextUtil.setNormalization(this, mRootView, edtFreqStart);

        edtFreqEnd = findViewById(R.id.etFrequencyEndValue);
        edtFreqEnd.setFocusableInTouchMode(true);
        edtFreqEnd.setFocusable(true);
        edtFreqEnd.setEnableSizeCache(false);
        edtFreqEnd.setMaxHeight(660);
        edtFreqEnd.setMinTextSize(60.f);
        AutoFitEditTextUtil.setNormalization(this, mRootView, edtFreqEnd);

        spCountry = findViewById(R.id.idSpCountryVal);
        spCountry.setAdapter(SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_dvbt_country),R.layout.item_system_spinner));
        spCountry.setSelection(DVBApp.app.dvbtCountryIdx);
        // The last country entry stands for a user-given frequency range, so only that choice
        // shows the two frequency rows and their spacers. This sets the first view from the saved
        // index before any listener is attached.
        if ((spCountry.getCount() - 1)==spCountry.getSelectedItemPosition()) {
            space4.setVisibility(View.VISIBLE);
            space5.setVisibility(View.VISIBLE);
            freqStartItem.setVisibility(View.VISIBLE);
            freqEndItem.setVisibility(View.VISIBLE);
        } else {
            space4.setVisibility(View.GONE);
            space5.setVisibility(View.GONE);
            freqStartItem.setVisibility(View.GONE);
            freqEndItem.setVisibility(View.GONE);
        }
        spCountry.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if ((spCountry.getCount() - 1) == position) {
                    space4.setVisibility(View.VISIBLE);
                    space5.setVisibility(View.VISIBLE);
                    freqStartItem.setVisibility(View.VISIBLE);
                    freqEndItem.setVisibility(View.VISIBLE);
                    // Whenever this branch runs, including a re-report of an already saved last
                    // entry, both fields are reset to these default bounds.
                    edtFreqStart.setText("98000");
                    edtFreqEnd.setText("898000");
                } else {
                    space4.setVisibility(View.GONE);
                    space5.setVisibility(View.GONE);
                    freqStartItem.setVisibility(View.GONE);
                    freqEndItem.setVisibility(View.GONE);
                }
                // Skipping an unchanged index keeps the initial selection report from posting a
                // config message.
                if (DVBApp.app.dvbtCountryIdx == position)
                    return;
                DVBApp.app.dvbtCountryIdx = position;
                long value = (position);
                // The 37-byte buffer holds a zero at index 0, the setting name from index 1, and
                // the value big-endian in indices 33 to 36; the rest stays zero. For position 5
                // the last four bytes are 0, 0, 0, 5.
                byte[] data = new byte[3 + 10 + 4 + 20];
                data[0] = 0;
                // The copy length must match the byte length of the name, 12 here; a longer count
                // would read past the end of the source array.
                System.arraycopy("dvbt>country".getBytes(), 0, data, 1, 12);
                data[1 + 10 + 20 + 2] = (byte) ((value >> 24) & 0xff);
                data[1 + 10 + 20 + 3] = (byte) ((value >> 16) & 0xff);
                data[1 + 10 + 20 + 4] = (byte) ((value >> 8) & 0xff);
                data[1 + 10 + 20 + 5] = (byte) ((value >> 0) & 0xff);
                SatMsg msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
                DVBApp.app.satMsgManager.postMsg(0, msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        spPower = findViewById(R.id.idSpAntennaPowerVal);
        spPower.setAdapter(SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_on_off),R.layout.item_system_spinner));
        spPower.setSelection(DVBApp.app.dvbtPowerIdx);
        spPower.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (DVBApp.app.dvbtPowerIdx == position)
                    return;
                DVBApp.app.dvbtPowerIdx = position;
                long value = (position);
                byte[] data = new byte[3 + 10 + 4 + 20];
                data[0] = 0;
                // Same layout as the country message, with the 17-byte name of this setting.
                System.arraycopy("dvbt>antennaPower".getBytes(), 0, data, 1, 17);
                data[1 + 10 + 20 + 2] = (byte) ((value >> 24) & 0xff);
                data[1 + 10 + 20 + 3] = (byte) ((value >> 16) & 0xff);
                data[1 + 10 + 20 + 4] = (byte) ((value >> 8) & 0xff);
                data[1 + 10 + 20 + 5] = (byte) ((value >> 0) & 0xff);
                SatMsg msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
                DVBApp.app.satMsgManager.postMsg(0, msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spLCN = findViewById(R.id.idSpLCNVal);
        spLCN.setAdapter(SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_on_off),R.layout.item_system_spinner));
        spLCN.setSelection(DVBApp.app.dvbtLCNIdx);
        spLCN.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (DVBApp.app.dvbtLCNIdx == position)
                    return;
                DVBApp.app.dvbtLCNIdx = position;
                long value = (position);
                byte[] data = new byte[3 + 10 + 4 + 20];
                data[0] = 0;
                // Same layout again, with an 8-byte name.
                System.arraycopy("dvbt>lcn".getBytes(), 0, data, 1, 8);
                data[1 + 10 + 20 + 2] = (byte) ((value >> 24) & 0xff);
                data[1 + 10 + 20 + 3] = (byte) ((value >> 16) & 0xff);
                data[1 + 10 + 20 + 4] = (byte) ((value >> 8) & 0xff);
                data[1 + 10 + 20 + 5] = (byte) ((value >> 0) & 0xff);
                SatMsg msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
                DVBApp.app.satMsgManager.postMsg(0, msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spSearchMode = findViewById(R.id.idSpSearchModeVal);
        spSearchMode.setAdapter(SpinnerAdapterHelper.getSimpleAdapter(this,getResources().getStringArray(R.array.sa_search_mode),R.layout.item_system_spinner));

        btnSearch = findViewById(R.id.idBtnSearchDVBT);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entry 0 of the search mode list runs the automatic search screen; any other
                // entry opens the manual search dialog.
                if (spSearchMode.getSelectedItemPosition()==0) {
                    Intent intent = new Intent(getApplicationContext(), ActivitySearchChannel.class);
                    // The extras are passed as long values, so the receiving screen has to read
                    // them as longs.
                    intent.putExtra("scanmode", 99L);
                    intent.putExtra("ftacas", 3L);
                    intent.putExtra("tvradio", 0L);
                    startActivityForResult(intent, DVBApp.ACTIVITY_SEARCH_CHANNEL);
                } else {
                    DialogManualDVBT dialog = new DialogManualDVBT();
                    int nIdx = spCountry.getSelectedItemPosition();
                    int nIdxEnd = spCountry.getCount() -1;
                    if (nIdx == nIdxEnd) {
                        int nStartFreq = 0, nEndFreq = 0;
                        try {
                            // Both values are parsed in one try, so a failure on the start field
                            // leaves both at 0, and a failure on the end field leaves only the end
                            // at 0.
                            nStartFreq = Integer.parseInt(edtFreqStart.getText().toString());
                            nEndFreq = Integer.parseInt(edtFreqEnd.getText().toString());
                        } catch (Exception e) {
                        }
                        // The check also catches parse failures: with both at 0, 0 >= 0 holds;
                        // with start 98000 and an unparsable end, 98000 >= 0 holds. Valid input
                        // such as 98000 and 898000 passes.
                        if (nStartFreq >= nEndFreq) {
                            Toast.makeText(getApplicationContext(), R.string.strFrequencyError, Toast.LENGTH_LONG).show();
                            return ;
                        }
                        // A country index of -1 tells the dialog to use the given range rather
                        // than a country entry.
                        dialog.setInfo(-1, nStartFreq, nEndFreq);
                    } else {
                        // For a listed country the range values are passed as 0 and the country
                        // position selects the channels.
                        dialog.setInfo(spCountry.getSelectedItemPosition(), 0, 0);
                    }
                    dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
                }
            }
         });
        // The init shell step here pairs with the deinit step in onDestroy, both under the same
        // model type test.
        if (DVBApp.app.modelType==2) {
            DVBApp.app.boxExecShell("dvbt_init");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (DVBApp.app.modelType==2) {
            DVBApp.app.boxExecShell("dvbt_deinit");
        }
    }
}
