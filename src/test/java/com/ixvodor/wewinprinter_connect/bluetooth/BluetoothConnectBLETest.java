/*
 * Drives one BLE connection to a simulated printer end to end. The printer takes no MTU exchange,
 * so each write stays at the default 20-byte payload. The flow is: advertise, scan, connect with
 * the printer's write and notify characteristics, then check how SendDataPro and SendData split
 * their writes. A background thread stands in for the printer and answers through the notify
 * characteristic once the SDK starts reading.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothConnectBLETest.NoMtuExchangeGatt.class)
public class BluetoothConnectBLETest {

    /** A printer that takes no MTU exchange, so the link keeps the default MTU (20-byte writes). */
    @Implements(BluetoothGatt.class)
    public static class NoMtuExchangeGatt extends ShadowBluetoothGatt {
        /**
         * Returning false refuses every MTU request, so the link stays at the default ATT MTU of
         * 23, which leaves 20 bytes of payload per write.
         */
        @Implementation
        protected boolean requestMtu(int mtu) {
            return false;
        }
    }

    @Test
    public void connectsWithDefaultMtuAndSendsWholeChunks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The connect path needs BLE support, the GPS provider and an enabled adapter, so the test
        // turns on each of them first.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("C18-BLE");
        // the printer's GATT service: write and notify characteristics, the notify one with its CCC descriptor
        final List<Integer> chunks = Collections.synchronizedList(new ArrayList<Integer>());
        // The service UUID is the one the SDK itself declares, so service discovery finds the
        // printer service.
        final BluetoothGattService service = new BluetoothGattService(UUID.fromString(BluetoothConnect_BLE.UUIDSTR_ESPRESSIF_NEW_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ABF1-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                // Each write to this characteristic records its length, which gives the size of
                // every chunk the SDK sends.
                chunks.add(value.length);
                return super.setValue(value);
            }
        });
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000ABF2-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which the SDK
        // writes to enable notifications.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notify);
        // The interceptor runs when the SDK opens a GATT connection, so the service and its
        // notifications exist before discovery.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
        });

        final List<Boolean> over = new ArrayList<>();
        final BluetoothConnect_BLE ble = new BluetoothConnect_BLE(app);
        ble.doConnectDeviceByBluetooth("00:11:22:33:44:55", new BluetoothConnect_BLE.IBluetoothBLEConnectionInterface() {
            @Override
            public void OnBluetoothConnectStart() {
            }

            @Override
            public void OnBluetoothConnectOver(boolean isSuccess) {
                over.add(isSuccess);
            }
        }, 0);
        // the printer advertises: the scan sees it, then the link comes up
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        // Runs the work the scan callback posted to the main looper before the connection change
        // is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The connect callback must have fired exactly once, with success, by the time the
        // simulated connection is up.
        assertEquals(Collections.singletonList(true), over);

        ble.SendDataPro(new byte[50]);
        // A 50-byte send at 20 bytes per write gives 20 + 20 + 10, and the last chunk carries only
        // the remainder.
        assertEquals(Arrays.asList(20, 20, 10), chunks);

        // the printer answers the request through the notify characteristic once the SDK reads
        final BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        final byte[] reply = {0x66, 0x05, 0x00, 0x10, 0x01};
        // This thread waits for isReadingBuffer before it notifies, so the reply can't arrive
        // before SendData is waiting for it.
        Thread printer = new Thread(() -> {
            while (!ble.isReadingBuffer())
                Thread.yield();
            notify.setValue(reply);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        });
        // As a daemon, a thread still spinning because the SDK never reads won't keep the test JVM
        // alive.
        printer.setDaemon(true);
        printer.start();
        chunks.clear();
        // SendData writes 40 bytes as two 20-byte chunks, then returns the reply.length (5) bytes
        // that arrive by notification.
        assertArrayEquals(reply, ble.SendData(new byte[40], reply.length));
        assertEquals(Arrays.asList(20, 20), chunks);
    }
}
