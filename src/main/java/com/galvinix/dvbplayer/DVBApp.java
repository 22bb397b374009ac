package com.galvinix.dvbplayer;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVLCFactory;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaFactory;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.MediaBrowser;
import org.xmlpull.v1.XmlPullParser;

public class DVBApp extends Application {
    public static final int ACTIVITY_INSTALLATION = 0;
    public static final int ACTIVITY_CHANNELEDIT = 1;
    public static final int ACTIVITY_SYSTEM = 2;
    public static final int ACTIVITY_SERVERSETTING = 3;
    public static final int ACTIVITY_DEVICE = 4;
    public static final int ACTIVITY_TPLIST = 5;
    public static final int ACTIVITY_ABOUT = 6;
    public static final int ACTIVITY_SETTINGS = 7;
    public static final int ACTIVITY_POPCHANNELS = 8;
    public static final int ACTIVITY_INSTALL_APP = 9;
    public static final int ACTIVITY_SYSTEM_LOCATION = 10;
    public static final int ACTIVITY_SEARCH_CHANNEL = 11;
    public static final int ACTIVITY_SYSTEM_WIFI_SET = 12;
    public static final int ACTIVITY_RECORD_DIR_SELECT = 13;
    public static final int ACTIVITY_DOCUMENT_SELECT = 14;
    public static final String LIVEURL = "tcp://stream.service.example:1936";
    public static final int REQUEST_PERMISSIONS_LOCATION = 0;
    public static final int REQUEST_PERMISSIONS_STORAGE = 1;
    public static final String TAG = "DVBApp";
    public static final int WM_NET_STATUS_CHANGE = 0;
    public static final int WM_BLUETOOTH_STATUS_CHANGE = 1;
    public static final int WM_HTTP_DOWNLOAD_FINISH = 2;
    public static final int WM_SAT_MESSAGE = 3;
    public static final int WM_CHECK_PROG_LIST = 4;
    public static final int WM_BEEP_SWITCH = 5;
    public static final int WM_CONN_RESET = 6;
    public static final int WM_UPDATE_CHANNELLIST = 7;
    public static final int WM_SHOW_CW_KEY = 8;
    public static final int WM_APP_DEBUG = 9;
    public static final int WM_BLUETOOTH_RESTART = 10;
    public static final int WM_SHOW_SERVER_LIST = 11;
    public static final int WM_SHOW_BLUETOOTH_LIST = 12;
    public static final int WM_WIFI_STATUS = 13;
    public static final int WM_BT_CONNECT_STATUS = 14;
    public static final int WM_GET_M3U_LIST = 15;
    public static final int WM_UPDATE_NET_SPEED = 16;
    public static final int WM_HIDE_FRAGMENT_VOLUME = 17;
    public static final int WM_SHOW_UPDATE_DIALOG = 18;
    public static final int WM_SHOW_SERVER_SEARCH = 19;
    public static final int WM_SHOW_UI_STATUS_UPDATE = 20;
    public static final int WM_GET_LIVE_LIST = 21;
    public static final int WM_SHOW_HOST_CONFIG = 22;
    public static final int WM_PLAY_CHANNEL = 23;
    public static final int WM_NOTICE_PLAY_TIMEOUT = 24;
    public static final int WM_SHOW_MESSAGE = 25;
    public static final int WM_P2P_LIVE_CONTROL = 26;
    public static final int WM_PLAY_CURRENT_URL = 27;
    public static final int WM_UPDATE_PEER_COUNT = 28;
    public static final int WM_NOTICE_UPDATE_APP = 29;
    public static final int WM_SHOW_BARRAGE = 30;
    public static final int WM_SHOW_REMOTER = 31;
    public static final int WM_HIDE_FRAGMENT_STATUS = 32;
    public static final int WM_GET_XTREAM_LIST = 33;
    public static final int WM_GET_XTREAM_USER = 34;
    public static final int WM_PLAY_RECORD_POS = 35;
    public static final int WM_VOD_SEEK = 36;

    public static DVBApp app;
    public SatMsgManager.IP_PORT ip_port;
    public SatMsgManager.IP_PORT cc_ip_port;
    private TimerTask connectServerTask;
    private Timer connectServerTimer;
    public String currentChannelName;
    public String currentChannelURL;
    public Locale currentLocal;
    Locale defaultLocal;
    public String deviceName;
    public String encodeStreamKey;
    public String encodeURL;
    LibVLCFactory fac;
    public FDDP fddpServer;
    public List<LiveChannelInfo> liveListData;
    public String liveShareURL;
    public LocationManager locationManager;
    public MediaBrowser mbDeviceDiscovery;
    public String recordPath;
    PStreamer sourcePStreamer;
    public String sshHost;
    public Activity tmpPopChannle;
    public Vibrator vibrator;
    public List<SatInfo> satListData = new ArrayList<>();
    String appVersion = null;
    String appNewVersion = null;
    public SatMsgManager satMsgManager = null;
    public SatMsgManager bleMsgManager = null;
    public UdpMsgManager udpMsgManager = null;
    public BarrageManager barrageManager = null;
    public Handler desktopMsgHandler = null;
    public boolean btConnected = false;
    public boolean netConnected = false;
    public boolean clientHandshaked = false;
    public boolean appRunning = true;
    public CryptoUtils crypto = null;
    public int beepEnable = 0;
    public int languageIdx = 0;
    public String stbSN = null;
    public String stbVersion = null;
    public String stbToken = null;

    public ConnInterface udpConn = null;
    public SatBleConn bleConn = null;
    public BluetoothAdapter bleAdapter = null;//bluetooth adapter
    public long apiVersion = 0;
    public int layoutDirection = 0;
    public Handler activityHandler = null;
    public String peerIP = null;
    public String peerIP6 = "";
    public String peerPort = null;

    public String defaultHttpPort = null;

    public LibVLC libVLC = null;
    public ILibVLC ilibVLC = null;
    public int currentChannelNum = -1;
    public Uri[] uri = {null, null};
    public int decodeType = 0;
    public boolean needAskToSearch = true;
    public boolean needAskUseRemote = true;
    public DialogDeviceList deviceListDialog = null;
    public List<ActivityServerSetting.Camd_Config> camd_config = new ArrayList<>(8);
    public String dcamStatus = null;
    public String androidID = null;
    public String liveID = null;

    //box network config
    public String ipMask = null;
    public String ipGateway = null;
    public String ipDns = null;
    public boolean ipDHCP = true;

    //for update check
    public String boxVer = null;
    public String boxUrl = null;
    public String boxMd5 = null;
    public String boxDbReset = null;
    public String apk_url = null;
    public String apk_md5 = null;
    public String apk_desc = null;

    public int modelType = -1;
    public int boxNetType = -1;
    public int blockStatus = 0;
    public String localBoxVer = null;
    public DialogCommom dialogUpgrade = null;
    public boolean isTV = false;
    public boolean dlnaEnable = false;
    public boolean debugMode = false;
    public boolean recordFlag = false;
    public boolean barrageEnable = false;
    public int barrageRoom = 0;
    public boolean showInput = false;
    public boolean liveFlag = false;
    public int videoPlayerType = 0;
    public int aspectRatioIdx = 0;
    public int encodeFPS = 20;
    public int encodeVideoW = 640;
    public int encodeVideoH = 360;
    public int encodeBitRate = 0;
    public DLNA dlnaUtils = new DLNA();
    public int xtreamGrouopIdx = 0;
    public List<Media> xtreamGroup = new ArrayList<>();
    public List<Media> xtreamGroupVod = new ArrayList<>();
    public List<Media> xtreamChannel = new ArrayList<>();
    public List<Media> xtreamChannelVod = new ArrayList<>();
    public List<DialogTimerList.Timer_Config> recordTimerList = new ArrayList<>();
    public MediaPlayer mMediaPlayer = null;
    public Timer mRecordCheckTimer = null;
    public TimerTask mRecordCheckTimerTask = null;
    public long mRecordTick = 0;
    public int stbStatusLock = 0;
    public int stbStatusStrength = 0;
    public int stbStatusQuality = 0;
    public int stbPlayStatus = 0;
    public int liveType = 1;
    DVBHttpServer httpServer=null;
    public List<Media.EPG> epgList = new ArrayList<>();
    public boolean showFestivalIcon = false;
    public boolean wanLanMode = false;
    public String deviceKey = null;
    public String lockKey = null;
    public String boxLockKey = null;
    public List<ShareInfo> satAnyWhereList = new ArrayList<>();
    public List<DeviceInfo> hostDeviceList = new ArrayList<>();
    public List<DeviceInfo> shareDeviceList = new ArrayList<>();
    public List<PlayRecordInfo> playRecordList = new ArrayList<>();
    public int channelID = -1;
    public int nat_type = -1;
    public boolean p2pUseAgent = false;
    public int p2pPort = 0;
    public boolean p2pPortShow = false;
    public String p2p_udp_dst = "127.0.0.1:4000";
    public String tunnel_server = "";
    public String tunnel_local = ":80";
    public String pstream_stun = "";
    public String pstream_stun2 = "";
    public String pstream_signal = "";
    public String pstream_heartbeat = "";
    public String xtream_url = "";
    public String xtream_name = "";
    public String xtream_password = "";
    public boolean xtreamEnable = true;
    public boolean xtreamBackup = false;
    public String xtream_expire = "";

    public boolean isLiveNew = false;
    public boolean isBarrageNew = false;
    public boolean isXtreamNew = false;
    public boolean isSSHNew = false;

    public boolean autoConnect = true;
    public boolean autoConnectShow = false;
    public int peerCount = 0;
    public int peerTotalCount = 0;
    public String filesDir = null;
    public int dvbtCountryIdx = 0;
    public int dvbtPowerIdx = 0;
    public int dvbtLCNIdx = 0;
    public int stbLongitude = 0;
    public int stbLongitudeDir = 0;
    public int stbLatitude = 0;
    public int stbLatitudeDir = 0;

    public boolean sshEnable = false;
    public String sshUser = "root";
    public String sshPwd = "root";
    public int sshFport = 8875;
    public int ipIdx = 0;
    List<IMedia>[] mediaGroupList = new List[2];
    public int tipSeekFlag=1;
    public boolean localSupportIPv6 = false;
    public boolean needRecord = false;
    int udpMsgLocalPort = 60000;
    int udpSourcePort = 60001;
    public M3UList[] mbGroupDiscovery = {null, null};
    public M3UList[] mbChannelDiscovery = {null, null};
    public List<IMedia> serverList = new ArrayList<>();
    public List<IMedia> upnpList = new ArrayList<>();
    int discoveryDeviceTimes = 0;
    long searchUpnpTick = 0;
    ScamList scam = new ScamList();

