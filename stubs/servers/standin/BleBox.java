// Stand-in for the receiver box's Bluetooth LE side (a device; plain), living in the Robolectric
// sandbox: a remote device named "GalviNix" that the app's Bluetooth discovery finds (an
// ACTION_FOUND broadcast each time the adapter starts discovering), and that, when the app opens
// GATT to it, connects, offers service 0xFFE0 with characteristic 0xFFE1 (write + notify) and
// speaks the box protocol of BoxLink.Session / Box.handle over 20-byte characteristic writes and
// notifications. Built on Robolectric's Bluetooth shadows: the GATT connection interceptor of
// ShadowBluetoothDevice, a callback wrapped around the app's on ShadowBluetoothGatt to see the
// writes, and notifications delivered to the app's callback from the box's own thread.
// Use: BleBox ble = BleBox.install(box); ... the broadcast is posted to the main looper, which the
// test idles; ble.stop() at the end.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galvinix.dvbplayer.SatBleConn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleBox {
    public static final String NAME = "GalviNix";
    public static final String ADDRESS = "0C:61:CF:00:00:01";
    private static final UUID CHAR_UUID = UUID.fromString(SatBleConn.UUID_NOTIFY);
    private static final int PROPS = BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final Box box;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private volatile boolean running = true;

    /** Enables the default adapter, makes the device known and starts answering discovery. */
    public static BleBox install(Box box) {
        return new BleBox(box);
    }

    private BleBox(Box box) {
        this.box = box;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onGatt);
        Thread watcher = new Thread(() -> {
            boolean was = false;
            while (running) {
                boolean now = adapter.isDiscovering();
                if (now && !was) {
                    announce();
                }
                was = now;
                sleep(100);
            }
        }, "BleBox");
        watcher.setDaemon(true);
        watcher.start();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Posts the ACTION_FOUND broadcast for this device to the main looper. */
    public void announce() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent i = new Intent(BluetoothDevice.ACTION_FOUND);
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            i.putExtra(BluetoothDevice.EXTRA_NAME, NAME);
            RuntimeEnvironment.getApplication().sendBroadcast(i);
        });
    }

    public void stop() {
        running = false;
    }

    /** Runs inside the app's connectGatt: sets up the service and answers on the box's thread. */
    private void onGatt(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt sg = shadowOf(gatt);
        final BluetoothGattCallback app = sg.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SatBleConn.UUID_SERVER),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHAR_UUID, PROPS,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(ch);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(ch);
        final BoxLink.Session session = new BoxLink.Session(box);
        final ExecutorService boxThread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "BleBox-gatt");
            t.setDaemon(true);
            return t;
        });
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] chunk = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                boxThread.execute(() -> {
                    for (byte[] frame : session.receive(chunk)) {
                        for (int i = 0; i < frame.length; i += 20) {
                            BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(CHAR_UUID, PROPS, 0);
                            n.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                            app.onCharacteristicChanged(g, n);
                        }
                    }
                });
            }
        });
        // The link comes up after connectGatt has returned to the app, as a real one would.
        boxThread.execute(() -> {
            sleep(100);
            gatt.connect();
        });
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
