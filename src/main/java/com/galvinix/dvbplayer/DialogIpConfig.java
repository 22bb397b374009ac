/*
 * Edits the device's network settings in a dialog. On open, it fills four address fields and a
 * DHCP on/off spinner from values held on DVBApp.app. Pressing the done button checks that each
 * field has four dot-separated numbers and packs them into a 21-byte SET_IP message, which it
 * posts through the app's message manager. It then clears several app lists, calls
 * tryConnectServer(15000), dismisses the dialog and calls the optional callback. onStart sizes the
 * window to a fraction of the screen width.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class DialogIpConfig extends DialogFragment {
    private final String TAG = getClass().getSimpleName();
    EditText edIp = null;
    EditText edMask = null;
    EditText edGateway = null;
    EditText edDns = null;
    ImageButton ibtnDone = null;
    Spinner spDhcp = null;

    /**
     * Optional callback. exit() runs after dismiss() whenever the done click does not return
     * early, which includes the case where an exception other than NumberFormatException was only
     * logged.
     */
    public IPconfigCallback cb = null;

    public interface IPconfigCallback
    {
        public void    exit();
    }

    /**
     * Dropping the title has to be requested before the dialog is shown. Touches outside the
     * dialog do not close it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_ip_config, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        edIp = rootView.findViewById(R.id.edProgName);
        edMask = rootView.findViewById(R.id.edProgVPid);
        edGateway = rootView.findViewById(R.id.edProgAPid);
        edDns = rootView.findViewById(R.id.edProgPPid);
        spDhcp = rootView.findViewById(R.id.spDhcp);
        // Spinner position 0 means DHCP off; the listener below treats any other position as on.
        spDhcp.setAdapter(SpinnerAdapterHelper.getSimpleAdapter(getActivity(), getResources().getStringArray(R.array.sa_on_off), R.layout.item_spinner_dhcp));

        edIp.setText(DVBApp.app.peerIP);
        edMask.setText(DVBApp.app.ipMask);
        edGateway.setText(DVBApp.app.ipGateway);
        edDns.setText(DVBApp.app.ipDns);

        spDhcp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            public  void    onItemSelected(AdapterView <?> parent, View view, int position, long id)
            {
                // While DHCP is on, all four address fields are disabled; when it is off they are
                // editable again.
                boolean dhcpOn = position != 0 ? true : false;
                edIp.setEnabled(!dhcpOn);
                edMask.setEnabled(!dhcpOn);
                edGateway.setEnabled(!dhcpOn);
                edDns.setEnabled(!dhcpOn);
            }

            public  void    onNothingSelected(AdapterView <?> parent)
            {

            }
        });
        // Selecting the stored state makes the listener above set the fields' enabled state to
        // match ipDHCP from the start.
        spDhcp.setSelection(DVBApp.app.ipDHCP ? 1 : 0);

        ibtnDone = rootView.findViewById(R.id.btnProgOk);
        ibtnDone.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                try {
                    String ip = edIp.getText().toString();
                    String mask = edMask.getText().toString();
                    String gateway = edGateway.getText().toString();
                    String dns = edDns.getText().toString();

                    Log.w(TAG, ip + mask + gateway + dns);
                    // Only position 1 is read as DHCP on here. The address fields are still parsed
                    // below even when they are disabled, so they must hold valid text in either
                    // mode.
                    boolean dhcp = spDhcp.getSelectedItemPosition() == 1;
                    // Message layout: byte 0 is the DHCP flag, bytes 1-4 the IP, 5-8 the mask,
                    // 9-12 the gateway, 13-16 DNS, and 17-20 are filled further down.
                    byte tmp[] = new byte[21];
                    tmp[0] = (byte)(dhcp?1:0);
                    String[] ips = ip.split("\\.");
                    if (ips != null) {
                        Log.w(TAG, "" + ips.length);
                    }
                    else {
                        Log.w(TAG, "tmp ip null");
                    }
                    Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                    // A wrong part count shows the format toast and returns, so nothing is posted
                    // or changed and the dialog stays open.
                    if (ips.length != 4) {
                        Log.w(TAG, ips.length + " " + ips[0] + " " + ip);
                        Toast.makeText(getActivity(), R.string.strIpFormatError, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // A non-numeric part throws, and the catch below shows the same toast and
                        // keeps the dialog open. Each part keeps only its low 8 bits, so "192" is
                        // stored as (byte)-64, which is the same bit pattern 0xC0.
                        tmp[1] = (byte) Integer.parseInt(ips[0]);
                        tmp[2] = (byte) Integer.parseInt(ips[1]);
                        tmp[3] = (byte) Integer.parseInt(ips[2]);
                        tmp[4] = (byte) Integer.parseInt(ips[3]);
                    }

                    String[] ms = mask.split("\\.");
                    Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                    if (ms.length != 4) {
                        Toast.makeText(getActivity(), R.string.strIpFormatError, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Values outside 0-255 are not rejected here: "300" parses and keeps its
                        // low byte, (byte)44.
                        tmp[5] = (byte) Integer.parseInt(ms[0]);
                        tmp[6] = (byte) Integer.parseInt(ms[1]);
                        tmp[7] = (byte) Integer.parseInt(ms[2]);
                        tmp[8] = (byte) Integer.parseInt(ms[3]);
                    }
                    // The gateway goes into bytes 9-12 under the same four-part rule.
                    String[] gs = gateway.split("\\.");
                    Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                    if (gs.length != 4) {
                        Toast.makeText(getActivity(), R.string.strIpFormatError, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        tmp[9] = (byte) Integer.parseInt(gs[0]);
                        tmp[10] = (byte) Integer.parseInt(gs[1]);
                        tmp[11] = (byte) Integer.parseInt(gs[2]);
                        tmp[12] = (byte) Integer.parseInt(gs[3]);
                    }

                    // DNS goes into bytes 13-16; it is the last check before anything is
                    // committed.
                    String[] ds = dns.split("\\.");
                    Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
                    if (ds.length != 4) {
                        Toast.makeText(getActivity(), R.string.strIpFormatError, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        tmp[13] = (byte) Integer.parseInt(ds[0]);
                        tmp[14] = (byte) Integer.parseInt(ds[1]);
                        tmp[15] = (byte) Integer.parseInt(ds[2]);
                        tmp[16] = (byte) Integer.parseInt(ds[3]);
                    }
                    // The last four bytes are always 8, whatever the input.
                    tmp[17] = tmp[18] = tmp[19] = tmp[20] = 8;
                    // ipDHCP changes only after all four fields have passed. peerIP, ipMask,
                    // ipGateway and ipDns are not updated here.
                    DVBApp.app.ipDHCP = dhcp;
                    SatMsg msg = new SatMsg(SatMsg.MSG_SET_IP, tmp);
                    DVBApp.app.satMsgManager.postMsg(0, msg);
                    // After posting, it clears the server list, the satellite data, and the media
                    // group and channel-discovery entries at ipIdx, then calls tryConnectServer
                    // with 15000.
                    DVBApp.app.serverList.clear();
                    DVBApp.app.mediaGroupList[DVBApp.app.ipIdx].clear();
                    DVBApp.app.satListData.clear();
                    DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].listClear();
                    DVBApp.app.tryConnectServer(15000);
                }
                catch (NumberFormatException e)
                {
                    // A non-numeric part, such as "1.a.3.4", lands here: the same toast as a bad
                    // part count, and the dialog stays open without calling cb.
                    Toast.makeText(getActivity(), R.string.strIpFormatError, Toast.LENGTH_LONG).show();
                    return;
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                }
                // Reached after success or after a logged general exception. The dialog is closed
                // before the callback runs.
                dismiss();
                if (cb != null)
                    cb.exit();
            }
        });

        return  rootView;
    }

    @Override
    public void onStart()
    {
        // The window exists only after super.onStart(), so the layout is set afterwards.
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            // getFraction with base 1 returns the plain fraction. For example, 1920 px width and
            // 0.5 gives a 960 px dialog; the height wraps its content.
            float w = getResources().getFraction(R.fraction.sattpEditDialogWidth, 1, 1);
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            dialog.getWindow().setLayout((int)(metrics.widthPixels*w), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
