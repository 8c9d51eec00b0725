package com.brabevia.kmlib.kmapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * KMLabel alone (no printer): a job of two pages drawn in 0.01 mm, turned by the label
 * orientation, handed out by getJobPages.
 */
@RunWith(RobolectricTestRunner.class)
public class KMLabelTest {

    static boolean ink(Bitmap bmp, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (Color.red(bmp.getPixel(x, y)) < 128 && Color.alpha(bmp.getPixel(x, y)) > 0)
                    return true;
        return false;
    }

    @Test
    public void aJobOfTwoPagesIsHandedOutTurned() {
        IKMLabel label = IKMLabel.Factory.createInstance();
        // 40 x 20 mm at 203 dpi, label orientation 90.
        assertEquals(0, label.startJob(4000, 2000, 0, 90, 1, "job", 203));
        assertEquals(0, label.startPage());
        assertEquals(0, label.drawText("KM 01", 100, 100, 3800, 500, 400, 0));
        assertEquals(0, label.draw1DBarcode("12345678", IKMLabel.BarcodeType1D.CODE128, 100, 700, 2500, 1000, 300));
        assertEquals(0, label.endPage());
        assertEquals(0, label.startPage());
        assertEquals(0, label.draw2DQRCode("https://example.org/2", 2800, 700, 1000));
        assertEquals(0, label.endPage());
        // Pages are not handed out while the job is open.
        assertNull(label.getJobPages());
        assertEquals(0, label.endJob());

        List<Bitmap> pages = label.getJobPages();
        assertEquals(2, pages.size());
        for (Bitmap page : pages) {
            assertEquals(159, page.getWidth());
            assertEquals(319, page.getHeight());
        }
        // Turned a quarter clockwise: the text line that ran along the top runs down the right
        // side, and the QR code at the right end of page 2 sits at the bottom.
        Bitmap first = pages.get(0), second = pages.get(1);
        assertTrue(ink(first, 119, 0, 159, 150) && !ink(first, 0, 240, 159, 319));
        assertTrue(ink(second, 0, 200, 159, 319) && !ink(second, 0, 0, 159, 200));
    }

    @Test
    public void drawsTransparentAreasOfAGreyBitmapAsBlank() {
        // Transparent, with a black square in its middle; 80 dots are about 10 mm.
        Bitmap bmp = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawRect(24, 24, 56, 56, new Paint());
        IKMLabel label = IKMLabel.Factory.createInstance();
        assertEquals(0, label.startJob(4800, 3000, 0, 0, 1, "job", 203));
        assertEquals(0, label.startPage());
        assertEquals(0, label.drawBitmap(bmp, 200, 200, 1000, 1000, 256));
        assertEquals(0, label.endPage());
        assertEquals(0, label.endJob());
        Bitmap page = label.getJobPages().get(0);
        assertTrue(ink(page, 54, 54, 58, 58));        // the square
        assertFalse(ink(page, 20, 20, 28, 28));       // the transparent corner
    }
}
