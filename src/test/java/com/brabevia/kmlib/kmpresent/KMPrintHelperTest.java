/*
 * End-to-end tests of KMPrintHelper: each test bonds a Robolectric Bluetooth device, starts a
 * printer object on its socket that records the pages it receives, then runs one helper call on a
 * Caller thread that has its own Looper. The test thread polls for the preview dialog, clicks
 * buttons by their text on the caller's handler, and at the end joins the caller for the KMResult
 * the call returned. Page checks look at single dots and black-dot counts in the received raster.
 * setUp clears the T20 link singleton, and tearDown closes the connection and stops the printers,
 * so tests share no link.
 */
package com.brabevia.kmlib.kmpresent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabevia.kmlib.kmcommon.bluetooth.PrinterT20Sync;
import com.brabevia.kmlib.renvivelSync.PrinterInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import standin.PrinterStandIn;
import standin.T10PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * KMPrintHelper as the plug-in's print action calls it, on a thread with a Looper (in the app the
 * web view's JavaBridge thread), with a bonded T20 printer stand-in that answers status and page
 * progress (or a T10 one).
 */
@RunWith(RobolectricTestRunner.class)
public class KMPrintHelperTest {
    /**
     * A one-label payload of print type 1001 with a code and two texts; tests derive variants by
     * string replace, such as swapping 1001 for 9999 or appending a second Data block.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data><Print><PrintType>1001</PrintType>"
            + "<Code>QD-000123</Code><Text1>电源线</Text1><Text2>QD-000123</Text2></Print></Data>";

    Activity activity;
    /**
     * Set only by tests that bond a T20, and null otherwise, which tearDown checks before stopping
     * it.
     */
    T20PrinterStandIn t20;
    T10PrinterStandIn t10;

    /** The caller's thread: the helper is made and called there, the preview's clicks go to it. */
    class Caller extends Thread {
        /**
         * The helper call to run on this thread once its Looper is prepared; its return value is
         * kept in result.
         */
        final Function<KMPrintHelper, KMResult> job;
        /**
         * Written on the caller thread and read by the test thread, hence volatile; helper and
         * handler stay null until run has reached them.
         */
        volatile KMPrintHelper helper;
        volatile Handler handler;
        volatile KMResult result;

        Caller(Function<KMPrintHelper, KMResult> job) {
            this.job = job;
            start();
        }

        @Override
        public void run() {
            // Looper.myLooper() returns null until prepare has run, so prepare must come before
            // the Handler is made.
            Looper.prepare();
            handler = new Handler(Looper.myLooper());
            // The helper is made here, on the thread whose loop will receive the preview's clicks.
            helper = new KMPrintHelper(activity);
            // For preview calls, apply returns only after 返回 ends the loop, so result stays null
            // while the preview is up.
            result = job.apply(helper);
        }

        KMResult result() throws InterruptedException {
            // Waits up to 45 s for run to end; if it has not ended, the value read is whatever has
            // been set so far, possibly null.
            join(45000);
            return result;
        }

        /** Clicks the preview's button with this text on the caller's thread, once a user could. */
        void click(String text) throws Exception {
            // find searches the latest dialog, so the button must already be in the shown preview;
            // a null from find makes the method reference below throw at once.
            View b = find(text);
            // Waits until the view is attached and visible, so the click is one a user could make.
            await(b::isShown);
            CountDownLatch done = new CountDownLatch(1);
            // The latch comes after the messages the click sends (返回 leaves the loop instead).
            handler.post(() -> {
                b.performClick();
                // Posted from inside the click, so it queues behind any messages the click itself
                // posted; the latch drops only after those have run.
                handler.post(done::countDown);
            });
            // Also ends if the thread has died, as after 返回, when the loop exits and the latch
            // message never runs.
            await(() -> done.getCount() == 0 || !isAlive());
        }

