/*
 * Checks BluetoothUtils lookups against a Robolectric Bluetooth adapter that is enabled and given
 * three bonded devices before each test. Lookups are tried by full name, by model prefix, by a
 * ';'-separated list of names and by MAC address. Each hit is checked for its MAC, shown name or
 * printer type. A second test checks how the digits after the model in a device name map to an
 * AddressType and fill a PrinterCapability.
 */
package com.prilania.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.prilania.printer.AddressType;
import com.prilania.printer.PrinterAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

    @Before
    public void bondDevices() {
        // The connect permission is granted before the adapter is touched, so the bonded-device
        // queries below run with it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(device(adapter, "00:11:22:33:44:55", "T20-0001"));
        bonded.add(device(adapter, "00:11:22:33:44:66", "T10-A8"));
        bonded.add(device(adapter, "00:11:22:33:44:77", null)); // a headset without a name
        // The set replaces the adapter's bonded list as a whole, so the nameless device is in it
        // and lookups meet a null name.
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /**
     * Builds a device that the adapter reports as bonded, with the given name, which may be null.
     */
    static BluetoothDevice device(BluetoothAdapter adapter, String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    @Test
    public void findsBondedPrintersByNameModelOrMac() {
        // Three devices are bonded but only two count as printers: the nameless one is left out.
        assertEquals(2, BluetoothUtils.getBondedPrinters().size());
        assertEquals("00:11:22:33:44:55", BluetoothUtils.getPrinterByName("T20-0001").macAddress);
        // By model (the name before the last '-'), and the first of several names that matches.
        assertEquals("T10-A8", BluetoothUtils.getPrinterByName("T10").shownName);
        // With several names separated by ';', the first one that matches a bonded printer is
        // returned, here the exact name ahead of the model.
        assertEquals("T20-0001", BluetoothUtils.getPrinterByName("T20-0001;T10").shownName);
        // A MAC address is matched against the bonded devices' addresses, and the printer type
        // still comes from that device's name.
        PrinterAddress byMac = BluetoothUtils.getPrinterByName("00:11:22:33:44:66");
        assertEquals("T10-A8", byMac.shownName);
        assertEquals(PrinterAddress.T10, byMac.printerType);
        assertEquals(PrinterAddress.T20, BluetoothUtils.getPrinterByName("T20").printerType);
        // An unknown model and an unbonded MAC both give null rather than an exception.
        assertNull(BluetoothUtils.getPrinterByName("D10"));
        assertNull(BluetoothUtils.getPrinterByName("00:11:22:33:44:88"));
    }

    @Test
    public void printerTypeComesFromTheNumberInTheName() {
        // Short or non-numeric numbers are single-mode printers; nine digits are checked.
        assertEquals(AddressType.SPP, BluetoothUtils.getPrinterType("T20-0001"));
        // A nine-character suffix that is not all digits falls back to SPP, like the short 0001.
        assertEquals(AddressType.SPP, BluetoothUtils.getPrinterType("T20-ABCDEFGHI"));
        // The fourth digit checks the others (125_72000 sums to 100: '5'); digits 2-3 give the
        // Bluetooth kind (25: dual, 45: BLE), digit 5 WiFi and dpi (7: WiFi, 203).
        BluetoothUtils.PrinterCapability cap = new BluetoothUtils.PrinterCapability();
        // The overload taking a PrinterCapability fills it in while returning the Bluetooth kind.
        assertEquals(AddressType.Dual, BluetoothUtils.getPrinterType("T20-125572000", cap));
        assertTrue(cap.WiFi);
        assertEquals(203, cap.DPI);
        assertEquals(AddressType.BLE, BluetoothUtils.getPrinterType("T20-145410000"));
        // With the fourth digit changed from 5 to 6 the check fails, and the result is None rather
        // than the SPP fallback.
        assertEquals(AddressType.None, BluetoothUtils.getPrinterType("T20-125672000"));
        // A null name is not a printer; the String cast picks that overload.
        assertFalse(BluetoothUtils.isPrinterDevice((String) null));
    }
}
