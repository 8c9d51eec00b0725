/*
 * Adds one-byte command codes to the Command constants and two static helpers that queue commands
 * into a PackageBuffer. sendSetPrinterParamPackage pushes each setting present in a Bundle with
 * its value, then a commit code and a buffer-size code. sendRequestPrinterParamPackage pushes the
 * same setting codes without values, plus device and capability codes. Both stop at the first push
 * that returns false.
 */
package com.brabevia.kmlib.renvivelAsync;

import android.os.Bundle;

@SuppressWarnings("UnusedDeclaration")
public final class CommandT10 extends Command {

    /**
     * Page commands use codes 0x20 to 0x28; 0x24 has no constant here.
     */
    public final static byte CMD_PAGE_START = 0x20;
    ///< 页开始
    public final static byte CMD_PAGE_PRINT = 0x21;
    ///< 页打印
    public final static byte CMD_PAGE_LINE = 0x22;
    ///< 页换行
    public final static byte CMD_PAGE_CONTROL = 0x23;
    ///< 页控制
    public final static byte CMD_PAGE_PARAM = 0x25;
    ///< 页参数
    public final static byte CMD_PAGE_HEIGHT = 0x26;
    ///< 页高度
    public final static byte CMD_PAGE_WIDTH = 0x27;
    ///< 页宽度
    public final static byte CMD_PAGE_END = 0x28;

    //--------------------------------------------------------------------------
    // 枚举/常量
    //--------------------------------------------------------------------------
    public final static byte CMD_QUALITY = 0x46;                        ///< 打印质量
    /**
     * The setting codes serve both helpers: the set helper pushes them with a value and the
     * request helper pushes them alone.
     */
    public final static byte CMD_DENSITY = 0x43;                        ///< 打印浓度
    public final static byte CMD_SPEED = 0x44;                        ///< 打印速度
    public final static byte CMD_GAPTYPE = 0x42;                    ///< 纸张类型
    public final static byte CMD_GAPLEN = 0x45;                        ///< 纸张长度
    public final static byte CMD_MOTORMODE = 0x47;                        ///< 电机模式
    public final static byte CMD_LANGUAGE = 0x49;                        ///< 语言
    public final static byte CMD_AUTOPOWEROFF = 0x48;                        ///< 自动关机
    public final static byte CMD_CAP_GAPTYPE = 0x52;                  ///< 纸张类型
    public final static byte CMD_CAP_MOTORMODE = 0x57;                  ///< 电机模式
    public final static byte CMD_CAP_LANGUAGE = 0x59;                  ///< 语言
    public final static byte CMD_COMMIT_PARAM = 0x4F;                        ///< 提交数据
    public final static byte CMD_IS_PRINTABLE = 0x70;                        ///< 打印机是否允许打印
    public final static byte CMD_BUFFER_STATE = 0x76;                        ///< 数据缓冲区状态
    public final static byte CMD_BUFFER_SIZE = 0x77;                        ///< 数据缓冲区大小
    public final static byte CMD_PRINTER_DPI = 0x71;                        ///< 打印机DPI
    public final static byte CMD_PRINTER_WIDTH = 0x72;                        ///< 打印机打印宽度(单位：点数)
    public final static byte CMD_DEVICE_NAME = 0x79;                        ///< 设备名称
    public final static byte CMD_DEVICE_VERSION = 0x7A;                        ///< 设备版本
    public final static byte CMD_DEVICE_TYPE = 0x78;                        ///< 设备类型
    public final static byte CMD_SOFTWARE_VERSION = 0x7C;                        ///< 软件版本
    public final static byte CMD_DEVICE_BTINFO = 0x7D;                //< 蓝牙信息