        void print(KMResult expected) throws Exception {
            click("打印");
            // Polls the helper's progress status until it equals the expected result, for example
            // SUCCESS after all pages or NOPRINTER when nothing is bonded.
            await(() -> helper.m_printProgress.printStatus == expected);
        }

        KMPrintPreviewItem item(int i) {
            // The preview adapter's item at i; tests read its bmp and misc fields.
            return helper.mpreviewAdapter.getItem(i);
        }
    }

    @Before
    public void setUp() {
        // Turns off log capture, so log output from the print path is not kept between tests.
        ShadowLog.setCaptureLogsEnabled(false);
        // Each test has a new application and link: the T20 link (a singleton) must not keep the last
        // one, whose reader, ending late, would close it.
        ReflectionHelpers.setStaticField(PrinterT20Sync.class, "m_instance", null);
        // Grants the connect permission and enables the adapter before the activity is built, so
        // the helper sees a usable adapter.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closes the printer connection, if one was made, before the printers reading from it are
        // stopped.
        if (PrinterInstance.getInstance() != null)
            PrinterInstance.getInstance().closeConnection();
        if (t20 != null)
            t20.stop();
        if (t10 != null)
            t10.stop();
        // Clears shadow device state such as names and bond state, so the next test's bonded set
        // starts from nothing.
        ShadowBluetoothDevice.reset();
    }

    /**
     * Makes the one fixed address a bonded device with this name and sets it as the adapter's only
     * bonded device; tests vary only the name, such as T20-0001 or T10-6061.
     */
    static BluetoothDevice bond(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    void bondT20() {
        // Starts a T20PrinterStandIn on the bonded device's socket and keeps it for the page
        // checks and tearDown.
        t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(bond("T20-0001"))).start();
        t20.progressReplies = true;
    }

