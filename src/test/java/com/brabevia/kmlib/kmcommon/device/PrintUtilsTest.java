package com.brabevia.kmlib.kmcommon.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brabevia.kmlib.renvivelSync.PrinterInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.PrinterStandIn;
import standin.T20PrinterStandIn;

/**
 * The T20 raster of a known bitmap: header 17, 16 n for a row up to its last black byte, 15 01 for
 * a blank row, leading blank rows only counted in the header, 0C at the end. Also the image
 * download (1B FE).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintUtilsTest {
    T20PrinterStandIn t20;
    PrinterInstance instance;

    @Before
    public void setUp() {
        ShadowLog.setCaptureLogsEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("T20-0001");
        t20 = new T20PrinterStandIn(PrinterStandIn.socketOf(device)).start();
        instance = PrinterInstance.getBluetoothInstance(new PrinterDevice("T20-0001", "00:11:22:33:44:55"), null, null);
        assertTrue(instance.openConnection());
    }

    @After
    public void tearDown() {
        instance.closeConnection();
        t20.stop();
    }

    @Test
    public void aBitmapGoesOutAsT20Rows() throws Exception {
        // 16 x 4: blank, left byte black, blank, right byte black.
        Bitmap bmp = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bmp.setPixel(x, 1, Color.BLACK);
            bmp.setPixel(x + 8, 3, Color.BLACK);
        }
        PrintUtils.printT20Label(bmp, 2, 0, 1, 1);
        assertTrue(t20.waitForPages(1, 5000));
        assertArrayEquals(new byte[]{
                0x17, 3, 0, 1, 0, 2, 0, 1, 1, 9, 0, 0, 0,
                0x16, 1, (byte) 0xFF, 0x15, 1, 0x16, 2, 0, (byte) 0xFF,
                0x0C}, t20.received());
    }

    @Test
    public void aDownloadedImageKeepsTheDotsPastItsLastWholeByteOutOfTheNextRow() throws Exception {
        // 12 x 2, black from x 8 on: only the first byte of each row is sent, and both are blank.
        Bitmap bmp = Bitmap.createBitmap(12, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int x = 8; x < 12; x++) {
            bmp.setPixel(x, 0, Color.BLACK);
            bmp.setPixel(x, 1, Color.BLACK);
        }
        PrintUtils.onDownImgIntoPrinter(bmp, 1);
        long end = System.currentTimeMillis() + 5000;
        while (t20.received().length < 9 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertArrayEquals(new byte[]{0x1B, (byte) 0xFE, 1, 1, 0, 2, 0, 0, 0}, t20.received());
    }
}