    /**
     * 发送设置打印机参数数据包,包括打印质量、浓度、速度、纸张类型、纸张长度、电机模式、自动关机和语言
     *
     * @param printerparam 打印机参数
     * @param buffer       数据包缓冲区
     * @return 成功返回true，失败返回false
     */
    public static boolean sendSetPrinterParamPackage(Bundle printerparam, PackageBuffer buffer) {
        // Each key defaults to -1 and is skipped when negative. A failed push returns false at
        // once, and this method does not remove commands pushed before it.
        int nValue;

        // Byte values keep only their low eight bits, so 300 is sent as 44.
        nValue = printerparam.getInt("PRINT_QUALITY", -1);
        if (nValue >= 0 && !buffer.push(CMD_QUALITY, (byte) nValue)) return false;

        nValue = printerparam.getInt("PRINT_DENSITY", -1);
        if (nValue >= 0 && !buffer.push(CMD_DENSITY, (byte) nValue)) return false;

        nValue = printerparam.getInt("PRINT_SPEED", -1);
        if (nValue >= 0 && !buffer.push(CMD_SPEED, (byte) nValue)) return false;

        nValue = printerparam.getInt("GAP_TYPE", -1);
        if (nValue >= 0 && !buffer.push(CMD_GAPTYPE, (byte) nValue)) return false;

        nValue = printerparam.getInt("GAP_LENGTH", -1);
        // Gap length and auto power-off are pushed as a short with the extra true argument; 70000
        // would become 4464 after the cast.
        if (nValue >= 0 && !buffer.push(CMD_GAPLEN, (short) nValue, true)) return false;

        nValue = printerparam.getInt("MOTOR_MODE", -1);
        if (nValue >= 0 && !buffer.push(CMD_MOTORMODE, (byte) nValue)) return false;

        nValue = printerparam.getInt("AUTO_POWEROFF", -1);
        if (nValue >= 0 && !buffer.push(CMD_AUTOPOWEROFF, (short) nValue, true))
            return false;

        nValue = printerparam.getInt("LANGUAGE", -1);
        if (nValue >= 0 && !buffer.push(CMD_LANGUAGE, (byte) nValue)) return false;

        // The commit code is pushed even when no setting was present, and the buffer-size code
        // follows it.
        if (!buffer.push(CMD_COMMIT_PARAM)) return false;

        if (!buffer.push(CMD_BUFFER_SIZE)) return false;

        return true;
    }

    /**
     * 发送请求打印机参数数据包
     *
     * @param buffer 数据包缓冲区
     * @return 成功返回true，失败返回false
     */
    protected static boolean sendRequestPrinterParamPackage(PackageBuffer buffer) {
        // Pushes 19 codes with no payload in a fixed order: the five device codes, DPI and width,
        // the eight setting codes, the three capability codes, then buffer size.
        if (!buffer.push(CMD_DEVICE_TYPE)) return false;
        if (!buffer.push(CMD_DEVICE_NAME)) return false;
        if (!buffer.push(CMD_DEVICE_VERSION)) return false;
        if (!buffer.push(CMD_SOFTWARE_VERSION)) return false;
        if (!buffer.push(CMD_DEVICE_BTINFO)) return false;
        if (!buffer.push(CMD_PRINTER_DPI)) return false;
        if (!buffer.push(CMD_PRINTER_WIDTH)) return false;
        if (!buffer.push(CMD_QUALITY)) return false;
        if (!buffer.push(CMD_DENSITY)) return false;
        if (!buffer.push(CMD_SPEED)) return false;
        if (!buffer.push(CMD_GAPTYPE)) return false;
        if (!buffer.push(CMD_GAPLEN)) return false;
        if (!buffer.push(CMD_MOTORMODE)) return false;
        if (!buffer.push(CMD_AUTOPOWEROFF)) return false;
        if (!buffer.push(CMD_LANGUAGE)) return false;
        if (!buffer.push(CMD_CAP_GAPTYPE)) return false;
        if (!buffer.push(CMD_CAP_MOTORMODE)) return false;
        if (!buffer.push(CMD_CAP_LANGUAGE)) return false;
        if (!buffer.push(CMD_BUFFER_SIZE)) return false;

        return true;
    }
}
