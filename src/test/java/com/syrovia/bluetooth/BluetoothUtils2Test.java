package com.syrovia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.prilania.printer.AddressType;
import com.prilania.printer.PrinterAddress;
import com.syrovia.bluetooth.BluetoothUtils2.ParseResult;
import com.syrovia.bluetooth.BluetoothUtils2.ParsedType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtils2Test {

    private static void bond(String... names) {
        Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
        int n = 0;
        for (String name : names) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("DC:0D:30:00:00:%02X", ++n));
            shadowOf(device).setName(name);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    private static List<String> found(String query) {
        List<String> names = new ArrayList<String>();
        for (PrinterAddress printer : BluetoothUtils2.findPrinters(query)) {
            names.add(printer.shownName + "/" + printer.macAddress + "/" + printer.addressType);
        }
        System.out.println("findPrinters(\"" + query + "\") -> " + names);
        return names;
    }

    @Test
    public void findPrintersListsBondedPrintersTheQueryAccepts() {
        bond("iT-125021234", "SY-70206889", "Q2-145471234", "iT-161F", "", "SY-D10086622", "SY-130582460",
                "SY-R20904173", "iT-KM146325807");
        // The plug-in's own filter: SY-* and iT-* except iT-161F, and any name ending -70206889.
        assertEquals(java.util.Arrays.asList(
                "iT-125021234/DC:0D:30:00:00:01/Dual",
                "SY-70206889/DC:0D:30:00:00:02/SPP",
                "SY-D10086622/DC:0D:30:00:00:06/SPP"),
                found("^SY-.*;^iT-.*;-iT-161F;^.*-70206889$"));
        // No query: every printer name, sorted; the nameless device and a bad serial are left out.
        assertEquals(5, found(null).size());
        assertEquals("Q2-145471234/DC:0D:30:00:00:03/BLE", found(" ; Q2-145471234 ").get(0));
        assertEquals(0, found("Q3").size());
    }

    @Test
    public void namesParseByTheirSerialNumber() {
        ParseResult ret = new ParseResult();
        assertEquals(ParsedType.BLE, BluetoothUtils2.parseName("Q2-145471234", ret));
        // Digit 5 ('7') >= 5 sets the 0x1000 flag, 7 % 5 = 2 gives 203 dpi.
        assertEquals(0x1000, ret.flags);
        assertEquals(203, ret.speed);
        assertEquals("", ret.prefix);

        ret = new ParseResult();
        assertEquals(ParsedType.SPP, BluetoothUtils2.parseName("SY-100481234", ret));
        assertEquals(300, ret.speed);
        assertEquals(ParsedType.Dual, BluetoothUtils2.parseName("iT-130511111", ret));
        assertEquals(0, ret.flags);
        assertEquals(180, ret.speed);

        // A one-letter prefix seeds the checksum; an 8-character serial with a prefix is 300 dpi.
        ret = new ParseResult();
        assertEquals(ParsedType.SPP, BluetoothUtils2.parseName("SY-D10086622", ret));
        assertEquals("D", ret.prefix);
        assertEquals(300, ret.speed);
        // A serial that fails its check digit is none, and ret is left as it was.
        assertEquals(ParsedType.None, BluetoothUtils2.parseName("SY-130582460", ret));
        assertEquals("D", ret.prefix);
        // So is one with letters, whose digits the older rules would not check.
        assertEquals(ParsedType.SPP, BluetoothUtils2.parseType("SY-R20984173"));
        assertEquals(ParsedType.None, BluetoothUtils2.parseName("SY-R20904173", ret));
        assertEquals(ParsedType.Dual, BluetoothUtils2.parseType("TM-W02478169"));
        assertEquals(ParsedType.None, BluetoothUtils2.parseType("TM-W02408169"));
        assertEquals(ParsedType.BLE, BluetoothUtils2.parseType("iT-KM146425807"));
        assertEquals(ParsedType.None, BluetoothUtils2.parseType("iT-KM146325807"));
        assertEquals(ParsedType.SPP, BluetoothUtils2.parseType("Q7-3055AC38"));
        assertEquals(ParsedType.None, BluetoothUtils2.parseName("Q7-3050AC38", ret));
        assertEquals("D", ret.prefix);
        assertEquals(300, ret.speed);
        assertFalse(BluetoothUtils2.isPrinterName("Q7-3052AC38"));

        // An old 8-digit serial with '0' at index 3 is not checked; 12325678 passes its check.
        assertEquals(ParsedType.SPP, BluetoothUtils2.parseType("XX-70206889"));
        assertEquals(ParsedType.Dual, BluetoothUtils2.parseType("XX-12325678"));
        assertEquals(AddressType.Dual, BluetoothUtils2.getAddressTypeByName("XX-12325678"));

        // Names the serial rules can't read go to the fallback: the older rules take a name
        // without a checkable number as single-mode SPP.
        assertEquals(ParsedType.SPP, BluetoothUtils2.parseType("iT-161F"));
        assertEquals(ParsedType.None, BluetoothUtils2.parseType(""));
        assertFalse(BluetoothUtils2.isPrinterName(null));
        assertEquals("A-B", BluetoothUtils2.stripSuffix("A-B-C"));
        assertEquals("-abc", BluetoothUtils2.stripSuffix("-abc"));
    }

    @Test
    public void nameFilterExcludesBeforeItIncludes() {
        BluetoothUtils2.NameFilter filter = new BluetoothUtils2.NameFilter("^SY-.*;^iT-.*;-iT-161F;^.*-70206889$");
        assertTrue(filter.accepts("SY-70206889"));
        assertTrue(filter.accepts("iT-125021234"));
        assertTrue(filter.accepts("XX-70206889"));
        assertFalse(filter.accepts("iT-161F"));
        assertFalse(filter.accepts("sy-125021234"));
        assertFalse(filter.accepts("Q2-145471234"));
        assertFalse(filter.accepts(""));

        // Plain keys match the whole name or the name without its "-serial" suffix, ignoring case.
        filter = new BluetoothUtils2.NameFilter("+q2;b50");
        assertTrue(filter.accepts("Q2-145471234"));
        assertTrue(filter.accepts("B50"));
        assertFalse(filter.accepts("Q2X-145471234"));

        // Only excludes: everything else passes; an exclude pattern is tried on both forms too.
        filter = new BluetoothUtils2.NameFilter("-Q2;-^iT.*");
        assertFalse(filter.accepts("Q2-145471234"));
        assertFalse(filter.accepts("iT-161F"));
        assertTrue(filter.accepts("SY-70206889"));

        // Old-series names (-O + serial) pass whatever the keys; a broken pattern is dropped.
        filter = new BluetoothUtils2.NameFilter("-.*;([");
        assertTrue(filter.accepts("DP-O12345678"));
        assertFalse(filter.accepts("SY-70206889"));
    }
}
