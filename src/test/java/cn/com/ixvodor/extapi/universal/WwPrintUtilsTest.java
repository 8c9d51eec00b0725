package cn.com.ixvodor.extapi.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.com.ixvodor.extapi.imp.IPrintLabelCallback;
import cn.com.ixvodor.extapi.imp.IPrintSetCallback;
import cn.com.ixvodor.extapi.template.TemplateUtils;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowToast;

import standin.IxvodorPrinterStandIn;
import standin.StandInBluetoothSocket;

/** The PsPrint jobs through WwPrintUtils, as the plug-in joins them, with the ixvodor printer stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInBluetoothSocket.class)
public class WwPrintUtilsTest {
    static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data>"
            + "<Print><LabelType>1004</LabelType><Code>A-1004</Code><Text>打印机</Text><Text>仓库一</Text></Print>"
            + "<Print><LabelType>1011</LabelType><Code>A-1011</Code><Text>显示器</Text><Text>仓库二</Text></Print>"
            + "</Data>";

    private Activity activity;

    /** What the print callback heard, in order. */
    static class Events implements IPrintLabelCallback {
        final List<Object> list = Collections.synchronizedList(new ArrayList<Object>());

        @Override
        public void OnPrintSuccessEvent() {
            list.add("success");
        }

        @Override
        public void OnPrintErrorEvent(WwCommon.PrintResult printResult) {
            list.add(printResult);
        }
    }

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

    static void resetSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Each test has a new application; the SDK singletons must not keep the last one.
        resetSingleton(WwPrintUtils.class);
        resetSingleton(ixvodorPrinterOperateAPI.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        final ixvodorPrinterOperateAPI api = ixvodorPrinterOperateAPI.getInstance(activity);
        boolean connected = api.isConnected();
        WwPrintUtils.getInstance(activity).closeConnection();
        await("close", 5000, () -> !api.isConnected());
        // The heartbeat's last run posts its disconnect toasts from its own thread; they are
        // shown here, not in the next test's application.
        if (connected) {
            await("disconnect toast", 5000, () -> "打印机连接失败".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void previewShowsTheLabelsAndItsPrintButtonPrintsOnTheBondedP30() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0101", "00:11:22:33:44:11");
        Events events = new Events();
        WwPrintUtils.getInstance(activity).previewPrint(TemplateUtils.initLabels(activity, XML), events);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout images = (LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(2, images.getChildCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("print result", 20000, () -> !events.list.isEmpty());
        System.out.println("preview print: " + events.list + ", frames " + printer.frames().size()
                + ", AD " + printer.frames(0xAD).size());
        assertEquals(Arrays.asList((Object) "success"), events.list);
        assertEquals(2, printer.frames(0xAD).size());
    }

    private static List<Object> bitmaps(int count) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(Color.BLACK);
            list.add(bitmap);
        }
        return new ArrayList<>(list);
    }

    @Test
    public void aPrinterErrorReachesOnPrintErrorEvent() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0102", "00:11:22:33:44:12");
        printer.status = 1;
        Events events = new Events();
        WwPrintUtils.getInstance(activity).asyncPrint(TemplateUtils.initLabels(activity, XML), events);
        await("print result", 20000, () -> !events.list.isEmpty());
        System.out.println("printer error: " + events.list + ", AD " + printer.frames(0xAD).size());
        assertEquals(WwCommon.PrintResult.printError, events.list.get(0));
        assertEquals(0, printer.frames(0xAD).size());
    }

    @Test
    public void asyncAndSyncPrintOfLabelsAndOfBitmaps() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0103", "00:11:22:33:44:13");
        final WwPrintUtils utils = WwPrintUtils.getInstance(activity);
        Events events = new Events();
        utils.asyncPrint(bitmaps(3), events);
        await("async bitmaps", 20000, () -> !events.list.isEmpty());
        assertEquals(Arrays.asList((Object) "success"), events.list);
        assertEquals(3, printer.frames(0xAD).size());

        // syncPrint blocks until the job ends, so it runs off the main thread, as its note says.
        final WwCommon.PrintResult[] result = new WwCommon.PrintResult[1];
        Thread thread = new Thread(() -> result[0] = utils.syncPrint(TemplateUtils.initLabels(activity, XML)));
        thread.start();
        await("sync labels", 20000, () -> !thread.isAlive());
        System.out.println("async bitmaps: " + events.list + "; sync labels: " + result[0] + ", AD " + printer.frames(0xAD).size());
        assertEquals(WwCommon.PrintResult.printSuccess, result[0]);
        assertEquals(5, printer.frames(0xAD).size());
    }

    @Test
    public void errorPathsAnswerWithTheirCodes() throws Exception {
        WwPrintUtils utils = WwPrintUtils.getInstance(activity);
        Events events = new Events();
        // Nothing to show: -8; nothing to print: -5.
        utils.previewPrint(new ArrayList<Object>(), events);
        utils.asyncPrint(null, events);
        // Bluetooth off: no device type can be had, -4.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        utils.asyncPrint(bitmaps(1), events);
        // Bluetooth on and nothing bonded: no printer to connect, -3.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        utils.asyncPrint(bitmaps(1), events);
        assertEquals(Arrays.asList((Object) WwCommon.PrintResult.previewError, WwCommon.PrintResult.createLabelError,
                WwCommon.PrintResult.connectDeviceError, WwCommon.PrintResult.connectError), events.list);
        assertEquals(-8, WwCommon.PrintResult.previewError.getValue());

        // A second job while the first prints is turned away with -7; the first one goes on.
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0104", "00:11:22:33:44:14");
        Events first = new Events();
        Events second = new Events();
        printer.holdAfterLabels = 1;
        utils.asyncPrint(bitmaps(6), first);
        final ixvodorPrinterOperateAPI api = ixvodorPrinterOperateAPI.getInstance(activity);
        await("printing", 20000, () -> printer.held && api.isPrinting());
        utils.asyncPrint(bitmaps(1), second);
        printer.held = false;
        await("first job", 20000, () -> !first.list.isEmpty());
        System.out.println("error paths: " + events.list + "; busy: " + second.list + ", first " + first.list);
        assertEquals(Arrays.asList((Object) WwCommon.PrintResult.printingError), second.list);
        assertEquals(Arrays.asList((Object) "success"), first.list);
        assertEquals(6, printer.frames(0xAD).size());
    }

    @Test
    public void searchFindsThePrinterThenConnectAndClose() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0105", "00:11:22:33:44:15");
        WwPrintUtils utils = WwPrintUtils.getInstance(activity);
        final List<BluetoothDevice> found = Collections.synchronizedList(new ArrayList<BluetoothDevice>());
        final List<Object> over = Collections.synchronizedList(new ArrayList<>());
        utils.searchDevice(new BluetoothSearchHelper.SearchBluetoothListener() {
            @Override
            public void onSearchBluetoothSuccess(List<BluetoothDevice> lstDevices) {
                found.clear();
                found.addAll(lstDevices);
            }

            @Override
            public void onSearchBluetoothFailed(BluetoothSearchHelper.BluetoothErrorType errorType) {
                over.add(errorType);
            }

            @Override
            public void onSearchBluetoothOver(List<BluetoothDevice> lstDevices) {
                over.add(new ArrayList<>(lstDevices));
            }
        });
        // The radio finds the printer, then discovery ends.
        await("discovery started", 5000, () -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        activity.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer.device));
        await("found", 5000, () -> !found.isEmpty());
        activity.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await("search over", 10000, () -> !over.isEmpty());
        System.out.println("search: found " + found + ", over " + over);
        assertEquals(Collections.singletonList(printer.device), over.get(0));

        final List<Object> connection = Collections.synchronizedList(new ArrayList<>());
        utils.connectDevice(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, found.get(0),
                new ixvodorPrinterOperateAPI.IPrinterConnectionInterface() {
                    @Override
                    public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason reason) {
                        connection.add(reason);
                    }

                    @Override
                    public void OnPrinterConnectionChangeListener(boolean isLinkSuccess, Object object) {
                        connection.add(isLinkSuccess);
                    }
                });
        await("connected", 10000, () -> connection.contains(true));
        assertTrue(ixvodorPrinterOperateAPI.getInstance(activity).isConnected());
        utils.closeConnection();
        await("closed", 10000, () -> connection.contains(false));
        System.out.println("connect/close: " + connection);
        assertFalse(ixvodorPrinterOperateAPI.getInstance(activity).isConnected());
    }

    @Test
    public void darknessAndCutOptionConnectFirstThenSendTheirCommands() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("P30-0106", "00:11:22:33:44:16");
        WwPrintUtils utils = WwPrintUtils.getInstance(activity);
        final List<WwCommon.SetResult> results = Collections.synchronizedList(new ArrayList<WwCommon.SetResult>());
        IPrintSetCallback callback = results::add;
        utils.singleSetDarkness(12, callback);
        await("darkness", 10000, () -> results.size() == 1);
        utils.singleSetCutOption(WwCommon.CutOption.Option0, callback);
        await("cut option", 10000, () -> results.size() == 2);
        System.out.println("set: " + results + ", A5 " + printer.frames(0xA5).size() + ", E5 " + printer.frames(0xE5).size());
        assertEquals(Arrays.asList(WwCommon.SetResult.darknessSetSuccess, WwCommon.SetResult.cutOptionSetSuccess), results);
        assertEquals(12, printer.frames(0xA5).get(0)[3]);
        assertEquals(0, printer.frames(0xE5).get(0)[4]);
    }

    @Test
    public void w10PrintsEachLabelAsGwRowsOverSpp() throws Exception {
        IxvodorPrinterStandIn w10 = new IxvodorPrinterStandIn("IXVODOR W10", "00:11:22:33:44:17");
        Events events = new Events();
        WwPrintUtils.getInstance(activity).asyncPrint(TemplateUtils.initLabels(activity, XML), events);
        await("w10 print", 20000, () -> !events.list.isEmpty());
        String sent = new String(w10.raw.toByteArray(), "ISO-8859-1");
        System.out.println("w10: " + events.list + ", " + sent.length() + " bytes, GW commands " + (sent.split("GW0,0,", -1).length - 1));
        assertEquals(Arrays.asList((Object) "success"), events.list);
        assertEquals(2, sent.split("GW0,0,", -1).length - 1);
        assertTrue(sent.endsWith("\rW1\r"));
        // rows of 16 dots, 7 of them black, are the bytes FF 01: they arrive whole, then the print command
        Bitmap rows = Bitmap.createBitmap(16, 300, Bitmap.Config.ARGB_8888);
        rows.eraseColor(Color.WHITE);
        new Canvas(rows).drawRect(8, 0, 15, 300, new android.graphics.Paint());
        events.list.clear();
        WwPrintUtils.getInstance(activity).asyncPrint(new ArrayList<Object>(Collections.singletonList(rows)), events);
        await("w10 rows", 20000, () -> !events.list.isEmpty());
        sent = new String(w10.raw.toByteArray(), "ISO-8859-1");
        assertTrue(sent.endsWith("GW0,0,2,300," + new String(new char[300]).replace("\0", "\u00ff\u0001") + "\rW1\r"));
    }

    @Test
    public void w10PrintsThe1002LabelRowsOfMoreThan50BytesWhole() throws Exception {
        IxvodorPrinterStandIn w10 = new IxvodorPrinterStandIn("IXVODOR W10", "00:11:22:33:44:18");
        String xml = XML.substring(0, XML.indexOf("<Print>")) + "<Print><LabelType>1002</LabelType><Code>A-1002</Code><Text>显示器</Text><Text>仓库二</Text></Print></Data>";
        Events events = new Events();
        WwPrintUtils.getInstance(activity).asyncPrint(TemplateUtils.initLabels(activity, xml), events);
        await("w10 print", 20000, () -> !events.list.isEmpty());
        assertEquals(Arrays.asList((Object) "success"), events.list);
        // the 76x51 label turned: 408 dots across, 51 bytes a row; each row's dots (0 bits) in its own 51 bytes
        Bitmap label = cn.com.ixvodor.extapi.bitmap.BitmapUtils.createLabelBitmap(new ArrayList<Object>(TemplateUtils.initLabels(activity, xml)), 8, false).get(0);
        char[] rows = new char[51 * label.getHeight()];
        Arrays.fill(rows, (char) 0xff);
        for (int y = 0; y < label.getHeight(); y++) {
            for (int x = 0; x < label.getWidth(); x++) {
                int pixel = label.getPixel(x, y);
                if (pixel != Color.TRANSPARENT && pixel != Color.WHITE) {
                    rows[y * 51 + x / 8] &= ~(0x80 >> (x % 8));
                }
            }
        }
        String sent = new String(w10.raw.toByteArray(), "ISO-8859-1");
        assertEquals(408, label.getWidth());
        assertTrue(sent.endsWith("GW0,0,51," + label.getHeight() + "," + new String(rows) + "\rW1\r"));
    }
}
