package com.prilania.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;

import com.prilania.printer.IKMPrinter.PrintProgress;
import com.prilania.printer.IKMPrinter.PrinterState;
import com.prilania.printer.IKMPrinter2.GeneralProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HostClock;
import standin.PrinterStandIn;
import standin.T10PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * The RenviVel_2 engine (IKMPrinter2) against printer stand-ins on Robolectric's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class RenviVel2Test {
    /**
     * The two addresses differ only in the last byte, so each printer gets its own shadow device
     * and socket.
     */
    static final String T20_MAC = "00:11:22:33:44:55";
    static final String T10_MAC = "00:11:22:33:44:66";

    Application app;
    BluetoothAdapter adapter;
    /**
     * Accumulates every bonded device, so each setBondedDevices call passes all devices bonded so
     * far and does not drop earlier ones.
     */
    final Set<BluetoothDevice> bonded = new HashSet<>();
    PrinterStandIn printer;
    IKMPrinter2 engine;
    /**
     * Engine threads add events while waitFor iterates; copy-on-write iteration works on a
     * snapshot and so never throws ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Each string starts with a kind word and the state, e.g. onPrintProgress(Success, 2) gives
     * "print Success 2", which is the prefix the print tests wait for.
     */
    final IKMPrinter2.IKMPrinterCallback2 callback = new IKMPrinter2.IKMPrinterCallback2() {
        public void onPrintProgress(PrinterAddress addr, Bitmap bmp, PrintProgress state, Object param1) { events.add("print " + state + " " + param1); }
        public void onPrinterDiscovery(PrinterAddress addr, IKMPrinter.PrinterInfo info) { events.add("printer " + addr); }
        public void onProgressInfo(IKMPrinter.ProgressInfo state, Object param1) { events.add("info " + state); }
        public void onStateChange(PrinterAddress addr, PrinterState state) { events.add("state " + state); }
        public void onDeviceDiscovery(GeneralProgress progress, Object device) { events.add("discovery " + progress + " " + device); }
        public void onBondProgress(PrinterAddress addr, GeneralProgress progress) { events.add("bond " + progress); }
        public void onPrinterParamChanged(PrinterAddress addr, PrinterParam oldParam, PrinterParam newParam) { events.add("param changed"); }
        public void onSetParamProgress(PrinterAddress addr, GeneralProgress progress) { events.add("setparam " + progress); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before the engine is created, so they hold from its first Bluetooth call in
        // do_init.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        HostClock.start();
        engine = RenviVel_2.newInstance();
        // do_init reports success as a boolean; a false here stops the test before any printer is
        // set up.
        assertTrue(engine.do_init(app, callback));
    }

    @After
    public void tearDown() {
        engine.do_quit();
        if (printer != null)
            printer.stop();
        HostClock.stop();
        ShadowBluetoothDevice.reset();
    }

    /**
     * Names the shadow device so the engine can find it by name, and sets its bond state; only
     * bonded devices join the adapter's bonded set, so a discovered, unbonded device stays out of
     * it.
     */
    BluetoothDevice device(String mac, String name, boolean bond) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bond ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        if (bond) {
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
        }
        return device;
    }

    T20PrinterStandIn t20() {
        // Kept in printer so tearDown can stop it.
        T20PrinterStandIn t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(device(T20_MAC, "T20-0001", true))).start();
        printer = t20;
        return t20;
    }

    T10PrinterStandIn t10() {
        T10PrinterStandIn t10 = new T10PrinterStandIn(PrinterStandIn.socketOf(device(T10_MAC, "T10-0002", true)), "T10-0002").start();
        printer = t10;
        return t10;
    }

    /**
     * Polls until the deadline; each round idles the main looper so work posted there runs, then
     * prefix-matches every event, then sleeps 20 ms. An interrupt ends the wait with false.
     */
    boolean waitFor(String event, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : events)
                if (e.startsWith(event))
                    return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** Hands a system broadcast to the receivers registered for it, as the system would. */
    void deliver(Intent intent) {
        // Calls onReceive directly on the test thread, so the engine reacts before deliver
        // returns.
        for (android.content.BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent))
            receiver.onReceive(app, intent);
    }

    static Bitmap label() {
        // Drawing the rect from (8,10) to (40,30) fills columns 8..39 and rows 10..29, 32 x 20 =
        // 640 black dots.
        Bitmap bmp = Bitmap.createBitmap(96, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        new Canvas(bmp).drawRect(8, 10, 40, 30, paint);
        return bmp;
    }

    static void assertSquare(PrinterStandIn.Page page) {
        // The black square: columns 8..39 of rows 10..29.
        assertEquals(32 * 20, page.blackDots());
        // The square's top-left and bottom-right corners are black.
        assertTrue(page.isBlack(8, 10) && page.isBlack(39, 29));
        // One dot outside on the left, right and top is white.
        assertFalse(page.isBlack(7, 10) || page.isBlack(40, 29) || page.isBlack(8, 9));
    }

    @Test
    public void printsTwoCopiesOnTheT20StandIn() {
        T20PrinterStandIn t20 = t20();
        assertTrue(engine.do_connectSync("T20-0001"));
        assertEquals(PrinterState.Connected, engine.getPrinterState());
        Bundle param = new Bundle();
        // The engine reads the copy count from the PRINT_COPIES key; the job's final event then
        // carries 2.
        param.putInt("PRINT_COPIES", 2);
        assertTrue(engine.do_print(label(), param));
        // The event list is the failure message, so a timeout shows what the engine did report.
        assertTrue(events.toString(), waitFor("print Success 2", 15000));
        assertTrue(t20.waitForPages(2, 2000));
        System.out.println(t20.log);
        System.out.println(t20.pages.get(0).render(4));
        assertSquare(t20.pages.get(0));
        // Rows 0..9 are blank but still sent; the last black row is 29, so 30 rows arrive, not 40.
        assertEquals(30, t20.pages.get(0).height()); // trailing empty rows are not sent
        // A StartCopy event comes for each copy, numbered from 1.
        assertTrue(events.contains("print StartCopy 1") && events.contains("print StartCopy 2"));
    }

    @Test
    public void printsARotatedLabelOnTheT20StandIn() {
        T20PrinterStandIn t20 = t20();
        assertTrue(engine.do_connectSync("T20-0001"));
        Bundle param = new Bundle();
        // PRINT_DIRECTION 90 turns the image a quarter before it is sent.
        param.putInt("PRINT_DIRECTION", 90);
        assertTrue(engine.do_print(label(), param));
        assertTrue(events.toString(), waitFor("print Success 1", 15000));
        assertTrue(t20.waitForPages(1, 2000));
        PrinterStandIn.Page page = t20.pages.get(0);
        System.out.println(page.render(4));
        // Turned a quarter clockwise, the 96 x 40 label is 40 dots wide; the square's columns
        // 8..39 become rows 8..39 and its rows 10..29 become columns 10..29.
        assertEquals(5, page.widthBytes);
        // The rotated image is 96 rows high, but its last black row is 39, so trailing blank rows
        // are dropped and 40 remain.
        assertEquals(40, page.height());
        assertEquals(32 * 20, page.blackDots());
        // Corners of the turned square, with one dot outside on each checked side below.
        assertTrue(page.isBlack(10, 8) && page.isBlack(29, 39));
        assertFalse(page.isBlack(9, 8) || page.isBlack(30, 39) || page.isBlack(10, 7));
    }

    @Test
    public void aT10NamedPrinterGetsT10PagePackets() {
        T10PrinterStandIn t10 = t10();
        assertTrue(engine.do_connectSync("T10-0002"));
        // A null parameter bundle prints one copy, so the job ends with "print Success 1".
        assertTrue(engine.do_print(label(), null));
        assertTrue(events.toString(), waitFor("print Success 1", 15000));
        assertTrue(t10.waitForPages(1, 2000));
        PrinterStandIn.Page page = t10.pages.get(0);
        System.out.println(t10.log);
        System.out.println(page.render(4));
        assertEquals(0, t10.badPackets);
        // The T10 page keeps all 40 rows, unlike the T20 trim to 30.
        assertEquals(40, page.height());
        // 96 dots is 96 / 8 = 12 bytes a row.
        assertEquals(12, page.widthBytes);
        assertSquare(page);
    }

    @Test
    public void aFullBufferHoldsTheImageUntilThePrinterGivesCredit() throws Exception {
        T20PrinterStandIn t20 = t20();
        assertTrue(engine.do_connectSync("T20-0001"));
        // With no credit the engine may not send image data, so after 1.5 s no page has arrived.
        t20.creditBlocks = 0;
        assertTrue(engine.do_print(label(), null));
        Thread.sleep(1500);
        assertTrue(t20.pages.isEmpty());
        // 64 blocks come as 1E 03 40 00: one byte below 0xC0 is the whole value.
        t20.creditBlocks = 64;
        // Once credit comes, the held job goes on to finish.
        assertTrue(events.toString(), waitFor("print Success 1", 15000));
        assertTrue(t20.waitForPages(1, 2000));
    }

    @Test
    public void aPrinterWithoutPaperFailsTheJob() {
        T20PrinterStandIn t20 = t20();
        t20.status = 0x01; // 1E 02 01: no paper
        assertTrue(engine.do_connectSync("T20-0001"));
        assertTrue(engine.do_print(label(), null));
        // The engine reads the status before printing and fails the job with NoPaper, so no page
        // is printed.
        assertTrue(events.toString(), waitFor("print Failed NoPaper", 15000));
        assertTrue(t20.pages.isEmpty());
    }

    @Test
    public void discoversBondsSetsParamsAndReconnects() {
        // Discovery reports the printers the adapter finds.
        assertTrue(engine.startDeviceDiscovery(AddressType.SPP));
        assertTrue(events.toString(), waitFor("discovery Start", 5000));
        BluetoothDevice found = device(T10_MAC, "T10-0002", false);
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found);
        deliver(intent);
        // An unnamed device at another address; the count below proves the engine reports only the
        // named T10.
        deliver(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:77")));
        // Matches the start of PrinterAddress's text form, which begins with the shown name.
        assertTrue(events.toString(), waitFor("discovery Info PrinterAddress [shownName=T10-0002", 5000));
        // The discovery-finished broadcast is what ends discovery with Success.
        deliver(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(events.toString(), waitFor("discovery Success", 5000));
        assertEquals(1, events.stream().filter(e -> e.startsWith("discovery Info")).count());

        // Bonding: the engine asks for the bond and reports it when the adapter says so.
        shadowOf(found).setCreatedBond(true);
        assertTrue(engine.do_bond(T10_MAC));
        assertTrue(events.toString(), waitFor("bond Start", 5000));
        // The shadow's bond state is set before the broadcast, so whatever the engine reads from
        // the device agrees with the intent.
        shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
        deliver(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertTrue(events.toString(), waitFor("bond Success", 5000));

        // Settings go to the printer and are read back from it.
        T10PrinterStandIn t10 = t10();
        assertTrue(engine.do_connectSync("T10-0002"));
        assertEquals(384, engine.getPrinterParam().printerWidth);
        Bundle set = new Bundle();
        set.putInt("PRINT_DENSITY", 9);
        set.putInt("GAP_TYPE", 3);
        assertTrue(engine.setPrinterParam(set));
        // Success can come before the engine's stored parameters are updated, so the loop below
        // waits up to 5 s for the read-back density.
        assertTrue(events.toString(), waitFor("setparam Success", 5000));
        long end = System.currentTimeMillis() + 5000;
        while (engine.getPrinterParam().printDensity != 9 && System.currentTimeMillis() < end)
            Thread.yield();
        System.out.println(t10.log);
        assertEquals(9, engine.getPrinterParam().printDensity);
        assertEquals(3, engine.getPrinterParam().gapType);

        // A reconnect after a disconnect opens the same printer again.
        engine.do_disconnect();
        assertTrue(engine.do_waitPrinterState(PrinterState.Disconnected, 5000));
        // Each RFCOMM connect gets a new socket, and the printer answers on it.
        t10.stop();
        ShadowBluetoothDevice.reset();
        T10PrinterStandIn again = t10();
        // do_reconnect takes no name; it opens the printer last connected.
        assertTrue(engine.do_reconnect());
        assertTrue(events.toString(), engine.do_waitPrinterState(PrinterState.Connected, 5000));
        assertTrue(again.received().length > 0);
        System.out.println(events);
    }
}
