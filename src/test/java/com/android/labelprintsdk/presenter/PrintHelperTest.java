/*
 * Tests drive PrintHelper, PrintProgress, PrintSelect, Printers and LabelModel under Robolectric.
 * Each test starts with one bonded device, T20-0001, and a T20 printer object serving its socket.
 * Jobs that show a dialog run on a Caller thread that owns a Looper. The JUnit thread polls with
 * await, reads the latest dialog, and posts clicks back to that thread's Handler. Print runs must
 * end in NOPRINTER with zero bytes received by the printer. Label pictures are checked by decoding
 * them with ZXing.
 */
package com.android.labelprintsdk.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.labelprintsdk.entity.labelEntity.LabelEntity;
import com.android.labelprintsdk.model.LabelModel;
import com.android.labelprintsdk.presenter.PrintHelper.RESULT_STATUS;
import com.android.labelprintsdk.utils.Printers;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.brabevia.kmlib.kmprintsdk.entity.PropCell;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.sdk.PrinterInstance.T20PrinterSate;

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

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.function.Function;

import standin.PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * PrintHelper jobs, called on a thread with a Looper as an app would, with a T20 printer stand-in
 * bonded. The printer-type literals of PrintProgress are empty (as given), so every bonded printer
 * is taken as having no type and a print run ends with NOPRINTER before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintHelperTest {
    /**
     * One Print record of type 1001 with code QD-000123; the preview test expects its QR code to
     * decode to that code plus a newline.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data><Print><PrintType>1001</PrintType>"
            + "<Code>QD-000123</Code><Text1>电源线</Text1><Text2>机房A-03</Text2></Print></Data>";

    /**
     * Built afresh in setUp for every test.
     */
    Activity activity;
    /**
     * Started in setUp on the bonded device's socket and stopped in tearDown; received() gives the
     * bytes the helper sent it.
     */
    T20PrinterStandIn t20;

    /** The caller's thread: the helper is made and called there, the preview's clicks go to it. */
    class Caller extends Thread {
        /**
         * Written once in the constructor before start(), so the new thread sees it without
         * volatile.
         */
        final Function<PrintHelper, RESULT_STATUS> job;
        /**
         * The three volatile fields are written on the caller thread and read on the test thread.
         */
        volatile PrintHelper helper;
        volatile Handler handler;
        volatile RESULT_STATUS result;

        /**
         * start() in the constructor means the job may already be running when new Caller(...)
         * returns.
         */
        Caller(Function<PrintHelper, RESULT_STATUS> job) {
            this.job = job;
            start();
        }

        @Override
        public void run() {
            // Looper.prepare must come before the helper and Handler are made, so both bind to
            // this thread. run never calls Looper.loop, so posted clicks only run while the job
            // itself is dispatching this thread's messages.
            Looper.prepare();
            helper = new PrintHelper(activity);
            handler = new Handler(Looper.myLooper());
            result = job.apply(helper);
        }

        /**
         * join waits at most 20 s; if the job is still running, this returns null.
         */
        RESULT_STATUS result() throws InterruptedException {
            join(20000);
            return result;
        }

        /**
         * If no view carries the text, b is null and the method reference throws
         * NullPointerException at once, before anything is posted.
         */
        void click(String text) {
            Button b = (Button) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
            handler.post(b::performClick);
        }
    }

    @Before
    public void setUp() {
        ShadowLog.setCaptureLogsEnabled(false);
        // Granted so the helper's bonded-device and name queries are permitted on API levels that
        // require BLUETOOTH_CONNECT.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("T20-0001");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // A one-element bonded set; some tests replace it with their own set.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(device));
        t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(device)).start();
    }

    @After
    public void tearDown() {
        // Resetting the shadow stops names and bond states set here from reaching the next test.
        t20.stop();
        ShadowBluetoothDevice.reset();
    }

    /**
     * Depth-first search that returns the first TextView (Buttons included) whose text equals the
     * given text, or null. contentEquals compares characters, so styled text also matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    /**
     * Polls every 20 ms and fails after 15 s. The main looper is not idled here, so the condition
     * must be met by other threads.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static boolean previewShown() {
        // Null before any dialog has been shown, hence the check.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** The preview row's picture: the label with a 10-dot grey border. */
    static Bitmap preview(int row) {
        // getView with a null convertView builds a new row. The picture is taken to be the row's
        // second child.
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ViewGroup view = (ViewGroup) list.getAdapter().getView(row, null, list);
        return ((BitmapDrawable) ((ImageView) view.getChildAt(1)).getDrawable()).getBitmap();
    }

    /**
     * RGBLuminanceSource takes the ARGB ints from getPixels. decode throws if no QR code is found,
     * which fails the test.
     */
    static String readQr(Bitmap bmp) throws Exception {
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)))).getText();
    }

    @Test
    public void previewShowsTheLabelAndPrintEndsWithNoPrinter() throws Exception {
        Caller caller = new Caller(h -> h.LabelPrintWithPreView(XML));
        await(PrintHelperTest::previewShown);
        Bitmap label = preview(0);
        // 48 mm at 8 dots per mm is 384 dots, plus the 10-dot border on both sides: 404. The
        // height is 240 + 20 = 260.
        assertEquals(48 * 8 + 20, label.getWidth());
        assertEquals(30 * 8 + 20, label.getHeight());
        assertEquals("QD-000123\n", readQr(label)); // each data line ends with a newline
        caller.click("打印");
        // Waits until the dialog shows a view whose text is NOPRINTER's toString.
        await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RESULT_STATUS.NOPRINTER.toString()) != null);
        assertEquals(0, t20.received().length);
        // Back ends the preview, and the job returns PRINTCANCEL.
        caller.click("返回");
        assertEquals(RESULT_STATUS.PRINTCANCEL, caller.result());
    }

    /**
     * A 48 x 30 mm label with one element bound to the Code column (given here; the shipped
     * templates have neither element), drawn on white. The model joins the column's value with a
     * trailing newline, as for any label.
     */
    Bitmap label(String element, String code) throws Exception {
        String template = "<?xml version=\"1.0\" encoding=\"utf-8\"?><label><header><Width>48</Width>"
                + "<Height>30</Height></header><elements>" + element + "</elements></label>";
        // The model gets its own helper, separate from any Caller.
        LabelModel model = new LabelModel(new PrintHelper(activity));
        DataEntity data = new DataEntity();
        data.attrs = new ArrayList<>(Arrays.asList(new PropCell("PrintType", "1003"), new PropCell("Code", code)));
        model.setPrintData(data);
        // Setting the private labels list by reflection puts the in-memory template in place of
        // whatever the model would load.
        Field labels = LabelModel.class.getDeclaredField("labels");
        labels.setAccessible(true);
        labels.set(model, new ArrayList<>(Arrays.asList(LabelEntity.getLabelEntityByInputStream(
                new ByteArrayInputStream(template.getBytes("UTF-8")), "UTF-8"))));
        Bitmap label = model.getLabelPrintBitmaps(true).get(0);
        // Transparent pixels read as red 0 and would count as dark. Drawing over white makes the
        // background light for the decoders and the scan.
        Bitmap white = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        new Canvas(white).drawBitmap(label, 0, 0, null);
        return white;
    }

    /**
     * Positions are in mm. At 8 dots per mm the element spans x 16 to 368 and y 16 to 224. The
     * element tag is left open, so each caller appends its own options and the closing tag.
     */
    static final String CODE_ELEMENT = "<element type=\"1\"><dataSourceColIndex>2</dataSourceColIndex>"
            + "<dataSourceColName>Code</dataSourceColName><RectLabelLeft>2</RectLabelLeft><RectLabelTop>2</RectLabelTop>"
            + "<tempWidth>44</tempWidth><tempHeight>26</tempHeight>";

    @Test
    public void ean13FromADataColumnIsDrawn() throws Exception {
        // barcodeType 7 draws EAN-13, and decoding gives back the same 13 digits.
        Bitmap white = label(CODE_ELEMENT + "<barcodeType>7</barcodeType></element>", "6901234567892");
        int[] pixels = new int[white.getWidth() * white.getHeight()];
        white.getPixels(pixels, 0, white.getWidth(), 0, 0, white.getWidth(), white.getHeight());
        assertEquals("6901234567892", new EAN13Reader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(white.getWidth(), white.getHeight(), pixels)))).getText());
    }

    /**
     * textPlace 0: the bars leave a band of one text line at the bottom of the element (16 + 208 dots
     * down), where the text is drawn centred; the band's left part, under the first bars, stays white.
     */
    @Test
    public void code128TextIsDrawnUnderTheBars() throws Exception {
        Bitmap white = label(CODE_ELEMENT + "<textPlace>0</textPlace></element>", "QD-000123");
        int text = 0;
        // Scans the last 10 dot rows of the element (y 214 to 223) across its width. Any dark
        // pixel there must lie past x 116, and at least one must exist.
        for (int y = 16 + 208 - 10; y < 16 + 208; y++)
            for (int x = 16; x < 16 + 352; x++)
                if (Color.red(white.getPixel(x, y)) < 128) {
                    assertTrue("dark at " + x + "," + y, x > 16 + 100);
                    text++;
                }
        assertTrue(text > 0);
    }

    /** Runs job on a thread with a Looper, then dismisses the printer choice it shows with Back. */
    String[] dismissChoice(Function<Printers, String[]> job) throws Exception {
        // Remembered so the await below waits for a new dialog, not one left from earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        Handler[] handler = new Handler[1];
        String[][] chosen = new String[1][];
        Thread caller = new Thread(() -> {
            Looper.prepare();
            handler[0] = new Handler(Looper.myLooper());
            chosen[0] = job.apply(new Printers(activity));
        });
        caller.start();
        await(() -> ShadowDialog.getLatestDialog() != before && previewShown());
        // cancel is posted to the caller's Handler so Back runs on the thread that owns the
        // dialog.
        handler[0].post(ShadowDialog.getLatestDialog()::cancel);
        // Unbounded join; the 30 s test timeout is the limit.
        caller.join();
        return chosen[0];
    }

    /** Two supported printers bonded: the choice, dismissed with Back, gives no printer type. */
    @Test(timeout = 30000)
    public void dismissingThePrinterChoiceGivesNoPrinter() throws Exception {
        // Both bonded names start with T20, so the code offers a choice instead of picking one.
        BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(second).setName("T20-0002");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), second)));
        // Element 0 of the returned array is the printer type, empty after the dismissal.
        assertEquals("", dismissChoice(p -> new PrintProgress(new PrintHelper(activity), activity).getDefaultPrinter(p))[0]);
        assertEquals("", dismissChoice(p -> new PrintSelect(activity).getDefaultPrinter(p))[0]);
    }

    /** A bonded device without a name is passed over; the bonded printer is still found. */
    @Test
    public void aBondedDeviceWithoutANameIsPassedOver() {
        BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        // A null name must be skipped, not cause a failure, while the named device is still found.
        shadowOf(nameless).setName(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                nameless, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))));
        Printers printers = new Printers(activity);
        // Element 1 of the returned array is the chosen device's address.
        assertEquals("00:11:22:33:44:55", new PrintProgress(new PrintHelper(activity), activity).getDefaultPrinter(printers)[1]);
        assertEquals("00:11:22:33:44:55", new PrintSelect(activity).getDefaultPrinter(printers)[1]);
    }

    /** chkT20 asks the bonded T20 for its state and returns once it has closed the connection. */
    @Test(timeout = 30000)
    public void chkT20Returns() throws Exception {
        Thread caller = new Thread(() -> new PrintSelect(activity).chkT20(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
        caller.start();
        // Idling moves the main looper's virtual clock 100 ms per pass; the join adds 20 ms of
        // real waiting.
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the clock the delay waits for
            caller.join(20);
        }
    }

    /** Pause asked for before the first label: the worker still reports the printer state (99). */
    @Test
    public void pausingBeforeTheFirstLabelReportsThePrinterState() throws Exception {
        int[] state = {-1};
        // Only message 99 is recorded; its r value is the printer state.
        PrintHelper helper = new PrintHelper(activity) {
            @Override
            public void SendMsg(int what, int r, String str) {
                if (what == 99)
                    state[0] = r;
            }
        };
        LabelModel model = new LabelModel(helper);
        // One 384 x 240 picture, i.e. a 48 x 30 mm label at 8 dots per mm.
        model.mkbmpLabels(Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888), 0);
        PrintProgress progress = new PrintProgress(helper, activity);
        progress.m_models = Arrays.asList(model);
        // An empty printer type, matching what the bonded printer is taken to be.
        progress.m_printertype = "";
        // Pause is set before resumePrint, so the worker starts paused at the first label.
        progress.m_pausePrint = true;
        progress.resumePrint(1);
        await(() -> state[0] == T20PrinterSate.IsOK.ordinal());
    }

    @Test
    public void printResourcesPreviewsTheResource() throws Exception {
        HashMap<String, String> resource = new HashMap<>();
        // The QRCODE entry is what the preview's QR code encodes, with the trailing newline.
        resource.put("QRCODE", "QD-000456");
        resource.put("name", "光配线架");
        Caller caller = new Caller(h -> h.PrintResources("1001", resource));
        await(PrintHelperTest::previewShown);
        assertEquals("QD-000456\n", readQr(preview(0)));
        caller.click("返回");
        assertEquals(RESULT_STATUS.PRINTCANCEL, caller.result());
    }

    @Test
    public void printWithoutPreviewRunsOnAThreadWithoutALooper() throws Exception {
        RESULT_STATUS[] result = new RESULT_STATUS[1];
        // No Looper is prepared here. The call still returns a status, and the print result is
        // then read from PrintProgress.m_self.
        Thread worker = new Thread(() -> result[0] = new PrintHelper(activity).LabelPrintWithoutPreView(XML));
        worker.start();
        worker.join(20000);
        assertNotNull(result[0]);
        // progressR is set after the call returns, so it is polled.
        await(() -> PrintProgress.m_self.progressR == RESULT_STATUS.NOPRINTER);
        assertEquals(0, t20.received().length);
    }

    @Test
    public void printBitmapRunsWithoutPreviewAndFindsNoPrinterType() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        Caller caller = new Caller(h -> h.printBitmap(bmp, 0));
        assertNotNull(caller.result());
        await(() -> PrintProgress.m_self.progressR == RESULT_STATUS.NOPRINTER);
        // The model holds the passed bitmap itself as its print picture.
        assertEquals(bmp, PrintProgress.m_self.m_models.get(0).getLabelPrintBitmaps(false).get(0));
        assertEquals(0, t20.received().length);
    }
}
