/*
 * Runs PQPrinter's static printLabel end to end against a T20PrinterStandIn served on the RFCOMM
 * link of one bonded device. A second bonded device carries a name PQPrinter rejects, so each
 * result also shows which device was picked. setUp builds that Bluetooth state and the activity
 * whose assets supply the logo. Each test then calls printLabel and polls the pages the printer
 * received. tearDown quits PQPrinter's static api and clears it through reflection, so no engine
 * outlives its test. Label XML is built with iTPrinterTest.print, and pages are turned into
 * bitmaps with iTPrinterTest's helpers.
 */
package com.dravitor.dtprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Looper;

import com.prilania.lpapi.LPAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import standin.HostClock;
import standin.PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * PQPrinter.printLabel(xml) for its four templates against a T20-family printer stand-in bonded
 * under a name PQPrinter takes (Q...-serial), next to one it does not take.
 */
@RunWith(RobolectricTestRunner.class)
public class PQPrinterTest {
    /**
     * The printer on the accepted device's link; its pages list and log are what the tests check,
     * and tearDown stops it.
     */
    T20PrinterStandIn printer;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // PQPrinter's Bluetooth calls need these runtime permissions, so the shadow application
        // grants them before anything runs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The rejected device is bonded as well, so PQPrinter has to choose by name between the
        // two.
        BluetoothDevice other = adapter.getRemoteDevice("DC:0D:30:70:20:01");
        shadowOf(other).setName("SY-70206889");
        BluetoothDevice device = adapter.getRemoteDevice("DC:0D:30:70:20:02");
        shadowOf(device).setName("Q2-70206889");
        for (BluetoothDevice d : Arrays.asList(other, device))
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        // withoutAQPrinterItCannotConnect later replaces this bonded set to hide the accepted
        // device.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(other, device)));
        // start() returns the printer itself, and it answers only on the socket of the device
        // named with the Q2 prefix.
        printer = new T20PrinterStandIn(PrinterStandIn.socketOf(device)).start();
        // The logo comes from the active activity's assets.
        Robolectric.buildActivity(android.app.Activity.class).setup();
        HostClock.start();
    }

    @After
    public void tearDown() throws Exception {
        // api is a static field, hence get(null) and set(null, ...) with no instance.
        Field api = PQPrinter.class.getDeclaredField("api");
        api.setAccessible(true);
        // Quit, not only closed: the engine is a singleton that would outlive the test.
        if (api.get(null) != null)
            ((LPAPI) api.get(null)).quit();
        // Cleared even when it was already null, so every test starts with no engine left from the
        // one before.
        api.set(null, null);
        printer.stop();
        HostClock.stop();
        // Clears ShadowBluetoothDevice's static state, so the next setUp starts from an empty
        // Bluetooth setup.
        ShadowBluetoothDevice.reset();
    }

    /**
     * Polls for up to 30 seconds, idling the main looper every 20 ms so callbacks PQPrinter posts
     * there can run. The result is true only if exactly count pages arrived, so extra pages fail
     * the check too.
     */
    boolean waitPages(int count) {
        long end = System.currentTimeMillis() + 30000;
        while (printer.pages.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // An interrupt ends the wait early; the size check below still decides the result.
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        System.out.println("printer got: " + printer.log);
        return printer.pages.size() == count;
    }

    /**
     * Four entries, one per template and each with a different number of texts. The third type is
     * padded with spaces and must still print, because all four pages are awaited.
     */
    @Test
    public void printsEachOfItsFourTemplates() throws Exception {
        String xml = "<Data>"
                + iTPrinterTest.print("1001", "QD-1001", "机房A-03机柜", "光配线架 ODF-12", null, null, null)
                + iTPrinterTest.print("1002", "6901234567892", "配线架", "ODF-12", "第3框", "端口1-12", null)
                + iTPrinterTest.print(" 1003 ", "QD-1003", "光缆", "GYTA-24B1", "2km", "起点：机房A", "终点：机房B")
                + iTPrinterTest.print("1004", "6901234567892", "设备", "交换机", "S5700", "资产 001", null)
                + "</Data>";
        // Without its XML declaration: PQPrinter adds one.
        assertEquals(PQPrinter.RESULT_SUCCESS, PQPrinter.printLabel(xml));
        assertTrue(waitPages(4));
        for (int i = 0; i < 4; i++) {
            // Each page is also saved as a PNG under target/labels so it can be looked at by hand.
            Bitmap page = iTPrinterTest.pageBitmap(printer.pages.get(i));
            iTPrinterTest.save(page, "pqprinter-" + (1001 + i) + "-printed.png");
            System.out.println((1001 + i) + ": " + page.getWidth() + "x" + page.getHeight() + ", black dots " + printer.pages.get(i).blackDots());
            // More than 1000 black dots rules out a blank page for every template.
            assertTrue(printer.pages.get(i).blackDots() > 1000);
        }
        // Printed at 90 degrees: 1001 is 48 mm across the head, 1004 20 mm.
        assertTrue(printer.pages.get(0).widthBytes > printer.pages.get(3).widthBytes);
    }

    /**
     * The 1005 entry in the middle stops the batch with RESULT_NOSUPPORTED. waitPages(1) demands
     * exactly one page, so the 1001 entry after it must not be printed.
     */
    @Test
    public void anUnknownTypeStopsAndBadXmlIsAParameterError() {
        assertEquals(PQPrinter.RESULT_NOSUPPORTED, PQPrinter.printLabel("<Data>"
                + iTPrinterTest.print("1004", "6901234567892", "a", "b", "c", "d", null)
                + iTPrinterTest.print("1005", "X", "a", null, null, null, null)
                + iTPrinterTest.print("1001", "X", "a", "b", null, null, null) + "</Data>"));
        // The label before the unknown type was sent, the one after it was not.
        assertTrue(waitPages(1));
        // A Data element with no Print child, unclosed XML and a null string all give
        // RESULT_PARAM_ERROR.
        assertEquals(PQPrinter.RESULT_PARAM_ERROR, PQPrinter.printLabel("<Data><Other/></Data>"));
        assertEquals(PQPrinter.RESULT_PARAM_ERROR, PQPrinter.printLabel("<Data><Print>"));
        assertEquals(PQPrinter.RESULT_PARAM_ERROR, PQPrinter.printLabel(null));
        // PQPrinter takes only Q...-serial printers.
        assertTrue(PQPrinter.isSupportedPrinter("Q2-70206889"));
        assertTrue(!PQPrinter.isSupportedPrinter("SY-70206889"));
        // The same prefix with one digit fewer is rejected, so the digits after the dash are
        // checked as well as the prefix.
        assertTrue(!PQPrinter.isSupportedPrinter("Q2-7020688"));
    }

    /**
     * Only the rejected device stays bonded, so printLabel finds no printer, returns
     * RESULT_CONNECT_FAILED and the printer on the Q2 link receives nothing.
     */
    @Test
    public void withoutAQPrinterItCannotConnect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("DC:0D:30:70:20:01"))));
        assertEquals(PQPrinter.RESULT_CONNECT_FAILED, PQPrinter.printLabel("<Data>"
                + iTPrinterTest.print("1001", "X", "a", "b", null, null, null) + "</Data>"));
        assertEquals(0, printer.pages.size());
    }
}
