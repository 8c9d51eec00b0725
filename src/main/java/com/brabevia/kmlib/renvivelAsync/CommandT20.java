/*
 * Builds raw command byte sequences for one printer protocol variant and queues them in a
 * PackageBuffer under the CMD_T20 command value. sendSetPrinterParamPackage reads optional
 * settings from a Bundle, queues a set-parameter sequence for each one present, then queues a
 * status query and a buffer-size query.
 */
package com.brabevia.kmlib.renvivelAsync;

import android.os.Bundle;

public final class CommandT20 extends Command
{
    /**
     * When a DataPackage has this command value, toBytes emits its data bytes as they are, with no
     * start byte, length or check byte.
     */
    public static final byte CMD_T20 = 0x00;

    /**
     * valueOfT20 in DataPackage maps device reports onto these four codes.
     */
    public static final byte CMD_PRINT_STEP = 0x5b;
    public static final byte CMD_FLOW_OFF = 0x5c;
    public static final byte CMD_FLOW_ON = 0x5d;
    public static final byte CMD_PRINT_CANCEL = 0x5e;
    public static final byte DEVICE_TO_HOST_DATA_START = (byte)0x1e;

    public static final byte CMD_SET_PARMS = 0x1d;
    public static final byte CMD_ASK_STATUS = 0x10;
    public static final byte CMD_RESP_STATUS = 0x1e;

    public static final byte ARG_BUFFER_SIZE = 0x50;
    public static final byte ARG_STATUS = 0x04;


    /**
     * The && chain stops at the first push that returns false, so the buffer-size query is queued
     * only if the status query was.
     */
    protected static boolean sendRequestPrinterParamPackage(PackageBuffer pf)
    {
        return  // 询问数值
                pf.push(CMD_T20, CMD_ASK_STATUS, ARG_STATUS, (byte) 1) &&
                        pf.push(CMD_T20, CMD_ASK_STATUS, ARG_BUFFER_SIZE, (byte) 1);
    }

    /**
     * Pushes run in order: density, speed, gap type, then the queries. The first failed push ends
     * the chain with false, and the queries are queued even when no setting is present.
     */
    public static boolean sendSetPrinterParamPackage(Bundle bundle, PackageBuffer pf)
    {
        // A missing key yields -1, and any negative value skips that setting. The value is cast to
        // one byte, so 300 would be sent as 44.
        int _PRINT_DENSITY = bundle.getInt("PRINT_DENSITY", -1);
        byte[] CMD_PRINT_DENSITY = { CMD_SET_PARMS, 0x28, 'K', 0x00, 0x03, 'H', 'H', (byte)_PRINT_DENSITY };

        int _PRINT_SPEED = bundle.getInt("PRINT_SPEED", -1);
        byte[] CMD_PRINT_SPEED = { CMD_SET_PARMS, 0x28, 'K', 0x00, 0x03, 'I', 'H', (byte)_PRINT_SPEED };

        int _GAP_TYPE = bundle.getInt("GAP_TYPE", -1);
        byte[] CMD_GAP_TYPE = { CMD_SET_PARMS, 0x28, 'K', 0x00, 0x03, 'Q', 'H', (byte)_GAP_TYPE };

        // 下发设置
        return  (_PRINT_DENSITY < 0 || pf.push(CMD_T20, CMD_PRINT_DENSITY)) &&
                (_PRINT_SPEED < 0 || pf.push(CMD_T20, CMD_PRINT_SPEED)) &&
                (_GAP_TYPE < 0 || pf.push(CMD_T20, CMD_GAP_TYPE)) &&
                // 询问数值
                sendRequestPrinterParamPackage(pf);
    }
}
