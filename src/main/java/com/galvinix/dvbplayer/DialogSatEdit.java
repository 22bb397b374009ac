/*
 * Edits or adds one satellite and sends it to the box as a 31-byte MSG_EDIT_SATLLITE SatMsg
 * through DVBApp.app.satMsgManager. The caller picks the mode with setIsEdit before the view is
 * built. onCreateView then chooses satInfo, fills the form from it and wires the done button,
 * whose handler checks the form, writes the values back into satInfo and packs the payload.
 * Editing posts the message, closes at once and asks ActivitySatList to refresh; adding waits for
 * the box reply, which supplies the new id, then inserts the entry into DVBApp.app.satListData and
 * makes it current. onStart sizes the window.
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Dialog for adding or editing one satellite. It sends a MSG_EDIT_SATLLITE SatMsg built from the form.
 * The host activity must be ActivitySatList, because both paths cast getActivity() to it.
 */
public class DialogSatEdit extends DialogFragment {
    private final String TAG = getClass().getSimpleName();
    private TextView txtTitle = null;
    private EditText etName = null;
    private EditText etLongitude = null;
    private Spinner spSatDir = null;
    private ImageButton ibtnDone = null;
    private ProgressBar pbLoading = null;
    /**
     * Read in onCreateView and again at click time, so it must be set through setIsEdit before the
     * view is created; the default false means add mode.
     */
    private boolean isEdit = false;
    /**
     * In edit mode this is the object returned by getCurrentSatInfo, and the done handler writes
     * the form values straight into it; in add mode it is a new SatInfo whose id is filled in from
     * the box reply.
     */
    private DVBApp.SatInfo satInfo = null;

    public DialogSatEdit() {

    }

    /**
     * True selects edit mode and false add mode; calling it after onCreateView changes which
     * branch the done handler takes, but not the title or the values already loaded.
     */
    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_sat_edit, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        txtTitle = view.findViewById(R.id.idSatEditTitle);
        if(isEdit) {
            satInfo = ((ActivitySatList)getActivity()).getCurrentSatInfo();
            txtTitle.setText(R.string.strSatEdit);
        }
        else {
            satInfo = new DVBApp.SatInfo();
            txtTitle.setText(R.string.strSatAdd);
        }
        etName = view.findViewById(R.id.satNameValue);
        etName.setText(satInfo.name);
        etLongitude = view.findViewById(R.id.longitudeValue);
        etLongitude.setText(satInfo.getLongitude());
        spSatDir = view.findViewById(R.id.longitudeDir);
        // The spinner position is stored as the direction, so position 0 sends the longitude as
        // entered and any other position mirrors it before sending.
        spSatDir.setSelection(satInfo.direction);

