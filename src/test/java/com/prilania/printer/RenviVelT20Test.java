/*
 * Checks that RenviVelT20.bitmapRowToBytesArrayNoPressed turns one bitmap row into a T20 row
 * command.
 */
package com.prilania.printer;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The T20 row commands of RenviVelT20.
 */
@RunWith(RobolectricTestRunner.class)
public class RenviVelT20Test {

    @Test
    public void aRowWithOneBlackDotIsTheRowCommandAndItsByteOnly() {
        Bitmap bmp = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        // Dot 0 black gives first byte 0x80; the all-white second byte is not sent, so the count
        // is 1.
        assertArrayEquals(new byte[]{22, 1, (byte) 0x80}, RenviVelT20.bitmapRowToBytesArrayNoPressed(bmp, 0));
    }
}
