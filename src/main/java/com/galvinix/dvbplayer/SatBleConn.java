/*
 * Manages a Bluetooth LE link to a device advertising the name GalviNix. open() starts an LE scan
 * whose callback collects matching devices without duplicates and reports each new one to a
 * listener. connect() opens a GATT client on a background thread, and the GATT callback discovers
 * the ffe0 service, enables notifications on its ffe1 characteristic, marks the link connected and
 * posts a status message to the service handler. send() splits a buffer into 20-byte writes and
 * waits on flags set by the write callback, while notifications are appended to a byte cache that
 * recv() drains. The connected, connecting, searching and closeing flags and the characteristic
 * field are shared between caller threads and the Bluetooth callbacks, so send() does nothing
 * until service discovery has set the characteristic.
 */
package com.galvinix.dvbplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SatBleConn implements ConnInterface {
    private static final String TAG = "SatBleConn";

    /**
     * Only advertisers whose device name equals this string exactly are added to device_list.
     */
    public static final String BT_COM_NAME = "GalviNix"; //广播匹配名称
    /**
     * Compared case-insensitively with each discovered service's UUID string.
     */
    public static final String UUID_SERVER = "0000ffe0-0000-1000-8000-00805f9b34fb"; //服务
    //特征:用于接受或发送
    public static final String UUID_NOTIFY = "0000ffe1-0000-1000-8000-00805f9b34fb"; //服务通知改变

    private BluetoothAdapter adapter = null; //蓝牙适配器
    /**
     * Filled by scan results with one entry per hardware address; cleared on every open() call.
     */
    public List<BluetoothDevice> device_list = new ArrayList<>();

    private Handler serviceHandler = null; //服务交互handle
    private BluetoothDevice bleDevice = null; //连上的设备
    private BluetoothGatt gatt = null;
    /**
     * Set only after service discovery finds the notify characteristic, and treated by send() and
     * close() as the sign of a usable link. It is also the lock that keeps send() and the
     * disconnect in close() from overlapping.
     */
    private BluetoothGattCharacteristic gattCharacteristic = null;
    /**
     * Collects notification payloads in arrival order until recv() takes them or send() resets it
     * before a new request.
     */
    private ByteArrayOutputStream cacheStream = new ByteArrayOutputStream();
    private Boolean connected = false;
    private Boolean connecting = false;
    private Boolean searching = false;
    /**
     * Set by close() to end send()'s write wait early and to stop connect() from opening a new
     * client; cleared only in the disconnect branch of onConnectionStateChange.
     */
    private Boolean closeing = false;


    /**
     * Cancelled together with its task and set to null once service discovery succeeds or the link
     * drops.
     */
    Timer bleConnTimer;
    TimerTask bleConnTimerTask;

    private long tickStart = 0;

    public interface OnDeviceFindListener{
        void onDeviceFinder(BluetoothDevice device);
    }

    /**
     * May be null; AddDevice then only stores the device.
     */
    OnDeviceFindListener mOnDeviceFindListener;

    /**
     * The adapter may be null, in which case open() returns -1 before any scan.
     */
    SatBleConn(BluetoothAdapter bleAdapter) {
        this.adapter = bleAdapter;

        //扫描到设备
        bleScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String name = device.getName();

                // Unnamed advertisers can't match the name filter, so they are ignored.
                if (name == null) {
                    return;
                } else {
                    Log.w(TAG, name + " " + device.getAddress());
                    if (name.equals(BT_COM_NAME)) {
                        AddDevice(device);
                    }
                }
            }
        };
    }

    /**
     * 添加设备,自动去除重复添加设备
     */
    private void AddDevice(final BluetoothDevice device) {
        // Each address is kept once: a scan result for an address already listed returns before
        // the listener is called, so the listener hears of each device once per open().
        for (BluetoothDevice dd : device_list) {
            if (dd.getAddress().equals(device.getAddress())) {
                Log.w(TAG, "same dev");
                return;
            }

        }

        device_list.add(device);
        if(mOnDeviceFindListener != null) {
            Log.w(TAG, "onDeviceFinder");
            mOnDeviceFindListener.onDeviceFinder(device);
        }
    }

    /**
     * 字节数组转十六进制字符串
     */
    public static String bytesToHexString(byte[] src) {

        // Returns null rather than an empty string for a null or empty array.
        if (src == null || src.length == 0) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder("");

        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps a negative byte into 0–255, and the padding below makes every
            // byte exactly two lowercase digits: 0x0A gives "0a" and -1 gives "ff".
            String hex = Integer.toHexString(src[i] & 0xFF);
            if (hex.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hex);
        }
        return stringBuilder.toString();
    }

    BluetoothAdapter.LeScanCallback bleScanCallback;

    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
                //读取状态
                @Override
                public void onCharacteristicRead(final BluetoothGatt gatt,
                                                 final BluetoothGattCharacteristic characteristic, int status) {
                    Log.w(TAG, "onCharacteristicRead");
                    return;
                }

                @Override
                public void onCharacteristicChanged(final BluetoothGatt gatt,
                                                    final BluetoothGattCharacteristic characteristic) {
                    // Each notification's value is appended whole to cacheStream, so a reply split
                    // over several notifications reaches recv() concatenated.
                    byte[] data = characteristic.getValue();
                    Log.w(TAG, "ble get:" + bytesToHexString(data));
                    try {
                        cacheStream.write(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //往蓝牙模块写入数据后的回调函数
                @Override
                public void onCharacteristicWrite(final BluetoothGatt gatt,
                                                  final BluetoothGattCharacteristic characteristic, int status) {
                    // send() polls these two fields; writeLength is compared with the chunk size
                    // to decide whether that chunk is retried. A failed write counts 0 bytes.
                    byte[] tmp = characteristic.getValue();
                    writeFinish = true;
                    writeLength = status == BluetoothGatt.GATT_SUCCESS ? tmp.length : 0;
                }

                /**
                 newState是获取到的新状态，根据这个状态可以判断设备处于连接还是断开。如果这个变量的值，变成BluetoothProfile.STATE_CONNECTED，则表示处于连接状态
                 */
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    Log.w(TAG, "onConnectionStateChange new " + newState + " old " + status);
                    // On this status the client is closed and a new connection to the same device
                    // is started; the newState checks below still run afterwards.
                    if(status == 133) {
                        Log.e(TAG, "Cannot connect device with error status: " + status);
                        gatt.close();
                        //继续连接
                        connect(bleDevice);
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        //启动发现服务
                        if (gattCharacteristic != null) {
                            while (gattCharacteristic != null) {
                                CryptoUtils.sleepMs(100);
                                Log.w(TAG, "gattCharacteristic!=null");
                            }

                        }
                        CryptoUtils.sleepMs(200);
                        Log.w(TAG, "onConnectionStateChange discoverServices");
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.w(TAG, "lost connection gatt " + gatt);
                        // On disconnect every shared flag is reset, a running scan is stopped, the
                        // timer is cancelled and the handler is told the link is down, so a later
                        // open() or connect() starts with all flags cleared.
                        gatt.close();
                        CryptoUtils.sleepMs(300);
                        gatt.close();
                        if(gattCharacteristic != null) {
                            synchronized (gattCharacteristic) {
                                gattCharacteristic = null;
                            }
                        }
                        synchronized (connected) {
                            connected = false;
                        }
                        synchronized (searching) {
                            if (searching == true) {
                                Log.e(TAG, "close3");
                                adapter.stopLeScan(bleScanCallback);
                                searching = false;
                                Log.e(TAG, "close4");
                            }
                        }
                        synchronized (connecting) {
                            connecting = false;
                        }
                        synchronized (closeing) {
                            closeing = false;
                        }

                        if(bleConnTimer != null) {
                            bleConnTimer.cancel();
                            bleConnTimerTask.cancel();
                            bleConnTimer = null;
                        }

                        // The status message reports link state to the handler: arg1 is 1 when connected and 0
                        // when disconnected.
                        Message msg = new Message();
                        msg.what = DVBApp.WM_BLUETOOTH_STATUS_CHANGE;
                        msg.arg1 = 0;
                        // serviceHandler must already have been set by open() or connect(Handler,
                        // ...) before a disconnect arrives.
                        serviceHandler.sendMessage(msg);

                        Log.e(TAG, "bt status disconnect");
                    }
                }

                //发现服务后的回调函数
                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                    // Only the first service matching UUID_SERVER is examined, and within it the
                    // first characteristic matching UUID_NOTIFY; if none matches, connecting stays
                    // true and no status message is sent.
                    Iterator serviceIterator = gatt.getServices().iterator();
                    Log.e(TAG, "onServicesDiscovered closeing " + String.valueOf(closeing));
                    if(gattCharacteristic != null) {
                        Log.w(TAG, "onServicesDiscovered gattCharacteristic!=null");
                    }
                    while (serviceIterator.hasNext()) {
                        BluetoothGattService tmpSer = (BluetoothGattService) serviceIterator.next();
                        if (tmpSer.getUuid().toString().equalsIgnoreCase(UUID_SERVER)) {
                            Iterator charIterator = tmpSer.getCharacteristics().iterator();

                            while (charIterator.hasNext()) {
                                BluetoothGattCharacteristic tmpChar = (BluetoothGattCharacteristic) charIterator.next();
                                if (tmpChar.getUuid().toString().equalsIgnoreCase(UUID_NOTIFY)) {
                                    Log.e(TAG, "onServicesDiscovered2 closeing " + String.valueOf(closeing));
                                    gattCharacteristic = tmpChar;
                                    // Notifications are enabled through the client stored by
                                    // connect() rather than the callback's parameter; incoming
                                    // values then reach onCharacteristicChanged.
                                    SatBleConn.this.gatt.setCharacteristicNotification(gattCharacteristic, true);

                                    if(bleConnTimer != null) {
                                        bleConnTimer.cancel();
                                        bleConnTimerTask.cancel();
                                        bleConnTimer = null;
                                    }
                                    synchronized (connecting) {
                                        connecting = false;
                                    }

                                    Message msg = new Message();
                                    msg.what = DVBApp.WM_BLUETOOTH_STATUS_CHANGE;
                                    msg.arg1 = 1;
                                    // connected turns true only here, after the characteristic is
                                    // stored, so getConnStatus() reports true only once send() has
                                    // something to write to.
                                    synchronized (connected) {
                                        connected = true;
                                    }
                                    serviceHandler.sendMessage(msg);

                                    Log.w(TAG, "onConnectionStateChange connected");
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    Log.w(TAG, "ble com connect success");
                }
            };


    @Override
    public void send(byte[] send) {
        if(send == null) {
            Log.e(TAG, "send buf == null");
        }
        if (gatt == null) {
            return;
        }

        if(gattCharacteristic == null){
            return;
        }
        // Unread data from an earlier exchange is discarded so that recv() returns only replies to
        // this request.
        cacheStream.reset();
        // Holding the characteristic's lock keeps close() from disconnecting while a chunk
        // sequence is being written.
        synchronized (gattCharacteristic) {
            // Chunks are 20 bytes: a 45-byte buffer is written as 20, 20 and then 5 bytes, each
            // chunk followed by a 50 ms pause.
            int piece = 20;
            int sendLen = 0;
            for (int i = 0; i < send.length; i += piece) {
                if (i + piece < send.length) {
                    sendLen = piece;
                } else {
                    sendLen = send.length - i;
                }

                // Each chunk is tried up to five times; a try fails when setValue or
                // writeCharacteristic refuses, or when the write callback reports a byte count
                // other than the chunk length. After the fifth failure the chunk is dropped and
                // the next one is sent.
                for(int j = 0;j < 5; j++) {
                    byte[] buf = new byte[sendLen];
                    System.arraycopy(send, i, buf, 0, sendLen);
                    if(gattCharacteristic != null) {
                        // Both fields are reset before each write so that a callback from an
                        // earlier chunk isn't taken as this try's result.
                        writeFinish = false;
                        writeLength = 0;
                        if (gattCharacteristic.setValue(buf) == true) {
                            if (gatt.writeCharacteristic(gattCharacteristic) == false) {
                                Log.e(TAG, "gatt.writeCharacteristic " + (j + 1));
                                continue;
                            }
                        } else {
                            Log.e(TAG, "gattCharacteristic.setValue " + (j + 1));
                            continue;
                        }


                        long oldTick = SystemClock.uptimeMillis();
                        // Polls every millisecond for up to 500 ms; a close in progress ends the
                        // wait early, and a timeout leaves writeLength at 0, which counts as a
                        // failed try.
                        while (writeFinish == false && SystemClock.uptimeMillis() - oldTick < 500) {
                            CryptoUtils.sleepMs(1);
                            if (closeing == true) {
                                break;
                            }
                        }
                        if (writeLength == sendLen ) {
                        } else {
                            Log.e(TAG, "writeLength " + (j + 1) + " writeLength " + writeLength + " len " + sendLen);
                            continue;
                        }
                    }
                    break;
                }
                CryptoUtils.sleepMs(50);
            }
        }
        CryptoUtils.sleepMs(30);
    }

    /**
     * Written by onCharacteristicWrite on the Bluetooth callback thread and read by send()'s
     * polling loop.
     */
    private boolean writeFinish = false;
    private int writeLength = 0;

    @Override
    public byte[] recv() {
        // Returns null when nothing has arrived; otherwise every byte buffered so far comes back
        // in one array, possibly joining several notifications, and the buffer is emptied under
        // its lock.
        if(cacheStream.size()!=0) {
            byte[] result = null;

                synchronized (cacheStream) {
                    result = cacheStream.toByteArray();
                    cacheStream.reset();
                }
            return result;
        } else {
            return null;
        }

    }

    @Override
    public void close() {
        Log.e(TAG, "close");
        // A repeated call while a close is under way returns without sending a second status
        // message.
        if(closeing == true) {
            return;
        }
        // The handler is told the link is down at once, before any disconnect callback arrives.
        Message msg = new Message();
        msg.what = DVBApp.WM_BLUETOOTH_STATUS_CHANGE;
        msg.arg1 = 0;
        if (serviceHandler != null) {
            serviceHandler.sendMessage(msg);
        }

        Log.e(TAG, "close2");
        Log.e(TAG, "close5");
        // Without a discovered characteristic, a connection still being opened is dropped and its
        // client closed.
        if (gattCharacteristic == null) {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            return;
        }
        Log.e(TAG, "close6");

        // When not yet connected, the scan is stopped and the client closed here, and it is also
        // disconnected in the block below.
        if (connected == false) {
            if (searching == true)
                adapter.stopLeScan(bleScanCallback);

            synchronized (closeing) {
                closeing = true;
            }
            if (gatt != null) {
                gatt.close();
            }
        }

        // Taking the characteristic's lock waits for a send() in progress to finish before the
        // disconnect is requested.
        synchronized (gattCharacteristic) {
            Log.e(TAG, "close7");
            if (gatt != null) {
                Log.e(TAG, "close8");
                synchronized (closeing) {
                    closeing = true;
                }
                gatt.disconnect();
                Log.e(TAG, "close82");

                Log.e(TAG, "close83");
                Log.e(TAG, "close84");
            }
        }
        Log.e(TAG, "close9");
    }

    @Override
    public int open(Handler handler) {
        return open(handler, null);
    }

    /**
     * Clears device_list and starts an LE scan whose results arrive asynchronously. Returns -1
     * only when there is no adapter; a null handler keeps the previously set one, and an already
     * connected link returns 0 without scanning.
     */
    public int open(Handler handler, OnDeviceFindListener onDeviceFindListener) {
        if(handler != null)
            this.serviceHandler = handler;
        this.mOnDeviceFindListener = onDeviceFindListener;
        device_list.clear();
        if(adapter == null) {
            Log.e(TAG, "ble adapter == null");
            return -1;
        }
        Log.w(TAG, "start scan bt");
        synchronized (connected) {
            if (connected == true) {
                Log.w(TAG, "gatt connected");
                return 0;
            }
        }
        // The LE scan reports to bleScanCallback, which lists the finders.
        synchronized (searching) {
            searching = true;
        }
        adapter.startLeScan(bleScanCallback);
        return 0;
    }

    public void connect(Handler serviceHandler, BluetoothDevice bleDevice) {
        this.serviceHandler = serviceHandler;
        connect(bleDevice);
    }

    /**
     * Sets searching to false without stopping the LE scan itself, then opens the GATT client on a
     * new thread.
     */
    public void connect(BluetoothDevice bleDevice) {
        synchronized (connecting) {
            connecting = true;
        }
        synchronized (searching) {
            searching = false;
        }
        this.bleDevice = bleDevice;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    {
                        Log.e(TAG, "onLeScan closeing " + String.valueOf(closeing));
                        // Any earlier handle is released first so that only one GATT client stays
                        // open. A closed handle reports no disconnect, so its characteristic is
                        // dropped here.
                        if(gatt != null){
                            gatt.close();
                            gatt.disconnect();
                            gattCharacteristic = null;
                        }

                        // A close() that has begun in the meantime prevents a new client from
                        // being opened.
                        if(closeing == true) {
                            return;
                        }

                        // autoConnect is false, so a direct connection is attempted and its
                        // progress is reported to gattCallback.
                        gatt = SatBleConn.this.bleDevice.connectGatt(DVBApp.app, false, gattCallback);

                        Log.e(TAG, "onLeScan closeing2 " + String.valueOf(closeing) + " gatt " + String.valueOf(gatt));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Stops the LE scan without changing the searching flag.
     */
    public void stop() {
        adapter.stopLeScan(bleScanCallback);
    }

    @Override
    public boolean getConnStatus() {
        // True only from successful service discovery until the next disconnect callback; close()
        // alone does not clear it.
        return connected;
    }
}
