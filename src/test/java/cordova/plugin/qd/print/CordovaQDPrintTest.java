/*
 * Robolectric tests that run the plug-in's actions through CordovaHost against simulated Bluetooth
 * printers. Each test sends an action with a JSON argument array, presses dialog buttons by their
 * labels, then checks three things: the callback message, what the printer received (frames or
 * pages), and the text read back from the printed bitmap. setUp clears the printer SDK singletons
 * and starts HostClock before building the host. tearDown closes the host and shuts down any
 * printer engine still connected, then stops the clock and resets the Bluetooth device shadows.
 */
package cordova.plugin.qd.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import com.brabevia.kmlib.renvivelSync.PrinterInstance;
import com.dravitor.dtprinter.iTPrinter;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.prilania.lpapi.LPAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.HostClock;
import standin.IxvodorPrinterStandIn;
import standin.StandInBluetoothSocket;
import standin.T20PrinterStandIn;

/** The plug-in's actions as its Cordova host calls them, with the printer stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CordovaQDPrintTest {
    /**
     * A fresh host for every test: setUp creates it and tearDown closes it.
     */
    CordovaHost host;

    @Before
    public void setUp() {
        // Each test has a new application: the SDK singletons must not keep the last one.
        ReflectionHelpers.setStaticField(WwPrintUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(ixvodorPrinterOperateAPI.class, "instance", null);
        ReflectionHelpers.setStaticField(iTPrinter.class, "sApi", null);
        // The clock must run before the host exists, so that delayed handlers and SDK deadlines
        // can come due while a test waits.
        HostClock.start();
        host = new CordovaHost();
    }

    @After
    public void tearDown() {
        host.close();
        // The printer engines outlive the test: left connected, a later test's printer would
        // answer them.
        LPAPI lnPrint = ReflectionHelpers.getStaticField(iTPrinter.class, "sApi");
        // sApi stays null unless something created the engine during the test, so quit is called
        // only when it exists.
        if (lnPrint != null)
            lnPrint.quit();
        if (PrinterInstance.getInstance() != null)
            PrinterInstance.getInstance().closeConnection();
        HostClock.stop();
        // Clears the device shadows, so the next test bonds its printers from an empty state.
        ShadowBluetoothDevice.reset();
    }

    @Test
    @Config(shadows = StandInBluetoothSocket.class)
    public void psPrintPreviewsPrintsAndAnswersAfterPrinting() throws Exception {
        // The name is not in the new-protocol prefix list, so the printer splits writes as
        // old-protocol frames (66 len cmd ... chk).
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0201", "00:11:22:33:44:21");
        assertTrue(host.exec("PsPrint", "[\"A-1004\",\"打印机\",\"仓库一\",\"1004\"]"));
        host.press("打印");
        String message = host.message(30000);
        System.out.println("PsPrint: " + message + "; AD frames " + printer.frames(0xAD).size());
        // The success message ends with an XML document built from the four arguments.
        assertTrue(message, message.startsWith("S01 cordovaQDPrint0 s品胜调用成功:1004 A-1004 打印机 仓库一 <?xml"));
        // Each printed label is one AD frame.
        assertEquals(1, printer.frames(0xAD).size());
        Bitmap label = CordovaHost.labels(printer).get(0);
        CordovaHost.save(label, "test-psprint-1004-printed.png");
        assertEquals("A-1004", CordovaHost.read(label));

        // A full document as the code: its two labels; the printer then reports an error.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data>"
                + "<Print><LabelType>1004</LabelType><Code>B-1</Code><Text>显示器</Text><Text>仓库二</Text></Print>"
                + "<Print><LabelType>1011</LabelType><Code>B-2</Code><Text>键盘</Text><Text>仓库三</Text></Print></Data>";
        // JSONObject.quote escapes the XML into one JSON string, and the other three arguments are
        // left empty.
        assertTrue(host.exec("PsPrint", "[" + org.json.JSONObject.quote(xml) + ",\"\",\"\",\"\"]"));
        host.press("打印");
        assertTrue(CordovaHost.text(host.message(30000)).endsWith("   " + xml));
        // The document holds two Print elements, so 1 earlier frame plus 2 new ones gives 3 AD
        // frames.
        assertEquals(3, printer.frames(0xAD).size());

        // Two calls before the screen's thread runs either: each prints and answers its own label.
        host.send("PsPrint", "[\"D-1\",\"鼠标\",\"仓库五\",\"1004\"]");
        // Waiting for each exec to return queues both jobs before any press, so each press must
        // print its own queued label in order.
        while (!host.returned())
            Thread.sleep(5);
        host.send("PsPrint", "[\"D-2\",\"音箱\",\"仓库六\",\"1004\"]");
        while (!host.returned())
            Thread.sleep(5);
        for (int i = 1; i <= 2; i++) {
            host.press("打印");
            assertTrue(host.message(30000).contains("<Code>D-" + i + "</Code>"));
            // Labels 0 to 2 come from the earlier jobs, so D-1 is at index 3 and D-2 at index 4.
            assertEquals("D-" + i, CordovaHost.read(CordovaHost.labels(printer).get(2 + i)));
        }

        // A nonzero status makes the A1 status reply report a fault.
        printer.status = 1;
        assertTrue(host.exec("PsPrint", "[\"C-1\",\"扫描枪\",\"仓库四\",\"1004\"]"));
        host.press("打印");
        assertEquals("S01 cordovaQDPrint4 s品胜调用失败:-6", host.message(30000));
        // The count stays at 5 (3 plus D-1 and D-2), so the failed job sent no AD frame.
        assertEquals(5, printer.frames(0xAD).size());
    }

    @Test
    public void lnPrintPreviewsAndPrintsWhatItsDialogShows() throws Exception {
        T20PrinterStandIn printer = CordovaHost.bondT20("SY-70206889", "DC:0D:30:70:20:01");
        assertTrue(host.exec("LnPrint", "[\"QD2024-000815\",\"机房A-03机柜\",\"光配线架 ODF-12\"]"));
        // LnPrint answers success as soon as its preview is shown, before any button is pressed.
        assertEquals("S01 cordovaQDPrint0 s重庆理念调用成功:QD2024-000815 机房A-03机柜 光配线架 ODF-12", host.message(30000));
        assertEquals(1, CordovaHost.previews().size());
        host.press("打印");
        assertTrue(printer.waitForPages(1, 30000));
        System.out.println("LnPrint: pages " + printer.pages.size() + ", log " + printer.log);
        Bitmap page = CordovaHost.page(printer.pages.get(0));
        CordovaHost.save(page, "test-lnprint-1001-printed.png");
        assertEquals("QD2024-000815", CordovaHost.read(page));

        // Values with XML's own characters print as they are.
        assertTrue(host.exec("LnPrint", "[\"QD&2024-000816\",\"A & B\",\"<ODF>\"]"));
        host.press("打印");
        assertTrue(printer.waitForPages(2, 30000));
        page = CordovaHost.page(printer.pages.get(1));
        assertEquals("QD&2024-000816", CordovaHost.read(page));
    }

    @Test
    public void printPreviewsLabel1001PrintsItAndAnswersWhenThePreviewIsClosed() throws Exception {
        T20PrinterStandIn printer = CordovaHost.bondT20("T20-0001", "00:11:22:33:44:55");
        printer.progressReplies = true;
        // print answers only after its preview is closed, so the action is sent without waiting
        // and its result is read after pressing 返回.
        host.send("print", "[\"QR123\",\"Name\",\"Code text\"]");
        host.press("打印");
        assertTrue(printer.waitForPages(1, 30000));
        host.press("返回");
        assertTrue(host.result());
        assertEquals("S01 cordovaQDPrint0 s奇点调用成功:QR123 Name Code text", host.message(5000));
        assertEquals("打印成功", ShadowToast.getTextOfLatestToast());
        Bitmap page = CordovaHost.page(printer.pages.get(0));
        CordovaHost.save(page, "test-print-1001-printed.png");
        assertEquals("QR123", CordovaHost.read(page));
    }

    @Test
    public void aMissingArgumentGivesTheErrorCallbackAndAnUnknownActionIsRefused() throws Exception {
        host.exec("print", "[\"QR123\",\"Name\"]");
        // With only two arguments, reading index 2 throws, and the exception text goes to the
        // error callback.
        assertEquals("F09 cordovaQDPrint0 s调用失败:org.json.JSONException: Index 2 out of range [0..2)", host.message(5000));
        // An unknown action makes execute return false, and the host sends its Invalid action
        // error.
        assertFalse(host.exec("scan", "[\"QR123\",\"Name\",\"Code text\"]"));
        assertEquals("F07 cordovaQDPrint1 sInvalid action", host.message(5000));
    }
}
