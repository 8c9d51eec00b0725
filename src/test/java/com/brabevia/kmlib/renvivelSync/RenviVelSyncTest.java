/*
 * Runs RenviVelSync end to end: openPrinter by name or PrinterDevice, startJob in millimetres,
 * draw calls, then commitJob. The page that commitJob sends is recorded by a T20PrinterStandIn or
 * T10PrinterStandIn on the bonded device's socket and checked dot by dot. Positions on those pages
 * follow 8 dots per mm, so a 48 x 30 mm job is 384 x 240 dots. setUp grants the connect
 * permission, enables the adapter and starts HostClock; tearDown closes the printer, stops standIn
 * when one was set, stops HostClock and resets shadow devices. The BLE test swaps in
 * OneWriteAtATimeGatt and pipes each written characteristic value into a T20PrinterStandIn through
 * a wrapped GATT callback.
 */
package com.brabevia.kmlib.renvivelSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.brabevia.kmlib.kmcommon.device.BluetoothLeGattService;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.HostClock;
import standin.PrinterStandIn;
import standin.T10PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * RenviVelSync: openPrinter and a job drawn in mm, committed through PrinterT20Sync and
 * PrinterT10Sync to stand-ins over Robolectric's Bluetooth, and over BLE through PrinterBLE.
 */
@RunWith(RobolectricTestRunner.class)
public class RenviVelSyncTest {
    /**
     * A new RenviVelSync per test, made on the Robolectric application.
     */
    RenviVelSync sync;
    /**
     * Stays null in the selectPrinter test, which starts no printer; tearDown checks for that.
     */
    PrinterStandIn standIn;

    /** As Android's GATT: a write is answered later, from another thread, and one sent before that is refused. */
    @Implements(BluetoothGatt.class)
    public static class OneWriteAtATimeGatt extends ShadowBluetoothGatt {
        /**
         * The BluetoothGatt this shadow belongs to, passed back to the callback the way Android
         * passes it.
         */
        @RealObject
        BluetoothGatt gatt;
        /**
         * Set from an accepted write until its answer thread runs; compareAndSet lets only one
         * write through while it is set.
         */
        final AtomicBoolean busy = new AtomicBoolean();

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
            if (!busy.compareAndSet(false, true))
                return false;
            // busy is cleared before onCharacteristicWrite, so a write issued from inside that
            // callback is accepted, as when writes are sent one after another as each is answered.
            new Thread(() -> {
                busy.set(false);
                getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
            }).start();
            // true only reports that the write was taken; its outcome arrives through the
            // callback.
            return true;
        }
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HostClock.start();
        sync = new RenviVelSync(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Closed before the T20 or T10 object it talks to is stopped.
        sync.closePrinter();
        if (standIn != null)
            standIn.stop();
        HostClock.stop();
        ShadowBluetoothDevice.reset();
    }

    /**
     * Leaves only this device in the adapter's bonded set and returns it so
     * PrinterStandIn.socketOf can be called on it.
     */
    static BluetoothDevice bond(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        return device;
    }

    /** 48 x 30 mm: text, a 1 mm frame, a filled box and a line. */
    void printJob(String name) {
        // Each call up to the draws must return IsOK; only commitJob reports Success.
        assertEquals(PrinterStatus.IsOK, sync.openPrinter(name, ""));
        assertEquals(PrinterStatus.IsOK, sync.startJob(48, 30, 0));
        assertEquals(PrinterStatus.IsOK, sync.drawText("KM 48x30", 3, 3, 40, 6, 4));
        // At 8 dots per mm the frame starts at dot 8 with a 1 mm (8-dot) side, so its left side
        // covers the probe at x 10.
        assertEquals(PrinterStatus.IsOK, sync.drawRectangle(1, 1, 46, 28, 1));
        // Spans dots 40-199 across and rows 120-183 down, so (100,150) is inside while (100,100)
        // above and (300,150) beside it stay white.
        assertEquals(PrinterStatus.IsOK, sync.drawFillRectangle(5, 15, 20, 8));
        assertEquals(PrinterStatus.IsOK, sync.drawLine(2, 18, 38, 18, 1));
        assertEquals(PrinterStatus.Success, sync.commitJob());
    }

