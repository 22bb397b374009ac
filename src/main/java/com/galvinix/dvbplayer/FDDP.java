/*
 * Runs a UDP multicast discovery service that finds other players and boxes on the local network
 * and announces this player's channel to them. A background thread joins the group and sends a
 * search request whenever searchFlag is set. It answers search requests with a notify packet,
 * multicasts its own notify every 15 seconds and parses incoming notify packets into fdDevList.
 * Players reporting a parent URL that is already in the playerRoot tree are folded into that tree
 * instead of being listed. Entries whose advertised timeout passes without a fresh packet are
 * dropped.
 */
package com.galvinix.dvbplayer;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.videolan.libvlc.Media;

public class FDDP {
    /**
     * One group address and port carry search requests, unicast replies and periodic notifies
     * alike.
     */
    private static String FDDP_IP = "239.255.255.250";
    private static int FDDP_PORT = 6667;
    private final String TAG = getClass().getSimpleName();
    static private FDDP mInstance;
    /**
     * The first 16 bytes of the Android ID are copied in here once the server starts. The ID goes
     * into every notify and is used to ignore this player's own packets.
     */
    private byte[] clientID = new byte[16];
    /**
     * Bit flags for byte 2 of a packet, so one packet may describe both a box and a player.
     */
    private static int CLIENT_BOX = 1;
    private static int CLIENT_REMOTE = 2;
    private static int CLIENT_PLAYER = 4;
    /**
     * These fields are read again each time a notify is built, so changes appear in the next
     * announcement or search reply.
     */
    public String chURL = "";
    public String chName = "";
    public int chPlayStatus=0;
    /**
     * Starts true so the first loop pass sends a search. The loop clears it after sending, and
     * setting it true again triggers a new search.
     */
    public boolean searchFlag = true;
    /**
     * Starts at zero, so the first loop pass always multicasts a notify.
     */
    public long lastTick=0;
    /**
     * One discovered peer, keyed by sender IP. A single IP may have both a player entry and a box
     * entry.
     */
    public static class FDDP_Device{
        public int type;
        public String ip;
        public long tick;
        public Media media;
        public int status;
        /**
         * Seconds without a packet before the entry expires; zero means it never expires.
         */
        public int timeout;
    }
    /**
     * Node of a tree of stream URLs in which each child was reported with its parent's URL as its
     * parent URL.
     */
    public static class PlayerDevice{
        public String url="";
        public List<PlayerDevice> list = new ArrayList<>();
    }
    /**
     * The root's url tracks chURL and is reset, with all children, when chURL changes.
     */
    private PlayerDevice playerRoot = new PlayerDevice();
    /**
     * Read and modified by the server thread and public to other code.
     */
    public List<FDDP_Device> fdDevList = new ArrayList<>();

    /**
     * Double-checked creation of the single instance, locking on DVBHttpServer's class object.
     */
    public static FDDP getInstance() {
        if (mInstance == null) {
            synchronized (DVBHttpServer.class) {
                if (mInstance == null) {
                    mInstance = new FDDP();
                }
            }
        }
        return mInstance;
    }

    /**
     * Starts the thread of the shared instance rather than of this object, so getInstance must
     * already have run.
     */
    public void startServer(){
        mInstance.start();
    }

