package com.galvinix.dvbplayer;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

/**
 * Peer Streamer
 * Runs the pstreamer binary in one of two modes, caller and server
 */
public class PStreamer {
    private final String TAG = getClass().getSimpleName();
    private volatile boolean running = false;
    private Thread p2pStatusThread;
    private CommandExec pstreamer;
    private String wanIP, controlIP;
    private int wanPort, controlPort, lanPort, peerPort, natType;
    private String peerIp;
    private int channelID;

    PStreamer(String ip, int port, int sourcePort, String[] controlHost, SatMsgManager.IP_PORT wanInf, SatMsgManager.IP_PORT controlInf, int nat, int channel) {
        this.peerIp = ip;
        this.peerPort = port;
        this.wanIP = wanInf.ip;
        this.wanPort = wanInf.port;
        this.controlIP = controlInf.ip;
        this.controlPort = controlInf.port;
        this.lanPort = sourcePort;
        this.natType = nat; // 1: PB, 2: FC, 3: RC, 4: PR, 5: SY
        this.channelID = channel;

        if (this.peerIp != null && this.peerPort != 0)
        {
            // call mode
            pstreamer = new CommandExec(DVBApp.app.filesDir  + "/pstreamer -i " + this.peerIp + " -p " + this.peerPort + " -c port=" + this.lanPort
                            + ",dechunkiser=udp,port0=4000,dist_type=turbo,outbuff_size=50,chunkbuffer_size=500,controlHost="+controlHost[0]+",controlPort="+controlHost[1]
                            +",extHost="+this.wanIP+":"+this.wanPort+",natType="+this.natType);
        } else if (sourcePort != 0) {
            // server mode
            String[] h = DVBApp.app.pstream_heartbeat.split(":");
            pstreamer = new CommandExec(DVBApp.app.filesDir  + "/pstreamer -p 0 -c port=" + this.lanPort
                            + ",chunkiser=udp,port0=4000,dist_type=turbo,Hhost="+h[0]+",Hport="+h[1]+",outbuff_size=50,chunkbuffer_size=500,controlHost="+controlHost[0]+",controlPort="+controlHost[1]
                            +",extHost="+this.wanIP+":"+this.wanPort+",natType="+this.natType);
        }

        p2pStatusThread = new Thread(new P2P_Status());
    }

    public void start() {
        running = true;
        if (pstreamer != null) {
            pstreamer.start(new CommandExec.CommandExecExit() {
                @Override
                public void exit(int errCode, String stdOut, String stdErr) {
                    running = false;
                    Log.w(TAG, "pstreamer exit " + DVBApp.app.liveFlag);
                    if (peerPort == 0) {
                        UdpMsgManager.UdpMsg msg = new UdpMsgManager.UdpMsg();
                        msg.request = "{\"msg\":\"UnRegChannel\",\"seq\":" + SystemClock.uptimeMillis() + ",\"from\":\"" + wanIP + ":" + wanPort + "\",\"channel\":" + channelID + "}";
                        DVBApp.app.udpMsgManager.postMsg(msg);
                    }
                }
            });
        }
        p2pStatusThread.start();
    }