    static void assertPage(PrinterStandIn.Page page) {
        System.out.println(page.render(8));
        // The frame's left edge, the filled box, blank beside it.
        assertTrue(page.isBlack(10, 120) && page.isBlack(100, 150));
        assertFalse(page.isBlack(300, 150) || page.isBlack(100, 100));
    }

    @Test
    public void printsAJobThroughAT20() {
        T20PrinterStandIn t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:55", "T20-0001")));
        t20.progressReplies = true;
        // Assigned before printing so tearDown stops it even when an assertion fails.
        standIn = t20.start();
        printJob("T20-0001");
        assertTrue(t20.log.toString(), t20.waitForPages(1, 5000));
        System.out.println(t20.log);
        assertPage(t20.pages.get(0));
        // The line at y 18 mm is row 144; x 250 lies between its ends (16 and 304) and right of
        // the filled box, so only the line can blacken it.
        assertTrue(t20.pages.get(0).isBlack(250, 144));
        // Drawing with no startJob opens an implicit job of the last job's size.
        assertEquals(PrinterStatus.IsOK, sync.drawText("KM again", 3, 3, 40, 6, 4));
        assertEquals(PrinterStatus.Success, sync.commitJob());
        assertTrue(t20.log.toString(), t20.waitForPages(2, 5000));
        // Width in bytes and row count equal the first page's, showing that the implicit job took
        // 48 x 30 mm.
        assertEquals(t20.pages.get(0).widthBytes, t20.pages.get(1).widthBytes);
        assertEquals(t20.pages.get(0).rows.size(), t20.pages.get(1).rows.size());
    }

    @Test
    public void drawsBarcodeDigitsInTheBandUnderTheBars() {
        T20PrinterStandIn t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:99", "T20-0005")));
        t20.progressReplies = true;
        standIn = t20.start();
        assertEquals(PrinterStatus.IsOK, sync.openPrinter("T20-0005", ""));
        assertEquals(PrinterStatus.IsOK, sync.startJob(48, 30, 0));
        // Bars 15 mm high from y = 2 mm, then a 5 mm band for the digits: rows 136 to 176.
        assertEquals(PrinterStatus.IsOK, sync.draw1DBarcode("123456789012", 2, 2, 44, 20, 5));
        assertEquals(PrinterStatus.Success, sync.commitJob());
        assertTrue(t20.log.toString(), t20.waitForPages(1, 5000));
        PrinterStandIn.Page page = t20.pages.get(0);
        System.out.println(page.render(4));
        int digitDots = 0;
        // Counts black dots in rows 140-175 between x 16 and 367, the 2 mm to 46 mm width of the
        // barcode, inside the digit band.
        for (int y = 140; y < 176; y++)
            for (int x = 16; x < 368; x++)
                digitDots += page.isBlack(x, y) ? 1 : 0;
        assertTrue(digitDots > 0);
    }

    /** A 48 x 30 mm job printed through a T20 stand-in: draw runs on its page. */
    PrinterStandIn.Page printOnT20(Runnable draw) {
        T20PrinterStandIn t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:AA", "T20-0006")));
        t20.progressReplies = true;
        standIn = t20.start();
        assertEquals(PrinterStatus.IsOK, sync.openPrinter("T20-0006", ""));
        assertEquals(PrinterStatus.IsOK, sync.startJob(48, 30, 0));
        // Runs between startJob and commitJob, so its assertions check each draw call's status.
        draw.run();
        assertEquals(PrinterStatus.Success, sync.commitJob());
        assertTrue(t20.log.toString(), t20.waitForPages(1, 5000));
        PrinterStandIn.Page page = t20.pages.get(0);
        System.out.println(page.render(4));
        return page;
    }

