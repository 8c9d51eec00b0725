/*
 * Drives LPAPI end to end. A 48 x 30 mm label is drawn through the API and committed to T20 and
 * T10 printer objects reached over a bonded Robolectric device, and the pages they receive are
 * probed for dots at known positions. Other tests draw with no printer and read back the page
 * bitmaps, check that transparent pixels stay blank when a bitmap is thresholded, and check that a
 * WebView gets the API as a JavaScript interface. Print progress and state changes reach the test
 * only through the callback, which appends them as strings to a list that await polls.
 */
package com.prilania.lpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.prilania.printer.IKMPrinter;
import com.prilania.printer.IKMPrinter2;
import com.prilania.printer.PrinterAddress;
import com.prilania.printer.PrinterParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HostClock;
import standin.PrinterStandIn;
import standin.T10PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * LPAPI jobs: a label drawn and printed on printer stand-ins, offline pages, the JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class LPAPITest {
    /**
     * Written from whatever thread LPAPI calls back on and polled from the test thread, so a list
     * that is safe for concurrent reads and writes is used.
     */
    final List<String> progress = new CopyOnWriteArrayList<>();
    LPAPI api;
    PrinterStandIn printer;

    /**
     * Only print progress and state changes are recorded, as 'state param' strings such as
     * 'Success 1' or 'StartCopy 1' that the tests wait for; the other events are ignored.
     */
    final LPAPI.Callback callback = new LPAPI.Callback() {
        public void onPrintProgress(PrinterAddress addr, Bitmap bmp, IKMPrinter.PrintProgress state, Object param1) { progress.add(state + " " + param1); }
        public void onPrinterDiscovery(PrinterAddress addr, IKMPrinter.PrinterInfo info) { }
        public void onProgressInfo(IKMPrinter.ProgressInfo state, Object param1) { }
        public void onStateChange(PrinterAddress addr, IKMPrinter.PrinterState state) { progress.add("state " + state); }
        public void onDeviceDiscovery(IKMPrinter2.GeneralProgress p, Object device) { }
        public void onBondProgress(PrinterAddress addr, IKMPrinter2.GeneralProgress p) { }
        public void onPrinterParamChanged(PrinterAddress addr, PrinterParam oldParam, PrinterParam newParam) { }
        public void onSetParamProgress(PrinterAddress addr, IKMPrinter2.GeneralProgress p) { }
    };

    @Before
    public void setUp() {
        // The adapter is enabled and the connect permission granted before any test opens a
        // printer by name.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HostClock.start();
    }

    @After
    public void tearDown() {
        // The API and the printer are shut down only if the test created them; the offline tests
        // leave printer null.
        if (api != null)
            api.quit();
        if (printer != null)
            printer.stop();
        HostClock.stop();
        // Robolectric keeps shadow device state static, so it is reset to stop one test's bonded
        // device from leaking into the next.
        ShadowBluetoothDevice.reset();
    }

    static BluetoothDevice bond(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Replaces the whole bonded set with this one device, so each test sees only its own
        // printer.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        return device;
    }

    /**
     * An all-black 40 x 40 bitmap, so any pixel inside it prints as a dot.
     */
    static Bitmap logo() {
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        return bmp;
    }

    /** A 48 x 30 mm label with every kind of item; sizes in mm. */
    static void drawLabel(LPAPI api) {
        assertTrue(api.startJob(48, 30, 0));
        assertTrue(api.drawText("T20 label 01", 2, 1, 44, 5, 4, 0));
        assertTrue(api.draw1DBarcode("6901234567892", LPAPI.BarcodeType.AUTO, 2, 7, 30, 8, 3));
        assertTrue(api.draw2DQRCode("https://example.com/p/1", 34, 7, 12));
        assertTrue(api.draw2DPdf417("PDF417 0001", 2, 20, 30, 8));
        // The frame starts at 0.5 mm, and 0.5 x 203 / 25.4 is about 4 dots, which is why the pages
        // are probed for black near x 4.
        assertTrue(api.drawRectangle(0.5, 0.5, 47, 29, 0.3));
        assertTrue(api.drawLine(2, 18, 46, 18, 0.3));
        // The logo spans 40 to 45 mm, about dots 320 to 360 at 203 dpi, so dot 340 on row 200
        // (about 25 mm) falls inside it.
        assertTrue(api.drawBitmap(logo(), 40, 22, 5, 5));
    }

    static boolean ink(int pixel) {
        // A pixel counts as ink when it is not fully transparent and its red channel is below
        // half, so a transparent black pixel is blank.
        return Color.alpha(pixel) > 0 && Color.red(pixel) < 128;
    }

    /**
     * Scans x0..x1 inclusive on one row, so a line a dot or two off its expected place still
     * passes.
     */
    static boolean blackIn(PrinterStandIn.Page page, int x0, int x1, int y) {
        for (int x = x0; x <= x1; x++)
            if (page.isBlack(x, y))
                return true;
        return false;
    }

    /**
     * Polls every 20 ms until the list holds exactly this entry or time runs out; the list is
     * never cleared, so an entry from earlier in the same test also counts.
     */
    boolean await(String what, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (progress.contains(what))
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void printsALabelOnAT20Printer() throws Exception {
        // The printer object is started on the socket of a device bonded as T20-0001 before the
        // API opens that name.
        T20PrinterStandIn t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:55", "T20-0001"))).start();
        printer = t20;
        api = LPAPI.Factory.createInstance(callback);
        // The open is asserted before drawing, so a failed connection stops the test here rather
        // than at commit.
        assertTrue(api.openPrinterSync("T20-0001"));
        drawLabel(api);
        assertTrue(api.commitJob());
        // 'Success 1' is the Success progress state with param 1; the printer's log is added to
        // the message for a timeout.
        assertTrue(progress + " " + t20.log, await("Success 1", 15000));
        // The printer's page list gets its own wait rather than being assumed full when the
        // callback arrives.
        assertTrue(t20.waitForPages(1, 2000));
        PrinterStandIn.Page page = t20.pages.get(0);
        System.out.println(t20.log);
        System.out.println(page.render(4));
        assertEquals(47, page.widthBytes); // 48 mm at 203 dpi: 383 dots, whole bytes
        // 30 mm is about 239 dots, so more than 230 rows means close to the whole label height
        // arrived.
        assertTrue(page.height() > 230);
        // The frame's left edge and the logo's middle.
        assertTrue(blackIn(page, 3, 7, 120) && page.isBlack(340, 200));
        assertTrue(progress.stream().anyMatch(p -> p.startsWith("Connected ")));
        assertTrue(progress.contains("StartCopy 1"));
    }

    @Test
    public void aT10PrinterGetsT10PagePackets() throws Exception {
        T10PrinterStandIn t10 = new T10PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:66", "T10-0002")), "T10-0002").start();
        printer = t10;
        api = LPAPI.Factory.createInstance(callback);
        assertTrue(api.openPrinterSync("T10-0002"));
        drawLabel(api);
        assertTrue(api.commitJob());
        assertTrue(progress.toString(), await("Success 1", 15000));
        assertTrue(t10.waitForPages(1, 2000));
        PrinterStandIn.Page page = t10.pages.get(0);
        System.out.println(t10.log);
        System.out.println(page.render(4));
        // The T10 printer must have counted no bad packets.
        assertEquals(0, t10.badPackets);
        // The T10 page is 48 bytes wide against 47 for the T20, so the two packagings round the
        // 383-dot width differently: 383 / 8 is 47.9.
        assertEquals(48, page.widthBytes);
        assertTrue(blackIn(page, 3, 7, 120) && page.isBlack(340, 200));
    }

    @Test
    public void drawsPagesOffline() {
        // Created with no callback and no printer: endJob renders the pages locally and
        // getJobPages hands them back as bitmaps.
        api = LPAPI.Factory.createInstance();
        drawLabel(api);
        api.endJob();
        List<Bitmap> pages = api.getJobPages();
        assertEquals(1, pages.size());
        Bitmap page = pages.get(0);
        assertEquals(383, page.getWidth()); // 48 mm at 203 dpi, cut to whole dots
        // 30 mm at 203 dpi is 239.8 dots, also cut down to 239.
        assertEquals(239, page.getHeight());
        assertTrue(ink(page.getPixel(340, 200)));     // the logo
        assertTrue(ink(page.getPixel(4, 120)));       // the frame
        assertFalse(ink(page.getPixel(240, 60)));     // between the barcode and the QR code
    }

    @Test
    public void drawsTransparentAreasOfAGreyBitmapAsBlank() {
        // Transparent, with a black square in its middle; 80 dots are about 10 mm.
        Bitmap bmp = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        // The default Paint fills opaque black, so only the square from 24 to 56 has ink and the
        // rest of the bitmap stays transparent.
        new Canvas(bmp).drawRect(24, 24, 56, 56, new Paint());
        api = LPAPI.Factory.createInstance();
        assertTrue(api.startJob(48, 30, 0));
        assertTrue(api.drawBitmapWithThreshold(bmp, 2, 2, 10, 10, 256));
        api.endJob();
        Bitmap page = api.getJobPages().get(0);
        // Placed at 2 mm (about 16 dots) and drawn 10 mm (about 80 dots) wide, nearly 1:1, the
        // square covers page dots 40 to 72, so dot 56 is inside it while dot 24 maps to bitmap dot
        // 8 in the transparent corner.
        assertTrue(ink(page.getPixel(56, 56)));       // the square
        assertFalse(ink(page.getPixel(24, 24)));      // the transparent corner
    }

    @Test
    public void aWebViewGetsTheJavascriptInterface() throws Exception {
        WebView webView = new WebView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // Given a WebView, the factory enables JavaScript on it and registers the API object
        // itself under the name DzLPAPI.
        api = LPAPI.Factory.createInstance(webView, callback);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Object bridged = shadowOf(webView).getJavascriptInterface("DzLPAPI");
        assertSame(api, bridged);
        // What page script calls: the @JavascriptInterface methods, in their JS form.
        Method startJob = bridged.getClass().getMethod("startJob", double.class, double.class, int.class);
        assertNotNull(startJob.getAnnotation(JavascriptInterface.class));
        assertEquals(true, startJob.invoke(bridged, 40.0, 20.0, 0));
        assertEquals(true, bridged.getClass().getMethod("drawText", String.class, double.class, double.class, double.class, double.class, double.class, int.class)
                .invoke(bridged, "JS", 1.0, 1.0, 30.0, 5.0, 4.0, 0));
        bridged.getClass().getMethod("endJob").invoke(bridged);
        assertEquals(1, api.getJobPages().size());
        // No printer was opened, so isPrinterOpened is false even though a job was drawn.
        assertFalse((Boolean) bridged.getClass().getMethod("isPrinterOpened").invoke(bridged));
        assertNotNull(bridged.getClass().getMethod("getAllPrinters").getAnnotation(JavascriptInterface.class));
    }
}
