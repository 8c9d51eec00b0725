/*
 * Implements print and sendParam for printers that take T20 raster commands. Before each page it
 * queries status and goes on only if the first reply byte is zero. It then builds one header and
 * the concatenated row bytes for the whole bitmap and writes header, rows and end command once per
 * copy while still connected.
 */
package com.brabevia.kmlib.kmwifi.protocol;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.device.PrintUtils;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.renvivelAsync.CommandT20;
import com.brabevia.kmlib.renvivelAsync.PackageBuffer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 通用 (T20) 协议：光栅指令 17 行数 空行数 字节宽 ... 行数据 (16 n 数据 / 15 01 空行) 0C，
 * 打印前查询状态 10 04 01，应答 1E 02 状态 00
 */
public class CommonProtocol extends BaseProtocol {
    private static final byte[] ASK_STATUS = {0x10, 0x04, 0x01};

    public CommonProtocol(Context context, ConnectType connectType, PrinterDevice printer) {
        super(context, connectType, printer);
    }

    @Override
    protected boolean print(Bitmap bitmap) {
        mCommunication.write(ASK_STATUS);
        String reply = readReply("1E02");
        // The reply starts with the byte after 1E02; a missing reply or a nonzero status makes the
        // base class report a print failure.
        if (reply == null || Integer.parseInt(reply.substring(0, 2), 16) != 0) {
            return false;
        }
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        // Rows are appended top to bottom in the order the header's data length describes.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            byte[] row = PrintUtils.bitmapRowToBytesArrayNoPressed(bitmap, y);
            rows.write(row, 0, row.length);
        }
        byte[] data = rows.toByteArray();
        int h = bitmap.getHeight();
        int len = data.length;
        // The height is split into low and high bytes, and the width in bytes is width / 8,
        // truncated, so 384 gives 48. The data length is written as four little-endian bytes.
        byte[] head = PrintUtils.initPrintOrder(h & 0xFF, h >> 8, 0, 0, bitmap.getWidth() / 8, 0, 1, 1,
                len & 0xFF, (len >> 8) & 0xFF, (len >> 16) & 0xFF, (len >> 24) & 0xFF);
        // Copies stop as soon as the state leaves 1, and the method then returns false.
        for (int n = copies(); n > 0 && mState == 1; n--) {
            mCommunication.write(head);
            mCommunication.write(data);
            mCommunication.write(PrintUtils.ORDER_END_CMD);
        }
        return mState == 1;
    }

    @Override
    protected void sendParam(Bundle param) {
        PackageBuffer p = new PackageBuffer();
        if (CommandT20.sendSetPrinterParamPackage(param, p)) {
            // Only the filled part of the buffer, p.mBufLen bytes, is sent.
            mCommunication.write(Arrays.copyOf(p.mBuffer, p.mBufLen));
            // 设置后附带的状态和缓冲区查询应答
            readReply("1E03");
        }
    }
}
