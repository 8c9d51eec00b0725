package com.ixvodor.wewinprinter_utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The byte rules every frame rests on: length fields, status bits, label names. */
public class ixvodorPrinterByteHelperTest {

    @Test
    public void integersBecomeWholeBytesHighFirst() {
        // the senders write two-byte fields low byte first by swapping this pair when above 255,
        // and take [0] alone up to 255, so short values must give exactly one byte
        assertArrayEquals(new byte[]{0x05}, ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(5)));
        assertArrayEquals(new byte[]{(byte) 0xFF}, ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(255)));
        assertArrayEquals(new byte[]{0x01, 0x2C}, ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(300)));
        assertArrayEquals(new byte[]{0x20, 0x07}, ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(8199)));
    }

    @Test
    public void statusBitsReadLowestBitLast() {
        assertEquals("00000001", ixvodorPrinterByteHelper.Bytes2Bin((byte) 0x01));
        assertEquals("10000000", ixvodorPrinterByteHelper.Bytes2Bin((byte) 0x80));
        assertEquals("11111111", ixvodorPrinterByteHelper.Bytes2Bin((byte) -1));
    }

    @Test
    public void labelNamesAndRfidTextSurviveHex() {
        String hex = ixvodorPrinterByteHelper.Bytes2HexString("VD-12x40".getBytes());
        assertEquals("56442D3132783430", hex);
        assertEquals("VD-12x40", ixvodorPrinterByteHelper.decode(hex));
        assertEquals(hex, ixvodorPrinterByteHelper.toHexString("VD-12x40"));
        assertEquals((byte) 0xAB, ixvodorPrinterByteHelper.HexStringUnite2Bytes('a', 'B'));
    }
}
