/*
 * Tests drive KMAPI end to end over Robolectric's Bluetooth. setUp grants BLUETOOTH_CONNECT,
 * registers one bonded device named T20-0001, starts T20PrinterStandIn on that device's socket and
 * then HostClock, and builds a KMAPI bound to an activity and a callback that records each
 * progress, connection and state event as text in events. Each test opens the printer and sends a
 * drawn job, a bitmap, an XML template or script calls. It then waits for "print Success" and
 * checks dots on the first page t20 captured. tearDown quits KMAPI before stopping t20 and the
 * clock.
 */
package com.brabevia.kmlib.kmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.renvivel.KMSimpleCallback;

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
import standin.T20PrinterStandIn;

/**
 * KMAPI: a label drawn and printed on a T20 stand-in over Robolectric's Bluetooth, and a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class KMAPITest {
    /**
     * Copy-on-write lets await call contains while a callback appends from another thread, without
     * a ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Activity activity;
    KMAPI api;
    T20PrinterStandIn t20;

    /**
     * Each event is a prefix plus a name, for example "print Success", "conn Connected", or "state
     * " plus the PrinterStatus text; await matches these strings exactly.
     */
    final KMSimpleCallback callback = new KMSimpleCallback() {
        public void onPrintProgress(PrinterDevice pdev, Bitmap bmp, PrintProgress pp, Object cbk) { events.add("print " + pp.name()); }
        public void onConnStateChange(PrinterDevice pdev, PrinterConnStatus cs, Object cbk) { events.add("conn " + cs.name()); }
        public void onPrinterStateChange(PrinterDevice pdev, PrinterStatus ps, Object cbk) { events.add("state " + ps); }
    };

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("T20-0001");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded set holds only this device, so openPrinter() without a name in the bitmap
        // test has nothing else to pick.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        // socketOf(device) ties t20 to the address the adapter reports, so a connection KMAPI
        // opens to T20-0001 reaches it; progressReplies is set before start().
        t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(device));
        t20.progressReplies = true;
        t20.start();
        HostClock.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        api = KMAPI.Factory.createInstance(activity, callback);
    }

    @After
    public void tearDown() {
        // KMAPI quits first, then t20 and the clock stop; resetting ShadowBluetoothDevice clears
        // device shadow state so the next test starts afresh.
        api.quit();
        t20.stop();
        HostClock.stop();
        ShadowBluetoothDevice.reset();
    }

    /**
     * Polls for up to 15 s. Each pass idles the main looper so posted callbacks run, then sleeps
     * 10 ms. On timeout it returns false, and the calling assert prints the events seen so far.
     */
    boolean await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events.contains(event);
    }

    /**
     * Drawn at 5 x 5 mm at (40, 22), this all-black square covers about dots 319..359 across and
     * 175..215 down.
     */
    static Bitmap logo() {
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        return bmp;
    }

    @Test
    public void printsADrawnLabelOnAT20() throws Exception {
        // Connecting is asynchronous here, so success is confirmed only by the "conn Connected"
        // event awaited next.
        assertTrue(api.openPrinter("T20-0001"));
        assertTrue(events.toString(), await("conn Connected"));
        // Sizes and positions are in mm: the label is 48 x 30, and the text box starts at (2, 1)
        // and is 44 wide and 5 high.
        assertTrue(api.startJob(48, 30, 0));
        assertTrue(api.drawText("KM 48x30", 2, 1, 44, 5, 4, 0));
        assertTrue(api.draw1DBarcode("12345678", KMAPI.BarcodeType.CODE128, 2, 7, 30, 8, 3));
        assertTrue(api.draw2DQRCode("https://example.org/1", 34, 7, 12));
        assertTrue(api.drawRectangle(0.5, 0.5, 47, 29, 0.3));
        assertTrue(api.drawLine(2, 19, 46, 19, 0.5));
        assertTrue(api.drawBitmap(logo(), 40, 22, 5, 5));
        assertTrue(api.commitJob());
        assertTrue(events + " " + t20.log, await("print Success"));
        // Waiting for a parsed page matters because "print Success" alone does not show that t20
        // has read the whole page.
        assertTrue(t20.waitForPages(1, 5000));
        PrinterStandIn.Page page = t20.pages.get(0);
        System.out.println(t20.log);
        System.out.println(page.render(6));
        // 48 x 30 mm at 203 dpi: 383 x 239 dots, sent in whole bytes.
        assertEquals(47, page.widthBytes);
        // The frame's left edge, the line, the filled logo and the blank inside of the frame.
        assertTrue(page.isBlack(3, 120) || page.isBlack(4, 120) || page.isBlack(5, 120));
        // (100, 152) lies on the line at 19 mm, since 19 x 203 / 25.4 ≈ 151.9 dots; (340, 200) is
        // inside the logo.
        assertTrue(page.isBlack(100, 152) && page.isBlack(340, 200));
        // (300, 170) is about 37.5 mm across and 21.3 mm down: below the line and the QR code,
        // left of the logo, inside the frame.
        assertFalse(page.isBlack(300, 170));
    }

    @Test
    public void printsABitmapOnTheDefaultPrinter() throws Exception {
        // No name: the bonded printer the helper's supported-printer list picks.
        assertTrue(api.openPrinter());
        assertTrue(events.toString(), await("conn Connected"));
        // A black block covers x 0..99 and y 20..39; the final check samples inside it, to its
        // right at x 150 and above it at y 10.
        Bitmap bmp = Bitmap.createBitmap(384, 80, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int y = 20; y < 40; y++)
            for (int x = 0; x < 100; x++)
                bmp.setPixel(x, y, Color.BLACK);
        assertTrue(api.printBitmap(bmp, null));
        assertTrue(events + " " + t20.log, await("print Success"));
        assertTrue(t20.waitForPages(1, 5000));
        PrinterStandIn.Page page = t20.pages.get(0);
        assertTrue(page.isBlack(50, 30) && !page.isBlack(150, 30) && !page.isBlack(50, 10));

    }

    @Test
    public void printsATemplateFromXml() throws Exception {
        // The synchronous open returns only after connecting, so no "conn Connected" wait is
        // needed before printXML.
        assertTrue(api.openPrinterSync("T20-0001"));
        // Label type 1001 of the plug-in's assets, its fields filled from the XML.
        api.printXML("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data><Print><PrintType>1001</PrintType>"
                + "<Code>QD-000123</Code><Text1>电源线</Text1><Text2>QD-000123</Text2></Print></Data>");
        assertTrue(events + " " + t20.log, await("print Success"));
        assertTrue(t20.waitForPages(1, 5000));
        PrinterStandIn.Page page = t20.pages.get(0);
        System.out.println(t20.log);
        System.out.println(page.render(6));
        // The QR code of the code field at the left, the frame at the right.
        assertTrue(page.blackDots() > 1000 && page.isBlack(36, 48) && page.isBlack(372, 120));
    }

    @Test
    public void theWebViewFormExposesTheCallsToScripts() throws Exception {
        WebView web = new WebView(activity);
        // The setUp instance is quit before it is replaced, and tearDown then quits the
        // WebView-bound one.
        api.quit();
        api = KMAPI.Factory.createInstance(web, callback);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // What a page's script reaches as window.EmjAPI, called the way the bridge calls it.
        Object js = shadowOf(web).getJavascriptInterface("EmjAPI");
        assertTrue(js == api);
        // getAllPrinters returns the printer names as one string, here just the single bonded
        // device.
        assertEquals("T20-0001", call(js, "getAllPrinters"));
        assertEquals(true, call(js, "openPrinterSync", "T20-0001"));
        // Boxed Double and Integer arguments go through reflection, and invoke unboxes them to the
        // parameter types.
        assertEquals(true, call(js, "startJob", 20.0, 10.0, 0));
        assertEquals(true, call(js, "fillRectangle", 1.0, 1.0, 8.0, 8.0));
        assertEquals(true, call(js, "commitJob"));
        assertTrue(events + " " + t20.log, await("print Success"));
        assertTrue(t20.waitForPages(1, 5000));
        PrinterStandIn.Page page = t20.pages.get(0);
        // With 1 mm ≈ 8 dots, (40, 40) lies inside the filled square starting at 1 mm, while x 120
        // (about 15 mm) is past it.
        assertTrue(page.isBlack(40, 40) && !page.isBlack(120, 40));
    }

    /** A method the bridge may call: public and marked @JavascriptInterface. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches on name and argument count, then requires @JavascriptInterface, so an
        // unannotated method counts as absent as it would for the bridge; the first match is
        // invoked.
        for (Method m : target.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class))
                return m.invoke(target, args);
        throw new NoSuchMethodException(name);
    }
}
