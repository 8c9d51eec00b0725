package com.brabevia.kmlib.kmpresent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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

import java.util.concurrent.Callable;

import standin.PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * KMPrintHelper as the plug-in's print action calls it, on a thread with a Looper (in the app the
 * web view's JavaBridge thread), with a bonded T20 printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KMPrintHelperTest {
    static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><Data><Print><PrintType>1001</PrintType>"
            + "<Code>QD-000123</Code><Text1>电源线</Text1><Text2>QD-000123</Text2></Print></Data>";

    Activity activity;
    T20PrinterStandIn t20;

    /** The caller's thread: the helper is made and called there, the preview's clicks are posted to it. */
    class Caller extends Thread {
        final Callable<KMResult> job;
        volatile KMPrintHelper helper;
        volatile Handler handler;
        volatile KMResult result;

        Caller(final java.util.function.Function<KMPrintHelper, KMResult> job) {
            this.job = () -> job.apply(helper);
            start();
        }

        @Override
        public void run() {
            Looper.prepare();
            helper = new KMPrintHelper(activity);
            handler = new Handler(Looper.myLooper());
            try {
                result = job.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        KMResult result() throws InterruptedException {
            join(20000);
            return result;
        }

        /** Clicks the preview's button with this text on the caller's thread. */
        void click(String text) {
            Button b = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
            handler.post(b::performClick);
        }
    }

    @Before
    public void setUp() {
        ShadowLog.setCaptureLogsEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (PrinterInstance.getInstance() != null)
            PrinterInstance.getInstance().closeConnection();
        if (t20 != null)
            t20.stop();
        ShadowBluetoothDevice.reset();
    }

    void bondT20() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("T20-0001");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(device));
        t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(device)).start();
        t20.progressReplies = true;
    }

    static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText()))
            return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null)
                    return b;
            }
        return null;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static boolean previewShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    @Test
    public void previewPrintsTheLabelAndBackReturnsPrinted() throws Exception {
        bondT20();
        Caller caller = new Caller(h -> h.LabelPrintWithPreView(XML));
        await(KMPrintHelperTest::previewShown);
        caller.click("打印");
        await(() -> caller.helper.m_printProgress.printStatus == KMResult.SUCCESS);
        System.out.println(t20.log);
        System.out.println(t20.pages.get(0).render(8));
        caller.click("返回");
        assertEquals(KMResult.SUCCESS, caller.result());
        assertEquals(1, t20.pages.size());
    }
}
