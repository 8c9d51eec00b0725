/*
 * Drives the IKMPrinterAsync from Factory.getInstance over Robolectric's Bluetooth. setUp grants
 * the connect permission, enables the default adapter, starts HostClock and inits the printer with
 * a callback that turns each connection, state and progress report into a text entry in events.
 * Each test bonds a shadow device, starts a T10PrinterStandIn or T20PrinterStandIn on its socket
 * and keeps it in standIn. It then connects by name, prints through do_print and waits in await
 * for the matching event before checking the pages that object recorded.
 */
package com.brabevia.kmlib.renvivelAsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.brabevia.kmlib.kmapi.IKMLabel;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.renvivel.KMSimpleCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HostClock;
import standin.PrinterStandIn;
import standin.T10PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * IKMPrinterAsync (RenviVelAsync): connect and print a bitmap and a drawn label on T10 and T20
 * stand-ins over Robolectric's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class RenviVelAsyncTest {
    /**
     * Callback methods add entries here while await reads and removes them on the test thread; a
     * copy-on-write list allows that without locks.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    IKMPrinterAsync printer;
    /**
     * Every test assigns this, because tearDown calls stop on it without a null check.
     */
    PrinterStandIn standIn;

    final KMSimpleCallback callback = new KMSimpleCallback() {
        // Failed events also carry the cbk value as text, so the no-paper test waits for "print
        // Failed " followed by the NoPaper reason.
        public void onPrintProgress(PrinterDevice pdev, Bitmap bmp, PrintProgress pp, Object cbk) { events.add("print " + pp.name() + (pp == PrintProgress.Failed ? " " + cbk : "")); }
        public void onConnStateChange(PrinterDevice pdev, PrinterConnStatus cs, Object cbk) { events.add("conn " + cs.name()); }
        public void onPrinterStateChange(PrinterDevice pdev, PrinterStatus ps, Object cbk) { events.add("state " + ps.name()); }
    };

    @Before
    public void setUp() {
        // Permission and adapter state are set before do_init runs, and do_init must report true
        // or every test stops here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HostClock.start();
        printer = IKMPrinterAsync.Factory.getInstance();
        assertTrue(printer.do_init(RuntimeEnvironment.getApplication(), callback));
    }

    @After
    public void tearDown() {
        printer.do_quit();
        standIn.stop();
        HostClock.stop();
        // Clears shadow device state, such as names and bond states, so one test's bonded device
        // does not carry into the next.
        ShadowBluetoothDevice.reset();
    }

    /**
     * Leaves only this device in the adapter's bonded set, replacing any earlier one, and returns
     * it so PrinterStandIn.socketOf can be called on it.
     */
    static BluetoothDevice bond(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        return device;
    }

    /**
     * Polls for up to 15 s and idles the main looper on each pass so callbacks posted there run.
     * remove drops one matching entry and returns false on timeout, so a second await for the same
     * text, as after the second print, needs a new report.
     */
    boolean await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events.remove(event);
    }

    /** 48 x 30 mm: a frame and a bar. */
    static Bitmap label() {
        // 384 x 240 dots is the 48 x 30 mm label at 8 dots per mm.
        Bitmap bmp = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        Canvas canvas = new Canvas(bmp);
        // The 4-dot stroke is centred on each edge, so the left side covers x 8-11 and the right
        // side x 372-375; assertLabel probes x 10 and x 373 on them.
        canvas.drawRect(10, 10, 374, 230, paint);
        paint.setStyle(Paint.Style.FILL);
        // The bar fills x 40-199 and y 100-139: (100,120) lies in it, while (300,120) is to its
        // right and (100,60) above it, both still inside the frame.
        canvas.drawRect(40, 100, 200, 140, paint);
        return bmp;
    }

    static void assertLabel(PrinterStandIn.Page page, int height) {
        System.out.println(page.render(8));
        // Height is counted in rows as the printer received them, so it differs by model: 240 on
        // T10, 232 on T20.
        assertEquals(height, page.height());
        assertTrue(page.isBlack(100, 120) && page.isBlack(10, 50) && page.isBlack(373, 200));
        assertFalse(page.isBlack(300, 120) || page.isBlack(100, 60));
    }

    /** A 20 x 10 mm label drawn with IKMLabel: a filled box left, blank right. */
    IKMLabel drawn() {
        IKMLabel label = IKMLabel.Factory.createInstance(printer);
        // The test requires 0 from startJob and drawFillRectangle; the box later shows black at
        // dot (40,40) and white at (120,40).
        assertEquals(0, label.startJob(2000, 1000, 0, 0, 1, null, 203));
        assertEquals(0, label.drawFillRectangle(100, 100, 800, 800));
        label.endJob();
        return label;
    }

    @Test
    public void printsABitmapAndADrawnLabelOnAT10() throws Exception {
        T10PrinterStandIn t10 = new T10PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:66", "T10-0002")), "T10-0002").start();
        // Assigned before anything can fail, so tearDown stops it.
        standIn = t10;
        assertTrue(printer.do_connect("T10-0002"));
        assertTrue(events.toString(), await("conn Connected"));
        // do_print only accepts the job; completion comes later as a print event on the callback.
        assertTrue(printer.do_print(label(), null));
        assertTrue(events + " " + t10.log, await("print Success"));
        assertTrue(t10.waitForPages(1, 5000));
        System.out.println(t10.log);
        // Every packet of the job must pass the T10 object's checks, so its badPackets count stays
        // 0.
        assertEquals(0, t10.badPackets);
        assertLabel(t10.pages.get(0), 240);

        // A second job on the same connection; await removed the first Success event, so this
        // waits for a new one.
        assertTrue(printer.do_print(drawn(), null));
        assertTrue(events + " " + t10.log, await("print Success"));
        assertTrue(t10.waitForPages(2, 5000));
        PrinterStandIn.Page page = t10.pages.get(1);
        System.out.println(page.render(4));
        assertTrue(page.isBlack(40, 40) && !page.isBlack(120, 40));
    }

    @Test
    public void printsABitmapAndADrawnLabelOnAT20() throws Exception {
        T20PrinterStandIn t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:55", "T20-0001")));
        // Set before start; the no-paper test leaves progressReplies at its default.
        t20.progressReplies = true;
        standIn = t20.start();
        assertTrue(printer.do_connect("T20-0001"));
        assertTrue(events.toString(), await("conn Connected"));
        assertTrue(printer.do_print(label(), null));
        assertTrue(events + " " + t20.log, await("print Success"));
        assertTrue(t20.waitForPages(1, 5000));
        // The frame's bottom side ends at row 231 (230 + 2 - 1), so with rows 232-239 blank the
        // page holds 232 rows.
        assertLabel(t20.pages.get(0), 232); // trailing empty rows are not sent

        assertTrue(printer.do_print(drawn(), null));
        assertTrue(events + " " + t20.log, await("print Success"));
        assertTrue(t20.waitForPages(2, 5000));
        PrinterStandIn.Page page = t20.pages.get(1);
        assertTrue(page.isBlack(40, 40) && !page.isBlack(120, 40));
    }

    @Test
    public void aT20ReportingNoPaperFailsTheJobAndNothingIsSent() throws Exception {
        T20PrinterStandIn t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:55", "T20-0001"))).start();
        standIn = t20;
        assertTrue(printer.do_connect("T20-0001"));
        assertTrue(events.toString(), await("conn Connected"));
        // 1E 02 01 00: status 1, no paper.
        t20.status = 0x01;
        // do_print still accepts the job; the no-paper state shows up as a Failed event with
        // reason NoPaper.
        assertTrue(printer.do_print(label(), null));
        assertTrue(events + " " + t20.log, await("print Failed " + IKMPrinterAsync.PrintFailReason.NoPaper));
        // The failure comes before any page data, so the T20 object recorded no page.
        assertEquals(0, t20.pages.size());
    }
}
