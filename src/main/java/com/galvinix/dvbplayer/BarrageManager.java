/*
 * Holds the viewer's current channel and sends text messages tagged with it, together with size,
 * color and position, to a TCP server. It shows incoming messages that match the room or the
 * channel. Callers set the channel with the eight-argument post, queue text with the five-argument
 * post or with postMsg, and run everything through the single worker that taskStart starts and
 * close stops. The channel fields are written by callers and read by the worker without locking;
 * only the outgoing queue is synchronized.
 */
package com.galvinix.dvbplayer;

import android.os.Message;
import android.util.Log;

import com.galvinix.danmaku.danmaku.util.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Keeps one TCP connection on a background thread. It sends queued messages, reports the current
 * channel when idle, and forwards matching incoming "msg" objects to desktopMsgHandler with what =
 * WM_SHOW_BARRAGE.
 */
public class BarrageManager
{
    public static final String TAG = "BarrageManager";
    /**
     * Null means disconnected: postMsg drops messages, and the worker reconnects on its next pass.
     */
    Socket socket = null;
    InputStream inStream;
    OutputStream outStream;
    /**
     * Cleared by close(); the worker checks it at the top of each pass and then closes the
     * connection.
     */
    volatile boolean taskStarted=false;
    volatile Thread worker;
    String server;
    int port = 60001;
    /**
     * Uptime of the last write; the worker sends a channel report once more than 30000 ms pass
     * without a write.
     */
    long sendTick=0;
    /**
     * A value of -1 here, and an empty mUrl, mean unset; symb and freq at -1 with an empty url
     * together count as no channel in post and in the incoming room check.
     */
    int mSat=-1,mFreq=-1,mSymb=-1,mPol=-1,mSid=-1,mVpid=-1,mApid=-1;
    String mUrl="";
    private List<String> msgList = new ArrayList<>();

    int close(){
        taskStarted=false;
        return 0;
    }

    /**
     * Sends one message stamped with the current channel fields and the device id. For example,
     * room -1 with no channel set is sent as room 0; any other room is sent unchanged. Both format
     * calls use Locale.ROOT so numbers are written with ASCII digits whatever the device locale.
     */
    public void post(int size,int color,String pos,String text,int room)
    {
        int gRoom=room;
        if(room==-1&&mSymb==-1&&mFreq==-1&&mUrl.length()==0)
            gRoom=0;

        // the code field is the first 8 chars of the salted hash of the message with a zeroed code
        // the text goes in as a quoted JSON string, so a quote or backslash in it stays text
        final String msgHashtemplate = "{\"type\":\"msg\",\"text\":%s,\"pos\":\"%s\",\"color\":%d,\"size\":%d,\"symb\":%d,\"sat\":%d,\"sid\":%d,\"freq\":%d,\"url\":\"%s\",\"pol\":%d,\"vpid\":%d,\"apid\":%d,\"room\":%d,\"id\":\"%s\",\"code\":\"00000000\"}";
        String smsg = String.format(Locale.ROOT,msgHashtemplate,JSONObject.quote(text),pos,color,size,mSymb,mSat,mSid,mFreq,mUrl,mPol,mVpid,mApid,gRoom,DVBApp.app.androidID);

        String code = CryptoUtils.md5SaltHash(smsg).substring(0,8);
        final String msgTemplate = "{\"type\":\"msg\",\"text\":%s,\"pos\":\"%s\",\"color\":%d,\"size\":%d,\"symb\":%d,\"sat\":%d,\"sid\":%d,\"freq\":%d,\"url\":\"%s\",\"pol\":%d,\"vpid\":%d,\"apid\":%d,\"room\":%d,\"id\":\"%s\",\"code\":\"%s\"}";
        // Differs from the hashed string only in the code field.
        String smsg1 = String.format(Locale.ROOT,msgTemplate,JSONObject.quote(text),pos,color,size,mSymb,mSat,mSid,mFreq,mUrl,mPol,mVpid,mApid,gRoom,DVBApp.app.androidID,code);

        postMsg(smsg1);
    }