    /** The view of the shown preview whose text is, or starts with, this text. */
    static View find(String text) {
        // Searches the decor view of the most recent dialog, which is the preview unless a later
        // one, such as the printer choice, is showing.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * Depth-first, children in index order, returning the first TextView whose text starts with
     * the prefix; a Button counts, since it is a TextView, and find("2") matches any text starting
     * with 2.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null)
                    return b;
            }
        return null;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // The T20 link (RenviVelSync) waits up to a second or two on each status answer.
        long end = System.currentTimeMillis() + 45000;
        while (!condition.call()) {
            // Fails the test once the deadline has passed and the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A 20 ms pause between polls keeps the loop from spinning while the other threads
            // work.
            Thread.sleep(20);
        }
    }

    /** The preview is shown with this many labels. */
    static void awaitPreview(Caller caller, int labels) throws Exception {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The count check means a test that expects 2 labels keeps waiting while only 1 is in
            // the adapter.
            return d != null && d.isShowing() && caller.helper.mpreviewAdapter.getCount() == labels;
        });
    }

    /**
     * Counts black dots in the half-open box from x0 to x1 and y0 to y1; for example (24, 40, 184,
     * 200) covers 160 x 160 = 25,600 dots.
     */
    static int black(PrinterStandIn.Page page, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                n += page.isBlack(x, y) ? 1 : 0;
        return n;
    }

    /** The 1001 label as printed: a frame, the QR code at the left, the texts at the right. */
    static void assertLabel1001(PrinterStandIn.Page page) {
        // 48 bytes per row is 384 dots across, and the page has 240 rows.
        assertEquals(48, page.widthBytes);
        assertEquals(240, page.height());
        // Dots on the frame's left and top lines are black, and x 4, outside the frame, is not.
        assertTrue(page.isBlack(9, 120) && page.isBlack(200, 9));
        assertFalse(page.isBlack(4, 120));
        // At least 2000 of the QR area's 25,600 dots must be black, and at least 100 of the text
        // area's 168 x 80 = 13,440.
        assertTrue(black(page, 24, 40, 184, 200) > 2000);
        assertTrue(black(page, 200, 32, 368, 112) > 100);
    }

    @Test
    public void previewPrintsTheLabelAndBackReturnsPrinted() throws Exception {
        bondT20();
        Caller caller = new Caller(h -> h.LabelPrintWithPreView(XML));
        awaitPreview(caller, 1);
        // The drawn label in a 10 px grey border: the frame's left line.
        Bitmap shown = caller.item(0).bmp;
        // 404 x 260 is a 384 x 240 label plus 10 px on each side, so pixel (19, 130) is label dot
        // (9, 120), on the frame, and (14, 130) is label dot (4, 120), left of it.
        assertEquals(404, shown.getWidth());
        assertEquals(260, shown.getHeight());
        // OR-ing in full alpha compares only the colour bits.
        assertEquals(Color.BLACK, shown.getPixel(19, 130) | 0xFF000000);
        assertEquals(Color.WHITE, shown.getPixel(14, 130));
        caller.print(KMResult.SUCCESS);
        caller.click("返回");
        assertEquals(KMResult.SUCCESS, caller.result());
        // The preview reports printed pages over total, here 1/1.
        assertEquals("已打印1/1页", ((TextView) find("已打印")).getText().toString());
        // Prints the printer's log and the page as render(8) draws it, for reading a failure.
        System.out.println(t20.log + "\n" + t20.pages.get(0).render(8));
        assertEquals(1, t20.pages.size());
        assertLabel1001(t20.pages.get(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void twoLabelsInTwoCopiesGoOutAsFourPages() throws Exception {
        bondT20();
        // Appends a second Data block, of type 1002, after the first.
        String two = XML.replace("</Print></Data>", "</Print></Data><Data><Print><PrintType>1002</PrintType>"
                + "<Code>6901234567892</Code><Text1>插座</Text1></Print></Data>");
        Caller caller = new Caller(h -> h.LabelPrintWithPreView(two));
        awaitPreview(caller, 2);
        // + raises the copies to 2, so 2 labels x 2 copies give four pages: pages 0 and 1 are the
        // 1001 label and pages 2 and 3 the 1002 label.
        caller.click("+");
        caller.print(KMResult.SUCCESS);
        caller.click("返回");
        assertEquals(KMResult.SUCCESS, caller.result());
        System.out.println(t20.log + "\n" + t20.pages.get(2).render(8));
        assertEquals(4, t20.pages.size());
        assertLabel1001(t20.pages.get(1));
        // The 1002 label: a text line over a bar code.
        assertEquals(0, black(t20.pages.get(3), 0, 0, 384, 16));
        assertTrue(black(t20.pages.get(3), 16, 110, 368, 180) > 3000);
        assertEquals("已打印4/4页", ((TextView) find("已打印")).getText().toString());
    }

    @Test
    public void backWithoutPrintingReturnsNotPrinted() throws Exception {
        bondT20();
        Caller caller = new Caller(h -> h.LabelPrintWithPreView(XML));
        awaitPreview(caller, 1);
        caller.click("返回");
        // INIT means no print was tried, and the printer received no bytes.
        assertEquals(KMResult.INIT, caller.result());
        assertEquals(0, t20.received().length);
    }

    @Test
    public void noBondedPrinterGivesNoPrinter() throws Exception {
        // No device is bonded in this test.
        Caller caller = new Caller(h -> h.LabelPrintWithPreView(XML));
        awaitPreview(caller, 1);
        caller.print(KMResult.NOPRINTER);
        // The preview shows why.
        await(() -> find("没有找到可用的打印机") != null);
        // 结束 is clicked, then 返回 ends the preview.
        caller.click("结束");
        caller.click("返回");
        assertEquals(KMResult.NOPRINTER, caller.result());
    }

    @Test
    public void dismissingThePrinterChoiceCancelsThePrint() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice a = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice b = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(a).setName("T20-0001");
        shadowOf(b).setName("T20-0002");
        // Two bonded devices, so the helper asks which one to use.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(a, b)));
        Caller caller = new Caller(h -> h.LabelPrintWithPreView(XML));
        awaitPreview(caller, 1);
        Dialog preview = ShadowDialog.getLatestDialog();
        caller.click("打印");
        // Two printers: a choice is asked for; the user dismisses it with Back.
        await(() -> ShadowDialog.getLatestDialog() != preview && ShadowDialog.getLatestDialog().isShowing());
        // Cancelling the choice dialog, as the Back key does, must set the status to PRINTCANCEL.
        ShadowDialog.getLatestDialog().cancel();
        await(() -> caller.helper.m_printProgress.printStatus == KMResult.PRINTCANCEL);
        // The latest dialog is now the dismissed choice, so 返回 is looked up in the saved preview's
        // view and clicked on the caller's handler directly.
        View back = find(preview.getWindow().getDecorView(), "返回");
        caller.handler.post(back::performClick);
        assertEquals(KMResult.PRINTCANCEL, caller.result());
    }

    @Test
    public void anUnknownPrintTypeGivesNoPrintTypeWithoutAPreview() throws Exception {
        bondT20();
        Caller caller = new Caller(h -> h.LabelPrintWithPreView(XML.replace("1001", "9999")));
        // An unknown type ends the call before any preview, so result returns without a click, and
        // m_reason names the type.
        assertEquals(KMResult.NOPRINTTYPE, caller.result());
        assertTrue(caller.helper.m_reason, caller.helper.m_reason.contains("PrintType:9999"));
        // No dialog was shown at any point in this call.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutPreviewTheLabelIsPrintedAndReturnsPrinted() throws Exception {
        bondT20();
        Caller caller = new Caller(h -> h.LabelPrintWithoutPreView(XML));
        // The result is read first, and the page is then awaited for up to 10 s.
        assertEquals(KMResult.SUCCESS, caller.result());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(t20.waitForPages(1, 10000));
        assertLabel1001(t20.pages.get(0));
    }

    @Test
    public void aPrettyPrintedLabelIsPrintedAsOneLabel() throws Exception {
        bondT20();
        // Line breaks and indents between the elements, as an editor or a serializer writes them.
        Caller caller = new Caller(h -> h.LabelPrintWithoutPreView(XML.replace("><", ">\n  <")));
        KMResult result = caller.result();
        // m_reason is the failure message if the result differs.
        assertEquals(caller.helper.m_reason, KMResult.SUCCESS, result);
        assertTrue(t20.waitForPages(1, 10000));
        assertLabel1001(t20.pages.get(0));
    }

    @Test
    public void aT10GetsItsOwnPackets() throws Exception {
        // A device named with the T10 prefix, served by a T10PrinterStandIn.
        t10 = new T10PrinterStandIn(PrinterStandIn.socketOf(bond("T10-6061")), "T10-6061").start();
        // Two labels, no preview: the T10's own page packets, no T20 raster.
        Caller caller = new Caller(h -> h.LabelPrintWithoutPreView(XML.replace("</Data>",
                "</Data><Data><Print><PrintType>1001</PrintType><Code>QD-6061</Code></Print></Data>")));
        assertEquals(KMResult.SUCCESS, caller.result());
        assertTrue(t10.log.toString(), t10.waitForPages(2, 10000));
        // badPackets must stay 0 through both pages.
        assertEquals(0, t10.badPackets);
        assertLabel1001(t10.pages.get(0));
    }

    @Test
    public void printResourcesPrintsTheMapAsALabel() throws Exception {
        bondT20();
        HashMap<String, String> map = new HashMap<>();
        map.put("QRCODE", "QD-000123");
        map.put("name", "电源线");
        // The map's two values feed the QR and upper text areas checked below.
        Caller caller = new Caller(h -> h.PrintResources("1001", map));
        awaitPreview(caller, 1);
        caller.print(KMResult.SUCCESS);
        caller.click("返回");
        assertEquals(KMResult.SUCCESS, caller.result());
        PrinterStandIn.Page page = t20.pages.get(0);
        assertTrue(black(page, 24, 40, 184, 200) > 2000);
        assertTrue(black(page, 200, 32, 368, 112) > 100);
        // No second text.
        assertEquals(0, black(page, 200, 140, 368, 220));
    }

    @Test
    public void printResourcesTakesAValueWithAnAmpersand() throws Exception {
        bondT20();
        HashMap<String, String> map = new HashMap<>();
        map.put("QRCODE", "QD-000123");
        map.put("name", "电源线 & 插头");
        Caller caller = new Caller(h -> h.PrintResources("1001", map));
        // The label is read and previewed, not refused.
        await(() -> !caller.isAlive() || ShadowDialog.getLatestDialog() != null);
        // Still null while the preview is up, since the call has not returned.
        assertNull(caller.result);
        awaitPreview(caller, 1);
        caller.click("返回");
        assertEquals(KMResult.INIT, caller.result());
    }

    @Test
    public void printBitmapSendsTheBitmapAsOneLabel() throws Exception {
        bondT20();
        Bitmap bmp = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // A black box from (40, 100) to (200, 140), 160 x 40 dots.
        new Canvas(bmp).drawRect(40, 100, 200, 140, paint);
        // The job runs on its own thread: the call returns while it connects.
        Caller caller = new Caller(h -> h.printBitmap(bmp, 0));
        // CONNECTING is returned at once, and the page arrives later.
        assertEquals(KMResult.CONNECTING, caller.result());
        assertTrue(t20.waitForPages(1, 10000));
        PrinterStandIn.Page page = t20.pages.get(0);
        assertEquals(48, page.widthBytes);
        // 160 x 40 = 6400 black dots, exactly the box: corners (40, 100) and (199, 139) are black,
        // and x 200 is white.
        assertEquals(160 * 40, page.blackDots());
        assertTrue(page.isBlack(40, 100) && page.isBlack(199, 139) && !page.isBlack(200, 120));
    }

    @Test
    public void previewActionsRotateResizeAndChooseTheText() throws Exception {
        bondT20();
        Caller caller = new Caller(h -> h.LabelPrintWithPreView(XML));
        awaitPreview(caller, 1);
        // misc shows the chosen text index and its font size; 增大 and 缩小 step the size, and 选择
        // moves to the next text and wraps back to 0.
        assertEquals("文本【0】：小四号(可调字号)", caller.item(0).misc);
        caller.click("增大");
        assertEquals("文本【0】：四号(可调字号)", caller.item(0).misc);
        caller.click("缩小");
        caller.click("缩小");
        assertEquals("文本【0】：五号(可调字号)", caller.item(0).misc);
        caller.click("选择");
        assertEquals("文本【1】：五号(可调字号)", caller.item(0).misc);
        caller.click("选择");
        assertEquals("文本【0】：五号(可调字号)", caller.item(0).misc);
        // Rotating swaps the preview bitmap's width and height.
        int w = caller.item(0).bmp.getWidth(), h = caller.item(0).bmp.getHeight();
        caller.click("旋转");
        assertEquals(h, caller.item(0).bmp.getWidth());
        assertEquals(w, caller.item(0).bmp.getHeight());
        // + + - leaves 2 copies.
        caller.click("+");
        caller.click("+");
        caller.click("-");
        assertEquals("2", ((TextView) find("2")).getText().toString());
        caller.print(KMResult.SUCCESS);
        caller.click("返回");
        assertEquals(KMResult.SUCCESS, caller.result());
        // Two copies, turned a quarter: 30 mm wide, 48 mm long.
        assertEquals(2, t20.pages.size());
        // Turned a quarter: 30 bytes is 240 dots across and there are 384 rows, the 384 x 240
        // label with its sides swapped.
        assertEquals(30, t20.pages.get(1).widthBytes);
        assertEquals(384, t20.pages.get(1).height());
        assertNotNull(t20.pages.get(1).render(8));
    }
}
