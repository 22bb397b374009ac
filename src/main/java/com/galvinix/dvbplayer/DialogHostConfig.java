/*
 * Shows a dialog for viewing and editing one saved device's name, address, port and password, plus
 * a sharing switch for host devices. `setDevInfo` must be called before the view is created,
 * because `onCreateView` fills the fields from that record and wires the confirm button. On
 * confirm, the button does several things in order. It writes the edits back into the record. For
 * a host whose password or share flag changed, it starts a background HTTP request. It copies the
 * values into the matching entry of the app's host or shared list and saves that list. Finally it
 * dismisses the dialog and refreshes the list dialog.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.galvinix.dvbplayer.DVBApp.DeviceInfo;

import static com.galvinix.dvbplayer.DVBApp.app;

public class DialogHostConfig extends DialogFragment {
    /**
     * Tag for the lifecycle log calls, taken from the runtime class's simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private EditText     edtHostName = null;
    private EditText     edtHostIP = null;
    private EditText     edtHostPort = null;
    private EditText     edtHostPassword = null;

    private Switch       swHostShare = null;
    /**
     * The record being edited; the confirm handler mutates it directly, then copies its values
     * into the app-wide lists.
     */
    private DeviceInfo         devInfo = null;
    /**
     * List dialog whose `update()` runs after a confirmed edit.
     */
    private DialogHostList     dialogHostList = null;

    public void setDevInfo(DeviceInfo info, DialogHostList dialog)
    {
        devInfo = info;
        dialogHostList = dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.content_host_config, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        // With no record the layout is returned unfilled and the confirm button gets no listener,
        // so pressing it does nothing.
        if(devInfo == null)
            return  root;
        edtHostName = root.findViewById(R.id.edt_host_name);
        edtHostName.setText(devInfo.name);
        edtHostIP = root.findViewById(R.id.edt_host_ip);
        // IPv4 is shown only when IPv6 is not usable and an IPv4 address exists; in every other
        // case `ip6` is shown, even if it is empty.
        if(!devInfo.isIP6OK && devInfo.ip.length() != 0) {
            edtHostIP.setText(devInfo.ip);
        }
        else {
            edtHostIP.setText(devInfo.ip6);
        }

        edtHostPort = root.findViewById(R.id.edt_host_port);
        edtHostPort.setText(devInfo.port);
        edtHostPassword = root.findViewById(R.id.edt_host_password);

        edtHostPassword.setText(devInfo.password);
        swHostShare = root.findViewById(R.id.sw_host_share);

        ConstraintLayout relativeLayout = root.findViewById(R.id.idHostShareItem);

        // Host devices keep their name and address locked and show the share row. Other devices
        // can edit both, and the share row is hidden, leaving the switch at its layout default.
        if(devInfo.isHost){
            edtHostName.setEnabled(false);
            edtHostIP.setEnabled(false);
            edtHostName.setFocusable(false);
            edtHostIP.setFocusable(false);
            relativeLayout.setVisibility(View.VISIBLE);
            swHostShare.setChecked(devInfo.isShare);
        }
        else {
           edtHostName.setEnabled(true);
           edtHostIP.setEnabled(true);
           relativeLayout.setVisibility(View.GONE);
        }

        ImageButton btnConfigDev=  root.findViewById(R.id.btn_config_device);
        btnConfigDev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String newPSW = edtHostPassword.getText().toString();
                String addr = edtHostIP.getText().toString();
                boolean share = swHostShare.isChecked();

                // The share flag travels in the query string as 1 or 0.
                int iShare = share?1:0;
                //Host need to update password and share
                if(devInfo.isHost && !(devInfo.password.equals(newPSW) && devInfo.isShare == share)){
                    // The request is sent only for hosts where the password or share flag differs
                    // from the stored record. The password is URL-encoded so characters such as
                    // `&` or spaces cannot break the query.
                    HttpDownload download = new HttpDownload(120, "http://api.cloud-service.example/dvbpipq?androidId=" + app.androidID +
                            "&token=" + devInfo.token + "&wkey=" + Uri.encode(newPSW) + "&share=" + iShare, null, null ,devInfo.sn, true, app.serviceHandler);
                    download.start();
                }
                devInfo.password = newPSW;
                // Any colon marks the address as IPv6; for example, "fe80::1" goes to `ip6`. For
                // non-host devices the other family is cleared, so only the entered address is
                // kept. Hosts keep both.
                if(addr.contains(":"))//IPV6
                {
                    devInfo.ip6 = addr;
                    if(!devInfo.isHost)
                        devInfo.ip = "";
                }
                else {
                    devInfo.ip = addr;
                    if(!devInfo.isHost)
                        devInfo.ip6 = "";
                }

                devInfo.port = edtHostPort.getText().toString();
                devInfo.name = edtHostName.getText().toString();

                //For the currently connected device
                if((devInfo.ip.equals(app.peerIP) || devInfo.ip6.equals(app.peerIP6)) && devInfo.port.equals(app.peerPort) || devInfo.isHost && devInfo.token.equals(app.stbToken)){
                    // Since `&&` binds tighter than `||`, this runs when an address and the port
                    // both match the current peer, or when a host's token equals the box token.
                    // The new key is then saved under "deviceKey".
                    app.deviceKey = newPSW;
                    app.saveString("deviceKey",app.deviceKey);
                }
                // Only the first list entry with the same serial is updated and saved; if none
                // matches, nothing is persisted.
                if(devInfo.isHost){
                    devInfo.isShare = share;
                    for(int i = 0; i < app.hostDeviceList.size(); i++){
                        DeviceInfo dev = app.hostDeviceList.get(i);
                        if(dev.sn.equals(devInfo.sn)){
                            dev.ip = devInfo.ip;
                            dev.ip6 = devInfo.ip6;
                            dev.port = devInfo.port;
                            dev.password = devInfo.password;
                            dev.name = devInfo.name;
                            dev.isShare = devInfo.isShare;
                            app.saveHostDeviceList();
                            break;
                        }
                    }
                }
                else {
                    // A shared entry is re-enabled on edit; its share flag is not copied, since
                    // the switch is hidden for these devices.
                    for(int i = 0; i < app.shareDeviceList.size(); i++){
                        DeviceInfo dev = app.shareDeviceList.get(i);
                        if(dev.sn.equals(devInfo.sn)){
                            dev.enable = true;
                            dev.ip = devInfo.ip;
                            dev.ip6 = devInfo.ip6;
                            dev.port = devInfo.port;
                            dev.password = devInfo.password;
                            dev.name = devInfo.name;
                            app.saveShareDeviceList();
                            break;
                        }
                    }
                }

                // The dialog closes before the list refreshes so the list redraws from the updated
                // entries.
                dismiss();
                dialogHostList.update();
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Width is the screen width times the resource fraction; for example, 1080 px × 0.8
            // gives 864 px. Height wraps the content.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float widthRatio = getResources().getFraction(R.fraction.hostConfigDialogWidth, 1, 1);
            int width = (int) (metrics.widthPixels * widthRatio);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Logs lifecycle events at warning level with no other effect.
     */
    public void onDestroyView()
    {
        Log.w(TAG, "onDestroyView");
        super.onDestroyView();
    }

    public void onResume()
    {
        super.onResume();
        Log.w(TAG, "onResume");
    }

    /**
     * Adds nothing beyond the superclass's dismissal handling.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
