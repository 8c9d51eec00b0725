/*
 * Checks how BluetoothUtils picks printers out of the adapter's bonded devices. The device helper
 * registers a named, bonded remote device with Robolectric, and the test hands the set to the
 * adapter. Queries then cover all printers, the first printer, and lookups by model, full name or
 * address, some filtered by a semicolon-separated model list. The set is extended and handed over
 * again midway, so later queries also see a T20.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * kmcommon.bluetooth.BluetoothUtils over Robolectric's bonded devices: printers among them, by
 * name or model, the first printer.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

    /**
     * The name may be null, which lets a nameless bonded device be tested.
     */
    static BluetoothDevice device(BluetoothAdapter adapter, String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    @Test
    public void findsBondedPrintersByNameAndModel() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(device(adapter, "00:11:22:33:44:66", "T10-A8"));
        bonded.add(device(adapter, "00:11:22:33:44:77", null));
        // A serial whose check digit (the fourth) does not match.
        bonded.add(device(adapter, "00:11:22:33:44:88", "KM-123056789"));
        shadowOf(adapter).setBondedDevices(bonded);

        // A device without a name and one with a bad serial are no printers.
        List<PrinterDevice> all = BluetoothUtils.getAllPrinters();
        // Of three bonded devices only T10-A8 counts as a printer; the nameless one and the serial
        // with a mismatched check digit are dropped.
        assertEquals(1, all.size());
        assertEquals("00:11:22:33:44:66", all.get(0).getAddr());
        assertEquals(PrinterType.T10, all.get(0).getType());
        assertEquals("T10-A8", BluetoothUtils.getFirstPrinter().getName());
        // A bare model name finds the T10 device, just as its full name and its address do below.
        assertEquals("T10-A8", BluetoothUtils.getPrinterByName("T10").getName());
        assertEquals("00:11:22:33:44:66", BluetoothUtils.getPrinterByName("T10-A8").getAddr());
        // A paired printer's address (as RenviVelAsync.do_connectSync takes it) is looked up exactly.
        assertEquals("T10-A8", BluetoothUtils.getPrinterByName("00:11:22:33:44:66").getName());
        // No T20 is bonded yet, so both the name lookup and the model-list lookup give null.
        assertNull(BluetoothUtils.getPrinterByName("T20"));
        assertNull(BluetoothUtils.getFirstPrinter("T20;D10"));

        bonded.add(device(adapter, "00:11:22:33:44:55", "T20-0001"));
        // The set is handed to the adapter again so the added T20-0001 is among the bonded devices
        // queried below.
        shadowOf(adapter).setBondedDevices(bonded);
        assertEquals(2, BluetoothUtils.getAllPrinters().size());
        // With "T20;D10" the T20 is returned even though T10-A8 is also bonded, and filtering by
        // "T20" leaves one of the two printers.
        assertEquals("T20-0001", BluetoothUtils.getFirstPrinter("T20;D10").getName());
        assertEquals(1, BluetoothUtils.getAllPrinters("T20").size());
    }
}
