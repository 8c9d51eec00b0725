/*
 * Implements print and sendParam for T10 packet printers. Before printing it sends a state query
 * and needs a zero status byte after BB 70 01. It then sends the bitmap's command packets once per
 * copy, with a print-width command right after the first packet of each copy. Parameters are sent
 * one setting command per key that is present.
 */
package com.brabevia.kmlib.kmwifi.protocol;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmwifi.utils.T10ProtocolUtils;

/**
 * T10 协议：AA 命令 长度 数据 校验 的数据包，打印前查询打印机状态 (BB 70 01 状态 校验)
 */
public class T10Protocol extends BaseProtocol {

    public T10Protocol(Context context, ConnectType connectType, PrinterDevice printer) {
        super(context, connectType, printer);
    }

    @Override
    protected boolean print(Bitmap bitmap) {
        mCommunication.write(T10ProtocolUtils.PRINT_STATE);
        String reply = readReply("BB7001");
        // A missing reply or a nonzero status byte fails the page before any image data is sent.
        if (reply == null || Integer.parseInt(reply.substring(0, 2), 16) != 0) {
            return false;
        }
        // The packets are built once and reused for every copy.
        String[] orders = T10ProtocolUtils.bitmapParseStringArray(bitmap);
        for (int n = copies(); n > 0 && mState == 1; n--) {
            // Checking the state inside the packet loop stops a copy partway through if the link
            // drops.
            for (int i = 0; i < orders.length && mState == 1; i++) {
                mCommunication.write(hexToBytes(orders[i]));
                if (i == 0) {
                    mCommunication.write(hexToBytes(T10ProtocolUtils.createOrder(T10ProtocolUtils.CMD_PRINT_WIDTH, null)));
                }
            }
        }
        return mState == 1;
    }

    @Override
    protected void sendParam(Bundle param) {
        // Settings go out in a fixed order: density, speed, quality, then gap type.
        sendSetting(param, "PRINT_DENSITY", T10ProtocolUtils.CMD_PRINT_DENSITY);
        sendSetting(param, "PRINT_SPEED", T10ProtocolUtils.CMD_PRINT_SPEED);
        sendSetting(param, "PRINT_QUALITY", T10ProtocolUtils.CMD_PRINT_QUALITY);
        sendSetting(param, "GAP_TYPE", T10ProtocolUtils.CMD_PRINT_GAP);
    }

    private void sendSetting(Bundle param, String name, int option) {
        // A missing key reads as -1 and is skipped; any negative value is skipped the same way.
        int value = param.getInt(name, -1);
        if (value >= 0) {
            mCommunication.write(T10ProtocolUtils.cmdOrder(option, value));
        }
    }
}
