/*
 * Runs a queue of JSON requests over UDP, one at a time. open sets up the socket and server,
 * postMsg queues a request from any thread, and the worker that taskStart launches once sends each
 * request, reads the replies and passes the result, or null, to the request's listener. Replies
 * are matched by their seq field, punch messages are relayed to local port 9236 without ending the
 * wait, and timeouts trigger resends until the retry count runs out. The worker runs while
 * DVBApp.app.appRunning is true, and open must succeed before postMsg will queue anything.
 */
package com.galvinix.dvbplayer;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UdpMsgManager {
    public static final String TAG = "UdpMsgManager";
    private List<UdpMsg> msgList = new ArrayList<>();
    DatagramSocket socket = null;
    boolean taskStarted = false;
    /**
     * Destination port for requests not marked toLocal; open replaces it with serverPort.
     */
    int port = 60001;
    InetAddress serverAddress = null;

    /**
     * Returns 0 on success, or -1 if the local port cannot be bound or the host name does not
     * resolve. The 2 s receive timeout is what lets the worker detect a missing reply and resend.
     */
    public int open(String ip, int serverPort, int bindPort) {
        try {
            this.port = serverPort;
            //创建DatagramSocket对象，指定UDP的端口
            socket = new DatagramSocket(bindPort);
            serverAddress = InetAddress.getByName(ip);
            socket.setSoTimeout(2000);

        } catch (SocketException e) {
            e.printStackTrace();
            return -1;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Without an open socket, the listener is called at once on the caller's thread with a null
     * response, and the message is not queued. Otherwise the listener is called later on the
     * worker thread. tryTimes is the number of resends allowed after the first send.
     */
    public void postMsg(UdpMsg msg, int tryTimes) {
        Log.e(TAG, "(" + msgList.size() + ")postMsg " + msg.request);
        if (socket == null || serverAddress == null) {
            if (msg.msgListener != null) {
                msg.response = null;//失败也回复，但结果为null，用户自己判断
                msg.msgListener.onMsgResponse(msg);
            }
        } else {
            msg.tryTimes = tryTimes;
            synchronized (msgList) {
                msgList.add(msg);
            }
        }
    }

    public void postMsg(UdpMsg msg) {
        postMsg(msg, 2);
    }


    /**
     * Removes only the queued requests; the one the worker already holds still runs to its end.
     */
    void clearMsgList() {
        synchronized (msgList) {
            msgList.clear();
        }
    }

    public void taskStart() {
        if (taskStarted) {
            return;
        }
        taskStarted = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                UdpMsg curMsg = null;
                // set after a punch was relayed: the current request is still waiting for its reply
                boolean waiting = false;
                // Even with nothing to send, each pass blocks in receive for up to 2 s. This means
                // punch messages are relayed while idle, and a newly posted request can wait that
                // long before it is picked up.
                while (DVBApp.app.appRunning) {
                    if (curMsg == null) {
                        synchronized (msgList) {
                            if (msgList.size() > 0) {
                                curMsg = msgList.remove(0);
                            }
                        }
                    }
                    if (curMsg != null && !waiting) {
                        try {
                            byte[] newByte = curMsg.request.getBytes("utf-8");
                            DatagramPacket pack;
                            if (curMsg.toLocal != 0) {
                                pack = new DatagramPacket(newByte, newByte.length, InetAddress.getByName("127.0.0.1"), 9236);
                            } else {
                                pack = new DatagramPacket(newByte, newByte.length, serverAddress, port);
                            }
                            socket.send(pack);
                            // The reply is read only after this pause of one second plus the
                            // request's extra sleep; a datagram that arrives meanwhile waits in
                            // the socket.
                            CryptoUtils.sleepMs(1000 + curMsg.sleep);
                        } catch (Exception e) {
                            Log.e(TAG, curMsg.request + " " + e.toString());
                            if (curMsg.msgListener != null) {
                                curMsg.response = null;//失败也回复，但结果为null，用户自己判断
                                curMsg.msgListener.onMsgResponse(curMsg);
                            }
                            // reported as failed, so it is finished and never sent again
                            curMsg = null;
                        }
                    }
                    // Reset on every pass, so the pass after a punch skips sending but any later
                    // pass sends or resends as usual.
                    waiting = false;
                    try {
                        byte b[] = new byte[1024];
                        DatagramPacket pack = new DatagramPacket(b, b.length);
                        socket.receive(pack);
                        // A datagram longer than the 1024-byte buffer is cut to the buffer size,
                        // and only the received length is copied.
                        int len = pack.getLength();//获取数据的长度

                        byte[] newByte = new byte[len];//把接收到的数据复制到与其等长的新数组中

                        System.arraycopy(pack.getData(), 0, newByte, 0, len);

                        String response = new String(newByte);
                        Log.e(TAG, response);
                        //根据协议字段，需要透传给本地adp
                        JSONObject jsonObject = new JSONObject(response);
                        String msg = jsonObject.getString("msg");
                        // Punch messages are relayed to local port 9236 through a short-lived
                        // socket and never complete the current request, which goes on waiting
                        // for its reply without being sent again.
                        if ("UDPPunchResp".equals(msg) || "UDPPunch".equals(msg)) {
                            DatagramSocket socket_new = new DatagramSocket();
                            DatagramPacket p0 = new DatagramPacket(response.getBytes(), response.length(), InetAddress.getByName("127.0.0.1"), 9236);
                            socket_new.send(p0);
                            socket_new.close();
                            if (curMsg != null) {
                                // Skips the clearing of curMsg below. The next pass does not
                                // resend but goes straight back to receiving, and no retry is used
                                // up.
                                waiting = true;
                                continue;
                            }
                        } else {
                            if (curMsg != null && curMsg.msgListener != null) {
                                JSONObject jsonRequest = new JSONObject(curMsg.request);
                                JSONObject jsonResponse = new JSONObject(response);
                                // A reply with a different seq still completes the request, with a
                                // null response, and the request is not resent.
                                if (jsonRequest.getInt("seq") == jsonResponse.getInt("seq")) {
                                    curMsg.response = response;
                                } else {
                                    curMsg.response = null;
                                    Log.w(TAG, "error seq req " + curMsg.request);
                                    Log.w(TAG, "error seq rsp " + response);
                                }
                                curMsg.msgListener.onMsgResponse(curMsg);
                            } else {
                                Log.w(TAG, "no msg want " + response);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception lands here: a receive timeout, and also a reply that is
                        // not JSON or lacks msg or seq. Example with the default count of 2: send,
                        // timeout, count 1, resend, timeout, count 0, resend, timeout, and then
                        // the listener gets null, so three sends in all.
                        if (curMsg != null) {
                            Log.e(TAG, e.toString() + " tryTimes " + curMsg.tryTimes + " " + curMsg.request);
                            if (curMsg.tryTimes > 0) {
                                curMsg.tryTimes--;
                                continue;
                            }
                        }

                        if (curMsg != null && curMsg.msgListener != null) {
                            curMsg.response = null;//超时也回复，但结果为null，用户自己判断
                            curMsg.msgListener.onMsgResponse(curMsg);
                        }
                    }
                    // Reached after a reply, a final failure or an idle pass; the next request is
                    // taken from the queue on the following pass.
                    curMsg = null;
                    CryptoUtils.sleepMs(50);
                }
            }
        }).start();
    }


    public static class UdpMsg {
        int toLocal;
        /**
         * Extra milliseconds added to the one-second wait after sending.
         */
        int sleep;
        /**
         * JSON text sent as UTF-8; it needs an int seq field for a reply to be matched.
         */
        String request;
        String response;
        public OnMsgResponseListener msgListener;
        /**
         * Resends left; postMsg sets it and each failed receive counts it down.
         */
        int tryTimes;

        public interface OnMsgResponseListener {
            void onMsgResponse(UdpMsg data);
        }
    }
}
