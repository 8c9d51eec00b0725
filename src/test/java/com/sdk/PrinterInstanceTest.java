package com.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brabevia.kmlib.renvivelSync.PrinterConstants.LableFontSize;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.PAlign;
import com.brabevia.kmlib.renvivelSync.PrinterConstants.PRotate;
import com.prilania.printer.RenviVelT20;
import com.sdk.exception.ReadException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HostClock;
import standin.PrinterStandIn;
import standin.T10PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * com.sdk.PrinterInstance over Bluetooth and WiFi against printer stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterInstanceTest {
    PrinterStandIn printer;
    final List<String> reports = new CopyOnWriteArrayList<>();
    Handler callback;

    @Before
    public void setUp() {
        // While connected, PrinterInstance's receive thread logs in a loop when no callback handler is set.
        ShadowLog.setCaptureLogsEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HostClock.start();
        HandlerThread thread = new HandlerThread("callback");
        thread.start();
        // The receive thread hands the printer's reports to this handler.
        callback = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reports.add(msg.what + " " + PrinterInstance.T20PrinterSate.values()[msg.arg1].name());
            }
        };
    }

    @After
    public void tearDown() {
        if (PrinterInstance.mPrinter != null)
            PrinterInstance.mPrinter.closeConnection();
        // Until the receive thread sees the close, with a handler it reads instead of logging.
        PrinterInstance.receiveCallHandler = callback;
        if (printer != null)
            printer.stop();
        HostClock.stop();
        ShadowBluetoothDevice.reset();
    }

    static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** 48 x 30 mm: a frame and a bar. */
    static Bitmap label() {
        Bitmap bmp = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        Canvas canvas = new Canvas(bmp);
        canvas.drawRect(10, 10, 374, 230, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(40, 100, 200, 140, paint);
        return bmp;
    }

    /** 16 x 2: the first 8 dots of row 0 and the last dot of row 1 black. */
    public static Bitmap logo() {
        Bitmap logo = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++)
            logo.setPixel(x, 0, Color.BLACK);
        logo.setPixel(15, 1, Color.BLACK);
        return logo;
    }

    static void assertLabel(PrinterStandIn.Page page) {
        System.out.println(page.render(8));
        assertEquals(48, page.widthBytes);
        assertTrue(page.isBlack(100, 120) && page.isBlack(10, 50) && page.isBlack(373, 200));
        assertFalse(page.isBlack(300, 120) || page.isBlack(100, 60));
    }

    boolean await(String report, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!reports.contains(report) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return reports.contains(report);
    }

    /** Opens the instance over WiFi to a T20 stand-in that listens on this machine. */
    PrinterInstance openOverWiFi(ServerSocket server) throws Exception {
        PrinterInstance instance = PrinterInstance.getPrinterInstance(server.getInetAddress().getHostAddress(), server.getLocalPort(), null);
        Thread accept = new Thread(() -> {
            try {
                Socket s = server.accept();
                printer = new T20PrinterStandIn(s.getInputStream(), s.getOutputStream()).start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        accept.start();
        assertTrue(instance.openConnection());
        accept.join(5000);
        return instance;
    }

    String sentUntil(String end) throws InterruptedException {
        String sent = "";
        for (long stop = System.currentTimeMillis() + 5000; !sent.endsWith(end) && System.currentTimeMillis() < stop; Thread.sleep(20))
            sent = new String(printer.received(), StandardCharsets.ISO_8859_1);
        return sent;
    }

    @Test
    public void printsAT20LabelOverBluetoothAndHandsOnItsStatus() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "T20-0001");
        T20PrinterStandIn t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(device)).start();
        printer = t20;
        PrinterInstance instance = PrinterInstance.getPrinterInstance(device, null, 0, callback);
        assertTrue(instance.openConnection());
        assertTrue(instance.getPrintState());
        assertTrue(instance.printT20Label(label(), 48, 30, 1, 1));
        assertTrue(t20.log + " " + t20.received().length, t20.waitForPages(1, 5000));
        System.out.println(t20.log);
        assertLabel(t20.pages.get(0));
        // Each row is its 16 n command and n bytes, with no 00 after it.
        assertEquals(0, t20.pads);

        // The status query of RenviVelT20 goes through the instance; the receive thread turns the
        // printer's 1E 02 answer into a report for the callback.
        t20.status = 0x01;
        RenviVelT20.getPrinterStatus(1);
        assertTrue(reports.toString(), await("2 NoPaper", 5000));
        t20.status = 0x00;
        RenviVelT20.getPrinterStatus(1);
        assertTrue(reports.toString(), await("2 IsOK", 5000));
        System.out.println(reports);
    }

    @Test
    public void renviVelT20PrintsThroughTheInstance() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "T20-0001");
        T20PrinterStandIn t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(device)).start();
        printer = t20;
        assertTrue(PrinterInstance.getPrinterInstance(device, null, 0, callback).openConnection());
        RenviVelT20.printT20Label(label(), 48, 30, 1, 1);
        assertTrue(t20.waitForPages(1, 5000));
        assertLabel(t20.pages.get(0));
        // The debug image is the label as sent.
        assertEquals(Color.BLACK, RenviVelT20.bmpDebug.getPixel(100, 120) | 0xFF000000);
    }

    @Test
    public void aT10NamedDeviceGetsT10PagePackets() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:66", "T10-0002");
        T10PrinterStandIn t10 = new T10PrinterStandIn(PrinterStandIn.socketOf(device), "T10-0002").start();
        printer = t10;
        // As LPAPI.openPrinter opens it: no callback handler, so the replies stay for the job.
        PrinterInstance instance = PrinterInstance.getPrinterInstance(device, null, 0, null);
        assertTrue(instance.openConnection());
        assertTrue(instance.printBitmap(label(), null));
        assertTrue(t10.waitForPages(1, 5000));
        System.out.println(t10.log);
        assertEquals(0, t10.badPackets);
        assertLabel(t10.pages.get(0));
    }

    @Test
    public void readsTheLabelLengthsAsUnsignedBytes() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "T20-0001");
        printer = new T20PrinterStandIn(PrinterStandIn.socketOf(device)).start();
        // No callback handler, so the reply stays for the query.
        PrinterInstance instance = PrinterInstance.getPrinterInstance(device, null, 0, null);
        assertTrue(instance.openConnection());
        shadowOf(PrinterStandIn.socketOf(device)).getInputStreamFeeder().write(new byte[]{(byte) 0xC8, 0, 0x2C, 1});
        assertArrayEquals(new int[]{200, 300}, instance.queryLen());
    }

    @Test
    public void closingTheConnectionEndsTheReceiveThread() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:55", "T20-0001");
        printer = new T20PrinterStandIn(PrinterStandIn.socketOf(device)).start();
        PrinterInstance instance = PrinterInstance.getPrinterInstance(device, null, 0, callback);
        assertTrue(instance.openConnection());
        Thread reader = PrinterInstance.thread;
        instance.closeConnection();
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void queriesOnAPortThatWasNeverOpenedAreReadFailures() {
        // Reads give -1: that is no answer (-1), not paper out (-2), and no printer info text.
        PrinterInstance instance = PrinterInstance.getPrinterInstance("127.0.0.1", 9, null);
        assertEquals(-1, instance.getCurrentStatus());
        assertNull(instance.findPrinterInfo(65));
    }

    @Test
    public void setsTheTsplPageSizeForPaperType1() throws Exception {
        String host = System.getProperty("printer.wifi.host", "127.0.0.1");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            PrinterInstance instance = PrinterInstance.getPrinterInstance(host, server.getLocalPort(), null);
            assertTrue(instance.openConnection());
            try (Socket s = server.accept()) {
                instance.pageSetupTSPL(1, 384, 240);
                s.setSoTimeout(5000);
                byte[] sent = new byte[18];
                new DataInputStream(s.getInputStream()).readFully(sent);
                assertEquals("SIZE 48 mm,30 mm\r\n", new String(sent, StandardCharsets.US_ASCII));
            }
        }
    }

    @Test(expected = ReadException.class)
    public void aTsplStatusQueryThatGetsNoAnswerIsAReadFailure() throws Exception {
        // A printer that stays silent: every read gives 0, which is no answer, not status 0 (normal).
        String host = System.getProperty("printer.wifi.host", "127.0.0.1");
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            PrinterInstance instance = PrinterInstance.getPrinterInstance(host, silent.getLocalPort(), null);
            assertTrue(instance.openConnection());
            instance.getPrinterStatusTSPL();
        }
    }

    @Test
    public void drawsReverseTextAndACentredImageInsideTheirAreas() throws Exception {
        String host = System.getProperty("printer.wifi.host", "127.0.0.1");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            PrinterInstance instance = openOverWiFi(server);
            instance.drawBorder(2, 0, 0, 383, 239);
            // Two lines of 24-dot text: the second 24 + 3 below the first, and the area inside the border inverted once.
            instance.drawText(100, 50, 220, 150, PAlign.START, PAlign.START, "ABCDEFGHIJKLMNOPQRST", LableFontSize.Size_24, 0, 1, 0, 0, PRotate.Rotate_0);
            // 40 x 20 centred in 100..300 x 50..150 starts at 180, 90, sent less 12 and 32.
            instance.drawGraphic(100, 50, 300, 150, PAlign.CENTER, PAlign.CENTER, 40, 20, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
            instance.print(PRotate.Rotate_0, 1);
            String sent = sentUntil("FORM\r\nPRINT\r\n");
            assertTrue(sent, sent.contains(" 100 50 ABCDEFGHIJ\r\n") && sent.contains(" 100 77 KLMNOPQRST\r\n"));
            assertEquals(sent, sent.indexOf("INVERSE-LINE"), sent.lastIndexOf("INVERSE-LINE"));
            assertTrue(sent, sent.contains("INVERSE-LINE 100 52 218 52 98\r\n"));
            assertTrue(sent, sent.contains("5 20 168 58 "));
        }
    }

    @Test
    public void printBitmapSendsItsCountAndFailsOnceClosed() throws Exception {
        String host = System.getProperty("printer.wifi.host", "127.0.0.1");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            PrinterInstance instance = openOverWiFi(server);
            assertTrue(instance.printBitmap(label(), 48, 30, 2, 1, null));
            assertTrue(printer.log.toString(), printer.waitForPages(1, 5000));
            assertTrue(printer.log.toString(), printer.log.toString().contains("bytes, 2 copies"));
            instance.closeConnection();
            assertFalse(instance.printBitmap(label(), 48, 30, 1, 1, null));
        }
    }

    @Test
    public void downloadsABitmapWithItsRows() throws Exception {
        String host = System.getProperty("printer.wifi.host", "127.0.0.1");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            PrinterInstance instance = openOverWiFi(server);
            instance.downloadBitmap2PrinterTSPL(false, logo(), "LOGO.BMP", RuntimeEnvironment.getApplication());
            // After the header, the 4 bytes that its size counts: 2 rows of 2 bytes, a set bit for a black dot.
            String sent = sentUntil("\r\n");
            assertTrue(sent, sent.startsWith("DOWNLOAD \"LOGO.BMP") && sent.endsWith("4\u00FF\u0000\u0000\u0001\r\n"));
        }
    }

    @Test
    public void printsOverWiFiToThisMachine() throws Exception {
        // The printer's address is a setting; the stand-in listens there.
        String host = System.getProperty("printer.wifi.host", "127.0.0.1");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            PrinterInstance instance = openOverWiFi(server);
            assertTrue(instance.printT20Label(label(), 48, 30, 1, 1));
            assertTrue(printer.waitForPages(1, 5000));
            System.out.println(printer.log);
            assertLabel(printer.pages.get(0));
        }
    }
}
