/*
 * Android bound service holding one GATT connection to a BLE printer. connect opens the link; the
 * callback then discovers services, picks the first writable characteristic, enables notifications
 * on every notifying one, and reports 2 (ready) or 3 (failed) in PrinterBLE's connect_state. write
 * sends one chunk and holds mWriteDone until onCharacteristicWrite, a disconnect or close releases
 * it, so at most one write is in flight. Notified bytes are rebroadcast as ACTION_DATA_AVAILABLE
 * with the bytes in EXTRA_DATA.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * BLE 打印机的 GATT 连接服务：连接设备，找到可写和可通知的特征值，
 * 写数据 (一次一包, 等上一包的 onCharacteristicWrite 后再写)；收到的通知以广播 ACTION_DATA_AVAILABLE (EXTRA_DATA) 发出。连接结果写到 PrinterBLE.connect_state。
 */
public class BluetoothLeGattService extends Service {
    /**
     * Action of the broadcast that carries notified bytes; PrinterBLE.init registers a receiver
     * for it.
     */
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Binder handed to the client, which calls the service object through it directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Null while no link is open; connect sets it and close clears it.
     */
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteChar;
    // The link takes one GATT operation at a time: a write holds this until it is answered.
    private final Semaphore mWriteDone = new Semaphore(1);

    public class LocalBinder extends Binder {
        public BluetoothLeGattService getService() {
            return BluetoothLeGattService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding drops the link, so no GATT connection outlives its client.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The link is not usable yet: connect_state stays 1 until service discovery finds
                // a writable characteristic.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // When the link drops, the characteristic is cleared and the write permit freed,
                // so a caller blocked in write wakes and returns false.
                mWriteChar = null;
                writeDone();
                PrinterBLE.getInstance().connect_state = 3;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Walks all services in order; the first characteristic that allows writing, with or
            // without response, becomes mWriteChar.
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int props = c.getProperties();
                    if (mWriteChar == null && (props & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                        mWriteChar = c;
                    if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(c, true);
                        // This is the standard Client Characteristic Configuration descriptor;
                        // writing ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send
                        // notifications.
                        BluetoothGattDescriptor d = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        if (d != null) {
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(d);
                        }
                    }
                }
            }
            // Reports ready only if a writable characteristic was found; otherwise it reports 3
            // even though the link is up.
            PrinterBLE.getInstance().connect_state = mWriteChar != null ? 2 : 3;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Frees the permit for the next write whatever the status is.
            writeDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    public boolean connect(BluetoothDevice device) {
        // Any earlier link is closed first, so the service holds only one connection at a time.
        close();
        if (device == null)
            return false;
        // autoConnect false makes a direct connection attempt; the outcome arrives later in
        // onConnectionStateChange.
        mGatt = device.connectGatt(this, false, mCallback);
        return mGatt != null;
    }

    public boolean write(byte[] data) {
        // Waits until the write before it is answered, or the link drops or closes.
        mWriteDone.acquireUninterruptibly();
        // The permit is returned on every failure path. On success it stays taken until
        // onCharacteristicWrite.
        if (mGatt == null || mWriteChar == null) {
            writeDone();
            return false;
        }
        mWriteChar.setValue(data);
        if (mGatt.writeCharacteristic(mWriteChar))
            return true;
        writeDone();
        return false;
    }

    private void writeDone() {
        // One permit at most, however many of answer, drop and close end the same write.
        mWriteDone.drainPermits();
        mWriteDone.release();
    }

    /**
     * Works when nothing is open: it still clears the characteristic and frees the write permit.
     */
    public void close() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        mWriteChar = null;
        writeDone();
    }
}
