package com.brabevia.kmlib.renvivelSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.exception.ReadException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.T20PrinterStandIn;

/**
 * renvivelSync.PrinterInstance over its WiFi port to a T20 stand-in on this machine (setting
 * printer.wifi.host, default 127.0.0.1): the status query, TSPL settings and page, a CPCL page.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterInstanceTest {

    /** Opens the one instance over WiFi to a T20 stand-in on this machine, kept in printer[0]. */
    static PrinterInstance openOverWiFi(ServerSocket server, T20PrinterStandIn[] printer) throws Exception {
        Thread accept = new Thread(() -> {
            try {
                Socket s = server.accept();
                printer[0] = new T20PrinterStandIn(s.getInputStream(), s.getOutputStream()).start();
            } catch (Exception ignored) {
            }
        });
        accept.start();
        PrinterInstance instance = PrinterInstance.getWifiInstance(server.getInetAddress().getHostAddress(), server.getLocalPort(), null);
        assertTrue(instance.openConnection());
        accept.join(5000);
        return instance;
    }

    @Test
    public void queriesTheStatusAndSendsTsplAndCpclPagesOverWiFi() throws Exception {
        PrinterInstance.freeInstance(); // the one instance may still be an earlier job's Bluetooth printer
        String host = System.getProperty("printer.wifi.host", "127.0.0.1");
        T20PrinterStandIn[] printer = new T20PrinterStandIn[1];
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            PrinterInstance instance = openOverWiFi(server, printer);
            try {
                // 10 04 01 is answered 1E 02 status 00.
                assertEquals(PrinterStatus.IsOK, instance.syncGetT20PrinterState2(3000));
                printer[0].status = 0x01;
                assertEquals(PrinterStatus.fromT20((byte) 0x01), instance.syncGetT20PrinterState2(3000));

                instance.setPrinterTSPL(0, 1);
                instance.setPrinterTSPL(3, 4);
                instance.pageSetupTSPL(0, 384, 240);
                instance.drawTextTSPL(16, 16, false, 1, 1, PrinterConstants.PRotate.Rotate_0, "KM");
                instance.printTSPL(1, 1);
                String sent = "";
                for (long end = System.currentTimeMillis() + 5000; !sent.contains("PRINT 1,1\r\n") && System.currentTimeMillis() < end; Thread.sleep(20))
                    sent = new String(printer[0].received(), StandardCharsets.US_ASCII);
                System.out.println(sent);
                assertTrue(sent, sent.contains("DIRECTION 1\r\nSPEED 4\r\nSIZE 48 mm,30 mm\r\n"));
                assertTrue(sent, sent.contains("TEXT 16,16,") && sent.contains("\"KM\""));
                assertTrue(sent, sent.endsWith("PRINT 1,1\r\n"));

                // The same label as a CPCL page.
                instance.pageSetup(PrinterConstants.LablePaperType.Size_58mm, 384, 240);
                instance.drawBorder(2, 8, 8, 376, 232);
                instance.print(PrinterConstants.PRotate.Rotate_0, 1);
                for (long end = System.currentTimeMillis() + 5000; !sent.endsWith("FORM\r\nPRINT\r\n") && System.currentTimeMillis() < end; Thread.sleep(20))
                    sent = new String(printer[0].received(), StandardCharsets.US_ASCII);
                assertTrue(sent, sent.endsWith("! 0 200 200 240 1\r\nPW 384\r\nBOX 8 8 376 232 2\r\nPR 0\r\nFORM\r\nPRINT\r\n"));
            } finally {
                instance.closeConnection();
                if (printer[0] != null)
                    printer[0].stop();
            }
        }
    }

    @Test
    public void sendsReverseTextADownloadAndALabelCountOverWiFi() throws Exception {
        PrinterInstance.freeInstance();
        String host = System.getProperty("printer.wifi.host", "127.0.0.1");
        T20PrinterStandIn[] printer = new T20PrinterStandIn[1];
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            PrinterInstance instance = openOverWiFi(server, printer);
            try {
                instance.drawBorder(2, 0, 0, 383, 239);
                // Two lines of 24-dot text, 24 + 3 apart, and the area inside the border inverted once.
                instance.drawText(100, 50, 220, 150, PrinterConstants.PAlign.START, PrinterConstants.PAlign.START, "ABCDEFGHIJKLMNOPQRST",
                        PrinterConstants.LableFontSize.Size_24, 0, 1, 0, 0, PrinterConstants.PRotate.Rotate_0);
                // The 4 bytes that the header counts follow it: 2 rows of 2 bytes, a set bit for a black dot.
                instance.downloadBitmap2PrinterTSPL(false, com.sdk.PrinterInstanceTest.logo(), "LOGO.BMP", RuntimeEnvironment.getApplication());
                String sent = "";
                for (long end = System.currentTimeMillis() + 5000; !sent.endsWith("\u0001\r\n") && System.currentTimeMillis() < end; Thread.sleep(20))
                    sent = new String(printer[0].received(), StandardCharsets.ISO_8859_1);
                assertTrue(sent, sent.endsWith("DOWNLOAD \"LOGO.BMP\",4,\u00FF\u0000\u0000\u0001\r\n"));
                assertTrue(sent, sent.contains(" 100 50 ABCDEFGHIJ\r\n") && sent.contains(" 100 77 KLMNOPQRST\r\n"));
                assertEquals(sent, sent.indexOf("INVERSE-LINE"), sent.lastIndexOf("INVERSE-LINE"));
                assertTrue(sent, sent.contains("INVERSE-LINE 100 52 218 52 98\r\n"));

                Bitmap label = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
                label.eraseColor(Color.WHITE);
                label.setPixel(100, 100, Color.BLACK);
                assertTrue(instance.printBitmap(label, 48, 30, 2, 1, null));
                assertTrue(printer[0].log.toString(), printer[0].waitForPages(1, 5000));
                assertTrue(printer[0].log.toString(), printer[0].log.toString().contains("bytes, 2 copies"));
                instance.closeConnection();
                assertFalse(instance.printBitmap(label, 48, 30, 1, 1, null));
            } finally {
                instance.closeConnection();
                if (printer[0] != null)
                    printer[0].stop();
            }
        }
    }

    @Test
    public void setsTheTsplPageSizeForPaperType1() throws Exception {
        PrinterInstance.freeInstance();
        String host = System.getProperty("printer.wifi.host", "127.0.0.1");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            PrinterInstance instance = PrinterInstance.getWifiInstance(host, server.getLocalPort(), null);
            try {
                assertTrue(instance.openConnection());
                try (Socket s = server.accept()) {
                    instance.pageSetupTSPL(1, 384, 240);
                    s.setSoTimeout(5000);
                    byte[] sent = new byte[18];
                    new DataInputStream(s.getInputStream()).readFully(sent);
                    assertEquals("SIZE 48 mm,30 mm\r\n", new String(sent, StandardCharsets.US_ASCII));
                }
            } finally {
                instance.closeConnection();
            }
        }
    }

    @Test(expected = ReadException.class)
    public void aTsplStatusQueryThatGetsNoAnswerIsAReadFailure() throws Exception {
        PrinterInstance.freeInstance();
        // A printer that stays silent: every read gives 0, which is no answer, not status 0 (normal).
        String host = System.getProperty("printer.wifi.host", "127.0.0.1");
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            PrinterInstance instance = PrinterInstance.getWifiInstance(host, silent.getLocalPort(), null);
            try {
                assertTrue(instance.openConnection());
                instance.getPrinterStatusTSPL();
            } finally {
                instance.closeConnection();
            }
        }
    }

    @Test(timeout = 20000)
    public void answersQueriesOnAPortThatWasNeverOpened() throws Exception {
        PrinterInstance.freeInstance();
        PrinterInstance instance = PrinterInstance.getWifiInstance("127.0.0.1", 9, null); // reads give -1
        ExecutorService worker = Executors.newSingleThreadExecutor(); // a hung query does not stop the sandbox
        try {
            assertEquals("", worker.submit(instance::QueryVersion).get(10, TimeUnit.SECONDS));
            assertEquals(-1, instance.getCurrentStatus()); // a read failure, not paper out (-2)
            assertNull(instance.findPrinterInfo(65)); // no answer, no text
        } finally {
            worker.shutdownNow();
        }
    }

    @Test
    public void splitsTextWithMoreThanAHundredCharactersALine() {
        String text = new String(new char[150]).replace('\0', 'a');
        // A 1200-dot row of 16-dot characters holds 150 of them.
        assertEquals(text, LabelPrint.dealContent(text, 1200, 16, 100).get(0)[1]);
    }
}
