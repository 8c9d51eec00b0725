/*
 * Robolectric tests that drive the Jack.IxvodorPrinterHelper jobs and check the frames an
 * IxvodorPrinterStandIn receives through the shadowed Bluetooth socket, with native graphics so
 * bitmaps are really drawn. Each test creates its printer, starts a job, then polls with await
 * while idling the main looper so dialogs and callbacks posted there can run. Frames are picked
 * out by their type byte, and their headers or payloads are checked against the label sizes.
 * tearDown closes the SDK's shared connection, so each test connects afresh.
 */
package Jack.IxvodorPrinterHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;


import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.IxvodorPrinterStandIn;
import standin.StandInBluetoothSocket;

/** Jack.IxvodorPrinterHelper's jobs (Print with and without preview, P30 and P70 printing) on the ixvodor printer stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInBluetoothSocket.class)
public class PrintTest {
    /**
     * Two labels, of types 1004 and 1002, each with one code and two text lines.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data>"
            + "<Print><LabelType>1004</LabelType><Code>J-1004</Code><Text>打印机</Text><Text>仓库一</Text></Print>"
            + "<Print><LabelType>1002</LabelType><Code>J-1002</Code><Text>显示器</Text><Text>仓库二</Text></Print>"
            + "</Data>";

    private Activity activity;

    /**
     * Polls the condition every 20 ms, idling the main looper between checks so work posted to the
     * UI thread can finish; it throws AssertionError once the time has passed.
     */
    static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The job's progress dialog closes when the job ends. */
    static void awaitProgressClosed() throws Exception {
        // Relies on the progress dialog being the most recent dialog shown when the job ends.
        await("job end", 20000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The SDK keeps one connection for all its API objects; the next test starts without it.
        final ixvodorPrinterOperateAPI api = ixvodorPrinterOperateAPI.getInstance(activity);
        api.doCloseConnection();
        // Waits for the close to finish, so the next test's connection does not meet a closing
        // one.
        await("close", 5000, () -> !api.isConnected());
    }

    @Test
    public void previewDialogShowsTheLabelsAndItsPrintButtonPrintsThemOnTheP30() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0201", "00:11:22:33:44:21");
        // printLable returns 4 on this path and only queues the preview; idling the looper brings
        // the dialog up.
        assertEquals(4, new Print().printLable(XML, activity));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("标签预览", shadowOf(dialog).getTitle().toString());
        // The preview is a RelativeLayout holding a ScrollView whose LinearLayout has one child
        // per label, so two labels give two children.
        ScrollView scroll = (ScrollView) ((RelativeLayout) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(2, ((LinearLayout) scroll.getChildAt(0)).getChildCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Printing ends when two frames of type 0xAD have arrived, one for each label.
        await("two labels", 20000, () -> printer.frames(0xAD).size() == 2);
        awaitProgressClosed();
        // the 90x40 tag turned for the paper: 40 bytes (320 dots) across the head, 720 lines, not cut at 384
        byte[] page = printer.frames(0xAA).get(0);
        // Byte 6 is the row width in bytes and bytes 7 and 8 a little-endian line count: 0xD0 |
        // 0x02 << 8 = 208 + 512 = 720, which is 90 mm at 8 dots per mm.
        assertEquals("40x720", page[6] + "x" + ((page[7] & 0xff) | (page[8] & 0xff) << 8));
        // the second label at its own size: the 76x50 tag turned, 608 lines (its 400 dots cut to the head's 48 bytes)
        page = printer.frames(0xAA).get(1);
        // 0x60 | 0x02 << 8 = 96 + 512 = 608, which is 76 mm at 8 dots per mm.
        assertEquals("48x608", page[6] + "x" + ((page[7] & 0xff) | (page[8] & 0xff) << 8));
        System.out.println("Print preview: frames " + printer.frames().size() + ", AD " + printer.frames(0xAD).size());
    }

    @Test
    public void previewShowsEveryTagTypeUprightWithCodesThatRead() throws Exception {
        // Eight label types with the same code and text, one preview cell each.
        String[] types = {"Asset_tag", "1002", "1004", "1005", "1006", "1007", "1008", "1009"};
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data>");
        for (String type : types) {
            xml.append("<Print><LabelType>").append(type).append("</LabelType><Code>CB-7719</Code><Text>温湿度计</Text><Text>冷库东区</Text></Print>");
        }
        assertEquals(4, new Print().printLable(xml + "</Data>", activity));
        shadowOf(Looper.getMainLooper()).idle();
        ScrollView scroll = (ScrollView) ((RelativeLayout) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).getChildAt(0);
        LinearLayout cells = (LinearLayout) scroll.getChildAt(0);
        for (int i = 0; i < types.length; i++) {
            // Each cell's RelativeLayout holds the preview ImageView as its first child.
            ImageView image = (ImageView) ((RelativeLayout) cells.getChildAt(i)).getChildAt(0);
            Bitmap preview = ((BitmapDrawable) image.getDrawable()).getBitmap();
            int[] pixels = new int[preview.getWidth() * preview.getHeight()];
            preview.getPixels(pixels, 0, preview.getWidth(), 0, 0, preview.getWidth(), preview.getHeight());
            for (int j = 0; j < pixels.length; j++) {
                // Fully transparent pixels would read as black to the luminance source, so they
                // are made white first.
                pixels[j] = pixels[j] >>> 24 == 0 ? Color.WHITE : pixels[j]; // on white paper
            }
            BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(preview.getWidth(), preview.getHeight(), pixels)));
            // zxing returns the QR points as bottom-left, top-left and top-right, so indexes 1 and
            // 2 are the top pair.
            ResultPoint[] qr = new QRCodeReader().decode(read).getResultPoints();
            // the Code 128 keeps its quiet zone from the QR code (the _2 layouts, 1008 and 1009, have none)
            assertEquals(types[i], i < 6 ? "CB-7719" : null, i < 6 ? new Code128Reader().decode(read).getText() : null);
            // upright: the QR code's top-right finder pattern is right of its top-left one, on the same row
            assertTrue(types[i], qr[2].getX() > qr[1].getX() && Math.abs(qr[2].getY() - qr[1].getY()) < 2);
        }
    }

    @Test
    public void doprintLablePrintsWithoutPreviewAndAnswersItsCodes() throws Exception {
        // Nothing bonded: 1; a label type no branch knows: -5.
        assertEquals(1, new Print().doprintLable(XML, activity));
        assertEquals(-5, new Print().doprintLable(XML.replace("1004", "9999").replace("1002", "9998"), activity));
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0202", "00:11:22:33:44:22");
        // With the printer now present, the same XML returns 3 and both labels are sent.
        assertEquals(3, new Print().doprintLable(XML, activity));
        await("two labels", 20000, () -> printer.frames(0xAD).size() == 2);
        awaitProgressClosed();
    }

    @Test
    public void p70PrintsTheBitmaps() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P70-0204", "00:11:22:33:44:24");
        // The two labels are made directly as bitmaps, not from XML.
        List<Bitmap> labels = Arrays.asList(MyBarcode.printAsset_tag_90_40(activity, "P70-1", Arrays.asList("a", "b")),
                MyBarcode.printAsset_tag_90_40(activity, "P70-2", Arrays.asList("c", "d")));
        PrinterP70 p70 = new PrinterP70();
        assertEquals(3, p70.LabelPrintP70(labels, Collections.<String>emptyList(), 1, -1, activity, ""));
        // A P70 job sends one frame of type 0xAB per label.
        await("two labels", 20000, () -> printer.frames(0xAB).size() == 2);
        // The first 9 bytes are a header; the rest is read as UTF-8 XML describing the label.
        String xml = new String(printer.frames(0xAB).get(0), 9, printer.frames(0xAB).get(0).length - 9, "UTF-8");
        // each label's size comes from its bitmap (the turned 90x40 tag: 320x720 dots)
        assertTrue(xml.contains("<width>320</width>\n<height>720</height>"));
    }
}