    @Test
    public void drawsAnImmutableBitmapInBlackAndWhite() {
        // 80 x 80 black pixels, 10 x 10 mm at 8 dots per mm.
        int[] black = new int[80 * 80];
        Arrays.fill(black, Color.BLACK);
        // Immutable, and 10 x 10 mm is its full size, so the crop is the bitmap itself.
        Bitmap bmp = Bitmap.createBitmap(black, 80, 80, Bitmap.Config.ARGB_8888);
        PrinterStandIn.Page page = printOnT20(() ->
                assertEquals(PrinterStatus.IsOK, sync.drawBitmap(bmp, 2, 2, 10, 10, 128)));
        // Placed at 2 mm, the bitmap covers dots 16-95 both ways; (56,56) is its centre.
        assertTrue(page.isBlack(56, 56));
    }

    @Test
    public void drawsADrawableWithItsThreshold() {
        Bitmap grey = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        BitmapDrawable drw = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), grey);
        // As is, the printer's own threshold (192) prints the grey black; threshold 100 makes it white.
        PrinterStandIn.Page page = printOnT20(() -> {
            assertEquals(PrinterStatus.IsOK, sync.drawDrawable(drw, 2, 2, 10, 10));
            // This one sits at x 20 mm, dots 160-239, so (200,56) is its centre and must be white.
            assertEquals(PrinterStatus.IsOK, sync.drawDrawable(drw, 20, 2, 10, 10, 100));
        });
        // (56,56) is the centre of the first drawable, placed at 2 mm.
        assertTrue(page.isBlack(56, 56));
        assertFalse(page.isBlack(200, 56));
    }

    @Test
    public void drawsTransparentAreasOfAGreyBitmapAsBlank() {
        // Transparent, with a black square in the middle of its 10 x 10 mm.
        Bitmap bmp = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        // A default Paint fills black; the square covers bitmap pixels 24-55.
        new Canvas(bmp).drawRect(24, 24, 56, 56, new Paint());
        PrinterStandIn.Page page = printOnT20(() ->
                assertEquals(PrinterStatus.IsOK, sync.drawBitmap(bmp, 2, 2, 10, 10, 256)));
        // With the 16-dot offset the square lands on dots 40-71, so (56,56) is inside it, while
        // (24,24) is bitmap pixel (8,8), which is transparent.
        assertTrue(page.isBlack(56, 56));
        assertFalse(page.isBlack(24, 24));
    }

    @Test
    public void drawsAVerticalDashLineBetweenItsEnds() {
        // Equal x: stepped from the second point, y = 5 mm (row 40), to y = 25 mm (row 200), at
        // x = 10 mm (dot 80).
        PrinterStandIn.Page page = printOnT20(() ->
                assertEquals(PrinterStatus.IsOK, sync.drawDashLine(10, 25, 10, 5, 1, 2, 1)));
        // Rows 48-191 lie 8 rows inside the ends at 40 and 200, and rows 0-31 lie 8 rows above the
        // upper end, so rounding at the ends decides neither check. One black dot between is
        // enough because a dashed line is not black on every row.
        int between = 0, beyond = 0;
        for (int y = 48; y < 192; y++)
            between += page.isBlack(80, y) ? 1 : 0;
        for (int y = 0; y < 32; y++)
            beyond += page.isBlack(80, y) ? 1 : 0;
        assertTrue(between > 0);
        assertEquals(0, beyond);
    }

    @Test
    public void printsAJobThroughAT10() {
        T10PrinterStandIn t10 = new T10PrinterStandIn(PrinterStandIn.socketOf(bond("00:11:22:33:44:66", "T10-0002")), "T10-0002").start();
        // Assigned before printing so tearDown stops it.
        standIn = t10;
        printJob("T10-0002");
        assertTrue(t10.log.toString(), t10.waitForPages(1, 5000));
        System.out.println(t10.log);
        // Every packet of the job must pass the T10 object's checks.
        assertEquals(0, t10.badPackets);
        assertPage(t10.pages.get(0));
    }

    @Test
    @Config(shadows = OneWriteAtATimeGatt.class)
    public void printsAJobOverBleThroughPrinterBLE() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice device = bond("00:11:22:33:44:77", "T20-0003");
        // setupService creates the service, and mapping its binder to its component lets a
        // bindService call for it reach this instance.
        BluetoothLeGattService service = Robolectric.setupService(BluetoothLeGattService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeGattService.class), service.onBind(null));
        // The printer end of the GATT link: what is written to its characteristic reaches the stand-in.
        PipedInputStream fromHost = new PipedInputStream(1 << 16);
        PipedOutputStream toPrinter = new PipedOutputStream(fromHost);
        // Replies are collected in a ByteArrayOutputStream that the test never reads.
        standIn = new T20PrinterStandIn(fromHost, new ByteArrayOutputStream()).start();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // openPrinter runs on the worker so this thread can complete the GATT connection it
            // waits on.
            Future<PrinterStatus> open = worker.submit(() -> sync.openPrinter(new PrinterDevice("T20-0003", device.getAddress(), AddressType.BLE)));
            BluetoothGatt gatt;
            // mGatt is read by reflection until the service has set it, and the main looper is
            // idled each pass so steps posted there run.
            while ((gatt = ReflectionHelpers.getField(service, "mGatt")) == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The library's callback, kept so each event below is passed on to it.
            BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) { link.onConnectionStateChange(g, status, state); }
                public void onServicesDiscovered(BluetoothGatt g, int status) { link.onServicesDiscovered(g, status); }
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    try {
                        // Pipes the written value to the T20 object before the library learns the
                        // write finished, so bytes arrive in write order.
                        toPrinter.write(c.getValue());
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    link.onCharacteristicWrite(g, c, status);
                }
            });
            // One primary service with a single write-without-response characteristic, both under
            // random UUIDs.
            BluetoothGattService printerService = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            printerService.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(printerService);
            // Reports the connection; open must then return IsOK within 10 s.
            shadowOf(gatt).notifyConnection(device.getAddress());
            assertEquals(PrinterStatus.IsOK, open.get(10, TimeUnit.SECONDS));
            // 20-byte BLE packets, rows compressed, each written once the one before it is answered.
            assertEquals(PrinterStatus.Success, worker.submit(() -> {
                // The draws and commit run on the same worker thread as openPrinter, and the 10 s
                // get limit turns a stalled sequence of writes into a failure.
                assertEquals(PrinterStatus.IsOK, sync.startJob(48, 30, 0));
                sync.drawText("KM 48x30", 3, 3, 40, 6, 4);
                sync.drawRectangle(1, 1, 46, 28, 1);
                sync.drawFillRectangle(5, 15, 20, 8);
                return sync.commitJob();
            }).get(10, TimeUnit.SECONDS));
            assertTrue(standIn.log.toString(), standIn.waitForPages(1, 5000));
            System.out.println(standIn.log);
            assertPage(standIn.pages.get(0));
        } finally {
            // shutdownNow interrupts the worker if open or commit is still blocked.
            worker.shutdownNow();
        }
    }

    /**
     * The 20 s limit bounds the whole test beyond the 10 s wait on the worker.
     */
    @Test(timeout = 20000)
    public void selectPrinterReportsAnErrorWhenTheDialogCannotRun() throws Exception {
        bond("00:11:22:33:44:88", "T20-0004");
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // The worker has no Looper, so showing the dialog or looping on it throws.
            assertEquals(PrinterType.ERROR, worker.submit(() -> sync.selectPrinter(true)).get(10, TimeUnit.SECONDS));
        } finally {
            // Interrupts the worker if selectPrinter is still running.
            worker.shutdownNow();
        }
    }
}
