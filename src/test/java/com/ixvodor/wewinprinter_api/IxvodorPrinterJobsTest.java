/*
 * Runs ixvodorPrinterOperateAPI against one IxvodorPrinterStandIn per test, whose name (P30, P70S,
 * P70 or C18) leads the SDK to a different framing, as the frame checks show. Bluetooth links go
 * through the StandInBluetoothSocket shadow, and the Wi-Fi test goes over TCP. connect() opens a
 * link and waits for the first attribute exchange. print() registers a Results record and a
 * producer that fills every label with the same 240 × 120 image, starts doOperatePrinter and waits
 * on the main looper for the end or a failure. Checks read command bytes, lengths and check bytes
 * at fixed offsets. close() in @After shuts any open link before the next test.
 */
package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.IxvodorPrinterStandIn;
import standin.StandInBluetoothSocket;

/**
 * The socket shadow routes the SDK's Bluetooth connections to the printer built in each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothSocket.class)
public class IxvodorPrinterJobsTest {

    private ixvodorPrinterOperateAPI api;

    /**
     * Polls the condition every 20 ms on the test thread without running the main looper, and
     * throws AssertionError once millis have passed. For example, await("close", 5000, ...) fails
     * after about five seconds.
     */
    static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private ixvodorPrinterOperateAPI connect(IxvodorPrinterStandIn printer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new api for each connection, so no state from an earlier test carries over.
        api = new ixvodorPrinterOperateAPI(app);
        api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, printer.device);
        await("connection", 5000, () -> api.isConnected());
        // the first heartbeat asks for the print head's attributes
        await("attribute check", 5000, () -> printer.frames().size() > 0 && printer.repliesRead());
        Thread.sleep(100);
        return api;
    }

    @After
    public void close() throws Exception {
        // Only a link that is still open is closed, and the wait makes sure it is down before the
        // next test.
        if (api != null && api.isConnected()) {
            api.doCloseConnection();
            await("close", 5000, () -> !api.isConnected());
        }
    }

    /** Callback record: 999 per label sent, 0 at the end, or the failure code. */
    static class Results implements ixvodorPrinterOperateAPI.IPrinterOperationInterface {
        final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());

        @Override
        public void OnPrinterOperateSuccessEvent(int type) {
            codes.add(999);
        }

        @Override
        public void OnPrinterOperateFailedEvent(int type) {
            codes.add(-1);
        }

        @Override
        public void OnPrinterOperateOverEvent() {
            codes.add(0);
        }

        /**
         * A job counts as over at its end event or at its first failure.
         */
        boolean over() {
            return codes.contains(0) || codes.contains(-1);
        }
    }

    /** A label of 240 x 120 dots: one image block with a black bar across its top half. */
    static ixvodorPrinterLabelParamHelper label() {
        // The top 60 lines are black and the bottom 60 white, so every dot line is either all set
        // or all clear; the P30 test relies on this for its first and last dot bytes.
        Bitmap bitmap = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, 240, 60, paint);
        ixvodorPrinterBlockParamHelper block = new ixvodorPrinterBlockParamHelper();
        block.setViewType(ixvodorPrinterBlockParamHelper.ViewTypeEnum.image);
        block.setLeft(0);
        block.setTop(0);
        block.setWidth(240);
        block.setHeight(120);
        block.setBitmap(bitmap);
        ixvodorPrinterLabelParamHelper label = new ixvodorPrinterLabelParamHelper();
        // The label has the block's size, so the image covers the whole label.
        label.setLabelWidth(240);
        label.setLabelHeight(120);
        label.setBlockParam(block);
        return label;
    }

    /** Gives the SDK's label callback the label above. */
    static void fill(ixvodorPrinterLabelParamHelper labelParamHelper) {
        // Builds a new label on each call and copies its size and its single block into the helper
        // the SDK passes in.
        ixvodorPrinterLabelParamHelper label = label();
        labelParamHelper.setLabelWidth(label.getLabelWidth());
        labelParamHelper.setLabelHeight(label.getLabelHeight());
        labelParamHelper.setBlockParam(label.getBlockParamList().get(0));
    }

    /** Prints count labels through doOperatePrinter, the way the PsPrint path does. */
    private Results print(int count) throws Exception {
        return print(count, RuntimeEnvironment.getApplication());
    }

    /** From an Activity on the main thread the job runs under the SDK's progress dialog. */
    private Results print(int count, android.content.Context context) throws Exception {
        // The producer ignores the index, so every label of the job is identical.
        Results results = new Results();
        api.setIPrinterOperationInterface(results);
        api.setIPrinterSetLabelParamInterface(new ixvodorPrinterOperateAPI.IPrinterSetLabelParamInterface() {
            @Override
            public void SetLabelParamThread(ixvodorPrinterLabelParamHelper labelParamHelper, int index) {
                fill(labelParamHelper);
            }
        });
        // count labels are requested; a good job then reports 999 once per label and a final 0.
        api.setPrintListCount(count);
        api.doOperatePrinter(context);
        awaitOnMainLooper("print job", 20000, results::over);
        // the dialog closes on the main looper once the job is over
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        System.out.println(api.getPrinterName() + " print: callbacks " + results.codes);
        return results;
    }

    @Test
    public void connectionChecksHeartbeatAndDpiThenCloses() throws Exception {
        // A C18 printer reporting 300 dpi. The api must read the name and both DPIs from the
        // attribute exchange, keep sending 0x10 heartbeats, and report the lost link after the
        // close.
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("C18-0001", "00:11:22:33:44:01");
        printer.dpi300 = true;
        // Records connection changes. The listener is set only after connect, so the later
        // disconnect is what it is expected to see.
        final List<Boolean> links = Collections.synchronizedList(new ArrayList<Boolean>());
        connect(printer).setIPrinterConnectionInterface(new ixvodorPrinterOperateAPI.IPrinterConnectionInterface() {
            @Override
            public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason reason) {
            }

            @Override
            public void OnPrinterConnectionChangeListener(boolean isLinkSuccess, Object object) {
                links.add(isLinkSuccess);
            }
        });
        assertEquals("C18-0001", api.getPrinterName());
        assertEquals(ixvodorPrinterOperateAPI.PrinterDPI.DPI_300, api.getPrinterHorizontalDPI());
        assertEquals(ixvodorPrinterOperateAPI.PrinterDPI.DPI_300, api.getPrinterVerticalDPI());
        // attribute query, then at least one heartbeat a second later
        await("heartbeat", 4000, () -> printer.frames(0x10).size() >= 2);
        System.out.println("connection: frames " + printer.frames().size() + ", dpi " + api.getPrinterHorizontalDPI());
        api.doCloseConnection();
        await("close", 5000, () -> !api.isConnected());
        // the heartbeat's last run tells the app the link is gone
        await("disconnect reported", 3000, () -> links.contains(false));
    }

    @Test
    public void printsOldProtocolP30() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0002", "00:11:22:33:44:02");
        connect(printer);
        Results results = print(2);
        // Two labels give two success callbacks followed by the end event.
        assertEquals(java.util.Arrays.asList(999, 999, 0), results.codes);
        // per label: AE busy poll, AA block position, AB dots, AD end (the last one flagged)
        List<byte[]> ends = printer.frames(0xAD);
        assertEquals(2, ends.size());
        // Byte 7 of the end frame marks the last label: 0 for the first, 1 for the second.
        assertEquals(0, ends.get(0)[7]);
        assertEquals(1, ends.get(1)[7]);
        byte[] dots = printer.frames(0xAB).get(0);
        byte[] block = printer.frames(0xAA).get(0);
        // 240 dots = 30 bytes a line; 120 lines of dots follow the 4-byte AB header
        assertEquals(30, block[6]);
        assertEquals(4 + 30 * 120, dots.length);
        // The first dot byte lies in the black bar, with all 8 dots set, and the last in a white
        // line; 4 + 30 × 120 = 3604 bytes in all.
        assertEquals((byte) 0xFF, dots[4]);
        assertEquals(0, dots[dots.length - 1]);
        // Every frame except the AB dot frames must carry a valid check byte.
        for (byte[] frame : printer.frames()) {
            if ((frame[1] & 0xff) != 0xAB) {
                assertTrue(IxvodorPrinterStandIn.hasValidCheckNum(frame));
            }
        }
        System.out.println("p30 frames: " + printer.frames().size() + ", AB " + printer.frames(0xAB).size());
    }

    @Test
    public void p30FaultsEndTheJobBeforeAnyDots() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0014", "00:11:22:33:44:14");
        connect(printer);
        // A1 status 3 on a p30: labels used up
        printer.status = 3;
        // Status 3 fails the job at once: a single -1, with no end event.
        assertEquals(java.util.Arrays.asList(-1), print(1).codes);
        // status fine, but the handshake names the roll and counts no labels left on it
        printer.status = 0;
        printer.labelName = "VD-12x40";
        printer.labelCount = 0;
        assertEquals(java.util.Arrays.asList(-1), print(1).codes);
        // Neither failed job sent a dot frame.
        assertEquals(0, printer.frames(0xAB).size());
        // and a job after the faults prints again
        printer.labelCount = 5;
        // With labels left on the roll, the next job prints normally.
        assertEquals(java.util.Arrays.asList(999, 0), print(1).codes);
        // the asynchronous check of a P30 (upper-case name) reads its handshake: roll, labels left, battery
        printer.battery = 64;
        List<java.util.Map<ixvodorPrinterOperateAPI.OperateCheckStatus, Object>> checks = Collections.synchronizedList(new ArrayList<>());
        // This overload takes a callback, so the check runs asynchronously and its result map
        // arrives in checks.
        api.doOperateCheckPrinter(java.util.Arrays.asList(ixvodorPrinterOperateAPI.OperateCheckStatus.labelTypeNumber,
                ixvodorPrinterOperateAPI.OperateCheckStatus.labelRemainingCount, ixvodorPrinterOperateAPI.OperateCheckStatus.electricityPercent), checks::add);
        await("async check", 5000, () -> !checks.isEmpty());
        java.util.Map<ixvodorPrinterOperateAPI.OperateCheckStatus, Object> check = checks.get(0);
        System.out.println("p30 async check: " + check);
        // The three values are joined to compare them in one assertion: roll name, 5 labels left,
        // battery 64.
        assertEquals("VD-12x40 5 64", check.get(ixvodorPrinterOperateAPI.OperateCheckStatus.labelTypeNumber) + " "
                + check.get(ixvodorPrinterOperateAPI.OperateCheckStatus.labelRemainingCount) + " "
                + check.get(ixvodorPrinterOperateAPI.OperateCheckStatus.electricityPercent));
    }

    @Test
    public void labelWithNothingOnItFailsTheJob() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0015", "00:11:22:33:44:15");
        connect(printer);
        Results results = new Results();
        api.setIPrinterOperationInterface(results);
        api.setIPrinterSetLabelParamInterface(new ixvodorPrinterOperateAPI.IPrinterSetLabelParamInterface() {
            @Override
            public void SetLabelParamThread(ixvodorPrinterLabelParamHelper labelParamHelper, int index) {
                // The producer sets a size but no block, so the label has nothing to print.
                labelParamHelper.setLabelWidth(240);
                labelParamHelper.setLabelHeight(120);
            }
        });
        api.setPrintListCount(1);
        api.doOperatePrinter(RuntimeEnvironment.getApplication());
        // the label's producer fails the job and ends; it does not wait on itself
        awaitOnMainLooper("print job", 20000, results::over);
        // Also waits for the job flag, so the next print starts on an idle api.
        await("job over", 5000, () -> !api.isPrinting());
        assertEquals(java.util.Arrays.asList(-1), results.codes);
        assertEquals(0, printer.frames(0xAB).size());
        // and the next job prints
        assertEquals(java.util.Arrays.asList(999, 0), print(1).codes);
    }

    @Test
    public void aLabelQueuedAsTheProducerEndsIsStillSent() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0016", "00:11:22:33:44:16");
        connect(printer);
        Results results = new Results();
        // Holds the producer at the last label until the test releases it.
        java.util.concurrent.CountDownLatch lastLabel = new java.util.concurrent.CountDownLatch(1);
        api.setIPrinterOperationInterface(results);
        api.setIPrinterSetLabelParamInterface((labelParamHelper, index) -> {
            // With two labels, index 2 is the last one, as the two end frames asserted below bear
            // out.
            if (index == 2) {
                try {
                    lastLabel.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            fill(labelParamHelper);
        });
        api.setPrintListCount(2);
        api.doOperatePrinter(RuntimeEnvironment.getApplication());
        // the sender finds the queue empty and is held by a pause; the producer then queues the
        // last label and ends before the sender looks again
        await("first label", 10000, () -> results.codes.contains(999));
        api.doPauseOperatePrinter();
        // Gives the sender time to see the pause before the last label is queued.
        Thread.sleep(100);
        lastLabel.countDown();
        // The producer has ended with one label still queued; the restore must still send it.
        await("producer ended", 5000, () -> !api.getDotArrayThreadClass().isDotArrayThreadRunning());
        api.doRestoreOperatePrinter();
        await("job over", 10000, results::over);
        assertEquals(java.util.Arrays.asList(999, 999, 0), results.codes);
        assertEquals(2, printer.frames(0xAD).size());
    }

    @Test
    public void printsNewProtocolC18WithLzoBlocks() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("C18-0003", "00:11:22:33:44:03");
        connect(printer);
        Results results = print(2);
        assertEquals(java.util.Arrays.asList(999, 999, 0), results.codes);
        List<byte[]> blocks = printer.frames(0x1B);
        assertTrue(blocks.size() >= 2);
        for (byte[] frame : printer.frames()) {
            // Bytes 1 and 2 hold the frame length, low byte first; for example 0x20 then 0x01
            // means 288.
            assertEquals(frame.length, (frame[1] & 0xff) | ((frame[2] & 0xff) << 8));
            assertTrue(IxvodorPrinterStandIn.hasValidCheckNum(frame));
        }
        // 17 header bytes, the LZO1X block, the check byte; 16 bytes a line, block lines at 13..14
        byte[] frame = blocks.get(0);
        // Drops the 17-byte header and the trailing check byte, leaving only the compressed block.
        byte[] lzo = java.util.Arrays.copyOfRange(frame, 17, frame.length - 1);
        // A 64 KiB output buffer; decompress returns 0 on success and sets dotsLength.value to the
        // number of bytes written.
        byte[] dots = new byte[1 << 16];
        org.anarres.lzo.lzo_uintp dotsLength = new org.anarres.lzo.lzo_uintp();
        assertEquals(0, new org.anarres.lzo.LzoDecompressor1x().decompress(lzo, 0, lzo.length, dots, 0, dotsLength));
        // The line count is read low byte first from bytes 13 and 14.
        int lines = (frame[13] & 0xff) | ((frame[14] & 0xff) << 8);
        System.out.println("c18 frames: " + printer.frames().size() + ", 1B " + blocks.size()
                + ", first 1B " + frame.length + " bytes, " + lzo.length + " LZO bytes -> " + dotsLength.value
                + " dot bytes, " + lines + " lines");
        // At 16 bytes a line, the block must expand to exactly 16 × lines bytes.
        assertEquals(16 * lines, dotsLength.value);
    }

    @Test
    public void commandsDarknessFeedCutOnP30() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0004", "00:11:22:33:44:04");
        connect(printer);
        // The darkness command waits for the printer's reply, whose byte 2 echoes A5.
        byte[] reply = api.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateDarkness, 12);
        assertEquals((byte) 0xA5, reply[2]);
        // The level sits in byte 3 of the A5 frame.
        assertEquals(12, printer.frames(0xA5).get(0)[3]);
        // out of range levels are clamped to 1..20
        api.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateDarkness, 40);
        // A request of 40 arrives as 20, the top of the range.
        assertEquals(20, printer.frames(0xA5).get(1)[3]);
        api.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateIntoPaper, 50);
        // In the A2 feed frame, byte 3 is 0 and byte 5 carries the amount, 50.
        byte[] feed = printer.frames(0xA2).get(0);
        assertEquals(0, feed[3]);
        assertEquals(50, feed[5]);
        // cutting is sent without waiting for a reply
        api.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateManualCuttingPaper, 0);
        // The cut frame is not awaited by the api, so the test polls for it.
        await("cut", 2000, () -> printer.frames(0xE5).size() == 1);
        byte[] cut = printer.frames(0xE5).get(0);
        assertEquals(1, cut[3]);
        assertEquals(1, cut[4]);
        System.out.println("p30 commands: A5 " + printer.frames(0xA5).size() + ", A2 " + printer.frames(0xA2).size()
                + ", E5 " + printer.frames(0xE5).size());
    }

    @Test
    public void checkStatusOnC18() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("C18-0005", "00:11:22:33:44:05");
        connect(printer);
        // The status is set after connecting, so the check must read it from the printer at that
        // moment.
        printer.status = 3;
        java.util.HashMap<ixvodorPrinterOperateAPI.OperateCheckStatus, Object> result = api.doOperateCheckPrinter(
                java.util.Arrays.asList(ixvodorPrinterOperateAPI.OperateCheckStatus.printerStatus,
                        ixvodorPrinterOperateAPI.OperateCheckStatus.electricityPercent));
        System.out.println("c18 check: " + result);
        assertEquals(3, result.get(ixvodorPrinterOperateAPI.OperateCheckStatus.printerStatus));
        // 80 is what this printer reports when its battery is not set.
        assertEquals(80, result.get(ixvodorPrinterOperateAPI.OperateCheckStatus.electricityPercent));
    }

    /** The sub-state byte of each 0x10 handshake the printer got (0 query, 1 pause, 2 restore, 3 cancel). */
    private static List<Integer> handshakes(IxvodorPrinterStandIn printer) {
        List<Integer> states = new ArrayList<>();
        for (byte[] frame : printer.frames(0x10)) {
            states.add((int) frame[4]);
        }
        return states;
    }

    @Test
    public void pauseRestoreAndStopOnC18() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("C18-0006", "00:11:22:33:44:06");
        connect(printer);
        // A busy printer keeps the job polling before any label, which leaves time to pause,
        // restore and stop.
        printer.busy = true;
        Results results = new Results();
        api.setIPrinterOperationInterface(results);
        api.setIPrinterSetLabelParamInterface((labelParamHelper, index) -> {
            fill(labelParamHelper);
        });
        api.setPrintListCount(3);
        api.doOperatePrinter(RuntimeEnvironment.getApplication());
        // the busy printer is polled with handshake queries before the first label
        await("busy polling", 5000, () -> api.isPrinting() && handshakes(printer).size() >= 3);
        api.doPauseOperatePrinter();
        await("pause sent", 5000, () -> handshakes(printer).contains(1));
        api.doRestoreOperatePrinter();
        // lastIndexOf(2) beyond indexOf(1) requires a restore sent after the first pause.
        await("restore sent", 5000, () -> handshakes(printer).lastIndexOf(2) > handshakes(printer).indexOf(1));
        api.doStopOperatePrinter();
        await("job stopped", 5000, () -> !api.isPrinting());
        // nothing was printed; a stop reports no result
        assertEquals(0, printer.frames(0x1B).size());
        // A stop gives neither success, failure nor end callbacks.
        assertTrue(results.codes.isEmpty());
        System.out.println("c18 pause/restore/stop: handshakes " + handshakes(printer) + ", callbacks " + results.codes);
        // the next job in the same process is not stopped by the last one
        printer.busy = false;
        assertEquals(java.util.Arrays.asList(999, 0), print(1).codes);
    }

    @Test
    public void updatesC18Firmware() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("C18-0008", "00:11:22:33:44:08");
        connect(printer);
        byte[] firmware = new byte[20000];
        for (int i = 0; i < firmware.length; i++) {
            // The i × 7 pattern varies from byte to byte, so a dropped or misordered block changes
            // the bytes compared below.
            firmware[i] = (byte) (i * 7);
        }
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        api.doUpdatePrinterFirmware(firmware, new ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface() {
            @Override
            public void OnPrinterUpdateFirmwareFailedEvent() {
                events.add("failed");
            }

            @Override
            public void OnPrinterUpdateFirmwareSuccessEvent() {
                events.add("success");
            }

            @Override
            public void OnPrinterUpdateFirmwareProgressEvent(long curr, long length) {
                events.add(curr + "/" + length);
            }
        });
        // Progress events arrive as "curr/length" strings; the last event must be success.
        await("firmware update", 20000, () -> events.contains("success") || events.contains("failed"));
        System.out.println("c18 firmware: " + events);
        assertEquals("success", events.get(events.size() - 1));
        // request (0x53) with the file's length and check byte, then 8192-byte blocks in order
        byte[] request = printer.frames(0x53).get(0);
        // The 24-bit length sits low byte first in bytes 7 to 9 of the request; 20000 is 0x004E20.
        assertEquals(20000, (request[7] & 0xff) | ((request[8] & 0xff) << 8) | ((request[9] & 0xff) << 16));
        java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
        List<byte[]> blocks = printer.frames(0x54);
        // Each 0x54 frame has its index in byte 4, payload from byte 6 and a trailing check byte.
        // 20000 bytes in 8192-byte blocks give 8192 + 8192 + 3616, three blocks.
        for (int i = 0; i < blocks.size(); i++) {
            byte[] frame = blocks.get(i);
            assertEquals(i, frame[4]);
            sent.write(frame, 6, frame.length - 7);
        }
        assertEquals(3, blocks.size());
        assertTrue(java.util.Arrays.equals(firmware, sent.toByteArray()));
        // Exactly one 0x55 and one 0x56 frame follow the blocks.
        assertEquals(1, printer.frames(0x55).size());
        assertEquals(1, printer.frames(0x56).size());
    }

    /** Waits while running the main looper, where broadcasts and search results are delivered. */
    static void awaitOnMainLooper(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Unlike await, each round idles the main looper, so receivers registered there run
            // while the test thread waits.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void searchFindsDiscoveredPrinter() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0009", "00:11:22:33:44:09");
        api = new ixvodorPrinterOperateAPI(RuntimeEnvironment.getApplication());
        final List<android.bluetooth.BluetoothDevice> found = Collections.synchronizedList(new ArrayList<android.bluetooth.BluetoothDevice>());
        final List<String> outcome = Collections.synchronizedList(new ArrayList<String>());
        // Hits are counted through onSearchBluetoothSuccess, and the final list arrives in
        // onSearchBluetoothOver.
        api.doSearchBluetooth(RuntimeEnvironment.getApplication(), new com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper.SearchBluetoothListener() {
            @Override
            public void onSearchBluetoothSuccess(List<android.bluetooth.BluetoothDevice> lstDevices) {
                outcome.add("found " + lstDevices.size());
            }

            @Override
            public void onSearchBluetoothFailed(com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper.BluetoothErrorType errorType) {
                outcome.add("failed " + errorType);
            }

            @Override
            public void onSearchBluetoothOver(List<android.bluetooth.BluetoothDevice> lstDevices) {
                found.addAll(lstDevices);
                outcome.add("over");
            }
        });
        // the printer answers discovery until the search has registered for it
        awaitOnMainLooper("found", 5000, () -> {
            printer.answerDiscovery();
            return !outcome.isEmpty();
        });
        // The discovery-finished broadcast ends the search, which then reports its final list.
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        awaitOnMainLooper("search over", 8000, () -> outcome.contains("over") || outcome.toString().contains("failed"));
        System.out.println("bluetooth search: " + outcome + " " + found);
        // The final list must hold the printer's device and nothing else.
        assertEquals(java.util.Arrays.asList(printer.device), found);
    }

    @Test
    public void printsP70sLzoStrips() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P70S-0010", "00:11:22:33:44:10");
        connect(printer);
        assertEquals(java.util.Arrays.asList(999, 999, 0), print(2).codes);
        // per label: A1 status, LZO strips (AB), end (AD); frames are 06 00 + 66 cmd len16 ... check
        assertEquals(2, printer.frames(0xAD).size());
        for (byte[] frame : printer.frames()) {
            // Bytes 4 and 5, low byte first, count the frame without its two-byte prefix.
            assertEquals(frame.length - 2, (frame[4] & 0xff) | ((frame[5] & 0xff) << 8));
            // The check byte covers the frame from just after the prefix.
            assertTrue(IxvodorPrinterStandIn.hasValidCheckNum(java.util.Arrays.copyOfRange(frame, 2, frame.length)));
        }
        System.out.println("p70s frames: " + printer.frames().size() + ", AB " + printer.frames(0xAB).size());
    }

    @Test
    public void printsP70LabelXml() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P70-0011", "00:11:22:33:44:11");
        connect(printer);
        assertEquals(java.util.Arrays.asList(999, 999, 0), print(2).codes);
        List<byte[]> labels = printer.frames(0xAB);
        assertEquals(2, labels.size());
        // The label text starts after the AB frame's 9-byte header and is read as UTF-8.
        String xml = new String(labels.get(0), 9, labels.get(0).length - 9, "UTF-8");
        System.out.println("p70 frames: " + printer.frames().size() + ", label xml " + xml.length() + " chars: "
                + xml.substring(0, Math.min(200, xml.length())).replace('\n', ' '));
        assertTrue(xml.contains("<label>"));
    }

    @Test
    public void jobsUnderTheProgressDialogFollowEachOther() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0012", "00:11:22:33:44:12");
        connect(printer);
        // An activity context makes print run under the SDK's progress dialog.
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        assertEquals(java.util.Arrays.asList(999, 0), print(1, activity).codes);
        // closing the dialog of a finished job must not stop the next one
        assertEquals(java.util.Arrays.asList(999, 0), print(1, activity).codes);
        assertEquals(2, printer.frames(0xAD).size());
    }

    @Test
    public void wifiSearchFindsPrinterThatThenPrintsOverTcp() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("C18-0013", "00:11:22:33:44:13");
        // the SDK joins the printer's network and dials the address it names; the setting
        // points that at the stand-in on this machine
        System.setProperty("ixvodor.printer.wifi.host", "127.0.0.1");
        System.setProperty("ixvodor.printer.wifi.port", String.valueOf(printer.serveWifi()));
        try {
            android.location.LocationManager location = (android.location.LocationManager)
                    RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
            // Location is switched on, with GPS enabled, for the Wi-Fi scan.
            org.robolectric.Shadows.shadowOf(location).setLocationEnabled(true);
            org.robolectric.Shadows.shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
            api = new ixvodorPrinterOperateAPI(RuntimeEnvironment.getApplication());
            final List<android.net.wifi.ScanResult> found = Collections.synchronizedList(new ArrayList<android.net.wifi.ScanResult>());
            final List<String> outcome = Collections.synchronizedList(new ArrayList<String>());
            api.doSearchWifi(RuntimeEnvironment.getApplication(), new com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper.SearchWifiListener() {
                @Override
                public void onSearchWifiSuccess(List<android.net.wifi.ScanResult> scanResults) {
                    outcome.add("found " + scanResults.size());
                }

                @Override
                public void onSearchWifiFailed(com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper.ErrorType errorType) {
                    outcome.add("failed " + errorType);
                }

                @Override
                public void onSearchWifiOver(List<android.net.wifi.ScanResult> scanResults) {
                    found.addAll(scanResults);
                    outcome.add("over");
                }
            });
            // The scan-results broadcast repeats every round until the search's receiver is
            // registered and answers.
            awaitOnMainLooper("scan results", 5000, () -> {
                RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                return !outcome.isEmpty();
            });
            // Stopping the search makes it report its final list through onSearchWifiOver.
            api.doStopSearch();
            awaitOnMainLooper("search over", 5000, () -> outcome.contains("over") || outcome.toString().contains("failed"));
            System.out.println("wifi search: " + outcome);
            assertEquals(1, found.size());
            // The scan result's SSID is the printer's name.
            assertEquals("C18-0013", found.get(0).SSID);

            api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi, found.get(0));
            await("wifi connection", 5000, () -> api.isConnected());
            await("attribute check", 5000, () -> printer.frames().size() > 0 && printer.repliesRead());
            Thread.sleep(100);
            assertEquals(java.util.Arrays.asList(999, 0), print(1).codes);
            // One label over TCP gives exactly one 0x1B block frame.
            assertEquals(1, printer.frames(0x1B).size());
        } finally {
            // Cleared in finally, so later tests do not dial this address even when an assertion
            // failed.
            System.clearProperty("ixvodor.printer.wifi.host");
            System.clearProperty("ixvodor.printer.wifi.port");
        }
    }
}
