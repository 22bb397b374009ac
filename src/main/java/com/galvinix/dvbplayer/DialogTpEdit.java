/*
 * Fills the transponder form from the host's current transponder when editing, or from a default
 * of 4150 / 30000 / polarization 0 when adding. On confirm it parses the fields, writes them back
 * into that TpInfo, packs them with the current satellite's id and posts the message through the
 * shared satellite message manager on channel 0. The dialog then dismisses itself, and the host
 * list is refreshed through updateData.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

/**
 * Adds or edits one transponder and posts the result as MSG_EDIT_TRANSPONDER with an 18-byte payload. The
 * host must be an ActivityTpList. In add mode it must also be an ActivitySatTpList.
 */
public class DialogTpEdit extends DialogFragment {
    private final String TAG = this.getClass().getSimpleName();
    private EditText etFreq = null;
    private EditText etSymb = null;
    private Spinner spPolar = null;
    private ImageButton ibtnDone = null;
    private TextView txtTitle = null;
    /**
     * Must be set with setIsEdit before the view is created; the default false means add mode.
     */
    private boolean isEdit = false;
    /**
     * In edit mode this is the host's own TpInfo object, so the confirm handler changes it in
     * place.
     */
    private DVBApp.TpInfo tpInfo = null;

    public DialogTpEdit() {
    }

    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vContent = inflater.inflate(R.layout.content_tp_edit, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        txtTitle = vContent.findViewById(R.id.idTpEditTitle);

        if (isEdit) {
            tpInfo = ((ActivityTpList)getActivity()).getCurrentTpInfo();
            txtTitle.setText(R.string.strTpEdit);
        } else {
            tpInfo = new DVBApp.TpInfo(4150, 30000, 0, 0);
            txtTitle.setText(R.string.strTpAdd);
        }

        etFreq = vContent.findViewById(R.id.edTpFreq);
        etFreq.setText(tpInfo.getFrq());

        etSymb = vContent.findViewById(R.id.edTpSym);
        etSymb.setText(tpInfo.getSym());

        spPolar = vContent.findViewById(R.id.spTpPol);
        SimpleAdapter adapter = SpinnerAdapterHelper.getSimpleAdapter(getContext(),
                getResources().getStringArray(R.array.sa_tp_pol),
                R.layout.item_tp_edit_spinner);
        spPolar.setAdapter(adapter);
        // pol is used directly as the spinner position, so it must be a valid index into the
        // sa_tp_pol array.
        spPolar.setSelection(tpInfo.pol);

        ibtnDone = vContent.findViewById(R.id.btnTpOk);
        ibtnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long freq, symb;

                // Empty or non-numeric input shows a toast and keeps the dialog open, and nothing
                // is sent or changed.
                try {
                    freq = Long.parseLong(etFreq.getText().toString());
                    symb = Long.parseLong(etSymb.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.strKeyFormatError, Toast.LENGTH_LONG).show();
                    return;
                }

                int pol = spPolar.getSelectedItemPosition();
                tpInfo.frq = freq;
                tpInfo.sym = symb;
                tpInfo.pol = pol;
                DVBApp.SatInfo satInfo = ((ActivityTpList) getActivity()).getCurrentSatInfo();

                // Byte 0 holds the operation, bytes 1-4 the transponder id, 5-8 the frequency,
                // 9-12 the symbol rate, 13 the polarization and 14-17 the satellite id; each
                // 4-byte field is big-endian.
                byte[] msgData = new byte[18];
                SatMsg msg = new SatMsg(SatMsg.MSG_EDIT_TRANSPONDER, msgData);

                // operation and transponder id
                if (isEdit == true) {
                    // Edit is operation 1 and carries the transponder id; read stays false and no
                    // handler is attached.
                    msgData[0] = 1;
                    msgData[1] = (byte)((tpInfo.id >> 24) & 0xff);
                    msgData[2] = (byte)((tpInfo.id >> 16) & 0xff);
                    msgData[3] = (byte)((tpInfo.id >> 8) & 0xff);
                    msgData[4] = (byte)(tpInfo.id & 0xff);
                    msg.read = false;
                } else {
                    // Add is operation 2, and bytes 1-4 stay zero from array initialisation. The
                    // host's handler is attached and the new entry is put at the front of the
                    // satellite's list before posting.
                    msgData[0] = 2;
                    msg.read = true;
                    msg.msgHandler = ((ActivitySatTpList) getActivity()).mHandler;
                    satInfo.tpListData.add(0, tpInfo);;
                }

                // frequency
                msgData[5] = (byte)((freq >> 24) & 0xff);
                // E.g. 4150 is 0x1036, giving bytes 0x00 0x00 0x10 0x36; any bits above the low 32
                // are dropped.
                msgData[6] = (byte)((freq >> 16) & 0xff);
                msgData[7] = (byte)((freq >> 8) & 0xff);
                msgData[8] = (byte)(freq & 0xff);

                // symbol rate
                msgData[9]  = (byte)((symb >> 24) & 0xff);
                // E.g. 30000 is 0x7530, giving bytes 0x00 0x00 0x75 0x30.
                msgData[10] = (byte)((symb >> 16) & 0xff);
                msgData[11] = (byte)((symb >> 8) & 0xff);
                msgData[12] = (byte)(symb & 0xff);

                // polar
                msgData[13] = (byte)pol;

                // satellite id
                msgData[14] = (byte)((satInfo.id >> 24) & 0xff);
                msgData[15] = (byte)((satInfo.id >> 16) & 0xff);
                msgData[16] = (byte)((satInfo.id >> 8) & 0xff);
                msgData[17] = (byte)(satInfo.id & 0xff);

                Log.w(TAG, "tp id " + tpInfo.id + " sat id " + satInfo.id);
                DVBApp.app.satMsgManager.postMsg(0, msg);

                // The dialog is dismissed before the host refreshes its list.
                dismiss();

                ((ActivityTpList) getActivity()).updateData();
            }
        });

        return vContent;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            // The width resource is read with base 1 as a multiplier of the display width.
            float width = getResources().getFraction(R.fraction.sattpEditDialogWidth, 1, 1);
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            Window window = dialog.getWindow();
            window.setLayout((int) (dm.widthPixels * width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
