package com.prilania.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * The image packets of the T10 and T20 packages.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapPackageT10Test {

    static byte[] all(BitmapPackage pkg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (PackageBuffer b = pkg.getHead(); b != null; b = pkg.getNext(b))
            out.write(b.mBuffer, 0, b.length());
        return out.toByteArray();
    }

    static int indexOf(byte[] data, byte... part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    static byte[] frame(int cmd, int... data) {
        byte[] d = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            d[i] = (byte) data[i];
        return new DataPackage((byte) cmd, d).toBytes();
    }

    /** 32 x 6: rows 0-1 empty, rows 2-4 equal (dots 12..15), row 5 empty. */
    static Bitmap bars() {
        Bitmap bmp = Bitmap.createBitmap(32, 6, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int y = 2; y <= 4; y++)
            for (int x = 12; x < 16; x++)
                bmp.setPixel(x, y, Color.BLACK);
        return bmp;
    }

    @Test
    public void t10LinesRunTogetherAndSkipLeadingEmptyBytes() {
        BitmapPackageT10 pkg = new BitmapPackageT10(203, 384);
        Bundle params = new Bundle();
        params.putInt("PRINT_DENSITY", 7);
        assertTrue(pkg.print(bars(), params));
        byte[] bytes = all(pkg);
        assertEquals(0, indexOf(bytes, frame(0x20)));
        assertTrue(indexOf(bytes, frame(0x43, 7)) > 0);
        assertTrue(indexOf(bytes, frame(0x26, 6)) > 0);
        assertTrue(indexOf(bytes, frame(0x27, 4)) > 0);
        // Two empty rows (one more after the first), three rows of 0x0F in byte 1, one empty row.
        int a = indexOf(bytes, frame(0x22, 1));
        int b = indexOf(bytes, frame(0x21, 2, 1, 0x0F));
        int c = indexOf(bytes, frame(0x22, 0));
        assertTrue(a > 0 && b > a && c > b);
        // The page parameters are written back over their place: 4 dots at most, 4*3/6 averaged
        // over 3 mm (24 rows at 203 dpi, here all 6).
        assertTrue(indexOf(bytes, frame(0x25, 0xC0, 4, 0xC0, 2)) > 0);
        assertTrue(indexOf(bytes, frame(0x28)) == bytes.length - frame(0x28).length);
    }

    @Test
    public void t20RowsAreCountedInTheImageHeader() {
        BitmapPackageT20 pkg = new BitmapPackageT20(203, 384);
        assertTrue(pkg.print(bars(), new Bundle()));
        byte[] bytes = all(pkg);
        // 3 rows printed after 2 empty ones, 4 bytes wide, 12 bytes of rows (3 x 16 02 00 0F:
        // the empty bytes after the dots are cut, the last empty row is not sent).
        byte[] header = {0x17, 3, 0, 2, 0, 4, 0, 1, 1, 12, 0, 0, 0};
        int h = indexOf(bytes, header);
        assertTrue(h >= 0);
        byte[] rows = new byte[12];
        System.arraycopy(bytes, h + header.length, rows, 0, 12);
        assertArrayEquals(new byte[] {0x16, 2, 0, 0x0F, 0x16, 2, 0, 0x0F, 0x16, 2, 0, 0x0F}, rows);
        assertEquals(0x0C, bytes[bytes.length - 1]);
    }
}