    public void stop() {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());
        try {
            if (pstreamer != null) {
                pstreamer.stop();
                while (running) {
                    Log.e(TAG, "running " + running + " " + Thread.currentThread().getStackTrace()[2].getMethodName() + "" + Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
                pstreamer = null;
            } else {
                running = false;
            }
            if (p2pStatusThread != null) {
                p2pStatusThread.join(3000);// wait up to 3 sec for the status thread
                p2pStatusThread = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    public class P2P_Status implements Runnable {
        @Override
        public void run() {
            Log.e(TAG, "RegPeer Task " + running);
            long timer = 0;
            while (running) {
                if (SystemClock.uptimeMillis() - timer > 20 * 1000) {
                    timer = SystemClock.uptimeMillis();
                    UdpMsgManager.UdpMsg msg = new UdpMsgManager.UdpMsg();
                    String[] natC = new String[]{"PB","FC","RC","PR","SY"};
                    msg.request = "{\"msg\":\"RegPeer\",\"seq\":"+SystemClock.uptimeMillis()+",\"from\":\""+wanIP+":"+wanPort+"\",\"inf\":[\""+natC[natType-1]+"\",\""+controlIP+":"+controlPort+"\",\""+wanIP+":"+wanPort+"\","+channelID+"]}";
                    Log.e(TAG, msg.request);
                    msg.msgListener = new UdpMsgManager.UdpMsg.OnMsgResponseListener(){
                        @Override
                        public void onMsgResponse(UdpMsgManager.UdpMsg msg) {
                            if (msg.response == null || msg.response.length() == 0) {
                                Log.e(TAG, "RegPeer timeout");
                                return;
                            }
                            try {
                                JSONObject resp = new JSONObject(msg.response);
                                if (resp.getString("error").length() != 0)
                                {
                                    running = false;
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    };
                    DVBApp.app.udpMsgManager.postMsg(msg);

                    msg = new UdpMsgManager.UdpMsg();
                    msg.request = "{\"msg\":\"GetChannel\",\"seq\":"+SystemClock.uptimeMillis()+",\"channel\":"+channelID+",\"from\":\""+wanIP+":"+wanPort+"\"}";
                    msg.msgListener = new UdpMsgManager.UdpMsg.OnMsgResponseListener(){
                        @Override
                        public void onMsgResponse(UdpMsgManager.UdpMsg msg) {
                            if (msg.response == null || msg.response.length() == 0) {
                                Log.e(TAG, "GetChannel timeout");
                                return;
                            }
                            try {
                                JSONObject resp = new JSONObject(msg.response);
                                DVBApp.app.peerTotalCount = resp.getInt("peers");
                                Log.w(TAG, "GetChannel Count "+DVBApp.app.peerTotalCount);
                                // notify peercount change
                                Message m = new Message();
                                m.what = DVBApp.WM_UPDATE_PEER_COUNT;
                                m.arg1 = 1;
                                DVBApp.app.desktopMsgHandler.sendMessage(m);
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    };
                    DVBApp.app.udpMsgManager.postMsg(msg);

                    msg = new UdpMsgManager.UdpMsg();
                    msg.toLocal = 1;
                    msg.request = "{\"msg\":\"GetPeerCount\",\"seq\":"+SystemClock.uptimeMillis()+"}";
                    msg.msgListener = new UdpMsgManager.UdpMsg.OnMsgResponseListener(){
                        @Override
                        public void onMsgResponse(UdpMsgManager.UdpMsg msg) {
                            if (msg.response == null || msg.response.length() == 0) {
                                Log.e(TAG, "GetPeerCount timeout");
                                return;
                            }
                            try {
                                JSONObject resp = new JSONObject(msg.response);
                                DVBApp.app.peerCount = resp.getInt("count");
                                Log.w(TAG, "GetPeerCount "+DVBApp.app.peerCount);
                                // notify peercount change
                                Message m = new Message();
                                m.what = DVBApp.WM_UPDATE_PEER_COUNT;
                                m.arg1 = 1;
                                DVBApp.app.desktopMsgHandler.sendMessage(m);
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    };
                    DVBApp.app.udpMsgManager.postMsg(msg);
                }
                CryptoUtils.sleepMs(100);
            }
            // pstreamer exit
            UdpMsgManager.UdpMsg msg = new UdpMsgManager.UdpMsg();
            msg.request = "{\"msg\":\"UnRegPeer\",\"seq\":"+SystemClock.uptimeMillis()+",\"from\":\""+wanIP+":"+wanPort+"\"}";
            msg.msgListener = new UdpMsgManager.UdpMsg.OnMsgResponseListener(){
                @Override
                public void onMsgResponse(UdpMsgManager.UdpMsg msg) {
                    if (msg.response == null || msg.response.length() == 0) {
                        Log.e(TAG, "UnRegPeer timeout");
                    }
                }
            };
            DVBApp.app.udpMsgManager.postMsg(msg);

            // notify peercount change
            Message m = new Message();
            m.what = DVBApp.WM_UPDATE_PEER_COUNT;
            m.arg1 = 0;
            DVBApp.app.desktopMsgHandler.sendMessage(m);
        }
    }
}
