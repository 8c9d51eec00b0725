/*
 * Builds the ESC/POS command bytes that print one barcode from a type, module width, height,
 * text-position setting and content. Content is encoded as GBK, falling back to the platform
 * charset. QR codes get the GS ( k sequence that sets the module size and error correction level,
 * stores the data and prints it. Other types get width, height and HRI settings, followed by GS k
 * with a type code and a length byte.
 */
package com.brabevia.kmlib.kmcommon.utils;

import com.brabevia.kmlib.renvivelSync.PrinterConstants.PBarcodeType;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 票据打印的条码 (ESC/POS 指令 GS k，二维码为 GS ( k)
 */
public class Barcode {
    private PBarcodeType barcodeType;
    private int width;      // 模块宽度 2..6 (二维码为模块大小 1..16)
    private int height;     // 条码高度 1..255 点
    private int hriPosition; // 号码位置 0不打印 1上方 2下方 3上下
    private String content;

    public Barcode(PBarcodeType barcodeType, int width, int height, int hriPosition, String content) {
        this.barcodeType = barcodeType;
        this.width = width;
        this.height = height;
        this.hriPosition = hriPosition;
        this.content = content;
    }

    /**
     * 条码指令；类型不支持或内容为空时返回null
     */
    public byte[] getBarcodeData() {
        // Null or empty content returns null before any encoding.
        if (content == null || content.length() == 0)
            return null;
        byte[] data;
        try {
            data = content.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            data = content.getBytes();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (barcodeType == PBarcodeType.QR) {
            // The QR store length counts the data plus the three bytes 0x31 0x50 0x30. For 10 data
            // bytes, len is 13, sent as low byte 13 and high byte 0.
            int len = data.length + 3;
            out.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, (byte) width}, 0, 8);      // 模块大小
            out.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x30}, 0, 8);              // 纠错等级L
            out.write(new byte[]{0x1d, 0x28, 0x6b, (byte) (len & 0xff), (byte) (len >> 8), 0x31, 0x50, 0x30}, 0, 8);
            out.write(data, 0, data.length);
            out.write(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30}, 0, 8);              // 打印
            return out.toByteArray();
        }
        int m = typeCode(barcodeType);
        if (m < 0)
            return null;
        out.write(new byte[]{0x1d, 0x77, (byte) width}, 0, 3);
        out.write(new byte[]{0x1d, 0x68, (byte) height}, 0, 3);
        out.write(new byte[]{0x1d, 0x48, (byte) hriPosition}, 0, 3);
        // Function B form of GS k: a type code from 65 up, then a single length byte, which can
        // hold a length of at most 255.
        out.write(new byte[]{0x1d, 0x6b, (byte) m, (byte) data.length}, 0, 4);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /**
     * Maps types to GS k function B codes. JAN128 and CODE128 share 73, and unmapped types give
     * -1, which makes getBarcodeData return null.
     */
    private static int typeCode(PBarcodeType type) {
        switch (type) {
            case UPC_A: return 65;
            case UPC_E: return 66;
            case JAN3_EAN13: return 67;
            case JAN8_EAN8: return 68;
            case CODE39: return 69;
            case ITF: return 70;
            case CODABAR: return 71;
            case CODE93: return 72;
            case JAN128:
            case CODE128: return 73;
            default: return -1;
        }
    }
}
