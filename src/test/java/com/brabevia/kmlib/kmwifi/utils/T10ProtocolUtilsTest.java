package com.brabevia.kmlib.kmwifi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The T10 packet rules of T10ProtocolUtils: AA cmd len data crc, the crc the inverted low byte of
 * cmd + len + data, lengths and counts from 256 on in two bytes marked C0, equal rows sent once
 * with a repeat count.
 */
@RunWith(RobolectricTestRunner.class)
public class T10ProtocolUtilsTest {

    @Test
    public void packetsCarryTheInvertedSumAsCrc() {
        // 0x43 + 0x01 + 0x05 = 0x49, inverted 0xB6.
        assertEquals("AA430105B6", T10ProtocolUtils.createOrder(T10ProtocolUtils.CMD_PRINT_DENSITY, "05"));
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x43, 0x01, 0x05, (byte) 0xB6},
                T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_DENSITY, 5));
        // A height of 300 = 0x12C goes as C1 2C.
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x26, 0x02, (byte) 0xC1, 0x2C, (byte) ~(0x26 + 0x02 + 0xC1 + 0x2C)},
                T10ProtocolUtils.cmdOrder(T10ProtocolUtils.CMD_PRINT_HEIGHT, 300));
        assertEquals("AA2000DF", T10ProtocolUtils.createOrder(T10ProtocolUtils.CMD_PRINT_START, null));
    }

    @Test
    public void equalRowsGoOnceWithARepeatCount() {
        // 64 x 5: rows 0-2 dots 8..15, rows 3-4 empty.
        Bitmap bmp = Bitmap.createBitmap(64, 5, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int y = 0; y < 3; y++)
            for (int x = 8; x < 16; x++)
                bmp.setPixel(x, y, Color.BLACK);
        String[] orders = T10ProtocolUtils.bitmapParseStringArray(bmp);
        // Start, height 5, one line (repeat 2, skip 40 + 1 empty bytes, FF), one empty line
        // (repeat 1), end.
        assertEquals(Arrays.asList("AA2000DF", "AA260105D3", "AA210302" + "29" + "FF" + "B1", "AA220101DB", "AA2800D7"),
                Arrays.asList(orders));
    }
}