    /**
     * Each call starts another thread running the receive loop.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runServer();
            }
        }).start();
    }
    /**
     * A null URL leaves the tree untouched. A new URL makes the root that URL with no children.
     */
    private void updatePlayerRoot(String url){
        if(url==null)
            return;
        if(!url.equals(playerRoot.url)) {
            playerRoot.url = url;
            playerRoot.list.clear();
        }
    }
    /**
     * Depth-first search that removes the first node with the given URL at each level. Once a
     * match is removed at a level, later siblings and their subtrees are not searched.
     */
    private void removeUrlItem(PlayerDevice pd,String url){
        if(pd.list.size()==0)
            return;
        for (int i=0;i<pd.list.size();i++){
            if(pd.list.get(i).url.equals(url)){
                pd.list.remove(i);
                break;
            }
            removeUrlItem(pd.list.get(i),url);
        }
    }
    /**
     * Current nesting depth while dumpRootList recurses, used to indent each child line.
     */
    int dumpLV =0;
    /**
     * Renders the tree as text for logging. A leaf returns only its URL. A node with children
     * returns its URL and then one tab-indented line per child, indented deeper at each level.
     */
    private String dumpRootList(PlayerDevice pd){
        StringBuilder sb = new StringBuilder();
        if(pd.list.size()==0)
            return pd.url;
        dumpLV++;
        sb.append(pd.url);
        sb.append("\n");
        for (int i=0;i<pd.list.size();i++){
            for(int j=0;j<dumpLV;j++)
                sb.append("\t");
            sb.append(dumpRootList(pd.list.get(i)));
            sb.append("\n");
        }
        dumpLV--;
        return sb.toString();
    }
    /**
     * Returns true when some node's URL equals url and then makes sure curl is one of that node's
     * children. An empty url returns false at once, so a peer with no parent URL is never folded
     * into the tree.
     */
    private boolean isMyChildren(PlayerDevice pd,String url,String curl){
        if(url.length()==0)
            return false;
        if(pd.url.equals(url)){
            int i=0;
            for (;i<pd.list.size();i++){
                if(curl.equals(pd.list.get(i).url))
                    break;
            }
            if(i>=pd.list.size()) {
                // Detaches curl from anywhere else in the tree first, so each URL sits under only
                // one parent.
                removeUrlItem(playerRoot,curl);
                PlayerDevice d = new PlayerDevice();
                d.url = curl;
                pd.list.add(d);
            }
            return true;
        }
        for (int i=0;i<pd.list.size();i++){
            if(isMyChildren(pd.list.get(i),url,curl))
                return true;
        }
        return false;
    }
    private void runServer() {
        try {
            // The Android ID must encode to at least 16 bytes, or the copy throws and the outer
            // catch ends the server.
            System.arraycopy(DVBApp.app.androidID.getBytes("utf-8"),0,clientID,0,16);
            InetAddress mcastaddr = InetAddress.getByName(FDDP_IP);
            MulticastSocket msocket = new MulticastSocket(FDDP_PORT);
            // A 500 ms receive timeout keeps the loop turning, so the running flag, the periodic
            // notify and the expiry check run even when no packets arrive.
            msocket.setSoTimeout(500);
            byte[] buf = new byte[1024];
            msocket.joinGroup(mcastaddr);
            while (true) {
                // Checked once per pass, so shutdown waits at most about one receive timeout.
                if(!DVBApp.app.appRunning)
                    break;
                DatagramPacket inPacket = new DatagramPacket(buf, 1024);
                try {
                    // A search request is three bytes: type 0x01, a random byte and a zero.
                    if(searchFlag){
                        buf[0]=0x01;
                        buf[1]=(byte)CryptoUtils.getRand(256);
                        buf[2]=0;
                        DatagramPacket data = new DatagramPacket(buf,3, mcastaddr, FDDP_PORT);
                        msocket.send(data);
                        msocket.send(data);
                        searchFlag = false;
                    }
                    msocket.receive(inPacket);
                    String clientIP = inPacket.getAddress().getHostAddress();
                    if (inPacket.getLength() > 0) {
                        byte[] data = inPacket.getData();
                        int pktLen = inPacket.getLength();
                        // check protocol
                        if (data[0] == 0) {
                            // Header: byte 0 type, byte 1 random, byte 2 client flags, bytes 3 to
                            // 18 sender ID, bytes 19 and 20 body length. Packets under 21 bytes or
                            // carrying this player's own ID are ignored.
                            if (pktLen >= 21 && CryptoUtils.memcmp(data,3,clientID,0,16)!=0){
                                // Big-endian body length, clamped to the bytes actually received.
                                // For example, a declared 300 in a 100-byte packet becomes 79.
                                int msgLen = (data[19]<<8)&0xff00 | data[20]&0xff;
                                if (msgLen > pktLen - 21)
                                    msgLen = pktLen - 21;
                                int type = data[2];
                                int pos=0;
                                String purl = "";
                                String url = "";
                                String name="";
                                String boxName ="";
                                String boxURL="";
                                int timeout = 0;
                                int status = 0;
                                // fields are tag, length, value
                                while(pos+2<msgLen){
                                    byte tag = data[pos+21];
                                    int fieldLen = data[pos+21+1]&0xff;
                                    if(pos+2+fieldLen>msgLen)
                                        break;
                                    if(tag==0){
                                        name = CryptoUtils.parseUtf8String(data,pos+21+2);
                                    }else if(tag==1){
                                        url=CryptoUtils.parseString(data,pos+21+2);
                                    }else if(tag==2){
                                        boxName = CryptoUtils.parseUtf8String(data,pos+21+2);
                                    }else if(tag==3){
                                        // Read as a signed byte, so values above 127 become
                                        // negative and such an entry never expires.
                                        timeout = data[pos+21+2];
                                    }else if(tag==4){
                                        boxURL=CryptoUtils.parseString(data,pos+21+2);
                                    }else if(tag==5){
                                        purl=CryptoUtils.parseString(data,pos+21+2);
                                    }else if(tag==6){
                                        status=data[pos+21+2];
                                    }else {
                                        String nn = CryptoUtils.parseString(data,pos+21+2);
                                        Log.w(TAG,nn);
                                    }
                                    // The length byte counts the value plus its trailing zero. For
                                    // example, a 5-byte URL has length 6 and the next tag is 8
                                    // bytes further on.
                                    pos = pos+fieldLen+2;
                                }
                                boolean find =false;
                                // Existing entries are matched by sender IP. Every entry with that
                                // IP has its tick refreshed, which keeps it from expiring.
                                for (int i=0;i<fdDevList.size();i++) {
                                    FDDP_Device dev = fdDevList.get(i);
                                    if (dev.ip.equals(clientIP)) {
                                        dev.tick = System.currentTimeMillis();
                                        if ((type & CLIENT_PLAYER) != 0 && dev.type == CLIENT_PLAYER) {
                                            String p = dev.media.getUri().toString();
                                            String rootDump = dumpRootList(playerRoot);
                                            Log.i(TAG,"dumpRoot url"+url+" purl "+purl+"\n"+rootDump);
                                            // A known player whose URL is unchanged but whose
                                            // parent URL lies in the tree is now a child of a
                                            // known stream, so its entry is removed and the scan
                                            // stops.
                                            if(p.equals(url)){
                                                if(isMyChildren(playerRoot,purl,url)) {
                                                    fdDevList.remove(i);
                                                    Log.e(TAG, "remove ip " + clientIP+" purl "+purl);
                                                    find = true;
                                                    break;
                                                }
                                            }
                                            Log.w(TAG, "url "+p.length()+" " + p +" url "+url+" currURL "+DVBApp.app.currentChannelURL );
                                            // A title change updates the metadata. If that player
                                            // feeds the channel now playing, a one-entry lan.m3u
                                            // is written and browsed so the channel list shows the
                                            // new name.
                                            if (p.equals(url)) {
                                                if (!name.equals(dev.media.getMeta(Media.Meta.Title))) {
                                                    dev.media.setMeta(Media.Meta.Title, name);
                                                    Log.w(TAG,"currURL "+DVBApp.app.currentChannelURL);
                                                    if(DVBApp.app.currentChannelURL.length()>0 && DVBApp.app.currentChannelURL.equals(p)) {
                                                        CryptoUtils.writeStringtoFile("#EXTM3U\n#EXTINF:0," + name + "\n" + DVBApp.app.currentChannelURL, DVBApp.app.filesDir + "/lan.m3u");
                                                        Media media = new Media(DVBApp.app.libVLC, DVBApp.app.filesDir + "/lan.m3u");
                                                        DVBApp.app.mbChannelDiscovery[DVBApp.app.ipIdx].browse(media.getUri(), 0, 5000);
                                                        Log.w(TAG, "refreash channellist");
                                                    }
                                                } else {
                                                    // Status is only compared when the title is
                                                    // unchanged. A change from 0 to 1 on the stream now
                                                    // playing asks the desktop handler to play the
                                                    // current URL again.
                                                    if(status!=dev.status){
                                                        if(status==1 && dev.status==0 && DVBApp.app.currentChannelURL.length()>0 && DVBApp.app.currentChannelURL.equals(p)){
                                                            Log.w(TAG, "replay dev ip " + dev.ip + " "+dev.media.getUri());
                                                            Message msg = new Message();
                                                            msg.what = DVBApp.WM_PLAY_CURRENT_URL;
                                                            msg.arg1 = 0;
                                                            msg.arg2 = 0;
                                                            DVBApp.app.desktopMsgHandler.sendMessage(msg);
                                                        }
                                                        dev.status = status;
                                                    }
                                                }
                                            } else {
                                                // The same IP now streams a different URL, so the
                                                // media object is rebuilt instead of patched.
                                                Log.w(TAG, "renew media url "+url);
                                                dev.media = new Media(DVBApp.app.libVLC, Uri.parse(url));
                                                dev.media.setMeta(Media.Meta.Title, name);
                                                dev.media.setMeta(Media.Meta.Publisher, "player");
                                                dev.status = status;
                                            }
                                        }
                                        if ((type & CLIENT_BOX) != 0 && dev.type == CLIENT_BOX){
                                            if(!boxName.equals(dev.media.getMeta(Media.Meta.Title))) {
                                                dev.media.setMeta(Media.Meta.Title,boxName);
                                            }
                                        }
                                        find = true;
                                    }
                                }
                                // An unknown sender can add up to two entries, one player and one
                                // box, depending on its flag bits.
                                if(!find) {
                                    if ((type & CLIENT_PLAYER) != 0) {
                                        Log.w(TAG,playerRoot.url+" child cnt "+playerRoot.list.size()+ " purl "+purl+" url "+url);
                                        String rootDump = dumpRootList(playerRoot);
                                        Log.i(TAG,"checkChild url "+url+" purl "+purl+"\n"+rootDump);
                                        // isMyChildren also records url under its parent when the
                                        // parent is found. A player is listed only when it has a
                                        // URL and no known parent.
                                        if (url.length()>0 && !isMyChildren(playerRoot,purl,url)) {
                                            FDDP_Device dev = new FDDP_Device();
                                            dev.tick = System.currentTimeMillis();
                                            dev.ip = clientIP;
                                            dev.status = status;
                                            dev.timeout = timeout;
                                            dev.type = CLIENT_PLAYER;
                                            dev.media = new Media(DVBApp.app.libVLC, Uri.parse(url));
                                            dev.media.setMeta(Media.Meta.Title, name);
                                            dev.media.setMeta(Media.Meta.Publisher, "player");
                                            fdDevList.add(dev);
                                            Log.w(TAG, "add ndev " + url);
                                        }
                                    }
                                    // Box entries carry no status and are built from boxURL, which
                                    // may be empty if the field was absent.
                                    if ((type & CLIENT_BOX) != 0) {
                                        FDDP_Device dev = new FDDP_Device();
                                        dev.tick = System.currentTimeMillis();
                                        dev.ip = clientIP;
                                        dev.timeout = timeout;
                                        dev.type = CLIENT_BOX;
                                        dev.media = new Media(DVBApp.app.libVLC, Uri.parse(boxURL));
                                        dev.media.setMeta(Media.Meta.Title, boxName);
                                        fdDevList.add(dev);
                                    }
                                }
                            }
                        }else{
                            // The received packet shares buf, so this reads the incoming type
                            // byte. A search request gets a notify sent straight back to the
                            // sender's address and port.
                            if (buf[0] == 0x01) {
                                byte[] notify = buildNotifyMsg();
                                 DatagramPacket outPacket = new DatagramPacket(notify, notify.length, inPacket.getAddress(), inPacket.getPort());
                                try {
                                    msocket.send(outPacket);
                                }catch(SocketTimeoutException e){

                                }
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                } catch (Exception e) {
                    // a failed send or a packet that cannot be read: discovery goes on after the
                    // wait a receive timeout would take
                    Log.e(TAG, e.toString());
                    CryptoUtils.sleepMs(500);
                }
                long now = System.currentTimeMillis();
                // Every 15 seconds this player multicasts its notify, well within the 60-second
                // timeout it advertises to others.
                if (now - lastTick > 15000) {
                    lastTick = now;
                    byte[] notify = buildNotifyMsg();
                    DatagramPacket outPacket = new DatagramPacket(notify, notify.length, mcastaddr, FDDP_PORT);
                    try {
                        msocket.send(outPacket);
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                }
                // The iterator's remove deletes expired entries safely while the list is being
                // walked.
                for(Iterator<FDDP_Device> it=fdDevList.iterator();it.hasNext();){
                    FDDP_Device dev = it.next();
                    long now1 = System.currentTimeMillis();
                    // For example, an entry with timeout 60 last heard 61 s ago is removed,
                    // because 61000 is more than 60000.
                    if (dev.timeout>0 && (now1-dev.tick)>dev.timeout * 1000 ) {
                        it.remove();
                        Log.w(TAG,"remove "+dev.ip);
                    }
                }
            }
            // Reached only after the running flag clears. An exception escaping the loop skips
            // this and ends the thread through the outer catch.
            msocket.leaveGroup(mcastaddr);
            msocket.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("fddp", "UdpTestServer run Exception: " + e.toString());
        }
    }
    /**
     * Builds the notify packet. It has the 21-byte header with flags CLIENT_PLAYER, then name (tag
     * 0), URL (tag 1), optional parent URL (tag 5) and status (tag 6) when name and URL are both
     * set, and always a timeout field (tag 3).
     */
    private byte[] buildNotifyMsg() {
        byte[] notify=null;
        // Keeps the tree rooted at the channel being announced before the packet is built.
        updatePlayerRoot(chURL);
        String PlayerURL = "";
        try {
            byte[] url_b = new byte[0];
            byte[] name_b = new byte[0];
            byte[] purl_b = new byte[0];
            try {
                url_b = chURL.getBytes("utf-8");
                name_b = chName.getBytes("utf-8");
                // When a listed player's stream is the channel now playing, that URL is advertised
                // as this player's parent URL.
                if (chURL.length() > 0) {
                    for (int i = 0; i < fdDevList.size(); i++) {
                        FDDP_Device dev = fdDevList.get(i);
                        if (dev.type == CLIENT_PLAYER && DVBApp.app.currentChannelURL.equals(dev.media.getUri().toString())) {
                            PlayerURL = DVBApp.app.currentChannelURL;
                            break;
                        }
                    }
                    purl_b = PlayerURL.getBytes("utf-8");
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            int len = 0;
            // Each string field takes tag, length, value and a zero byte, that is, 3 plus its
            // length, and status and timeout take 3 each. For example, name "A" and a 5-byte URL
            // give 4+8+3+3 = 18 and a 39-byte packet.
            if (name_b.length > 0 && url_b.length > 0) {
                len += 3 + name_b.length;
                len += 3 + url_b.length;
                if (purl_b.length > 0) {
                    len += 3 + purl_b.length;
                }
                len += 3;
            }
            len += 3;
            notify = new byte[len + 21];
            notify[0] = 0;
            notify[1] = (byte) CryptoUtils.getRand(256);
            notify[2] = (byte) CLIENT_PLAYER;
            System.arraycopy(clientID, 0, notify, 3, 16);
            // The body length is written big-endian to match how receivers read bytes 19 and 20.
            notify[19] = (byte) (len >> 8 & 0xff);
            notify[20] = (byte) (len & 0xff);
            int pos = 21;
            if (name_b.length > 0 && url_b.length > 0) {
                notify[pos + 0] = 0x00;
                notify[pos + 1] = (byte) (name_b.length + 1);
                System.arraycopy(name_b, 0, notify, pos + 2, name_b.length);
                // After a string, pos rests on its trailing zero byte, left zero by the new array.
                // That is why the next tag is written at pos+1.
                pos += name_b.length;
                pos += 2;
                notify[pos + 1] = 0x01;
                pos += 1;
                notify[pos + 1] = (byte) (url_b.length + 1);
                System.arraycopy(url_b, 0, notify, pos + 2, url_b.length);
                pos += url_b.length;
                pos += 2;
                if (purl_b.length > 0) {
                    notify[pos + 1] = 0x05;
                    pos += 1;
                    notify[pos + 1] = (byte) (purl_b.length + 1);
                    System.arraycopy(purl_b, 0, notify, pos + 2, purl_b.length);
                    pos += purl_b.length;
                    pos += 2;
                }
                // Status is one value byte, so chPlayStatus is truncated to its low 8 bits.
                notify[pos + 1] = 0x06;
                pos += 1;
                notify[pos + 1] = 1;
                notify[pos + 2] = (byte) chPlayStatus;
                pos += 3;
            }
            // Advertises a 60-second timeout, after which receivers drop this player unless a
            // newer notify arrives.
            notify[pos] = 0x03;
            notify[pos + 1] = 1;
            notify[pos + 2] = 60;
            Log.e(TAG, "notifySelf size " + notify.length + " status " + chPlayStatus + " url " + chURL + " purl " + PlayerURL);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Null if building threw before the array was allocated.
        return notify;
    }

}
