package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import standin.IxvodorPrinterStandIn;
import standin.StandInBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBluetoothSocket.class)
public class IxvodorPrinterJobsTest {

    private ixvodorPrinterOperateAPI api;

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
        if (api != null && api.isConnected()) {
            api.doCloseConnection();
            await("close", 5000, () -> !api.isConnected());
        }
    }

    @Test
    public void connectionChecksHeartbeatAndDpiThenCloses() throws Exception {
        IxvodorPrinterStandIn printer = new IxvodorPrinterStandIn("C18-0001", "00:11:22:33:44:01");
        printer.dpi300 = true;
        connect(printer);
        assertEquals("C18-0001", api.getPrinterName());
        assertEquals(ixvodorPrinterOperateAPI.PrinterDPI.DPI_300, api.getPrinterHorizontalDPI());
        assertEquals(ixvodorPrinterOperateAPI.PrinterDPI.DPI_300, api.getPrinterVerticalDPI());
        // attribute query, then at least one heartbeat a second later
        await("heartbeat", 4000, () -> printer.frames(0x10).size() >= 2);
        System.out.println("connection: frames " + printer.frames().size() + ", dpi " + api.getPrinterHorizontalDPI());
        api.doCloseConnection();
        await("close", 5000, () -> !api.isConnected());
        assertFalse(api.isConnected());
    }
}