    static {
        System.loadLibrary("native-lib");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.w(TAG,"onCreate");
        app=this;
        appVersion = getVersionName();
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        new MediaFactory();

        SharedPreferences sp = getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
        languageIdx = sp.getInt("language",0);
        beepEnable = sp.getInt("beep",1);
        stbSN =  sp.getString("stbSN","0000000000000000");
        stbToken = sp.getString("stbToken","");
        peerIP =  sp.getString("lastConnectDeviceIP","192.168.9.100");
        defaultHttpPort =  sp.getString("defaultHttpPort","8875");
        peerPort = "8875";
        tunnel_server = sp.getString("tunnel","");
        tunnel_local = sp.getString("tunnel_local","127.0.0.1:8875");
        pstream_stun = sp.getString("pstream_stun","stun.ekiga.net:3478");
        pstream_stun2 = sp.getString("pstream_stun2","stun.voipstunt.com:3478");
        pstream_signal = sp.getString("pstream_signal","api.service.example:5053");
        pstream_heartbeat = sp.getString("pstream_heartbeat","1.1.1.1:4842");
        p2pUseAgent = sp.getBoolean("p2pUseAgent",false);
        p2pPort = sp.getInt("p2pPort",0);
        autoConnect = sp.getBoolean("autoConnect",true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            recordPath = CryptoUtils.ContentDir2Path(sp.getString("recordContent", "content://com.android.externalstorage.documents/tree/primary%3ADownload%2FDVBPlayer"))+"/";
        }else{
            recordPath =  sp.getString("recordPath",Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator +"Download/DVBPlayer/");
        }
        int defVideoPlayType = 0;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() ==
                Configuration.UI_MODE_TYPE_TELEVISION) {
            isTV = true;
            Log.w(TAG,"TV");
            defVideoPlayType = 2;
        }
        if (defVideoPlayType == 0) {
            int count=Camera.getNumberOfCameras();
            Log.w(TAG,"cameraCount "+count);
            if (count==0) {
                isTV = true;
                defVideoPlayType = 2;
            }
        }
        liveType = sp.getInt("liveType",1);
        decodeType =  sp.getInt("decodeType",defVideoPlayType);
        currentChannelURL =  sp.getString("LastPlayProg","");
        videoPlayerType = sp.getInt("videoPlayerType",0);
        encodeURL = sp.getString("encodeURL","");
        encodeStreamKey = sp.getString("encodeStreamKey","");
        encodeFPS = sp.getInt("encodeFPS",-1);
        encodeVideoW = sp.getInt("encodeVideoW",-1);
        encodeVideoH = sp.getInt("encodeVideoH",-1);
        encodeBitRate = sp.getInt("encodeBitRate",0);
        liveShareURL = sp.getString("liveShareURL","");
        deviceKey =  sp.getString("deviceKey","");
        isXtreamNew = sp.getBoolean("isXtreamNew",true);
        isLiveNew = sp.getBoolean("isLiveNew",true);
        isBarrageNew = sp.getBoolean("isBarrageNew",true);
        isSSHNew = sp.getBoolean("isSSHNew",true);
        barrageEnable = sp.getBoolean("barrageEnable",false);
        xtream_url = sp.getString("xtream_url","");
        xtream_name = sp.getString("xtream_name","");
        xtream_password = sp.getString("xtream_password","");
        xtreamEnable = sp.getBoolean("xtreamEnable",true);

        androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidID==null){
            androidID = "";
        }
        Log.w(TAG,"AndroidID "+androidID);
        Configuration config = getResources().getConfiguration();
        defaultLocal = config.locale;
        currentLocal = defaultLocal;
        layoutDirection = config.getLayoutDirection();
        languageConfig();
        appRunning = true;
        crypto = new CryptoUtils();
        for (int idx=0;idx<8;idx++){
            ActivityServerSetting.Camd_Config cd = new ActivityServerSetting.Camd_Config();
            cd.inited = false;
            camd_config.add(cd);
        }
        mediaGroupList = new List[2];
        mediaGroupList[0] = new ArrayList<>();
        mediaGroupList[1] = new ArrayList<>();
        ArrayList<String> text = new ArrayList<>();
        text.add("--network-caching=4000");
        text.add("--sout-mux-caching=4000");

        libVLC = new LibVLC(this, text);
        libVLC.setUserAgent("DVBPlayer "+appVersion,"DVBPlayer "+appVersion);
        fac = new LibVLCFactory();
        ilibVLC =fac.getFromContext(app.getApplicationContext());
        //get dlna localDevice
        bindService(new Intent(this, AndroidUpnpServiceImpl.class),dlnaUtils.serviceConnection, Context.BIND_AUTO_CREATE);
        File recordDir=new File(recordPath);
        try {
            if (!recordDir.exists()){
                recordDir.mkdirs();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        httpServer = DVBHttpServer.getInstance();
        httpServer.startServer();
        fddpServer = FDDP.getInstance();
        fddpServer.startServer();
        loadHostDeviceList();
        loadShareDeviceList();
        loadPlayRecordInfoList();
        ip_port=new SatMsgManager.IP_PORT();
        cc_ip_port=new SatMsgManager.IP_PORT();

        app.satMsgManager = new SatMsgManager(null,null);
        app.udpMsgManager = new UdpMsgManager();

        //barrage init
        barrageManager = new BarrageManager();
        if (barrageEnable){
            startBarrage();
        }

        doNatTypeDetect();
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    }
    public void doNatTypeDetect(){
        Thread t= new Thread(new Runnable(){
            @Override
            public void run() {
                Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName()+Thread.currentThread().getStackTrace()[2].getLineNumber());
                int nat_type=-1;
                String[] ss1=pstream_stun.split(":");
                String[] ss2=pstream_stun2.split(":");
                for (int idx=0;idx<1;idx++){
                    app.udpMsgLocalPort = (p2pPort==0)?(CryptoUtils.GetAvailableUDPPort()):p2pPort;
                    nat_type = app.satMsgManager.DetectNatType2(ss1[0],Integer.parseInt(ss1[1]),
                            ss2[0],Integer.parseInt(ss2[1]),
                            app.udpMsgLocalPort,app.cc_ip_port);
                    if (nat_type>0&&nat_type<6){
                        break;
                    }
                }
                app.nat_type = nat_type;
                String[] signal = pstream_signal.split(":");
                CryptoUtils.sleepMs(200);
                if(0==app.udpMsgManager.open(signal[0], Integer.parseInt(signal[1]), app.udpMsgLocalPort)){
                    app.udpMsgManager.taskStart();
                } else {
                    app.nat_type = -1;
                }
            }
        });
        t.start();
        new CommandExec("ping6 -c 4 2001:db8::1").start(new CommandExec.CommandExecExit() {
            @Override
            public void exit(int ret, String stdout, String stderr) {
                Log.e(TAG,"ret "+ret);
                Log.w(TAG,stdout);
                Log.w(TAG,stderr);
                if (stdout.contains("4 received") || stdout.contains("Received = 4")){
                    app.localSupportIPv6=true;
                } else {
                    app.localSupportIPv6=false;
                }
                Log.w(TAG, "localSupportIPv6 "+app.localSupportIPv6);
            }
        });
    }

    public void startBarrage(){
        barrageManager.taskStart("api.service.example", 6261);
    }

    public Handler serviceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (activityHandler != null) {
                Log.w(TAG, "activityHandler resend Message " + msg.what);
                Message msg1 = new Message();
                msg1.what = msg.what;
                msg1.arg1 = msg.arg1;
                msg1.arg2 = msg.arg2;
                msg1.obj = msg.obj;
                activityHandler.sendMessage(msg1);
            }
            switch (msg.what) {
                case WM_NET_STATUS_CHANGE:
                    if (msg.arg1 == 1) {
                        netConnected = true;
                        crypto.clearSecret();
                        crypto.clearSaltMac();
                        satMsgManager.clearMsgList();
                        SatMsg connectMsg = new SatMsg(SatMsg.MSG_CLIENT_RESET);
                        satMsgManager.postMsg(0, connectMsg);
                        Log.w(TAG, "net conn to reset");
                    } else {
                        netConnected = false;
                        clientHandshaked = false;
                        Log.w(TAG, "net disconn");
                    }
                    break;
                case WM_BLUETOOTH_STATUS_CHANGE:
                    Log.w(TAG, "MSG_BLUETOOTH_STATUS_CHANGE arg1 " + msg.arg1);
                    if (msg.arg1 == 1) {
                        btConnected = true;
                        clientHandshaked = false;
                        crypto.clearSecret();
                        crypto.clearSaltMac();
                        bleMsgManager.clearMsgList();
                        SatMsg connectMsg = new SatMsg(SatMsg.MSG_CLIENT_RESET);
                        bleMsgManager.postMsg(0, connectMsg);
                        Log.w(TAG, "to reset");
                    } else {
                        Log.w(TAG, "bt clear clientHandshaked");
                        clientHandshaked = false;
                        btConnected = false;
                    }
                    break;

                case WM_HTTP_DOWNLOAD_FINISH:
                    httpDownloadProc(msg.arg1, msg.arg2, msg.obj);
                    break;
                case WM_SAT_MESSAGE: {
                    SatMsg sat = (SatMsg) msg.obj;
                    satMessageProc(sat);
                    break;
                }
                case WM_CONN_RESET:
                    Log.w(TAG, "WM_CONN_RESET");
                    clientHandshaked = false;
                    crypto.clearSecret();
                    crypto.clearSaltMac();
                    if (msg.arg2 == 0) {
                        satMsgManager.clearMsgList();
                        SatMsg connectMsg = new SatMsg(SatMsg.MSG_CLIENT_RESET);
                        Log.e(TAG, "satMsgManager MSG_CLIENT_RESET");
                        satMsgManager.postMsg(0, connectMsg);
                    } else {
                        bleMsgManager.clearMsgList();
                        SatMsg connectMsg = new SatMsg(SatMsg.MSG_CLIENT_RESET);
                        Log.e(TAG, "bleMsgManager MSG_CLIENT_RESET");
                        bleMsgManager.postMsg(0, connectMsg);
                    }
                    break;
                case WM_APP_DEBUG:
                    break;
                default:
                    Log.e(TAG, "Msg Unknown " + msg.what);
                    break;

            }
            return true;
        }
    });

    public boolean[] media_found_finish={false,false};
    MediaBrowser.EventListener mbDeviceEventListener = new MediaBrowser.EventListener() {
        @Override
        public void onMediaAdded(int index, IMedia media) {
            Log.e(TAG, "add " + media.getMeta(IMedia.Meta.Title)+" "+media.getUri().toString());
            String url = media.getUri().toString();
            if (url.contains("m3u")) {
            }
        }

        @Override
        public void onMediaRemoved(int index, IMedia media) {
            Log.e(TAG, index + " remove " + media.getMeta(IMedia.Meta.Title)+" "+media.getUri().toString());
        }

        @Override
        public void onBrowseEnd() {
            Log.e(TAG, "onBrowseEnd");
        }
    };
    MediaBrowser.EventListener mbMediaGroupEventListener = new MediaBrowser.EventListener() {
        @Override
        public void onMediaAdded(int index, IMedia media) {
            Log.e(TAG, "MediaGroup onMediaAdded wanLanMode "+wanLanMode+" " + index + " " + media.getMeta(IMedia.Meta.Title) +" "+ media.getUri().toString());
            if (wanLanMode) {
                Uri uri = Uri.parse(replaceUrlHost(media.getUri().toString(), peerIP, peerPort));
                Media media0 = new Media(libVLC, uri);
                media0.setMeta(IMedia.Meta.Title, media.getMeta(IMedia.Meta.Title));
                media = media0;
            }
            mediaGroupList[0].add(media);
            media_found_finish[0]=false;
        }

        @Override
        public void onMediaRemoved(int index, IMedia media) {
            Log.w(TAG, index + " remove " + media.getMeta(IMedia.Meta.Title) + " " + media.getUri().toString());
            mediaGroupList[0].remove(media);
        }

        @Override
        public void onBrowseEnd() {
            Log.w(TAG, "group onBrowseEnd");
            if (mediaGroupList[0].size()>0) {
                Uri uri;
                uri = mediaGroupList[0].get(0).getUri();
                Log.w(TAG, uri.toString() + peerIP);
                mbChannelDiscovery[0].browse(uri, 0, 5000);
                Log.w(TAG, "ChannelDiscovery " + uri.toString());
            }
        }
    };
    MediaBrowser.EventListener mbMediaEventListener = new MediaBrowser.EventListener() {
        @Override
        public void onMediaAdded(int index, IMedia media) {
            media_found_finish[0]=false;
        }

        @Override
        public void onMediaRemoved(int index, IMedia media) {
            Log.w(TAG, index + " remove " + media.getMeta(IMedia.Meta.Title) + " " + media.getUri().toString());
        }

        @Override
        public void onBrowseEnd() {
            Log.w(TAG, "onBrowseEnd channel cnt "+mbChannelDiscovery[0].getMediaCount());
            media_found_finish[0]=true;
            Message msg = new Message();
            msg.what = WM_GET_M3U_LIST;
            msg.arg1=0;
            Log.e(TAG, "WM_GET_M3U_LIST");
            desktopMsgHandler.sendMessage(msg);
            if (ipIdx!=1){
                ipIdx=0;
            }
        }
    };

    MediaBrowser.EventListener mbMediaGroupEventListenerIP6 = new MediaBrowser.EventListener() {
        @Override
        public void onMediaAdded(int index, IMedia media) {
            Log.e(TAG, "MediaGroup onMediaAdded wanLanMode "+wanLanMode+" " + index + " " + media.getMeta(IMedia.Meta.Title) +" "+ media.getUri().toString());
            if (wanLanMode) {
                Uri uri = Uri.parse(replaceUrlHost(media.getUri().toString(), "["+peerIP6+"]", peerPort));
                Media media0 = new Media(libVLC, uri);
                media0.setMeta(IMedia.Meta.Title, media.getMeta(IMedia.Meta.Title));
                media = media0;
            }
            mediaGroupList[1].add(media);
            media_found_finish[1]=false;
        }

        @Override
        public void onMediaRemoved(int index, IMedia media) {
            Log.w(TAG, index + " remove " + media.getMeta(IMedia.Meta.Title) + " " + media.getUri().toString());
            mediaGroupList[1].remove(media);
        }

        @Override
        public void onBrowseEnd() {
            Log.w(TAG, "group onBrowseEnd");
            if (mediaGroupList[1].size()>0) {
                Uri uri;
                uri = mediaGroupList[1].get(0).getUri();
                Log.w(TAG, uri.toString() + peerIP);
                mbChannelDiscovery[1].browse(uri, 0, 5000);
                Log.w(TAG, "ChannelDiscovery " + uri.toString());
            }
        }
    };
    MediaBrowser.EventListener mbMediaEventListenerIP6 = new MediaBrowser.EventListener() {
        @Override
        public void onMediaAdded(int index, IMedia media) {
            media_found_finish[1]=false;
        }

        @Override
        public void onMediaRemoved(int index, IMedia media) {
            Log.w(TAG, index + " remove " + media.getMeta(IMedia.Meta.Title) + " " + media.getUri().toString());
        }

        @Override
        public void onBrowseEnd() {
            Log.w(TAG, "onBrowseEnd channel cnt "+mbChannelDiscovery[1].getMediaCount());
            media_found_finish[1]=true;
            Message msg = new Message();
            msg.what = WM_GET_M3U_LIST;
            msg.arg1=0;
            Log.e(TAG, "WM_GET_M3U_LIST");
            desktopMsgHandler.sendMessage(msg);
            ipIdx=1;
            updateIPv6OkFlag(peerIP6,peerPort);
        }
    };

    private void satMessageProc(SatMsg sat) {
        int ret = 0;
        byte[] crypto_data;
        byte[] pub_key_publish;
        switch (sat.cmd) {
            case SatMsg.MSG_CLIENT_RESET: {
                if (sat.len == 0) {
                    Log.w(TAG, "client reset get null,reset again");
                    app.crypto.clearSecret();
                    app.crypto.clearSaltMac();
                    app.satMsgManager.clearMsgList();
                    SatMsg connectMsg = new SatMsg(SatMsg.MSG_CLIENT_RESET);
                    if (sat.sendChannel == 0) {
                        app.satMsgManager.postMsg(0, connectMsg);
                    } else {
                        app.bleMsgManager.postMsg(0, connectMsg);
                    }
                    return;
                }
                crypto_data = new byte[128];
                System.arraycopy(sat.data, 8, crypto_data, 0, 128);
                app.crypto.getSecretKey(crypto_data);
                pub_key_publish = app.crypto.getPublicKey();
                SatMsg connectMsg = new SatMsg(SatMsg.MSG_SEND_DH_PUBLIC, pub_key_publish);
                connectMsg.resend = false;
                if (sat.sendChannel == 0) {
                    app.satMsgManager.postMsg(0, connectMsg);
                } else {
                    app.bleMsgManager.postMsg(0, connectMsg);
                }
                app.setStbSN(sat.data);
                break;
            }
            case SatMsg.MSG_GET_VERSION:
                if (sat.data == null) {
                    Message msg = new Message();
                    msg.what = WM_CONN_RESET;
                    msg.arg1 = 1;
                    msg.arg2 = sat.sendChannel;
                    app.serviceHandler.sendMessage(msg);
                    Log.w(TAG, "get version data null ,reset");
                    return;
                }
                Log.w(TAG, "version  " + SatBleConn.bytesToHexString(sat.data));
                clientHandshaked = true;
                stbVersion = new String(sat.data);
                Log.w(TAG, "stbVersion " + stbVersion);
                ret = stbVersion.indexOf("api:");
                if (ret==-1){
                    Log.w(TAG,"api get failed");
                } else {
                    String apimsg = stbVersion.substring(ret + 4, ret + 8);
                    apiVersion = Long.parseLong(apimsg);
                    Log.w(TAG, "api:" + apiVersion);
                    ret = stbVersion.indexOf("mac:");
                    if (ret!=-1){
                        apimsg = stbVersion.substring(ret + 4, ret + 16);
                        Log.w(TAG,"mac:"+apimsg);
                    }
                    ret = stbVersion.indexOf("type:");
                    if (ret!=-1){
                        String temp=stbVersion.substring(ret + 5);
                        int end = temp.indexOf(" ");
                        if (end != -1) {
                            apimsg = stbVersion.substring(ret + 5, ret + 5 + end);
                        } else {
                            apimsg = temp;
                        }
                        modelType = Integer.parseInt(apimsg);
                        Log.w(TAG,"modelType "+modelType);
                    }
                    Log.w(TAG,"modelType "+modelType);
                    if (modelType == -1) {
                        clientHandshaked = false;
                        Toast.makeText(getApplicationContext(), R.string.strNonsupportDevice, Toast.LENGTH_LONG).show();
                        break;
                    }
                    blockStatus = 0;
                    ret = stbVersion.indexOf("b:");
                    if (ret!=-1){
                        String temp = stbVersion.substring(ret + 2);
                        int end = temp.indexOf(" ");
                        if (end != -1) {
                            apimsg = stbVersion.substring(ret + 2, ret + 2 + end);
                        } else {
                            end = temp.indexOf("\0");
                            if (end!=-1){
                                apimsg = stbVersion.substring(ret + 2, ret + 2 + end);
                            } else {
                                apimsg = temp;
                            }
                        }
                        blockStatus=Integer.parseInt(apimsg);
                        Log.w(TAG,"blockStatus "+blockStatus);
                    }
                    ret = stbVersion.indexOf("token:");
                    if (ret != -1) {
                        stbToken = stbVersion.substring(ret + 6, ret + 6 + 16);
                        Log.w(TAG, "token:" + stbToken);
                        ret = stbVersion.indexOf("s:");
                        boolean sn_full=true;
                        if (ret != -1) {
                            String sub = stbVersion.substring(ret + 2, ret + 2 + 1);
                            try {
                                if (Integer.parseInt(sub)==0){
                                    sn_full=false;
                                }
                            }catch (Exception e){
                                Log.e(TAG,e.toString());
                                sn_full=true;
                            }
                        }
                        addHostDevice(stbSN,stbToken,sn_full);
                        saveString("stbToken",stbToken);
                    }
                    if (sat.sendChannel == 0) {//satlist only get through http
                        Log.w(TAG, "http download satlist.json");
                        if (satListData.size() == 0) {
                            new HttpDownload(10,
                                    "http://" + peerIP + ":" + peerPort + "/satlist.json",
                                    null, null, app.stbSN, false, serviceHandler).start();
                            new HttpDownload(350,
                                    "http://" + peerIP + ":" + peerPort + "/channellist.m3u",
                                    null, null, app.stbSN, false, serviceHandler).start();
                        }
                        ret = stbVersion.indexOf("version:");
                        ret += 8;//version:
                        int ret2 = stbVersion.indexOf("api:");
                        String version = stbVersion.substring(ret, ret2 - 1);
                        Log.w(TAG, "stb version " + version);
                        localBoxVer = version;
                        checkBoxVersion();
                        if (apiVersion > 24) {
                            SatMsg connectMsg = new SatMsg(SatMsg.MSG_WIFI_STATUS);
                            connectMsg.resend = true;
                            app.satMsgManager.postMsg(0, connectMsg);
                        }
                        getDcamStatus();
                        syncBoxTime();
                        if (app.apiVersion >= 55) {
                            updateBoxNgrok(tunnel_server);
                        }
                        if (app.apiVersion >= 52) {
                            for (int idx = 0; idx < hostDeviceList.size(); idx++) {
                                DeviceInfo di = hostDeviceList.get(idx);
                                if (di.sn.equals(stbSN)) {
                                    deviceKey = di.password;
                                    setDeviceKey(deviceKey);
                                    saveString("deviceKey", deviceKey);
                                    break;
                                }
                            }
                        }
                        if (app.apiVersion >= 53) {
                            getLockPassword();
                        }
                        if (app.apiVersion > 63) {
                            DialogSSHConfig.getSSHConfig();
                        }
                        if (app.apiVersion >= 56) {
                            if (stbVersion.contains("r:1") && !isTV && needAskUseRemote) {
                                needAskUseRemote = false;
                                desktopMsgHandler.sendEmptyMessage(WM_SHOW_REMOTER);
                            }
                        }
                    } else {
                        Log.w(TAG, "bt hansshake ok");
                        Message msg = new Message();
                        msg.what = WM_BT_CONNECT_STATUS;
                        msg.arg1 = 1;
                        app.desktopMsgHandler.sendMessage(msg);
                    }
                }
                break;
            case SatMsg.MSG_GET_SIGNAL_VALUE:
                if (sat.len != 3) {
                    Log.w(TAG, "MSG_GET_SIGNAL_VALUE length error " + sat.len);
                    return;
                }
                break;
            case SatMsg.MSG_SEND_DH_PUBLIC: {
                Log.e(TAG, "update Secret key");
                app.crypto.updateSecretKey();
                byte[] key = checkSnKey(CryptoUtils.hexStrToBytes(app.stbSN));
                if (key != null) {
                    Log.e(TAG, "Secret key !=null");
                    app.crypto.setSaltMAC(key);
                    SatMsg initSatMsg = new SatMsg(SatMsg.MSG_GET_VERSION);
                    if (sat.sendChannel == 0) {
                        app.satMsgManager.postMsg(0, initSatMsg);
                    } else {
                        app.bleMsgManager.postMsg(0, initSatMsg);
                    }
                } else {
                    Log.e(TAG, "Secret key ==null");
                }
                break;
            }
            case 52: {
                if (sat.data == null || sat.data.length < 9 || sat.data[0] != 2) {
                    break;
                }
                byte[] keyByte = new byte[8];
                System.arraycopy(sat.data, 1, keyByte, 0, keyByte.length);
                String strKey = CryptoUtils.parseString(keyByte, 0);
                app.boxLockKey = strKey;
                break;
            }
            case SatMsg.MSG_WIFI_CHECK:
                Log.e(TAG, "MSG_WIFI_CHECK:" + SatBleConn.bytesToHexString(sat.data));
                break;
            case SatMsg.MSG_NET_UPDATE:
                Log.w(TAG, "MSG_NET_UPDATE  " + SatBleConn.bytesToHexString(sat.data));
                break;
            case SatMsg.MSG_WIFI_STATUS: {
                if (sat.len == 0 || sat.data == null) {
                    break;
                }
                Log.e(TAG, "MSG_WIFI_STATUS:" + SatBleConn.bytesToHexString(sat.data));
                if (sat.len == 1) {
                    int status = sat.data[0];
                    Log.e(TAG, "wifi unconnect status:" + status);
                    break;
                }
                peerIP6 = "";
                peerIP = (sat.data[1] & 0xff) + "." + (sat.data[2] & 0xff) + "." + (sat.data[3] & 0xff) + "." + (sat.data[4] & 0xff);
                ipMask = (sat.data[5] & 0xff) + "." + (sat.data[6] & 0xff) + "." + (sat.data[7] & 0xff) + "." + (sat.data[8] & 0xff);
                ipGateway = (sat.data[9] & 0xff) + "." + (sat.data[10] & 0xff) + "." + (sat.data[11] & 0xff) + "." + (sat.data[12] & 0xff);
                ipDns = (sat.data[13] & 0xff) + "." + (sat.data[14] & 0xff) + "." + (sat.data[15] & 0xff) + "." + (sat.data[16] & 0xff);
                boxNetType = sat.data[17];
                if (app.apiVersion > 56) {
                    ipDHCP = (sat.data[18] != 0);
                    // net type, dhcp flag, 16 bytes of IPv6 address and 4 trailing bytes
                    if (sat.data.length == 18 + 1 + 16 + 4) {
                        peerIP6 = String.format("%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x:%02x%02x"
                                , sat.data[19], sat.data[20], sat.data[21], sat.data[22], sat.data[23], sat.data[24], sat.data[25]
                                , sat.data[26], sat.data[27], sat.data[28], sat.data[29], sat.data[30], sat.data[31], sat.data[32]
                                , sat.data[33], sat.data[34]);
                    }
                } else {
                    ipDHCP = true;
                }
                Log.e(TAG, "peerIP6 " + peerIP6);
                Log.e(TAG, "wifi ip:" + peerIP + " boxNetType " + boxNetType);
                Log.e(TAG, ipMask + " " + ipGateway + " " + ipDns + " " + ipDHCP);
                break;
            }
            case SatMsg.MSG_WIFI_SEARCH:
                Log.e(TAG, "MSG_WIFI_SEARCH:" + SatBleConn.bytesToHexString(sat.data));
                break;
            case SatMsg.MSG_WIFI_LIST:
                Log.e(TAG, "MSG_WIFI_LIST:" + SatBleConn.bytesToHexString(sat.data));
                break;
            case SatMsg.MSG_WIFI_CONNECT:
                Log.e(TAG, "MSG_WIFI_CONNECT:" + SatBleConn.bytesToHexString(sat.data));
                break;
            case SatMsg.MSG_WIFI_DISCONNECT:
                Log.e(TAG, "MSG_WIFI_DISCONNECT:" + SatBleConn.bytesToHexString(sat.data));
                break;
            default:
                Log.e(TAG, "cmd unknow " + sat.cmd);
                break;
        }
    }

    private void httpDownloadProc(int res_id, int res_code, Object res_obj) {
        switch (res_id) {
            case 0:
                break;
            case 350:
                if (res_code == 0 && res_obj != null) {
                    try {
                        byte[] compressData = CryptoUtils.compress((byte[]) res_obj);
                        compressData = Base64.encode(compressData, Base64.NO_WRAP);
                        String uploadData = "data=" + URLEncoder.encode(new String(compressData));
                        new HttpDownload(333,
                                "http://api.service.example/dvbpcs?loc=&tag=m3u&androidId=" + androidID,
                                null, null, app.stbSN, true, serviceHandler
                                , uploadData.getBytes()
                        ).start();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "HttpDownload.CHANNELLIST failed");
                    return;
                }
                break;
            case 351: {
                Log.w(TAG, "BACKUP_CHANNELLIST finish");
            }
            break;
            case 10: {
                if (res_code != 0 || res_obj == null) {
                    if (app.clientHandshaked || (app.wanLanMode && (mediaGroupList[app.ipIdx].size() > 0))) {
                        tryGetSatlist(1000);
                    }
                    return;
                }
                byte[] compressData = (byte[]) res_obj;
                SatListLoad(satListData, compressData);
            }
            break;

            case 2:
                if (res_code != 0 || res_obj == null) return;
                byte[] keyData = (byte[]) res_obj;
                Log.w(TAG, "key received, length " + keyData.length);
                app.setSnKey(app.stbSN, keyData);
                app.crypto.setSaltMAC(keyData);
                SatMsg readVersion = new SatMsg(SatMsg.MSG_GET_VERSION);
                if (app.bleMsgManager != null) {
                    Log.w(TAG, "bleMsg post getVersion cmd");
                    app.bleMsgManager.postMsg(0, readVersion);//read version
                }
                Log.w(TAG, "satMsg post getVersion cmd");
                app.satMsgManager.postMsg(0, readVersion);//read version
                break;
            case 6:
                if (res_code != 0) return;
                String cw = "";
                if (res_obj == null) {
                    cw = "Not find";
                } else {
                    cw = new String((byte[]) res_obj);
                }
                Log.w(TAG, "cw:" + cw);
                break;
            case 5:
                if (res_code != 0) return;
                break;
            case 11:
                Log.w(TAG, new String((byte[]) res_obj));
                break;
            case 333:
                if (res_code!=0 || res_obj==null) {
                    return;
                }
                Log.w(TAG,new String((byte[])res_obj));
                break;
            case 3:
                if (res_code != 0 || res_obj==null) {
                    return;
                }
                Log.w(TAG,new String((byte[])res_obj));
                break;
            case 352:
            case 353:
            case 354:
            case 355: {
                if (res_code == 0 && res_obj != null) {
                    byte[] d=(byte[])res_obj;
                    Log.w(TAG,new String(d));
                    if (res_id == 352) {
                        xtreamGroup = DialogXtreamConfig.parseGroup(d, 0);
                    } else if (res_id == 353) {
                        xtreamGroupVod = DialogXtreamConfig.parseGroup(d, 1);
                    } else if (res_id == 354) {
                        xtreamChannel = DialogXtreamConfig.parseChannel(d);
                    } else if (res_id == 355) {
                        xtreamChannelVod = DialogXtreamConfig.parseChannel(d);
                    }
                }
                Message message = new Message();
                message.what=WM_GET_XTREAM_LIST;
                message.arg1=res_id==352?1:2;
                Log.e(TAG,"WM_GET_XTREAM_LIST");
                desktopMsgHandler.sendMessage(message);
                break;
            }
            case 356: {
                xtream_expire = DialogXtreamConfig.parseUser((byte[])res_obj);
                Message message = new Message();
                message.what=WM_GET_XTREAM_USER;
                message.obj=xtream_expire;
                Log.e(TAG,"WM_GET_XTREAM_LIST");
                desktopMsgHandler.sendMessage(message);
                break;
            }
            case 4:
                if (res_code != 0 || res_obj==null) {
                    return;
                }
                parseDVBInfo((byte[])res_obj);
                break;
            case 222: {
                if (res_code != 0 || res_obj==null) {
                    return;
                }
                parseStbStatus((byte[])res_obj);
                int playStatus=app.stbPlayStatus;
                if (playStatus==1){
                    Toast.makeText(getApplicationContext(), R.string.strPasswordError, Toast.LENGTH_LONG).show();
                } else if (playStatus==2) {
                    Toast.makeText(getApplicationContext(), R.string.strLockPasswordError, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 125:
            case 127: {
                Log.w(TAG, "res " + res_code);
                byte[] data = (byte[]) res_obj;
                if (data != null && data.length > 4) {
                    try {
                        byte[] decodeData = Base64.decode(data, Base64.NO_WRAP);
                        // first 4 bytes: big-endian signature count
                        int signatureCnt = decodeData[0] << 24 & 0xff000000
                                | decodeData[1] << 16 & 0xff0000
                                | decodeData[2] << 8 & 0xff00
                                | decodeData[3] & 0xff;
                        byte[] signatureData = new byte[decodeData.length - 4];
                        if (signatureCnt == 0) {
                            System.arraycopy(decodeData, 4, signatureData, 0, decodeData.length - 4);
                            int ret = parseBoxWanIP(signatureData, res_id);
                            if (ret == 0) break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
                Toast.makeText(this, R.string.strGetShareFailed, Toast.LENGTH_LONG).show();
                break;
            }
            case 126: {
                Log.w(TAG, "res " + res_code);
                if (res_code == 0 && res_obj != null) {
                    byte[] data = (byte[]) res_obj;
                    Log.w(TAG, data.length + " " + new String(data));
                    Message message = new Message();
                    message.what = WM_SHOW_HOST_CONFIG;
                    message.obj = res_obj;
                    Log.e(TAG, "WM_SHOW_HOST_CONFIG");
                    desktopMsgHandler.sendMessage(message);
                    break;
                }
                Toast.makeText(this, R.string.strShareFailed, Toast.LENGTH_LONG).show();
                break;
            }
            case 123: {
                if (res_code == 0 && res_obj != null) {
                    byte[] data = (byte[]) res_obj;
                    Log.w(TAG, new String(data));
                    liveListData = parseLiveList(data);
                } else {
                    liveListData = null;
                }
                Message message1 = new Message();
                message1.what = WM_GET_LIVE_LIST;
                Log.e(TAG, "WM_GET_LIVE_LIST");
                desktopMsgHandler.sendMessage(message1);
                break;
            }
            case 120:
            case 121:
                Log.w(TAG, "res " + res_code);
                if (res_code == 0) {
                    if (res_id == 120) {
                        Toast.makeText(this, R.string.strPasswordChangeOK, Toast.LENGTH_LONG).show();
                    }
                    new HttpDownload(333,
                            "http://" + peerIP + ":" + peerPort + "/group2.m3u",
                            null, null, stbSN, false, app.serviceHandler).start();
                }
                break;
            default:
                break;
        }
    }

    public void tryGetSatlist(int delay) {
        try {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // one run: the timer's thread ends with it
                    timer.cancel();
                    String url=null;
                    if (ipIdx==0 && peerIP.length()>0) {
                        url="http://" + peerIP + ":" + peerPort + "/satlist.json";
                    } else if (ipIdx==1 && peerIP6.length()>2){
                        url="http://["+peerIP6+"]:"+peerPort+"/satlist.json";
                    } else {
                        return;
                    }
                    new HttpDownload(10, url,null, null,app.stbSN,false,serviceHandler).start();}
            }, delay);
        }catch (IllegalStateException e){
            Log.e(TAG,"timer error");
        }
    }

    private void checkUSB(){
        byte[] data = new byte[64 + 4];
        data[0] = 0;
        data[1] = 0;
        data[2] = 0x0e;
        data[3] = 0x10;
        Log.w(TAG,"record name: "+"checkUSB");
        System.arraycopy("checkUSB".getBytes(), 0, data, 4, 8);
        SatMsg msg = new SatMsg(SatMsg.MSG_TP_RECORD_START, data);
        app.satMsgManager.postMsg(0, msg);
    }

    public void getDcamStatus() {
        if (apiVersion > 42) {
            SatMsg msg = new SatMsg(SatMsg.MSG_DCAM_STATUS);
            msg.msgHandler = desktopMsgHandler;
            app.satMsgManager.postMsg(0, msg);
        }
    }

    public void setDeviceKey(String key) {
        byte[] keyData = new byte[8 + 1];
        byte[] dd = null;
        try {
            dd = key.getBytes("utf-8");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return;
        }
        System.arraycopy(dd, 0, keyData, 0, dd.length <= 8 ? dd.length : 8);
        SatMsg message = new SatMsg(SatMsg.MSG_SET_DEVICE_KEY, keyData);
        app.satMsgManager.postMsg(0, message);
    }

    public void enableBoxTelnet(boolean enable){
        byte[] enableData = new byte[1];
        if (enable){
            enableData[0] = 1;
        }else{
            enableData[0] = 0;
        }
        SatMsg message = new SatMsg(SatMsg.MSG_TELNET_ENABLE, enableData);
        app.satMsgManager.postMsg(0, message);
    }

    public void syncBoxTime(){
        if (apiVersion > 45) {
            byte[] timeData = new byte[4];
            long tick = System.currentTimeMillis()/1000;
            timeData[0] = (byte) (tick & 0xff);
            timeData[1] = (byte) (tick >> 8 & 0xff);
            timeData[2] = (byte) (tick >> 16 & 0xff);
            timeData[3] = (byte) (tick >> 24 & 0xff);
            SatMsg message = new SatMsg(SatMsg.MSG_SYNC_TIME, timeData);
            app.satMsgManager.postMsg(0, message);
        }
    }

    public void updateBoxHttpPort(){
        byte[] data = new byte[17 + 16 + 4];
        data[0]=0;
        System.arraycopy("network>http_port".getBytes(),0,data,1,17);
        long port = 8875;
        data[33] = (byte)(port >> 24 & 0xff);
        data[34] = (byte)(port >> 16 & 0xff);
        data[35] = (byte)(port >> 8 & 0xff);
        data[36] = (byte)(port & 0xff);
        SatMsg msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG,data);
        app.satMsgManager.postMsg(0,msg);
    }

    public void updateBoxNgrok(String server_port) {
        Log.w(TAG, "updateBoxNgrok " + server_port);
        String[] ss = server_port.split(":");
        if (ss.length != 2) {
            return;
        }
        long port = Long.parseLong(ss[1]);
        byte[] data = new byte[17 + 16 + ss[0].length() + 1];
        data[0] = 1;
        System.arraycopy("network>ngrok_server".getBytes(), 0, data, 1, 4 + 16);
        System.arraycopy(ss[0].getBytes(), 0, data, 33, ss[0].length());

        data[33 + ss[0].length()] = 0;
        SatMsg msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
        app.satMsgManager.postMsg(0, msg);
        data = new byte[17 + 16 + 4];
        data[0] = 0;
        System.arraycopy("network>ngrok_port".getBytes(), 0, data, 1, 18);
        data[33] = (byte) (port >> 24 & 0xff);
        data[34] = (byte) (port >> 16 & 0xff);
        data[35] = (byte) (port >> 8 & 0xff);
        data[36] = (byte) (port & 0xff);
        msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
        app.satMsgManager.postMsg(0, msg);

        //ngrok_local
        port = 80;
        String[] ll=tunnel_local.split(":");
        String local="";
        if (ll.length==2) {
            local = ll[0];
            port = Long.parseLong(ll[1]);
        } else if (ll.length==1) {
            port = Long.parseLong(ll[0]);
        }
        data = new byte[17 + 16 + local.length() + 1];
        data[0] = 1;
        System.arraycopy("network>ngrok_local".getBytes(), 0, data, 1, 4 + 15);
        System.arraycopy(local.getBytes(), 0, data, 33, local.length());

        data[33 + local.length()] = 0;
        msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
        app.satMsgManager.postMsg(0, msg);
        data = new byte[17 + 16 + 4];
        data[0] = 0;
        System.arraycopy("network>ngrok_lport".getBytes(), 0, data, 1, 19);
        data[33] = (byte) (port >> 24 & 0xff);
        data[34] = (byte) (port >> 16 & 0xff);
        data[35] = (byte) (port >> 8 & 0xff);
        data[36] = (byte) (port & 0xff);
        msg = new SatMsg(SatMsg.MSG_UPDATE_USER_CONFIG, data);
        app.satMsgManager.postMsg(0, msg);

        msg = new SatMsg(SatMsg.MSG_TUNNEL_RESTART);
        app.satMsgManager.postMsg(0, msg);
    }

    public void syncBoxName(String name){
        // escape characters that are special inside a double-quoted shell string
        String safeName = String.valueOf(name).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("$", "\\$").replace("`", "\\`");
        String cmd = "echo -n \"" + safeName + "\"> /home/gx/satip_name";
        try {
            byte[] send_data = cmd.getBytes("utf-8");
            Log.w(TAG, CryptoUtils.bytes2String(send_data));
            SatMsg msg = new SatMsg(SatMsg.MSG_EXEC_SHELL, send_data);
            app.satMsgManager.postMsg(0, msg);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    public void boxExecShell(String cmd) {
        try {
            byte[] send_data = cmd.getBytes("utf-8");
            Log.w(TAG, CryptoUtils.bytes2String(send_data));
            SatMsg msg = new SatMsg(SatMsg.MSG_EXEC_SHELL, send_data);
            app.satMsgManager.postMsg(0, msg);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    public void getLockPassword(){
        SatMsg msg = new SatMsg(52);
        app.satMsgManager.postMsg(0, msg);
    }
    public void getStbStatus() {
        String url;
        if (ipIdx==1){
            url="http://["+peerIP6+"]:"+peerPort+"/stbstatus.json";
        }else {
            url="http://" + peerIP + ":" + peerPort + "/stbstatus.json";
        }
        new HttpDownload(222, url ,null, null, app.stbSN,false,serviceHandler).start();
    }

    void requestLiveList(int type) {
        HttpDownload d;
        if (type == 1)
        {
            d = new HttpDownload(123,
                    "http://api.service.example/dvbpvod?loc=&androidId=" + androidID
                    , null, null, app.stbSN, true, serviceHandler);
        } else
        {
            d = new HttpDownload(123,
                    "http://api.service.example/dvbplive?loc=&androidId=" + androidID
                    , null, null, app.stbSN, true, serviceHandler);
        }
        d.start();
    }

    private byte[] checkSnKey(byte[] sn) {
        byte[] ca = app.getSnKey(sn);
        if (ca != null) {//sn and crypto_key is exist
            Log.w(TAG, "find key in file");
            return ca;
        }
        new HttpDownload(2,
                "http://api.service.example/challenge?loc=&androidId=" + androidID
                , null, null, app.stbSN, true, serviceHandler).start();
        return null;//find crypto key from server
    }

    public List<LiveChannelInfo> parseLiveList(byte[] buffer) {
        String line = new String(buffer);
        JSONArray jsonArray = null;
        List<LiveChannelInfo> data = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(line);
            jsonArray = jsonObject.getJSONArray("channels");
            for (int idx=0; idx<jsonArray.length(); idx++)
            {
                LiveChannelInfo item = new LiveChannelInfo();
                jsonObject = jsonArray.getJSONObject(idx);
                String key = "channel";
                item.channel = jsonObject.getString(key);
                key = "url";
                item.url = jsonObject.getString(key);
                key = "player";
                item.player=jsonObject.getInt(key);
                data.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    void parseStbStatus(byte[] result) {
        String line = new String(result);
        Log.w(TAG,line);
        try {
            JSONObject jsonObject = new JSONObject(line);
            String key = "lock";
            stbStatusLock =jsonObject.getInt(key);
            key = "quality";
            stbStatusQuality = jsonObject.getInt(key);
            key = "strength";
            stbStatusStrength = jsonObject.getInt(key);
            key = "netType";
            boxNetType = jsonObject.getInt(key);
            key = "scam";
            line = jsonObject.getString(key);
            dcamStatus=null;
            if (line.length()>0){
                dcamStatus=line;
            }
            key = "playStatus";
            stbPlayStatus = jsonObject.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    int parseBoxWanIP(byte[] result,int order) {
        String line = new String(result);
        String ip,port,wkey,ip6,token;
        try {
            JSONObject jsonObject = new JSONObject(line);
            String key = "ip";
            ip = jsonObject.getString(key);
            key = "port";
            port = jsonObject.getString(key);
            key = "wkey";
            wkey = jsonObject.getString(key);
            try{
                key = "stoken";
                token = jsonObject.getString(key);
            }catch (JSONException ex){
                key = "gtoken";
                token = jsonObject.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        try {
            JSONObject jsonObject = new JSONObject(line);
            String key = "ip6";
            ip6 = jsonObject.getString(key);
        } catch (JSONException e) {
            ip6="";
        }
        if (order==125) {
            addShareDevice(ip,ip6,port,wkey,token);
        }
        Log.w(TAG,"ip "+ip+" ip6 "+ip6+" port "+port);
        wanLanMode = true;
        peerIP = ip;
        peerIP6 = ip6;
        peerPort = port;
        deviceKey = wkey;
        stbToken = token;
        udpConn.close();

        dcamStatus = null;

        ipIdx =0;
        uri[0] = Uri.parse("http://" + app.peerIP + ":"+ app.peerPort + "/group2.m3u");
        uri[1] = Uri.parse("http://[" + app.peerIP6 + "]:"+ app.peerPort + "/group2.m3u");

        mediaGroupList[0].clear();
        mediaGroupList[1].clear();

        app.mbChannelDiscovery[0].listClear();
        app.mbChannelDiscovery[1].listClear();

        mbGroupDiscovery[0].browse(app.uri[0], 0, 5000);
        if (peerIP6.length()>0) {
            mbGroupDiscovery[1].browse(app.uri[1], 0, 5000);
        }
        tryGetSatlist(5000);
        return 0;
    }
    void parseDVBInfo(byte[] buffer){
        ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
        XmlPullParser parser = Xml.newPullParser();
        try {

                parser.setInput(inputStream, "utf-8");
                int eventType = parser.getEventType();
                String welcomeImageMd5 = null;
                String welcomeImageUrl = null;
                String welcomeImage = null;
                String tunnelStr = "";
                String tunnelLocal = "";
                // without a pstream section the addresses in use stay
                String stun = pstream_stun;
                String stun2 = pstream_stun2;
                String signal = pstream_signal;
                String heartbeat = pstream_heartbeat;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            if ("welcome".equals(parser.getName())) {
                                eventType = parser.next();
                                while (!("welcome".equals(parser.getName()) && eventType == XmlPullParser.END_TAG)) {
                                    if ("image".equals(parser.getName())) {
                                        welcomeImage = parser.nextText();
                                        Log.w(TAG, "image " + welcomeImage);
                                    } else if ("image_md5".equals(parser.getName())) {
                                        welcomeImageMd5 = parser.nextText();
                                        Log.w(TAG, "imageMd5 " + welcomeImageMd5);
                                    } else if ("url".equals(parser.getName())) {
                                        welcomeImageUrl = parser.nextText();
                                        Log.w(TAG, "url " + welcomeImageUrl);
                                    }
                                    eventType = parser.next();
                                }
                            } else if ("update".equals(parser.getName())) {
                                eventType = parser.next();
                                while (!("update".equals(parser.getName()) && eventType == XmlPullParser.END_TAG)) {
                                    if ("version".equals(parser.getName())) {
                                        appNewVersion = parser.nextText();
                                        Log.w(TAG, "version " + appNewVersion);
                                    } else if ("md5".equals(parser.getName())) {
                                        apk_md5 = parser.nextText();
                                        Log.w(TAG, "md5 " + apk_md5);
                                    } else if ("url".equals(parser.getName())) {
                                        apk_url = parser.nextText();
                                        Log.w(TAG, "url " + apk_url);
                                    } else if ("description".equals(parser.getName())) {
                                        apk_desc = parser.nextText();
                                        Log.w(TAG, "apk_desc " + apk_desc);
                                    }
                                    eventType = parser.next();
                                }
                            } else if ("box".equals(parser.getName())) {
                                eventType = parser.next();
                                while (!("box".equals(parser.getName()) && eventType == XmlPullParser.END_TAG)) {
                                    if ("ver".equals(parser.getName())) {
                                        boxVer = parser.nextText();
                                        Log.w(TAG, "boxVer " + boxVer);
                                    } else if ("md5".equals(parser.getName())) {
                                        boxMd5 = parser.nextText();
                                        Log.w(TAG, "boxMd5 " + boxMd5);
                                    } else if ("url".equals(parser.getName())) {
                                        boxUrl = parser.nextText();
                                        Log.w(TAG, "url " + boxUrl);
                                    } else if ("dbreset".equals(parser.getName())) {
                                        boxDbReset = parser.nextText();
                                        Log.w(TAG, "boxDbReset " + boxDbReset);
                                    }
                                    eventType = parser.next();
                                }
                            } else if ("tunnel".equals(parser.getName())) {
                                eventType = parser.next();
                                while (!("tunnel".equals(parser.getName()) && eventType == XmlPullParser.END_TAG)) {
                                    if("ser".equals(parser.getName())){
                                        tunnelStr = parser.nextText();
                                        Log.w(TAG, "ser " + tunnelStr);
                                    }
                                    if("local".equals(parser.getName())){
                                        tunnelLocal=parser.nextText();
                                        Log.w(TAG, "ser " + tunnelLocal);
                                    }
                                    eventType = parser.next();
                                }
                            } else if ("pstream".equals(parser.getName())) {
                                eventType = parser.next();
                                while (!("pstream".equals(parser.getName()) && eventType == XmlPullParser.END_TAG)) {
                                    if("stun".equals(parser.getName())){
                                        stun=parser.nextText();
                                        Log.w(TAG, "stun " + stun);
                                    }
                                    if("stun_s".equals(parser.getName())){
                                        stun2=parser.nextText();
                                        Log.w(TAG, "stun2 " + stun2);
                                    } else if("signal".equals(parser.getName())){
                                        signal=parser.nextText();
                                        Log.w(TAG, "signal " + signal);
                                    } else if("heartbeat".equals(parser.getName())){
                                        heartbeat=parser.nextText();
                                        Log.w(TAG, "heartbeat " + heartbeat);
                                    }
                                    eventType = parser.next();
                                }
                            }
                            break;
                        }
                    }
                    eventType = parser.next();
                }
                // after parse

                Log.w(TAG, welcomeImage);
                Log.w(TAG, welcomeImageMd5);
                Log.w(TAG, welcomeImageUrl);
                SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("welcomeMd5", welcomeImageMd5);
                editor.putString("welcomeUrl", welcomeImageUrl);
                editor.putString("tunnel", tunnelStr);
                if (tunnelLocal.length() > 0) {
                    editor.putString("tunnel_local", tunnelLocal);
                }
                editor.putString("pstream_stun", stun);
                editor.putString("pstream_stun2", stun2);
                editor.putString("pstream_signal", signal);
                editor.putString("pstream_heartbeat", heartbeat);
                editor.apply();
                tunnel_server=tunnelStr;
                if (tunnelLocal.length()>0){
                    tunnel_local=tunnelLocal;
                }
                pstream_stun=stun;
                pstream_stun2 = stun2;
                pstream_signal=signal;
                pstream_heartbeat=heartbeat;
                if (!Arrays.equals(CryptoUtils.hexStrToBytes(welcomeImageMd5), getWelcomeMd5())) {
                    new HttpDownload(5,
                            welcomeImage, getFilesDir(), "welcome_player",
                            app.stbSN, false, serviceHandler).start();
                }
                checkAppVersion();
                checkBoxVersion();
            } catch(Exception e){
                    Log.e(TAG, "parse welcome xml err");
                    e.printStackTrace();
            }
    }
    void checkAppVersion(){
        if (appNewVersion==null||appVersion==null){
            return;
        }
        if (Double.parseDouble(appNewVersion) > Double.parseDouble(appVersion)) {
            Message msg = new Message();
            msg.what = WM_SHOW_UPDATE_DIALOG;
            msg.arg1 = 1;
            Log.e(TAG,"WM_SHOW_UPDATE_DIALOG");
            desktopMsgHandler.sendMessage(msg);
        }
    }
    byte[] getWelcomeMd5() {
        FileInputStream inputStream;
        byte[] data;
        try {
            File file = new File(getFilesDir(), "welcome_player");
            if (file.exists()) {
                inputStream = new FileInputStream(file);
                data = new byte[inputStream.available()];
                inputStream.read(data);
                inputStream.close();
            } else {
                data = null;
            }
            return CryptoUtils.getMD5(data);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    public static String replaceUrlHost(String url,String host,String port) {
        int idx=url.indexOf(":8875");
        int offset=":8875".length();
        if (idx==-1) {
            return url;
        }
        return "http://" + host + ":" + port + url.substring(idx + offset);
    }
    public int updateServerList(int online) {
        serverList.clear();
        upnpList.clear();
        if (mbDeviceDiscovery==null) {
            return 0;
        }
        for (int idx = 0; idx < mbDeviceDiscovery.getMediaCount(); idx++) {
            IMedia media = mbDeviceDiscovery.getMediaAt(idx);

            String url = media.getUri().toString();
            if (url.startsWith("http://") && url.contains("m3u")) {
                serverList.add(media);
            } else if (url.startsWith("upnp://")) {
                upnpList.add(media);
            }
        }
        for (int idx=0;idx<fddpServer.fdDevList.size();idx++){
            FDDP.FDDP_Device ddp=fddpServer.fdDevList.get(idx);
            Media media = ddp.media;
            String url = media.getUri().toString();
            if (!"player".equals(media.getMeta(13))) {
                int i;
                for (i = 0; i < serverList.size(); i++) {
                    String url1 = serverList.get(i).getUri().toString();
                    if (url1.equals(url)) {
                        break;
                    }
                }
                if (i >= serverList.size()) {
                    serverList.add(media);
                }
            } else if (online == 0 && ddp.status == 1 &&
                    media.getUri().toString().length() > 0) {
                serverList.add(media);
            }

        }
        return serverList.size();
    }
    public void tryConnectServer(int timeout){
        int delayMilliseconds=timeout;
        try {
            Message msg = new Message();
            msg.what = WM_SHOW_SERVER_SEARCH;
            msg.arg1 = 1;
            desktopMsgHandler.sendMessage(msg);
            searchUpnpTick=0;
            discoveryDeviceTimes=0;
            // a search still running is replaced, not left firing beside the new one
            releaseConnectTimer();
            connectServerTimer=new Timer();
            connectServerTask=new TimerTask() {
                @Override
                public void run() {
                    updateServerList(1);
                    if (udpConn!=null && !udpConn.getConnStatus()){
                        int connIdx=0;
                        if (serverList.size()>1) {
                            for (connIdx = 0; connIdx < serverList.size(); connIdx++) {
                                String peerIP1 = DialogDeviceList.DeviceParseHost(serverList.get(connIdx).getUri().toString());
                                if (peerIP1.equals(peerIP)) {
                                    break;
                                }
                            }
                            if (connIdx>=serverList.size()){
                                Message hideMsg = new Message();
                                hideMsg.what = WM_SHOW_SERVER_SEARCH;
                                hideMsg.arg1 = 0;
                                desktopMsgHandler.sendMessage(hideMsg);
                                Message listMsg = new Message();
                                listMsg.what = WM_SHOW_SERVER_LIST;
                                listMsg.obj = serverList;
                                desktopMsgHandler.sendMessage(listMsg);
                                releaseConnectTimer();
                                return;
                            }
                        }
                        if (serverList.size()>0) {
                            if (!autoConnect){
                                // found: the search ends and the user picks the box
                                searchServerTimerStop();
                                return;
                            }
                            uri[0] = serverList.get(connIdx).getUri();
                            peerIP = DialogDeviceList.DeviceParseHost(uri[0].toString());
                            Log.w(TAG, "peerIP " + peerIP);
                            udpConn = new SatUdpConn(peerIP, 6666);
                            udpConn.open(serviceHandler);
                            satMsgManager.changeConnInterface(udpConn);
                            Message hideMsg = new Message();
                            hideMsg.what = WM_SHOW_SERVER_SEARCH;
                            hideMsg.arg1 = 0;
                            desktopMsgHandler.sendMessage(hideMsg);
                            deviceName = serverList.get(connIdx).getMeta(IMedia.Meta.Title);
                            saveLastConnectIP(peerIP);
                            app.mediaGroupList[0].clear();
                            app.mediaGroupList[1].clear();
                            app.mbChannelDiscovery[0].listClear();
                            CryptoUtils.sleepMs(500);
                            Log.w(TAG, "GroupDiscovery " + uri[0].toString());
                            mbGroupDiscovery[0].browse(uri[0], 0, 5000);
                        } else {
                            Log.w(TAG,"tryConnectServer current tick "+SystemClock.uptimeMillis()+" discoveryDeviceTimes "+discoveryDeviceTimes);
                            if (discoveryDeviceTimes<15) {
                                discoveryDeviceTimes += 1;
                                return;
                            }
                            Message hideMsg = new Message();
                            hideMsg.what = WM_SHOW_SERVER_SEARCH;
                            hideMsg.arg1 = 0;
                            desktopMsgHandler.sendMessage(hideMsg);
                            discoveryDeviceTimes = 0;
                            //bt list
                            if (bleAdapter!=null) {
                                Message btMsg = new Message();
                                btMsg.what = WM_SHOW_BLUETOOTH_LIST;
                                Log.w(TAG, "WM_SHOW_BLUETOOTH_LIST");
                                desktopMsgHandler.sendMessage(btMsg);
                            }
                        }
                    } else {
                        Log.e(TAG,"udp connected");
                    }
                    releaseConnectTimer();
                    Log.e(TAG,"end timer tryConnectServer discoverNetworkShares current tick "+SystemClock.uptimeMillis()
                            +"discoveryDeviceTimes "+discoveryDeviceTimes+" task id "+ Thread.currentThread().getId());
                }};
            connectServerTimer.schedule(connectServerTask, delayMilliseconds, 2000);
        }catch (IllegalStateException e){
            Log.e(TAG,"timer error");
        }
    }
    private void releaseConnectTimer(){
        Log.e(TAG,"releaseConnectTimer");
        if (connectServerTask!=null){
            connectServerTask.cancel();
            connectServerTask=null;
        }
        if (connectServerTimer!=null) {
            connectServerTimer.cancel();
            connectServerTimer=null;
        }
    }
    public void searchServerTimerStop(){
        releaseConnectTimer();
        Message msg = new Message();
        msg.what = WM_SHOW_SERVER_SEARCH;
        msg.arg1 = 0;
        Log.e(TAG,"WM_SHOW_SERVER_SEARCH hide");
        desktopMsgHandler.sendMessage(msg);
    }
    public void searchUpnpTaskInit(){
        new Thread (new Runnable() {
            @Override
            public void run() {
                searchUpnpTick=SystemClock.uptimeMillis();
                mbDeviceDiscovery.discoverNetworkShares("upnp");
                while (appRunning){
                    if (mbDeviceDiscovery.getMediaCount()==0 && !wanLanMode){
                        if (SystemClock.uptimeMillis()-searchUpnpTick>60000) {
                            searchUpnpTick = SystemClock.uptimeMillis();
                            try {
                                mbDeviceDiscovery.discoverNetworkShares("upnp");
                                fddpServer.searchFlag=true;
                            }catch (Exception e){
                            }
                        }
                    }
                    CryptoUtils.sleepMs(1000);
                }
            }
        }).start();
    }

    public void requestDVBInfo(){
        String url="http://api.service.example/dvbpinfo?loc=&androidId="+androidID;
        new HttpDownload(4,url,null,null,app.stbSN,true,serviceHandler).start();
    }
    public void discoverDeviceRestart(){
        if (app.mbDeviceDiscovery != null) {
            Log.e(TAG,"discoverDeviceRestart mbDeviceDiscovery.release()");
            mbDeviceDiscovery.release();
            mbDeviceDiscovery = null;
        }
        serverList.clear();
        mbDeviceDiscovery = new MediaBrowser(libVLC, mbDeviceEventListener);
        Log.e(TAG,"discoverDeviceRestart discoverNetworkShares current tick "+SystemClock.uptimeMillis()+"discoveryDeviceTimes "+discoveryDeviceTimes);
        app.tryConnectServer(1000);
    }
    public void languageConfig() {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        Log.w(TAG, config.locale.getCountry()+" "+config.locale.getLanguage()+" languageIdx "+languageIdx+" defaultLocal "+defaultLocal.getCountry());
        switch (languageIdx) {
            case 0:
                config.locale = defaultLocal;
                break;
            case 1:
                config.locale = Locale.ENGLISH;
                break;
            case 2:
                config.locale = Locale.CHINESE;
                break;
            case 3:
                config.locale = new Locale("ar");
                break;
            case 4:
                config.locale = new Locale("es");
                break;
            case 5:
                config.locale = new Locale("pt");
                break;
            case 6:
                config.locale = new Locale("ms");
                break;
            case 7:
                config.locale = new Locale("in");
                break;
            case 8:
                config.locale = new Locale("ru");
                break;
            case 9:
                config.locale = new Locale("my");
                break;
            case 10:
                config.locale = new Locale("vi");
                break;
            case 11:
                config.locale = new Locale("tr");
                break;
        }
        currentLocal = config.locale;
        config.setLayoutDirection(config.locale);
        config.setLocale(config.locale);
        resources.updateConfiguration(config, dm);
        resources.flushLayoutCache();
        layoutDirection = config.getLayoutDirection();
    }
    public SatInfo findSatInfoById(long id){
        int i=0;
        for (i=0;i<satListData.size();i++){
            if (satListData.get(i).id==id){
                return satListData.get(i);
            }
        }
        return null;
    }
    public void SatListLoad(List<SatInfo> satList, byte[] data) {
        String line=new String(data);
        satList.clear();
        List<SatInfo> satListNew = new ArrayList<SatInfo>();
        try {
            JSONObject jsonObject = new JSONObject(line);
            JSONArray jsonArray = jsonObject.getJSONArray("satlist");

            for(int i = 0; i <jsonArray.length(); i++)
            {
                jsonObject = jsonArray.getJSONObject(i);
                String s=jsonObject.getString("longitude");
                String s0 = s.substring(0,s.length()-1);
                double longitude = Double.parseDouble(s0)/10;
                char dir=s.charAt(s.length()-1);
                List<TpInfo> tpListData=new ArrayList<TpInfo>();
                SatInfo stema=new SatInfo(jsonObject.getString("name"),longitude,(dir=='E')?0:1,tpListData);
                stema.id=jsonObject.getInt("id");
                stema.lnb1=jsonObject.getInt("lnb1");
                stema.lnb2=jsonObject.getInt("lnb2");
                stema.k22=jsonObject.getInt("k22");
                stema.lnbPower=jsonObject.getInt("lnbPower");
                stema.diseqc10=jsonObject.getInt("diseqc10");
                stema.diseqc11=jsonObject.getInt("diseqc11");
                try {
                    stema.diseqcVersion = jsonObject.getInt("diseqc_ver");
                    stema.diseqc12Pos = jsonObject.getInt("diseqc12_pos");
                }catch (Exception e){

                }
                try {
                    stema.msys = jsonObject.getInt("msys");
                }catch (Exception e){
                    stema.msys = 0;
                }

                if (stema.msys!=0){
                    satListNew.add(stema);
                }else {
                    satList.add(stema);
                }
                JSONArray tpListInfo = jsonObject.getJSONArray("tplist");
                if(tpListInfo!=null)
                {
                    for (int j=0;j<tpListInfo.length();j++)
                    {
                        jsonObject = tpListInfo.getJSONObject(j);
                        int pol=0;
                        String pol_string=jsonObject.getString("pol");
                        switch (pol_string){
                            case "H":pol=0;break;
                            case "V":pol=1;break;
                            case "L":pol=2;break;
                            case "R":pol=3;break;
                        }
                        tpListData.add(new TpInfo(jsonObject.getInt("frq"),jsonObject.getInt("sym"),pol,jsonObject.getInt("id")));

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        satList.addAll(satListNew);
    }
    void checkBoxVersion(){
        if (modelType !=0) {
            return;
        }
        Log.w(TAG, "checkBoxVersion");
        if (boxVer ==null||localBoxVer ==null){
            Log.w(TAG, "checkBoxVersion boxVer == null");
            return;
        }
        long new_ver=Long.parseLong(boxVer);
        long old_ver=Long.parseLong(localBoxVer);
        Log.w(TAG, "checkBoxVersion new "+new_ver+" old "+old_ver);
        if (new_ver > old_ver) {
            Message msg = new Message();
            msg.what = WM_SHOW_UPDATE_DIALOG;
            msg.arg1 = 0;
            Log.e(TAG,"WM_SHOW_UPDATE_DIALOG");
            desktopMsgHandler.sendMessage(msg);
        }
    }
    public String getVersionName() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "9999.0";
        }
        return packInfo.versionName;
    }
    public void setStbSN(byte[] sn) {
        stbSN = String.format("%02x%02x%02x%02x%02x%02x%02x%02x", sn[0], sn[1], sn[2], sn[3], sn[4], sn[5], sn[6], sn[7]);
        Log.w(TAG, "SN:" + stbSN);
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("stbSN", stbSN);
        editor.apply();
    }

    public void setSnKey(String StrSn, byte[] key) {
        if (key.length != 16) return;
        String StrKey = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x"
                , key[0], key[1], key[2], key[3], key[4], key[5], key[6], key[7]
                , key[8], key[9], key[10], key[11], key[12], key[13], key[14], key[15]);
        Log.w(TAG, "StrKey saved");
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(StrSn, StrKey);
        editor.apply();
    }

    public byte[] getSnKey(byte[] sn) {
        String StrSn = String.format("%02x%02x%02x%02x%02x%02x%02x%02x", sn[0], sn[1], sn[2], sn[3], sn[4], sn[5], sn[6], sn[7]);
        Log.w(TAG, "SN:" + stbSN);
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        String StrKey = sp.getString(StrSn, "");
        Log.w(TAG, "key length " + StrKey.length());
        if (StrKey.length() != 32) return null;
        byte[] key = CryptoUtils.hexStrToBytes(StrKey);
        return key;
    }
    public void saveHostDeviceList(){
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Set<String> deviceSet = new HashSet<>();
        for (int idx=0;idx<hostDeviceList.size();idx++){
            DeviceInfo di = hostDeviceList.get(idx);
            String json="{\"sn\":\""+di.sn+"\",\"token\":\""+di.token+"\",\"ip\":\""+di.ip+"\",\"ip6\":\""+di.ip6+"\",\"port\":\""+di.port+"\","
                    +"\"password\":\""+di.password+"\",\"share\":"+(di.isShare?1:0)+",\"name\":\""+di.name+"\"}";
            deviceSet.add(json);
        }
        editor.putStringSet("deviceHost",deviceSet);
        editor.apply();
    }
    public void loadHostDeviceList(){
        String json=null;
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        Set<String> deviceSet = sp.getStringSet("deviceHost",new HashSet<>());
        String[] deviceArr=null;
        if (deviceSet.size()>0){
            deviceArr = deviceSet.toArray(new String[deviceSet.size()]);
            for (int idx=0;idx<deviceArr.length;idx++){
                json=deviceArr[idx];
                DeviceInfo di = new DeviceInfo();
                try{
                    JSONObject jsonObject = new JSONObject(json);
                    di.enable=true;
                    di.isHost=true;
                    di.isShare=true;
                    di.sn = jsonObject.getString("sn");
                    di.token = jsonObject.getString("token");
                    di.ip = jsonObject.getString("ip");
                    di.port = jsonObject.getString("port");
                    di.password = jsonObject.getString("password");
                    di.name = jsonObject.getString("name");
                    di.isShare=jsonObject.getInt("share")!=0;
                    try {
                        di.ip6 = jsonObject.getString("ip6");
                    } catch (JSONException e) {
                        di.ip6="";
                    }
                    Log.w(TAG,di.sn+" "+di.token+" "+di.ip+" "+di.ip6+" "+di.port+" "+di.name+" share "+di.isShare);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                hostDeviceList.add(di);
            }
        }
        Log.w(TAG,"hostDevice cnt "+hostDeviceList.size());
    }
    public void addHostDevice(String sn,String token, boolean share){
        DeviceInfo di = new DeviceInfo();
        di.sn=sn;
        di.token=token;
        di.ip="0.0.0.0";
        di.ip6="";
        di.port="8875";
        di.password="";
        di.name="";
        di.enable=true;
        di.isHost=true;
        di.isShare=share;
        int idx=0;
        for (idx=0;idx<hostDeviceList.size();idx++) {
            DeviceInfo di_list = hostDeviceList.get(idx);
            if (di_list.sn.equals(sn)){
                di.ip=di_list.ip;
                di.ip6 = di_list.ip6;
                di.port=di_list.port;
                di.password=di_list.password;
                di.name=di_list.name;
                hostDeviceList.remove(idx);
                break;
            }
        }
        hostDeviceList.add(0,di);
        if (hostDeviceList.size()>5) {
            hostDeviceList.remove(5);
        }
        saveHostDeviceList();
    }

    public String getTokenList(){
        StringBuilder token=new StringBuilder("");
        String bt;
        for (int idx=0;idx<hostDeviceList.size();idx++){
            if(token.length()!=0) {
                token.append(',');
            }
            bt=hostDeviceList.get(idx).token.substring(8);
            token.append(bt);
        }
        String myToken;
        if (stbToken.length()>8){
            myToken=stbToken.substring(8);
        }else {
            myToken=stbToken;
        }
        String list=token.toString ();
        Log.w(TAG,list+" stbToken "+stbToken+" shareToken "+myToken);
        if (list.contains(myToken)) {
            return list;
        } else {
            return myToken;
        }
    }
    public void saveShareDeviceList(){
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (int idx=0;idx<shareDeviceList.size();idx++){
            DeviceInfo di = shareDeviceList.get(idx);
            if (di.enable) {
                String json = "{\"sn\":\"" + di.sn + "\",\"token\":\"" + di.token + "\",\"ip\":\"" + di.ip + "\",\"ip6\":\"" + di.ip6 + "\",\"port\":\"" + di.port + "\","
                        + "\"password\":\"" + di.password + "\",\"name\":\"" + di.name + "\"}";
                editor.putString("deviceShare" + idx, json);
            }
        }
        editor.apply();
    }
    public void loadShareDeviceList(){
        String json=null;
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        DeviceInfo di;
        for (int idx=0;idx<5;idx++) {
            json = sp.getString("deviceShare" + idx, null);
            if (json!=null) {
                di = new DeviceInfo();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    di.enable = true;
                    di.isHost = false;
                    di.sn = "shareSN" + idx;
                    di.token = jsonObject.getString("token");
                    di.ip = jsonObject.getString("ip");
                    di.port = jsonObject.getString("port");
                    di.password = jsonObject.getString("password");
                    di.name = jsonObject.getString("name");
                    try {
                        di.ip6 = jsonObject.getString("ip6");
                    } catch (JSONException e) {
                        di.ip6="";
                    }
                    Log.w(TAG, di.sn + " " + di.token + " " + di.ip + " " + di.ip6 + " " + di.port + " " + di.name);
                    shareDeviceList.add(di);
                    continue;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // empty slot, also used when the stored entry can not be parsed
            di = new DeviceInfo();
            di.enable=false;
            di.isHost=false;
            di.sn="shareSN"+idx;
            di.token="";
            di.ip="0.0.0.0";
            di.ip6="";
            di.port="8875";
            di.password="";
            di.name="";
            shareDeviceList.add(di);
        }
    }
    public void addShareDevice(String ip,String ip6,String port,String password,String token){
        addShareDevice(ip,ip6,port,password,"",token);
    }
    public void addShareDevice(String ip,String ip6,String port,String password,String name,String token){
        int i=0;
        for (i=0;i<shareDeviceList.size();i++) {
            DeviceInfo di_list = shareDeviceList.get(i);
            if (!di_list.enable) continue;
            if (di_list.ip.equals(ip) && di_list.ip6.equals(ip6) && di_list.port.equals(port)) break;
        }
        if (i>=shareDeviceList.size()){
            for (i=0;i<shareDeviceList.size();i++) {
                DeviceInfo di_list = shareDeviceList.get(i);
                if (!di_list.enable) break;
            }
        }
        if (i>=shareDeviceList.size()){
            i=shareDeviceList.size()-1;
        }
        DeviceInfo di = shareDeviceList.remove(i);
        di.token=token;
        di.ip=ip;
        di.ip6=ip6;
        di.port=port;
        di.password=password;
        di.name=name;
        di.enable=true;
        shareDeviceList.add(0,di);
        saveShareDeviceList();
    }
    public void savePlayRecordInfoList() {
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        StringBuilder line = new StringBuilder();
        line.append("{\"list\":[");
        for (int idx = 0; idx < playRecordList.size(); idx++) {
            PlayRecordInfo pri = playRecordList.get(idx);
            line.append("{\"tick\":" + pri.tick + ",\"pos\":" + pri.pos + ",\"url\":\"" + pri.url + "\"}" + ",");
        }
        line.append("]}");
        editor.putString("playRecords", line.toString());
        editor.apply();
    }

    public void loadPlayRecordInfoList() {
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        String str = sp.getString("playRecords", "");
        if (str.length() == 0) return;
        try {
            JSONObject jsonObject = new JSONObject(str);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int idx = 0; idx < jsonArray.length(); idx++) {
                PlayRecordInfo pri = new PlayRecordInfo();
                JSONObject item = jsonArray.getJSONObject(idx);
                pri.url = item.getString("url");
                pri.tick = item.getLong("tick");
                pri.pos = (float) item.getDouble("pos");
                Log.w(TAG, pri.url + " " + pri.tick + " " + pri.pos);
                playRecordList.add(pri);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updatePlayRecord(String url,float pos) {
        int idx=0;
        for (idx = 0; idx < playRecordList.size(); idx++) {
            PlayRecordInfo pri = playRecordList.get(idx);
            if (url.equals(pri.url)) break;
        }
        if (idx >= playRecordList.size()) {
            if (playRecordList.size()<30){
                PlayRecordInfo pri = new PlayRecordInfo();
                pri.tick = System.currentTimeMillis();
                pri.pos = pos;
                pri.url = url;
                playRecordList.add(pri);
            }else {
                // replace the oldest record
                Collections.sort(playRecordList, new Comparator<PlayRecordInfo>() {
                    @Override
                    public int compare(PlayRecordInfo playRecordInfo, PlayRecordInfo t1) {
                        return Long.compare(playRecordInfo.tick, t1.tick);
                    }
                });
                PlayRecordInfo pri = playRecordList.get(0);
                pri.url=url;
                pri.pos = pos;
                pri.tick = System.currentTimeMillis();
            }
        } else {
            PlayRecordInfo pri = playRecordList.get(idx);
            pri.tick = System.currentTimeMillis();
            pri.pos = pos;
        }
        savePlayRecordInfoList();
    }
    public float checkPlayRecord(String url){
        for (int idx=0;idx<playRecordList.size();idx++){
            PlayRecordInfo pri=playRecordList.get(idx);
            if (url.equals(pri.url)){
                return pri.pos;
            }
        }
        return 0;
    }
    public void updateIPv6OkFlag(String ip6,String port){
        for (int idx=0;idx<shareDeviceList.size();idx++){
            DeviceInfo dev=shareDeviceList.get(idx);
            if (dev.ip6.equals(ip6) && dev.port.equals(port)){
                dev.isIP6OK=true;
            }
        }
        for (int idx=0;idx<hostDeviceList.size();idx++){
            DeviceInfo dev=hostDeviceList.get(idx);
            if (dev.ip6.equals(ip6) && dev.port.equals(port)){
                dev.isIP6OK=true;
            }
        }
    }
    public void saveLastPlayProg(){
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("LastPlayProg",currentChannelURL);
        editor.apply();
    }
    public void saveLastConnectIP(String ip){
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("lastConnectDeviceIP",ip);
        editor.apply();
    }
    public void saveString(String name,String data){
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putString(name,data);
        editor.apply();
    }
    public void saveInt(String name,int data){
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt(name,data);
        editor.apply();
    }
    public void saveBoolean(String name,boolean data){
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean(name,data);
        editor.apply();
    }
    public String getRecordContent(){
        SharedPreferences sp = getSharedPreferences("settingConfig", MODE_PRIVATE);
        return sp.getString("recordContent","");
    }

    public boolean isLocationEnable(){
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void noticeUserRecordResult(int result, String name){
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        Intent intent = new Intent();
        Log.w(TAG,"result "+result);
        String title = getString(R.string.strRecordFinish);
        if (result == -1){
            title = getString(R.string.strRecordError);
        } else if (result == -2){
            title = getString(R.string.strRecordInterrupt);
        }
        intent.setAction(Intent.ACTION_VIEW);
        Log.w(TAG,"send notice");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setContentTitle(title).setContentText(name).setTicker(title).setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_MAX).setAutoCancel(true).setOngoing(false).setSmallIcon(R.drawable.ic_logo);
            notificationManager.notify((int) SystemClock.uptimeMillis(), builder.build());
        } else {
            NotificationChannel channel = new NotificationChannel("1", "channel_name", NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
            Notification.Builder builder1 = new Notification.Builder(getApplicationContext());
            builder1.setContentTitle(title);
            builder1.setSmallIcon(R.drawable.ic_logo);
            builder1.setContentText(name);
            builder1.setChannelId("1");
            builder1.setAutoCancel(true);
            builder1.setOngoing(false);
            Notification notification = builder1.build();
            notificationManager.notify((int) SystemClock.uptimeMillis(), notification);
            Log.w(TAG,"send notice finish 8.0");
        }
        Log.w(TAG,"send notice finish");
    }

    public void showMessage(final int resID){
        showMessage(resID,0);
    }
    public void showMessage(final int resID,int tipFlg){
        if (desktopMsgHandler==null) {
            return;
        }
        Message msg = new Message();
        msg.what = WM_SHOW_MESSAGE;
        msg.obj = null;
        msg.arg1 = resID;
        msg.arg2 = tipFlg;
        desktopMsgHandler.sendMessage(msg);
    }
    public void showMessage(final String msg){
        if (desktopMsgHandler==null) {
            return;
        }
        Message msg0 = new Message();
        msg0.what = WM_SHOW_MESSAGE;
        msg0.obj = msg;
        desktopMsgHandler.sendMessage(msg0);
    }

    public void vibrate(int ms){
        if (vibrator != null) {
            vibrator.vibrate(ms);
        }
    }

    public static class SatInfo {
        static int satNewIdx;
        public int diseqc10;
        public int diseqc11;
        public long id;
        public int msys;
        public boolean selected;
        public int lnb1;
        public int lnb2;
        public int k22;
        public int lnbPower;
        public String name;
        public int diseqcVersion;
        public int diseqc12Pos;
        public List<TpInfo> tpListData;
        public double longitude;
        public int direction;

        SatInfo(){
            lnb1=9750;
            lnb2=10600;
            k22=2;
            lnbPower=1;
            name="New Sat";
            diseqcVersion=0;
            diseqc12Pos=0;
            if (satNewIdx!=0) {
                name += String.format(Locale.US, " %d", satNewIdx);
            }
            satNewIdx++;
            tpListData = new ArrayList<TpInfo>();
        }
        SatInfo(String name, double longitude,int direction) {
            this(name,longitude,direction,null);
            tpListData = new ArrayList<TpInfo>();
        }
        SatInfo(String name, double longitude,int direction, List<TpInfo> tplist){
            this.name=name;
            this.longitude=longitude;
            this.direction=direction;
            this.tpListData= tplist;
        }
        public String getLongitude(){
            return Double.toString(this.longitude);
        }
        public String getDirection(){
            return (this.direction==0)?"E":"W";
        }
    }

    public static class TpInfo {
        public boolean selected;
        public long frq;
        public long sym;
        public int pol;
        public long id;

        TpInfo(long frq, long sym, int pol, long id) {
            this.frq = frq;
            this.sym = sym;
            this.pol = pol;
            this.id = id;
        }

        public String getFrq() {
            return Long.toString(this.frq);
        }

        public String getSym() {
            return Long.toString(this.sym);
        }

        public String getPol() {
            if (this.pol == 0) return "H";
            else if (this.pol == 1) return "V";
            else if (this.pol == 2) return "L";
            else return "R";
        }

        @Override
        public String toString() {
            return getFrq() + "/" + getPol() + "/" + getSym();
        }
    }

    public static class LiveChannelInfo {
        public String channel;
        public int player;
        public String url;
    }

    public static class PlayRecordInfo{
        public long tick=0;
        public float pos=0;
        public String url="";
    }

    public static class ShareInfo {
        public String ip;
        public String ip6;
        public String loc;
        public String password;
        public String port;
        public String token;
        public String name="";
    }

    public static class DeviceInfo {
        public boolean enable;
        public String ip;
        public String ip6;
        public boolean isHost;
        public boolean isShare;
        public String name;
        public String password;
        public String port;
        public String sn;
        public String token;
        public boolean isIP6OK=false;
    }
}
