package com.welsator.labelprintapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.prilania.printer.AddressType;
import com.welsator.bluetoothprinter.PrinterBaseSynchronous.PrinterBTState;
import com.welsator.bluetoothprinter.PrinterT10Synchronous;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import standin.PrinterStandIn;
import standin.T10PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * LabelPrintAPI jobs (sizes in 0.01 mm) printed on T10 and T20 printer stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelPrintAPITest {
    final Context context = RuntimeEnvironment.getApplication();
    final LabelPrintAPI api = new LabelPrintAPI();
    PrinterStandIn printer;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        api.closePrinter();
        if (printer != null)
            printer.stop();
        ShadowBluetoothDevice.reset();
    }

    /** A bonded printer of the imaging class, which openPrinter looks for. */
    static BluetoothDevice bond(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        return device;
    }

    /** A 48 x 30 mm label with every kind of item, committed. */
    void printLabel() {
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        assertEquals(0, api.startJob(4800, 3000, 0, 0, 1));
        assertEquals(0, api.drawText("Label 01", 200, 100, 4400, 500, 400, 0));
        assertEquals(0, api.draw1DBarcode("6901234567892", 200, 700, 3000, 800, 300));
        assertEquals(0, api.draw2DQRCode("https://example.com/p/1", 3400, 700, 1200, 1200));
        assertEquals(0, api.draw2DPdf417("PDF417 0001", 200, 2000, 3000, 800));
        assertEquals(0, api.drawRectangle(50, 50, 4700, 2900, 30));
        assertEquals(0, api.drawLine(200, 1800, 4600, 1800, 30));
        assertEquals(0, api.drawBitmap(logo, 4000, 2200, 500, 500));
        assertEquals(0, api.endPage());
        assertEquals(0, api.commitJob());
    }

    static void assertLabel(PrinterStandIn.Page page) {
        System.out.println(page.render(4));
        // 30 mm at 8 dots a mm; the T20 raster leaves out the blank rows below the frame.
        assertTrue(page.height() >= 236);
        assertTrue(page.isBlack(6, 120));      // the frame's left edge
        boolean bottom = false;
        for (int y = 228; y < 236; y++)
            bottom |= page.isBlack(200, y);
        assertTrue(bottom);                    // and its bottom edge
        assertTrue(page.isBlack(340, 200));    // the logo
        assertTrue(page.blackDots() > 5000);   // text, codes, line
    }

    @Test
    public void printsALabelOnAT10Printer() {
        T10PrinterStandIn t10 = new T10PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:66", "T10-0002")), "T10-0002").start();
        printer = t10;
        assertEquals(0, api.openPrinter(context, "T10-0002"));
        printLabel();
        assertTrue(t10.log.toString(), t10.waitForPages(1, 5000));
        assertEquals(0, t10.badPackets);
        assertEquals(48, t10.pages.get(0).widthBytes);
        assertLabel(t10.pages.get(0));
    }

    @Test
    public void printsALabelOnAT20Printer() {
        T20PrinterStandIn t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:55", "T20-0001"))).start();
        printer = t20;
        assertEquals(0, api.openPrinter(context, "T20-0001"));
        printLabel();
        assertTrue(t20.log.toString(), t20.waitForPages(1, 5000));
        assertLabel(t20.pages.get(0));
    }

    /** A 48 x 30 mm label printed on a T20 stand-in: draw runs on its page. */
    PrinterStandIn.Page printOnT20(Runnable draw) {
        T20PrinterStandIn t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:55", "T20-0001"))).start();
        printer = t20;
        assertEquals(0, api.openPrinter(context, "T20-0001"));
        assertEquals(0, api.startJob(4800, 3000, 0, 0, 1));
        draw.run();
        assertEquals(0, api.endPage());
        assertEquals(0, api.commitJob());
        assertTrue(t20.log.toString(), t20.waitForPages(1, 5000));
        PrinterStandIn.Page page = t20.pages.get(0);
        System.out.println(page.render(4));
        return page;
    }

    @Test
    public void drawsAVerticalDashLineBetweenItsEnds() {
        // Equal x: stepped from the second point, y = 5 mm (row 40), to y = 25 mm (row 200), at
        // x = 10 mm (dot 80).
        PrinterStandIn.Page page = printOnT20(() ->
                assertEquals(0, api.drawDashLine(1000, 2500, 1000, 500, 100, 200, 100)));
        int between = 0, beyond = 0;
        for (int y = 48; y < 192; y++)
            between += page.isBlack(80, y) ? 1 : 0;
        for (int y = 0; y < 32; y++)
            beyond += page.isBlack(80, y) ? 1 : 0;
        assertTrue(between > 0);
        assertEquals(0, beyond);
    }

    @Test
    public void drawsAnImmutableBitmapInBlackAndWhite() {
        int[] black = new int[80 * 80];
        Arrays.fill(black, Color.BLACK);
        // Immutable, and 10 x 10 mm is its full size, so the crop is the bitmap itself.
        Bitmap bmp = Bitmap.createBitmap(black, 80, 80, Bitmap.Config.ARGB_8888);
        PrinterStandIn.Page page = printOnT20(() ->
                assertEquals(0, api.drawBitmap(bmp, 200, 200, 1000, 1000, 128)));
        assertTrue(page.isBlack(56, 56));
    }

    @Test
    public void drawsTransparentAreasOfAGreyBitmapAsBlank() {
        // Transparent, with a black square in the middle of its 10 x 10 mm.
        Bitmap bmp = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawRect(24, 24, 56, 56, new Paint());
        PrinterStandIn.Page page = printOnT20(() ->
                assertEquals(0, api.drawBitmap(bmp, 200, 200, 1000, 1000, 256)));
        assertTrue(page.isBlack(56, 56));
        assertFalse(page.isBlack(24, 24));
    }

    @Test
    public void aT10PrinterThatCannotPrintFailsTheCommitAndGetsNoPage() {
        T10PrinterStandIn t10 = new T10PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:66", "T10-0002")), "T10-0002").start();
        printer = t10;
        assertEquals(0, api.openPrinter(context, "T10-0002"));
        t10.status = 1; // e.g. out of paper
        assertEquals(0, api.startJob(4800, 3000, 0, 0, 1));
        assertEquals(0, api.drawText("Label 01", 200, 100, 4400, 500, 400, 0));
        assertEquals(-1, api.commitJob());
        assertEquals(0, t10.pages.size());
        assertEquals(4, api.openPrinter(context, "X10-0001")); // not a supported printer name
    }

    /** The link drops while the host waits for the T10 printer: the printer goes to Disconnected. */
    @Test
    public void aT10LinkThatDropsWhileReadingDisconnects() throws Exception {
        BluetoothSocket socket = PrinterStandIn.socketOf(bond("00:11:22:33:44:66", "T10-0002"));
        printer = new T10PrinterStandIn(socket, "T10-0002").start();
        PrinterT10Synchronous t10 = new PrinterT10Synchronous();
        assertTrue(t10.connectSynchronous("00:11:22:33:44:66", AddressType.SPP));
        // The host's input pipe last written by a thread that ends without closing it: the host's
        // next read throws IOException, as on a dropped link.
        Thread writer = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(0);
            } catch (IOException ignored) {
            }
        });
        writer.start();
        writer.join();
        long end = System.currentTimeMillis() + 10000;
        while (t10.getPrinterBTState() != PrinterBTState.Disconnected && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(PrinterBTState.Disconnected, t10.getPrinterBTState());
    }
}