        pbLoading = view.findViewById(R.id.idPbLoading);
        ibtnDone = view.findViewById(R.id.idImgBtnSatOk);
        ibtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                satInfo.name = etName.getText().toString();
                try {
                    // The longitude text must parse as a double, such as "13.0"; empty or
                    // non-numeric text shows the format-error toast and leaves the dialog open.
                    satInfo.longitude = Double.parseDouble(etLongitude.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.strKeyFormatError, Toast.LENGTH_LONG).show();
                    return;
                }
                satInfo.direction = spSatDir.getSelectedItemPosition();
                byte[] data = null;
                int dataLen = 0;
                try {
                    data = satInfo.name.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(), R.string.strKeyFormatError, Toast.LENGTH_LONG).show();
                    return;
                }

                if(isEdit) {
                    // Id 0 also marks an entry with no box id in the add path below, so an edit
                    // with id 0 is refused before anything is sent.
                    if(satInfo.id == 0) {
                        Toast.makeText(getActivity().getApplicationContext(), "data error!", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Once the form is accepted, the button is disabled and hidden so a second tap
                // cannot post a second message.
                ibtnDone.setEnabled(false);
                ibtnDone.setVisibility(View.INVISIBLE);
                // Payload layout: byte 0 is the operation, 1 to 4 the id big-endian, 5 to 20 the
                // UTF-8 name, 21 to 22 the longitude, 23 to 24 lnb1, 25 to 26 lnb2, then one byte
                // each for k22, diseqc10, diseqc11 and lnbPower.
                byte[] sendData = new byte[31];
                SatMsg msg = new SatMsg(SatMsg.MSG_EDIT_SATLLITE, sendData);

                dataLen = 16;
                // At most 16 name bytes are copied; a longer name is cut, and a shorter one leaves
                // the rest of the field as the zero bytes of the new array.
                System.arraycopy(data, 0, sendData, 5, (data.length > dataLen ? dataLen : data.length));

                // The longitude is sent in tenths of a degree, and the cast truncates toward zero:
                // 13.0 becomes 130, and 13.25 becomes 132.
                int longitude = (int)(satInfo.longitude * 10);
                // A non-zero direction maps the value onto a 0 to 3600 full circle: 30.5 gives
                // 305, which is sent as 3600 - 305 = 3295.
                if(satInfo.direction != 0) {
                    longitude = 3600 - longitude;
                }
                // Sent big-endian in 16 bits, so 3295 goes out as 0x0C then 0xDF; only the low 16
                // bits of each value are kept.
                sendData[21] = (byte)((longitude >> 8) & 255);
                sendData[22] = (byte)(longitude & 255);
                sendData[23] = (byte)((satInfo.lnb1>>8) & 255);
                sendData[24] = (byte)(satInfo.lnb1 & 255);
                sendData[25] = (byte)((satInfo.lnb2>>8) & 255);
                sendData[26] = (byte)(satInfo.lnb2 & 255);
                // Each of these four settings keeps only its low byte.
                sendData[27] = (byte)(satInfo.k22);
                sendData[28] = (byte)(satInfo.diseqc10);
                sendData[29] = (byte)(satInfo.diseqc11);
                sendData[30] = (byte)(satInfo.lnbPower);


                Log.w(TAG, "sat id " + satInfo.id);
                if(isEdit) {
                    // 1: modify an existing satellite
                    sendData[0] = 1;
                    // The id goes out big-endian, so id 258 becomes the bytes 0, 0, 1, 2.
                    sendData[1] = (byte)((satInfo.id>>24)&0xff);
                    sendData[2] = (byte)((satInfo.id>>16)&0xff);
                    sendData[3] = (byte)((satInfo.id>>8)&0xff);
                    sendData[4] = (byte)(satInfo.id&0xff);
                    // The edit path attaches no listener and does not wait for a reply; it posts,
                    // closes and asks the activity to reload its list.
                    msg.read = false;
                    DVBApp.app.satMsgManager.postMsg(0, msg);
                    dismiss();
                    ((ActivitySatList)getActivity()).updateData();
                }
                else {
                    // 2: add a new satellite
                    sendData[0] = 2;

                    // The add path sets read to true and attaches a listener, because the new id
                    // comes only from the box reply.
                    msg.read = true;
                    msg.msgListener = new SatMsg.OnMsgResponseListener() {
                        @Override
                        public void onMsgResponse(SatMsg msg) {
                            // A null reply counts as failure: a toast, then the dialog closes.
                            // getActivity returns null once the fragment is detached, so each such
                            // call sits in a try block that only logs.
                            if(msg == null) {
                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Toast.makeText(getActivity().getApplicationContext(), "add failed", Toast.LENGTH_LONG).show();
                                                dismiss();
                                            }
                                            catch(Exception e) {
                                                Log.e(TAG, e.toString());
                                            }
                                        }
                                    });
                                }
                                catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }
                                return;
                            }
                            if(msg.cmd == SatMsg.MSG_EDIT_SATLLITE) {
                                // Reply layout: bytes 0 to 3 hold the assigned id big-endian and
                                // bytes 4 to 19 the stored name. Each byte is shifted and masked
                                // into its position, so the bytes 0, 0, 1, 2 give id 258.
                                long id = ((msg.data[0]<<24) & 0xff000000)
                                        | ((msg.data[1]<<16) & 0x00ff0000)
                                        | ((msg.data[2]<<8) & 0x0000ff00)
                                        | (msg.data[3]&0xff);

                                byte[] tmpData = new byte[16];

                                System.arraycopy(msg.data, 4, tmpData, 0, tmpData.length);
                                String satName = CryptoUtils.parseString(tmpData, 0);
                                Log.w(TAG, "sat " + satName + " id " + id);
                                // An id of 0 in the reply means the box did not store the
                                // satellite; the dialog reports a full satellite list and closes.
                                if(id == 0) {
                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            getString(R.string.strSatListFull), Toast.LENGTH_LONG).show();
                                                    dismiss();
                                                }
                                                catch(Exception e) {
                                                    Log.e(TAG, e.toString());
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }
                                    return;
                                }
                                // Only the first matching reply is taken: satInfo.id must still be
                                // 0 and the echoed name must equal the name sent, cut to its 16
                                // bytes. Once the id is set, a repeated reply is ignored. The new
                                // entry goes to the front of satListData and becomes the current
                                // satellite.
                                if((satInfo.id == 0) && satName.equals(CryptoUtils.parseString(Arrays.copyOfRange(sendData, 5, 21), 0))) {
                                    satInfo.id = id;
                                    // The shared list is changed here, before the UI step is
                                    // posted, so updateData already sees the new entry.
                                    DVBApp.app.satListData.add(0, satInfo);
                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ((ActivitySatList) getActivity()).setCurrentSatInfo(satInfo);
                                                    dismiss();
                                                    ((ActivitySatList) getActivity()).updateData();
                                                } catch (Exception e) {
                                                    Log.e(TAG, e.toString());
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }
                            }
                        }
                    };
                    // The progress bar stays shown until a reply closes the dialog.
                    pbLoading.setVisibility(View.VISIBLE);
                    DVBApp.app.satMsgManager.postMsg(0, msg);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            float w = getResources().getFraction(R.fraction.sattpEditDialogWidth, 1, 1);
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The width is the resource fraction of the screen width, so a fraction of 0.8 on 1080
            // px gives 864 px; the height follows the content. This runs in onStart because the
            // dialog window exists by then.
            dialog.getWindow().setLayout((int)(metrics.widthPixels * w), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
