/*
 * Lets the user set live-stream encoder values and start sharing the current channel over a
 * peer-to-peer path. onCreateView fills the widgets from DVBApp.app and the saved "settingConfig"
 * preferences. The Done button checks state, writes the values back to both and starts a
 * background thread. That thread either posts a GetPSAgent UDP request or detects the external
 * address through the host:port in pstream_stun; on success both routes end in startP2PChannel,
 * which registers the channel and starts a PStreamer. EncodeResolution and EncodeFPS translate
 * spinner positions to and from encoder values.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogP2PConfig extends DialogFragment
{
    private final String TAG = this.getClass().getSimpleName();

    ConstraintLayout portItem = null;

    EditText edLiveBitRate = null;
    Spinner spLiveResolution = null;
    Spinner spLiveFPS = null;
    EditText edLivePort = null;

    ImageButton ibtnDone = null;

    Switch swAgent = null;

    /**
     * Spinner positions index this table directly, so row order is tied to the order of the
     * spinner's items. Row 0 holds -1 for both width and height.
     */
    public static class EncodeResolution{
        static int resolutionList[][] = {
                {-1, -1},
                {256,144},
                {426,240},
                {640,360},
                {854,480},
                {1280, 720},
                {1920, 1080}
        };

        /**
         * Returns the stored row itself; an index outside the table yields null.
         */
        public static int[] getResolutionByIndex(int idx){
            if(idx < 0 || idx >= resolutionList.length)
                return null;
            return resolutionList[idx];
        }

        /**
         * Needs an exact match on both sides, e.g. 1280x720 gives 5. A size not in the table, such
         * as 1280x800, gives -1.
         */
        public static int getIndexByResolution(int w, int h){
            for (int i = 0; i < resolutionList.length; i++) {
                if(resolutionList[i][0] == w && resolutionList[i][1] == h)
                    return i;
            }
            return -1;
        }
    }

    public static class EncodeFPS{
        static int FPSList[] = {
                -1, 15, 20, 25, 30, 40, 50, 60
        };

        /**
         * An index outside the list yields 0, e.g. index 4 gives 30 and index 8 gives 0.
         */
        public static int getFPSByIndex(int idx){
            if(idx < 0 || idx >= FPSList.length)
                return 0;
            return FPSList[idx];
        }
        /**
         * For example, 25 gives 3; a rate not in the list gives -1.
         */
        public static int getIndexByFPS(int fps){
            for (int i = 0; i < FPSList.length; i++) {
                if(fps == FPSList[i])
                    return i;
            }
            return -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.content_p2p_config, container,  false);
        Dialog dlg = getDialog();
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not dismiss it.
        getDialog().setCanceledOnTouchOutside(false);

        portItem = root.findViewById(R.id.idLivePortItem);
        edLiveBitRate = root.findViewById(R.id.edBitRateVal);
        spLiveResolution = root.findViewById(R.id.spResolutionVal);
        spLiveFPS = root.findViewById(R.id.spFPSVal);
        edLivePort = root.findViewById(R.id.edPortVal);

        swAgent = root.findViewById(R.id.sw_use_agent);

        edLiveBitRate.setText(String.format(Locale.US, "%d",DVBApp.app.encodeBitRate));
        spLiveResolution.setSelection(EncodeResolution.getIndexByResolution(DVBApp.app.encodeVideoW, DVBApp.app.encodeVideoH));
        spLiveFPS.setSelection(EncodeFPS.getIndexByFPS(DVBApp.app.encodeFPS));
        // The port row is only shown and filled when p2pPortShow is set, and only then is it read
        // on Done.
        if(DVBApp.app.p2pPortShow){
            portItem.setVisibility(View.VISIBLE);
            edLivePort.setText(String.format("%d", DVBApp.app.p2pPort));
        }

        boolean useAgent = false;
        // Any failure while reading the preference leaves useAgent false.
        try
        {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
            useAgent = sharedPreferences.getBoolean("p2pUseAgent", false);
        }
        catch (Exception e){

        }
        swAgent.setChecked(useAgent);

        ibtnDone = root.findViewById(R.id.btnLiveConfigOk);

        ibtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An active recording is ended before going live.
                if(DVBApp.app.recordFlag){
                    DVBApp.app.recordFlag = false;
                    ((ActivityDesktop)getActivity()).stopRecordTimer();
                }

                if(DVBApp.app.currentChannelName == null){
                    DVBApp.app.showMessage(R.string.strLiveFailed);
                    return;
                }

                // Only NAT types 1 to 5 continue. A value of -1 shows the "checking" message and
                // other values the "unsupported" one. Detection is restarted and nothing is saved,
                // so the user has to press Done again.
                if(DVBApp.app.nat_type < 1 || DVBApp.app.nat_type > 5){
                    Log.e(TAG, "nat not support");
                    DVBApp.app.showMessage((DVBApp.app.nat_type == -1) ? R.string.strNatTypeChecking : R.string.strNatTypeUnsupport);
                    DVBApp.app.doNatTypeDetect();
                    return;
                }

                String sBitrate = edLiveBitRate.getText().toString();
                int resIndex = spLiveResolution.getSelectedItemPosition();
                int fpsIndex = spLiveFPS.getSelectedItemPosition();
                // One try covers both parses, so a bad port also resets a bitrate that already
                // parsed: "800" with "x" ends as 0 and 0.
                try{
                    DVBApp.app.encodeBitRate = Integer.parseInt(sBitrate);
                    if(DVBApp.app.p2pPortShow){
                        DVBApp.app.p2pPort = Integer.parseInt(edLivePort.getText().toString());
                    }
                }
                catch(Exception e){
                    DVBApp.app.encodeBitRate = 0;
                    DVBApp.app.p2pPort = 0;
                }

                // Spinner position mapped back to a size; position 0 yields -1 for width and
                // height.
                int[] res = EncodeResolution.getResolutionByIndex(resIndex);
                DVBApp.app.encodeVideoW = res[0];
                DVBApp.app.encodeVideoH = res[1];

                DVBApp.app.encodeFPS = EncodeFPS.getFPSByIndex(fpsIndex);

                //save
                SharedPreferences config = getActivity().getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor preferences = config.edit();
                preferences.putInt("encodeFPS", DVBApp.app.encodeFPS);
                preferences.putInt("encodeVideoW", DVBApp.app.encodeVideoW);
                preferences.putInt("encodeVideoH", DVBApp.app.encodeVideoH);
                preferences.putInt("encodeBitRate", DVBApp.app.encodeBitRate);

                // nat_type 5 forces agent use whatever the switch says, but the switch state is
                // what gets saved, so the stored preference can differ from p2pUseAgent.
                if(DVBApp.app.nat_type != 5){
                    DVBApp.app.p2pUseAgent = swAgent.isChecked();
                }
                else{
                    DVBApp.app.p2pUseAgent = true;
                }
                preferences.putBoolean("p2pUseAgent", swAgent.isChecked());
                preferences.putInt("p2pPort", DVBApp.app.p2pPort);
                preferences.apply();

                // In direct mode the UDP destination is set and the current channel is replayed
                // with a third argument of 2. Satellite channels get the device and lock keys
                // appended to the URL. liveFlag and the record timer start here, before the
                // external address is detected.
                if(!DVBApp.app.p2pUseAgent){
                    DVBApp.app.p2p_udp_dst = "127.0.0.1:4000";
                    if(((ActivityDesktop)getActivity()).isPlayingSatChannel()) {
                        ((ActivityDesktop) getActivity()).playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL + "&wkey="+DVBApp.app.deviceKey +"&lkey="+DVBApp.app.lockKey, 2);
                    }
                    else
                        ((ActivityDesktop)getActivity()).playChannel(DVBApp.app.currentChannelName, DVBApp.app.currentChannelURL, 2);
                    DVBApp.app.liveFlag = true;
                    ((ActivityDesktop)getActivity()).startRecordTimer();
                }

                // The network steps run on a new thread while dismiss() runs at once. Outcomes
                // reach the user only through showMessage and the shared DVBApp.app fields.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(DVBApp.app.p2pUseAgent){
                            UdpMsgManager.UdpMsg msgGetAgent = new UdpMsgManager.UdpMsg();
                            // seq is the uptime in milliseconds.
                            msgGetAgent.request = "{\"msg\":\"GetPSAgent\",\"seq\":"+ SystemClock.uptimeMillis()+"}";
                            msgGetAgent.msgListener = new UdpMsgManager.UdpMsg.OnMsgResponseListener() {
                                @Override
                                public void onMsgResponse(UdpMsgManager.UdpMsg msg) {
                                    // A null or empty reply is treated as a timeout.
                                    if (msg.response == null || msg.response.length() == 0) {
                                        Log.e(TAG, "GetPSAgent timeout");
                                        DVBApp.app.showMessage(R.string.strGetAgentFailed);
                                        return;
                                    }
                                    try {
                                        JSONObject resObj = new JSONObject(msg.response);
                                        String error = resObj.getString("error");
                                        if (error.length() != 0) {
                                            DVBApp.app.showMessage(error);
                                        } else {
                                            // Expects agent[0] as "host:port", split into ip_port;
                                            // e.g. "host:7000" gives ip "host" and port 7000.
                                            // agent[1] is stored as given in p2p_udp_dst.
                                            JSONArray agentArray = resObj.getJSONArray("agent");
                                            String[] l = agentArray.getString(0).split(":");
                                            DVBApp.app.ip_port.ip = l[0];
                                            DVBApp.app.ip_port.port = Integer.parseInt(l[1]);
                                            DVBApp.app.p2p_udp_dst = agentArray.getString(1);
                                            // Asks the desktop handler to replay the current URL,
                                            // with arg1 2 and arg2 1, before the channel is
                                            // registered.
                                            Message msg0 = new Message();
                                            msg0.what = DVBApp.WM_PLAY_CURRENT_URL;
                                            msg0.arg1 = 2;
                                            msg0.arg2 = 1;
                                            DVBApp.app.desktopMsgHandler.sendMessage(msg0);

                                            startP2PChannel();
                                        }
                                    } catch (Exception e) {
                                        // A malformed reply, such as missing keys, no colon or a
                                        // non-numeric port, is only logged, and liveFlag is left
                                        // as it was.
                                        Log.e(TAG, e.toString());
                                    }
                                }
                            };
                            DVBApp.app.udpMsgManager.postMsg(msgGetAgent);
                        }
                        else{
                            // When p2pPort is 0 a free port comes from CryptoUtils; otherwise the
                            // port above the configured one is used, e.g. 5000 gives 5001.
                            DVBApp.app.udpSourcePort = (DVBApp.app.p2pPort == 0) ? CryptoUtils.GetAvailableUDPPort() : DVBApp.app.p2pPort + 1;
                            String[] l = DVBApp.app.pstream_stun.split(":");
                            // pstream_stun has to be "host:port". DetectExtIpPort fills ip_port
                            // with the external address found for udpSourcePort.
                            DVBApp.app.satMsgManager.DetectExtIpPort(l[0], Integer.parseInt(l[1]), DVBApp.app.udpSourcePort, DVBApp.app.ip_port);
                            if(DVBApp.app.ip_port.ip != null && !"0.0.0.0".equals(DVBApp.app.ip_port.ip) && DVBApp.app.ip_port.port != 0){
                                startP2PChannel();
                            }
                            else{
                                DVBApp.app.showMessage(R.string.strPortBlocket);
                                Log.e(TAG, "port blocked,try again");

                                DVBApp.app.liveFlag = false;
                            }
                        }
                    }
                });
                thread.start();

                dismiss();
            }
        });

        return root;
    }

    /**
     * Runs after ip_port has been filled, either from the worker thread or from the GetPSAgent
     * reply. It registers the channel name together with that external address. On success it
     * stores the channel id, starts a PStreamer and, in direct mode, signals the desktop handler
     * with WM_P2P_LIVE_CONTROL.
     */
    private void startP2PChannel(){
        // The peer count restarts at zero for each registration.
        DVBApp.app.peerCount = 0;

        UdpMsgManager.UdpMsg  msgRegChannel = new UdpMsgManager.UdpMsg();
        // The "from" field carries the external ip:port found earlier, so ip_port has to be set
        // before this call.
        msgRegChannel.request = "{\"msg\":\"RegChannel\",\"seq\":"+ SystemClock.uptimeMillis()+",\"from\":\""+DVBApp.app.ip_port.ip + ":" + DVBApp.app.ip_port.port + "\",\"name\":\"" + DVBApp.app.currentChannelName + "\"}";
        msgRegChannel.msgListener = new UdpMsgManager.UdpMsg.OnMsgResponseListener() {
            @Override
            public void onMsgResponse(UdpMsgManager.UdpMsg msg) {
                // An empty response or an error counts as a failed registration and clears liveFlag.
                if(msg.response == null || msg.response.length() == 0) {
                    DVBApp.app.showMessage(R.string.strRegChannelFailed);
                    Log.e(TAG, "RegChannel failed");

                    DVBApp.app.liveFlag = false;
                    return;
                }
                try {
                    JSONObject resObj = new JSONObject(msg.response);
                    String error = resObj.getString("error");

                    if (error.length() > 0) {
                        DVBApp.app.showMessage(error);
                        DVBApp.app.liveFlag = false;
                    } else {
                        DVBApp.app.channelID = resObj.getInt("channel");
                        if(DVBApp.app.p2pUseAgent)
                        {
                            // Agent mode passes 0 as the local port and 1 where direct mode passes
                            // nat_type. Direct mode passes the udpSourcePort chosen on the worker
                            // thread.
                            DVBApp.app.sourcePStreamer = new PStreamer(null, 0, 0, DVBApp.app.pstream_signal.split(":"), DVBApp.app.ip_port, DVBApp.app.cc_ip_port, 1, DVBApp.app.channelID);
                        }
                        else{
                            DVBApp.app.sourcePStreamer = new PStreamer(null, 0, DVBApp.app.udpSourcePort, DVBApp.app.pstream_signal.split(":"), DVBApp.app.ip_port, DVBApp.app.cc_ip_port, DVBApp.app.nat_type, DVBApp.app.channelID);
                        }
                        DVBApp.app.sourcePStreamer.start();

                        if(!DVBApp.app.p2pUseAgent){
                            Message message = new Message();
                            message.what = DVBApp.WM_P2P_LIVE_CONTROL;
                            message.arg1 = 1;

                            DVBApp.app.desktopMsgHandler.sendMessage(message);
                        }
                        DVBApp.app.showMessage(R.string.strLiveSuccess);
                    }
                } catch (Exception e) {
                    // Parse errors are only logged; unlike the error paths above, liveFlag is not
                    // cleared here.
                    Log.e(TAG, e.toString());
                }
            }
        };

        DVBApp.app.udpMsgManager.postMsg(msgRegChannel, 1);
    }
}
