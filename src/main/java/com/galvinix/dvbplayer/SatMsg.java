/*
 * Describes one request to the device: a command code from the constants below, an optional
 * payload with its length, and reply handling through flags, an optional listener and a handler.
 * The constructors that take a command set read and resend to true and leave the listener null.
 */
package com.galvinix.dvbplayer;

import android.os.Handler;

public class SatMsg {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * The no-argument constructor leaves these fields at their Java defaults, so read and resend
     * start false there.
     */
    public boolean read;
    public boolean resend;
    public byte[] data;
    public int cmd;
    /**
     * Equals data.length when built with a payload and 0 for a command-only message.
     */
    public int len;
    public int sendChannel;
    public OnMsgResponseListener msgListener;

    /**
     * Codes are written partly in hex and partly in decimal but share one numbering:
     * MSG_FILE_SEND_INFO 0x0c is 12, MSG_FACTORY_RESET is 31.
     */
    public static final int MSG_CLIENT_RESET = 0x00;
    public static final int MSG_GET_VERSION = 0x01;
    public static final int MSG_SET_TUNER = 0x02;
    public static final int MSG_GET_LOCK = 0x03;
    public static final int MSG_GET_SIGNAL_VALUE = 0x04;
    public static final int MSG_TP_SEARCH = 0x05;
    public static final int MSG_GET_PROG_LIST = 0x06;
    public static final int MSG_PRINTF_ENABLE = 0x07;
    public static final int MSG_ANTENNA_SET = 0x08;
    public static final int MSG_TP_SET = 0x09;
    public static final int MSG_SEND_DH_PUBLIC = 0x0a;
    public static final int MSG_FILE_SEND_INFO = 0x0c;
    public static final int MSG_FILE_TRANS = 0x0d;
    public static final int MSG_CLIENT_UPGRADE = 0x0e;
    public static final int MSG_FACTORY_RESET = 31;
    public static final int MSG_NET_UPDATE = 33;
    public static final int MSG_UPDATE_STATUS = 34;
    public static final int MSG_PROG_EDIT = 35;
    public static final int MSG_UPDATE_M3U_LIST = 36;
    public static final int MSG_SEARCH_REPLY = 37;
    public static final int MSG_EDIT_SATLLITE = 38;
    public static final int MSG_EDIT_TRANSPONDER = 39;

    public static final int MSG_GET_UPDATE_STATUS = 18;
    public static final int MSG_BLUETOOTH_RESET = 17;
    public static final int MSG_GET_ANTENNA = 19;
    public static final int MSG_GET_TP = 20;
    public static final int MSG_TP_RECORD_START = 21;
    public static final int MSG_TP_RECORD_STOP = 22;
    public static final int MSG_TP_RECORD_STATUS = 23;
    public static final int MSG_WIFI_STATUS = 24;
    public static final int MSG_WIFI_SEARCH = 25;
    public static final int MSG_WIFI_LIST = 26;
    public static final int MSG_WIFI_CONNECT = 27;
    public static final int MSG_WIFI_DISCONNECT = 28;
    public static final int MSG_SEARCH_START = 29;
    public static final int MSG_SEARCH_STOP = 30;

    public static final int MSG_WIFI_CHECK = 32;

    /**
     * Codes from 40 upward have package access only.
     */
    static final int MSG_DCAM_STATUS = 42;
    static final int MSG_UPDATE_PIDS = 40;
    static final int MSG_SERVER_ACCOUNT = 41;
    static final int MSG_DCAM_ACTIVE = 43;
    static final int MSG_SYNC_TIME = 45;
    static final int MSG_TELNET_ENABLE = 46;
    static final int MSG_EXEC_SHELL = 47;
    static final int MSG_NET_RENAME_PROGS = 48;
    static final int MSG_FAV_PROGS = 49;
    static final int MSG_UPDATE_USER_CONFIG = 50;
    static final int MSG_SET_DEVICE_KEY = 51;
    static final int MSG_SET_CHANNEL_LOCK_KEY = 52;
    static final int MSG_CHANNEL_SORT = 53;
    static final int MSG_TUNNEL_RESTART = 54;  //重启TUNNEL
    static final int MSG_REMOTE_KEY = 55;   //模拟遥控按键
    static final int MSG_SET_IP = 56;

    static final int MSG_SET_DISEQC12 = 60;
    static final int MSG_GET_USER_CONFIG = 61;
    static final int MSG_SET_TP_V2 = 62;
    static final int MSG_SSH_CONTROL = 63;

    public Handler msgHandler = null;

    public SatMsg() {
    }

    public SatMsg(int cmd) {
        this.cmd = cmd;
        this.len = 0;
        this.read = true;
        this.resend = true;
        this.msgListener = null;
    }

    /**
     * data must not be null, since its length is read at once; the array is stored as given, so
     * later changes by the caller show in the message.
     */
    public SatMsg(int cmd, byte[] data) {
        this.cmd = cmd;
        this.len = data.length;
        this.data = data;
        this.read = true;
        this.resend = true;
        this.msgListener = null;
    }

    /**
     * Reply callback; msgListener stays null unless a caller assigns it.
     */
    public interface OnMsgResponseListener {
        void onMsgResponse(SatMsg msg);
    }

}
