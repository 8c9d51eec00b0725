package com.brabevia.kmlib.kmcommon.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * KMBitmap.toClipReal: the bitmap cut to the box of its non-empty pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class KMBitmapTest {

    @Test
    public void clippingKeepsTheLastColumnAndLeavesAnEmptyBitmapAsItIs() {
        Bitmap empty = Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888);
        Bitmap same = KMBitmap.toClipReal(empty);
        assertEquals(10, same.getWidth());
        assertEquals(6, same.getHeight());

        // 10 x 6 with dots at (2, 1) and (9, 3): the box is x 2..9, y 1..3.
        Bitmap bmp = Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888);
        bmp.setPixel(2, 1, Color.BLACK);
        bmp.setPixel(9, 3, Color.BLACK);
        Bitmap clip = KMBitmap.toClipReal(bmp);
        assertEquals(8, clip.getWidth());
        assertEquals(3, clip.getHeight());
        assertEquals(Color.BLACK, clip.getPixel(7, 2));
    }
}
