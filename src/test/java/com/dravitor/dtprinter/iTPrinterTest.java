/*
 * Tests iTPrinter's plug-in entry point. printLabel(activity, xml) parses the Print entries and
 * shows a preview dialog with one rendered row per valid entry and a row of font buttons. It
 * prints when the dialog's positive button is pressed; the three-argument form called with false
 * prints at once instead. Each test bonds named devices with bond(), whose first device gets a
 * T20PrinterStandIn on its link, then checks the dialog, the latest toast and the received pages.
 * tearDown quits the shared api and clears iTPrinter's static sApi between tests. The static
 * helpers print, pageBitmap, save and darkPixels are also used by PQPrinterTest.
 */
package com.dravitor.dtprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilania.printer.IKMPrinter.PrinterState;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import standin.HostClock;
import standin.PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * The LnPrint jobs as the plug-in starts them: iTPrinter.printLabel(activity, xml), against a
 * T20-family printer stand-in bonded as "SY-70206889", a name iTPrinter's filter accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class iTPrinterTest {
    /**
     * The name of the accepted printer; withoutPreviewTheLabelsPrintAtOnceAndOpenAndClose reopens
     * the printer by this name after a close.
     */
    static final String PRINTER = "SY-70206889";
    /**
     * The XML declaration the plug-in sends; PLUGIN_XML and most inputs below start with it,
     * unlike PQPrinterTest's.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
    /**
     * A single 1001 entry with a Code and two texts; the first test expects this Code back when it
     * decodes the QR code in the preview.
     */
    static final String PLUGIN_XML = HEAD + "<Data><Print><PrintType>1001</PrintType><Code>QD2024-000815</Code>"
            + "<Text1>机房A-03机柜</Text1><Text2>光配线架 ODF-12</Text2></Print></Data>";

    Application app;
    Activity activity;
    BluetoothDevice device;
    /**
     * Stays null until bond() names at least one device, which is why tearDown checks it before
     * stopping it.
     */
    T20PrinterStandIn printer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HostClock.start();
    }

    @After
    public void tearDown() throws Exception {
        // Quits the engine iTPrinter holds, then nulls the static sApi so the next test does not
        // reuse it.
        iTPrinter.api().quit();
        Field api = iTPrinter.class.getDeclaredField("sApi");
        api.setAccessible(true);
        api.set(null, null);
        if (printer != null)
            printer.stop();
        HostClock.stop();
        ShadowBluetoothDevice.reset();
    }

    /** Bonds the printers by name; the first one gets the stand-in. */
    void bond(String... names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        for (int i = 0; i < names.length; i++) {
            // %02X turns index 0 into the last address byte 00, index 1 into 01 and so on, so each
            // name gets its own device.
            BluetoothDevice d = adapter.getRemoteDevice(String.format("DC:0D:30:70:20:%02X", i));
            shadowOf(d).setName(names[i]);
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(d);
            if (i == 0)
                device = d;
        }
        // Replaces the bonded set outright, so devices from an earlier bond() call drop out.
        shadowOf(adapter).setBondedDevices(bonded);
        // A call with no names leaves device null in a fresh test, and no printer is attached
        // then.
        if (device != null)
            plugIn();
    }

    /** A stand-in on the printer's link; each RFCOMM connect after a disconnect gets a new one. */
    void plugIn() {
        // The old printer is stopped and the shadow devices reset before a new printer serves the
        // link of the same device.
        if (printer != null) {
            printer.stop();
            ShadowBluetoothDevice.reset();
        }
        printer = new T20PrinterStandIn(PrinterStandIn.socketOf(device)).start();
    }

    /**
     * do-while runs the looper at least once, even when millis is 0.
     */
    void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Polls for up to 30 seconds, then idles 300 ms more so a late page or toast is still seen.
     * The final equality fails on too few pages and on too many.
     */
    boolean waitPages(int count) {
        long end = System.currentTimeMillis() + 30000;
        while (printer.pages.size() < count && System.currentTimeMillis() < end)
            idle(20);
        idle(300);
        System.out.println("printer got: " + printer.log);
        return printer.pages.size() == count;
    }

    /**
     * Writes a PNG under target/labels, relative to the working directory, creating the folder
     * first; PNG is lossless, so the quality value has no effect.
     */
    static void save(Bitmap bmp, String name) throws IOException {
        File dir = new File("target/labels");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** A page the stand-in received, drawn black on white. */
    static Bitmap pageBitmap(PrinterStandIn.Page page) {
        // Each byte of a dot row holds 8 dots, so the bitmap is widthBytes × 8 pixels wide; for
        // example 48 bytes give 384 pixels.
        Bitmap bmp = Bitmap.createBitmap(page.widthBytes * 8, page.height(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < page.height(); y++)
            for (int x = 0; x < page.widthBytes * 8; x++)
                bmp.setPixel(x, y, page.isBlack(x, y) ? Color.BLACK : Color.WHITE);
        return bmp;
    }

    /**
     * A pixel counts as dark when its red channel is below 96 and its alpha is above 128, so
     * transparent pixels never count.
     */
    static int darkPixels(Bitmap bmp) {
        int n = 0;
        for (int y = 0; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++)
                if (Color.red(bmp.getPixel(x, y)) < 96 && Color.alpha(bmp.getPixel(x, y)) > 128)
                    n++;
        return n;
    }

    /**
     * Hands ZXing the ARGB pixels through a hybrid binarizer; decode throws when no QR code is
     * found, which fails the calling test.
     */
    static Result readQr(Bitmap bmp) throws Exception {
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels))));
    }

    /**
     * Depth-first search of the view tree that returns the first ListView met, or null.
     */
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

    static Bitmap preview(ListView list, int position) {
        // Asks the adapter for a fresh row, with no view to reuse, and takes the drawable of the
        // row's second child. That child must be an ImageView holding a BitmapDrawable, or the
        // casts throw.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        return ((BitmapDrawable) ((ImageView) row.getChildAt(1)).getDrawable()).getBitmap();
    }

    /**
     * Opens the preview for PLUGIN_XML, checks its size, QR content and font buttons, then presses
     * print and checks the toast and the page.
     */
    @Test
    public void pluginXmlShowsThePreviewFontButtonsRedrawAndPrintSendsTheLabel() throws Exception {
        bond(PRINTER);
        assertTrue(iTPrinter.printLabel(activity, PLUGIN_XML));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("打印预览", shadowOf(dialog).getTitle().toString());
        ListView list = findList(dialog.getWindow().getDecorView());
        assertEquals(1, list.getAdapter().getCount());
        Bitmap before = preview(list, 0);
        save(before, "itprinter-1001-preview.png");
        // 74 x 48 mm less the 1 mm offset at 203 dpi, turned back upright for the preview.
        assertEquals(583, before.getWidth());
        // 48 mm at 203 dpi is 48 × 203 / 25.4 ≈ 383.6, which gives 383. The same sum for 73 mm
        // gives ≈ 583.4, which gives 583.
        assertEquals(383, before.getHeight());
        // The QR code carries the Code, at the error correction the template asks for (3 = H),
        // which still reads with the logo over its middle.
        Result qr = readQr(before);
        assertEquals("QD2024-000815", qr.getText());
        assertEquals("H", qr.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));

        // The font row under the list: smaller, the current font's name, larger.
        ViewGroup fonts = (ViewGroup) ((ViewGroup) list.getParent()).getChildAt(1);
        // Child 1 of the font row holds the name; the clicks below use child 2 as the larger
        // button and child 0 as the smaller one.
        TextView name = (TextView) fonts.getChildAt(1);
        String start = name.getText().toString();
        // The click redraws the row, so preview(list, 0) now returns the new bitmap, and a larger
        // font must darken more pixels.
        fonts.getChildAt(2).performClick();
        Bitmap larger = preview(list, 0);
        save(larger, "itprinter-1001-preview-larger.png");
        System.out.println("font " + start + " -> " + name.getText() + ": dark pixels " + darkPixels(before) + " -> " + darkPixels(larger));
        // The shown name follows FontManager's current font after the change.
        assertEquals(FontManager.getCurrFontName(), name.getText().toString());
        assertTrue(darkPixels(larger) > darkPixels(before));
        // One step smaller must bring back the starting name, so the two buttons move one step in
        // opposite directions.
        fonts.getChildAt(0).performClick();
        assertEquals(start, name.getText().toString());

        // Pressing the positive button starts the print; idling lets the result toast be posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        assertEquals("打印成功", ShadowToast.getTextOfLatestToast());
        assertTrue(waitPages(1));
        Bitmap page = pageBitmap(printer.pages.get(0));
        save(page, "itprinter-1001-printed.png");
        System.out.println("printed page " + page.getWidth() + "x" + page.getHeight());
        // Printed at 90 degrees: the label's 48 mm side runs across the head.
        assertTrue(page.getWidth() < page.getHeight());
    }

    /**
     * Eight entries, one of them with an empty PrintType.
     */
    @Test
    public void severalPrintEntriesGiveOneLabelEach() throws Exception {
        bond(PRINTER);
        String xml = HEAD + "<Data>"
                + print("1001", "QD-1001", "机房A", "机柜03", null, null, null)
                + print("1002", "QD-1002", "配线架", "ODF-12", "第3框", "端口1-12", null)
                + print("1003", "QD-1003", "光缆", "GYTA-24B1", "长度 2km", "起点：机房A", "终点：机房B")
                + print("1004", "6901234567892", "设备", "交换机", "S5700", "资产 001", null)
                + print("", "QD-0000", "无类型", null, null, null, null)
                + print("1005", "QD-1005", "跳纤", "SC-LC", "3m", null, null)
                + print("1006", "QD-1006", "电源", "PDU-A", "16A", "机柜03", "U1-U2")
                + print("2005", "6901234567892", "尾纤", "FC-FC", "1m", "批次 07", null)
                + "</Data>";
        // printLabel still returns true with one bad entry, since the other seven can print.
        assertTrue(iTPrinter.printLabel(activity, xml));
        // The entry without a type is reported and left out; the others are previewed.
        assertTrue(ShadowToast.showedToast("参数错误，标签类型不能为空！"));
        ListView list = findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertEquals(7, list.getAdapter().getCount());
        // Types in the order of the entries left after the typeless one is dropped, so index i
        // matches list row i and page i.
        String[] types = {"1001", "1002", "1003", "1004", "1005", "1006", "2005"};
        for (int i = 0; i < 7; i++) {
            Bitmap bmp = preview(list, i);
            save(bmp, "itprinter-" + types[i] + "-preview.png");
            System.out.println(types[i] + " preview " + bmp.getWidth() + "x" + bmp.getHeight() + ", dark pixels " + darkPixels(bmp));
            // More than 500 dark pixels rules out an empty preview; the type is the failure
            // message, so a failure names the template.
            assertTrue(types[i], darkPixels(bmp) > 500);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exactly seven pages, so the dropped entry is not printed either.
        assertTrue(waitPages(7));
        assertEquals("打印成功", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 7; i++)
            save(pageBitmap(printer.pages.get(i)), "itprinter-" + types[i] + "-printed.png");
    }

    @Test
    public void aTextTheTagLeavesOutPrintsAsAnEmptyLine() throws Exception {
        // Two 1002 entries that differ only in Text3: left out in the first, present but empty in
        // the second.
        bond(PRINTER);
        // 1002 joins Text4, Text3 and Text1 in its lower half: no Text3 draws as an empty Text3.
        assertTrue(iTPrinter.printLabel(activity, HEAD + "<Data>"
                + print("1002", "QD-1002", "配线架", "ODF-12", null, "端口1-12", null)
                + print("1002", "QD-1002", "配线架", "ODF-12", "", "端口1-12", null) + "</Data>"));
        ListView list = findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertEquals(2, list.getAdapter().getCount());
        save(preview(list, 0), "itprinter-1002-no-text3-preview.png");
        // sameAs compares size, config and every pixel, so the two renderings must match exactly.
        assertTrue(preview(list, 0).sameAs(preview(list, 1)));
    }

    /**
     * Builds one Print element, writing values as given. A null text leaves its tag out, while an
     * empty string writes an empty tag. For example, print("1001", "X", "a", null, null, null,
     * null) gives a PrintType, a Code and only Text1.
     */
    static String print(String type, String code, String t1, String t2, String t3, String t4, String t5) {
        StringBuilder sb = new StringBuilder("<Print><PrintType>" + type + "</PrintType><Code>" + code + "</Code>");
        String[] texts = {t1, t2, t3, t4, t5};
        for (int i = 0; i < 5; i++)
            if (texts[i] != null)
                sb.append("<Text" + (i + 1) + ">" + texts[i] + "</Text" + (i + 1) + ">");
        return sb.append("</Print>").toString();
    }

    @Test
    public void badInputNoPrinterAndAFailedConnectionGiveTheirMessages() {
        bond(PRINTER);
        // Only an entry without a type: that entry's message, then the parameter error.
        assertFalse(iTPrinter.printLabel(activity, HEAD + "<Data>" + print("", "X", "a", null, null, null, null) + "</Data>"));
        assertTrue(ShadowToast.showedToast("参数错误，标签类型不能为空！"));
        // The general parameter error comes last, after the message about the typeless entry.
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        // An empty string and unclosed XML also return false.
        assertFalse(iTPrinter.printLabel(activity, ""));
        assertFalse(iTPrinter.printLabel(activity, HEAD + "<Data><Print>"));
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        // None of the bad inputs reached the printer.
        assertEquals(0, printer.pages.size());

        // The printer is gone and nothing else that the filter accepts is bonded.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
        // With false there is no preview, so the missing printer is reported by printLabel itself.
        assertFalse(iTPrinter.printLabel(activity, PLUGIN_XML, false));
        assertEquals("未检测到可用打印机", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPrinterThatCannotBeReachedGivesConnectFailed() throws IOException {
        bond(PRINTER);
        // The printer is switched off: its link is closed and connecting fails.
        BluetoothSocket link = PrinterStandIn.socketOf(device);
        // After the link is closed and given a connect exception, the next connect on it throws.
        link.close();
        shadowOf(link).setConnectException(new IOException("printer switched off"));
        assertFalse(iTPrinter.printLabel(activity, PLUGIN_XML));
        assertEquals("打印机连接失败", ShadowToast.getTextOfLatestToast());
        // No dialog was shown, so the connection is tried before any preview.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutPreviewTheLabelsPrintAtOnceAndOpenAndClose() throws Exception {
        bond(PRINTER);
        // Appends a 1003 entry before the closing Data tag, giving two labels in one call.
        assertTrue(iTPrinter.printLabel(activity, PLUGIN_XML.replace("</Data>",
                print("1003", "QD-1003", "光缆", "GYTA-24B1", "2km", "机房A", "机房B") + "</Data>"), false));
        assertEquals("打印成功", ShadowToast.getTextOfLatestToast());
        // false skips the dialog, so both labels print at once.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(waitPages(2));
        save(pageBitmap(printer.pages.get(1)), "itprinter-nopreview-1003-printed.png");

        // close() disconnects in the background; waitPrinterState blocks up to 3 seconds until
        // Disconnected is reached.
        iTPrinter.close();
        assertTrue(iTPrinter.api().waitPrinterState(PrinterState.Disconnected, 3000));
        // A name that is not bonded cannot be opened.
        assertFalse(iTPrinter.openPrinter("SY-00000000"));
        plugIn();
        // Opening by the bonded name connects, and the api then reports it open under that name.
        assertTrue(iTPrinter.openPrinter(PRINTER));
        assertTrue(iTPrinter.api().isPrinterOpened());
        assertEquals(PRINTER, iTPrinter.api().getPrinterName());
        iTPrinter.close();
        assertTrue(iTPrinter.api().waitPrinterState(PrinterState.Disconnected, 3000));
        // No name: the first printer the filter accepts.
        plugIn();
        assertTrue(iTPrinter.openPrinter(null));
    }
}
