/*
 * Runs the kmwifi PrintSDK singleton end to end: open binds a server socket, starts a printer
 * object on the first accepted connection, and opens the SDK against that port. Each callback
 * becomes a string in events, such as conn Connected or print Success, and await polls for one
 * while running the main looper. Each test draws the same label, commits it and checks the
 * received pages. tearDown closes the printer and waits for the disconnect before stopping the
 * socket side and HostClock.
 */
package com.brabevia.kmlib.kmwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmwifi.iprint.IProtocol;
import com.brabevia.kmlib.renvivel.KMSimpleCallback;
import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HostClock;
import standin.PrinterStandIn;
import standin.T10PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * kmwifi.PrintSDK over WiFi to printer stand-ins listening on this machine (setting
 * printer.wifi.host, default 127.0.0.1), and over Robolectric's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintSDKTest {
    /**
     * Read from a system property, so the tests can bind another local interface.
     */
    final String host = System.getProperty("printer.wifi.host", "127.0.0.1");
    /**
     * Copy-on-write, so callback appends and the await loop's contains calls can run on different
     * threads.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by the accept thread once a connection arrives, hence volatile.
     */
    volatile PrinterStandIn printer;
    ServerSocket server;

    /**
     * Each callback records its enum name with a prefix and ignores its other arguments.
     */
    final KMSimpleCallback callback = new KMSimpleCallback() {
        public void onPrintProgress(PrinterDevice pdev, Bitmap bmp, PrintProgress pp, Object cbk) { events.add("print " + pp.name()); }
        public void onConnStateChange(PrinterDevice pdev, PrinterConnStatus cs, Object cbk) { events.add("conn " + cs.name()); }
        public void onPrinterStateChange(PrinterDevice pdev, PrinterStatus ps, Object cbk) { events.add("state " + ps.name()); }
    };

    @After
    public void tearDown() throws Exception {
        // The disconnect event is awaited before the printer and socket are stopped.
        PrintSDK.getInstance().closePrinter();
        await("conn Disconnected");
        if (printer != null)
            printer.stop();
        if (server != null)
            server.close();
        HostClock.stop();
    }

    /** Starts the SDK against a stand-in made by t10 (true) or T20 (false) on a local port. */
    PrintSDK open(boolean t10) throws Exception {
        HostClock.start();
        // Port 0 picks a free port, and the backlog is 1 because one connection is expected.
        server = new ServerSocket(0, 1, InetAddress.getByName(host));
        // Accepts on its own thread, so the accept does not block the SDK's connect below; an
        // exception is swallowed and leaves printer null.
        new Thread(() -> {
            try {
                Socket s = server.accept();
                printer = t10 ? new T10PrinterStandIn(s.getInputStream(), s.getOutputStream(), "T10-WIFI").start()
                        : new T20PrinterStandIn(s.getInputStream(), s.getOutputStream()).start();
            } catch (Exception ignored) {
            }
        }).start();
        PrintSDK sdk = PrintSDK.getInstance();
        // Connects to the bound host and port, with the protocol chosen by t10.
        sdk.initPrinter(RuntimeEnvironment.getApplication(), host, server.getLocalPort(),
                t10 ? IProtocol.ProtocolType.T10 : IProtocol.ProtocolType.T20, IProtocol.ConnectType.WIFI);
        sdk.setMessageHandler(callback);
        sdk.openPrinter();
        // Fails with the event list if Connected does not arrive within 10 s.
        assertTrue(events.toString(), await("conn Connected"));
        return sdk;
    }

    /** A 48 x 30 mm label: text, a Code 128 barcode, a QR code and a line. */
    static void draw(PrintSDK sdk) {
        // At 8 dots per mm, 48 x 30 gives 384 x 240 dots, so y 26 is row 208 and the QR's x 32 is
        // dot 256.
        sdk.startJob(48, 30, 0);
        sdk.drawText("KM 48x30", 2, 1, 40, 6, 4, 1);
        sdk.draw1DBarCode("12345678", BarcodeFormat.CODE_128, 2, 8, 28, 12, 3);
        sdk.draw2DQRCode("https://example.org/label", 32, 8, 14, 14);
        sdk.drawLine(0, 26, 48, 0, 8);
    }

    boolean await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper each round, so callbacks posted to it run.
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Returns false after 10 s instead of failing, so the caller can assert with the event
        // list as the message.
        return events.contains(event);
    }

    static void assertLabel(PrinterStandIn.Page page) {
        System.out.println(page.render(6));
        // 240 rows is 30 mm at 8 dots per mm.
        assertEquals(240, page.height());
        // The line's band across rows 208..215, the QR's corner finder and blank paper beside it.
        assertTrue(page.isBlack(10, 210) && page.isBlack(370, 212));
        // (266, 72) is 33.25 mm by 9 mm, inside the QR drawn from (32, 8).
        assertTrue(page.isBlack(266, 72));
        // (250, 60) is just left of the QR, at 31.25 mm, and (10, 230) is below the line, at 28.75
        // mm.
        assertFalse(page.isBlack(250, 60) || page.isBlack(10, 230));
    }

    @Test
    public void printsALabelToAT20OverWiFi() throws Exception {
        PrintSDK sdk = open(false);
        Bundle param = new Bundle();
        // Density 12 and 2 copies; the second page is checked like the first.
        param.putInt("PRINT_DENSITY", 12);
        param.putInt("PRINT_COPIES", 2);
        sdk.setPrintParam(param);
        draw(sdk);
        sdk.commitJob();
        assertTrue(events.toString(), await("print Success"));
        assertTrue(printer.waitForPages(2, 5000));
        System.out.println(printer.log);
        // The log records the received bytes in hex, and this exact sequence must appear in it.
        assertTrue(printer.log.contains("1D 28 4B 00 03 48 48 0C"));
        assertEquals(48, printer.pages.get(0).widthBytes);
        assertLabel(printer.pages.get(1));
    }

    @Test
    public void printsALabelToAT10OverWiFiAndRefusesWhenItReportsAFault() throws Exception {
        PrintSDK sdk = open(true);
        draw(sdk);
        sdk.commitJob();
        assertTrue(events.toString(), await("print Success"));
        assertTrue(printer.waitForPages(1, 5000));
        T10PrinterStandIn t10 = (T10PrinterStandIn) printer;
        System.out.println(t10.log);
        assertEquals(0, t10.badPackets);
        assertEquals(48, t10.pages.get(0).widthBytes);
        assertLabel(t10.pages.get(0));

        // Status 0x70 answered with a fault: the page is not sent.
        t10.status = 1;
        draw(sdk);
        sdk.commitJob();
        assertTrue(events.toString(), await("print Failed"));
        assertEquals(1, t10.pages.size());
    }

    @Test
    public void printsALabelToAT20OverBluetooth() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The printer object is started on the device's socket before the SDK is opened with that
        // device's address.
        printer = new T20PrinterStandIn(PrinterStandIn.socketOf(device)).start();
        HostClock.start();
        PrintSDK sdk = PrintSDK.getInstance();
        sdk.initPrinter(RuntimeEnvironment.getApplication(), device.getAddress(), 0, IProtocol.ProtocolType.T20,
                IProtocol.ConnectType.BLUETOOTH);
        sdk.setMessageHandler(callback);
        sdk.openPrinter();
        assertTrue(events.toString(), await("conn Connected"));
        draw(sdk);
        sdk.commitJob();
        assertTrue(events.toString(), await("print Success"));
        assertTrue(printer.waitForPages(1, 5000));
        assertLabel(printer.pages.get(0));
    }
}