    /**
     * Records the channel now playing and resets sendTick to 0. On the worker's next idle pass the
     * elapsed time is then the whole clock value, so once that exceeds 30000 the new channel is
     * reported at once.
     */
    public void post(int Sat,int freq,int symb,int pol,int Sid,int vpid, int apid, String url)
    {
        mSat=Sat;
        mFreq=freq;
        mSymb=symb;
        mPol=pol;
        mSid=Sid;
        mVpid=vpid;
        mApid=apid;
        mUrl=url;
        sendTick=0;
    }

    /**
     * Queues a raw string for the worker; while socket is null the string is discarded, not kept
     * until reconnection.
     */
    public void postMsg(String text)
    {
        Log.e(TAG,"("+msgList.size()+")postMsg "+text);
        if (socket != null) {
            synchronized (msgList) {
                msgList.add(text);
            }
        }
    }

    /**
     * At most one worker runs at a time. A call while it is running is ignored, including its
     * server and port. After a close() the new worker first waits for the old one to leave.
     */
    public void taskStart(String serv, int serv_port)
    {
        if(!taskStarted)
        {
            taskStarted=true;
            server = serv;
            port = serv_port;
            final Thread last = worker;
            worker = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Waiting for the previous worker keeps two threads from sharing the
                        // socket and streams after a quick close and restart.
                        if (last != null)
                            last.join();
                    } catch (InterruptedException e) {
                        return;
                    }
                    while(taskStarted && worker == Thread.currentThread()) {
                        try {
                            if (socket == null)
                            {
                                try {
                                    Log.e(TAG, "Reconnect server "+server+":"+port);
                                    InetSocketAddress addr = new InetSocketAddress(server, port);
                                    socket = new Socket();
                                    socket.setTcpNoDelay(true);
                                    // Connect waits at most 5000 ms. The 100 ms read timeout then
                                    // makes each pass return from read quickly, so queued strings
                                    // go out between reads.
                                    socket.connect(addr,5000);
                                    socket.setSoTimeout(100);
                                    inStream = socket.getInputStream();
                                    outStream = socket.getOutputStream();
                                } catch (Exception e) {
                                    // A failed connect sleeps 2 s and retries for as long as
                                    // taskStarted stays true and this thread is still the worker.
                                    CryptoUtils.sleepMs(2000);
                                    e.printStackTrace();
                                    socket = null;
                                    continue;
                                }
                            }

                            String text=null;
                            synchronized (msgList) {
                                if(msgList.size() > 0)
                                    text = msgList.remove(0);
                            }
                            // One queued string is written per pass, each followed by a read of up
                            // to 100 ms, so a backlog of n strings needs at least n passes.
                            if(text!=null)
                            {
                                byte[] writeBuffer = text.getBytes("utf-8");
                                outStream.write(writeBuffer);
                                sendTick = SystemClock.uptimeMillis();
                            }
                            else if((SystemClock.uptimeMillis()-sendTick)>30000)
                            {
                                // keep-alive: report the current channel when idle for 30 s

                                final String msgHashtemplate = "{\"type\":\"channel\",\"symb\":%d,\"sat\":%d,\"sid\":%d,\"freq\":%d,\"url\":\"%s\",\"pol\":%d,\"vpid\":%d,\"apid\":%d,\"id\":\"%s\",\"code\":\"00000000\"}";
                                String smsg = String.format(Locale.ROOT,msgHashtemplate,mSymb,mSat,mSid,mFreq,mUrl,mPol,mVpid,mApid,DVBApp.app.androidID);

                                String code = CryptoUtils.md5SaltHash(smsg).substring(0,8);

                                final String msgTemplate = "{\"type\":\"channel\",\"symb\":%d,\"sat\":%d,\"sid\":%d,\"freq\":%d,\"url\":\"%s\",\"pol\":%d,\"vpid\":%d,\"apid\":%d,\"id\":\"%s\",\"code\":\"%s\"}";
                                String smsg1 = String.format(Locale.ROOT,msgTemplate,mSymb,mSat,mSid,mFreq,mUrl,mPol,mVpid,mApid,DVBApp.app.androidID,code);

                                byte[] writeBuffer = smsg1.getBytes("utf-8");
                                sendTick = SystemClock.uptimeMillis();
                                outStream.write(writeBuffer);
                            }

                            byte[] readBuffer = new byte[4096];
                            int len = inStream.read(readBuffer);
                            // -1 means the server closed the stream: the streams are closed and
                            // socket is cleared so the next pass reconnects.
                            if(len==-1)
                            {
                                inStream.close();
                                outStream.close();
                                socket.close();
                                socket=null;
                                Log.e(TAG, "len -1 exit");
                                continue;
                            }
                            byte[] realData = new byte[len];
                            System.arraycopy(readBuffer, 0, realData, 0, len);
                            String msg = new String(realData);
                            JSONObject jsonObject;
                            // one read may hold several JSON objects back to back; split them apart
                            msg = msg.replaceAll("\\}\\{", "\\}`@@#\\{");
                            String[] msgList = msg.split("`@@#");
                            for(String msgJson : msgList) {
                                try {
                                    jsonObject = new JSONObject(msgJson);
                                } catch (Exception e) {
                                    Log.e(TAG, "len " + msgJson.length() + " " + msgJson);
                                    e.printStackTrace();
                                    continue;
                                }

                                // Only objects of type msg are acted on. A missing field makes
                                // getString or getInt throw, and the outer handler then closes the
                                // connection as it does for a socket error.
                                if ("msg".equals(jsonObject.getString("type"))) {
                                    final int msg_freq = jsonObject.getInt("freq");
                                    final int msg_symb = jsonObject.getInt("symb");
                                    final int msg_pol = jsonObject.getInt("pol");
                                    final int msg_sid = jsonObject.getInt("sid");
                                    final int msg_vpid = jsonObject.getInt("vpid");
                                    final int msg_apid = jsonObject.getInt("apid");
                                    final String msg_murl = jsonObject.getString("url");
                                    final int msg_room = jsonObject.getInt("room");
                                    // Room rule: shown when the message room is non-negative and
                                    // equals the app's room, or when it is 0 or below while the
                                    // app room is -1 and no channel is set.
                                    if((msg_room>=0&&msg_room==DVBApp.app.barrageRoom)||
                                            (msg_room<=0&&DVBApp.app.barrageRoom==-1&&mFreq==-1&&mSymb==-1&&mUrl.length()==0))
                                    {
                                        Message message = new Message();
                                        message.what = DVBApp.WM_SHOW_BARRAGE;
                                        message.obj = msgJson;
                                        DVBApp.app.desktopMsgHandler.sendMessage(message);
                                    }
                                    else if( (msg_freq!=-1||msg_murl.length()!=0) && msg_sid == mSid && msg_vpid == mVpid &&msg_apid==mApid && msg_pol == mPol && msg_murl.equals(mUrl)&&Math.abs(msg_freq - mFreq)<5&&Math.abs(msg_symb - mSymb)<5)
                                    {
                                        Message message = new Message();
                                        message.what = DVBApp.WM_SHOW_BARRAGE;
                                        message.obj = msgJson;
                                        DVBApp.app.desktopMsgHandler.sendMessage(message);
                                    }
                                }
                            }

                        } catch (final SocketTimeoutException ex) {
                            // read timed out with no data; keep polling
                        } catch (final Exception e) {
                            // Any other failure, such as a write error, closes the streams and
                            // clears socket so the next pass reconnects; errors from closing are
                            // ignored.
                            e.printStackTrace();
                            try {
                                inStream.close();
                                outStream.close();
                                socket.close();
                                socket=null;
                            }  catch (Exception ex) {

                            }
                        }
                    }
                    // Reached once close() was called or this thread was replaced; if nothing was
                    // open, the resulting exception is swallowed.
                    try {
                        inStream.close();
                        outStream.close();
                        socket.close();
                        socket=null;
                    }  catch (Exception e) {

                    }
                }
            });
            worker.start();
        }
    }
}
