/*
 * Process-wide singleton that passes calls on to BluetoothLeGattService. init stores the
 * application context and registers a receiver for ACL disconnects and for the service's data
 * broadcast. Once the service is bound, serviceConnection connects to the device stored in the
 * device field. write splits data into BLEPCKSIZE-byte chunks and hands them one at a time to the
 * service, which blocks each chunk until the one before it is answered.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * BLE 打印机连接 (单例)：绑定 BluetoothLeGattService 后连接设备，按 BLEPCKSIZE 分包写数据。
 * connect_state: 0 未连接, 1 连接中, 2 已连接, 3 连接失败/断开
 */
public class PrinterBLE {
    /**
     * 20 bytes is the payload of a BLE write at the default 23-byte ATT MTU.
     */
    public static final int BLEPCKSIZE = 20;
    private static PrinterBLE sInstance;

    public BluetoothLeGattService gattService;
    public BluetoothDevice device;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Written from the GATT callback and service-connection callbacks and read by callers
     * elsewhere, hence volatile.
     */
    public volatile int connect_state = 0;
    private Context mContext;
    private BroadcastReceiver mReceiver;

    /**
     * Synchronized so that two threads cannot create two instances.
     */
    public static synchronized PrinterBLE getInstance() {
        if (sInstance == null)
            sInstance = new PrinterBLE();
        return sInstance;
    }

    /**
     * 保存上下文，注册接收断开和数据广播的 receiver (可为 null)
     */
    public void init(Context context, BroadcastReceiver receiver) {
        // A different receiver replaces the old one, which is unregistered from the context it was
        // registered with before mContext changes.
        if (receiver != null && mReceiver != null && receiver != mReceiver)
            mContext.unregisterReceiver(mReceiver);
        // Keeps the application context when one exists, so the singleton does not hold on to an
        // activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (receiver != null && receiver != mReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothLeGattService.ACTION_DATA_AVAILABLE);
            mContext.registerReceiver(receiver, filter);
            mReceiver = receiver;
        }
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            gattService = ((BluetoothLeGattService.LocalBinder) service).getService();
            // Connects as soon as binding completes, using the device field set beforehand; a null
            // device sets state 3.
            connect(device);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gattService = null;
            connect_state = 3;
        }
    };

    public boolean connect(BluetoothDevice dev) {
        if (gattService == null || dev == null) {
            // Failure is reported in connect_state as well as in the return value.
            connect_state = 3;
            return false;
        }
        connect_state = 1;
        return gattService.connect(dev);
    }

    public void disConnect() {
        if (gattService != null)
            gattService.close();
        // Sets 0 rather than 3, so a deliberate disconnect reads as not connected rather than as
        // failed.
        connect_state = 0;
    }

    public int write(byte[] data) {
        return data == null ? 0 : write(data, 0, data.length);
    }

    /**
     * 按 BLEPCKSIZE 字节一包写出，返回写出的字节数 (出错时为已写的部分)
     */
    public int write(byte[] data, int start, int size) {
        if (gattService == null || data == null)
            return 0;
        int sent = 0;
        while (sent < size) {
            // Example: 45 bytes go out as chunks of 20, 20 and 5. If the second chunk fails, the
            // loop stops and returns 20.
            int n = Math.min(BLEPCKSIZE, size - sent);
            byte[] pkg = new byte[n];
            System.arraycopy(data, start + sent, pkg, 0, n);
            if (!gattService.write(pkg))
                break;
            sent += n;
        }
        return sent;
    }
}
