/*
 * Adds the one-byte command codes for T10 printers and two helpers that queue them on a
 * PackageBuffer. The first pushes each setting found in a Bundle, then a commit and a buffer-size
 * request. The second pushes every device and setting code without a value. Setting codes such as
 * CMD_QUALITY are pushed with a value in the first helper and alone in the second.
 */
package com.prilania.printer;

import android.os.Bundle;

public final class CommandT10 extends Command {

	public static final byte CMD_COMMIT_PARAM = (byte) 0x4F;
	public static final byte CMD_PAGE_START = (byte) 0x20;
	public static final byte CMD_PAGE_PRINT = (byte) 0x21;
	public static final byte CMD_PAGE_PARAM = (byte) 0x25;
	public static final byte CMD_PAGE_HEIGHT = (byte) 0x26;
	public static final byte CMD_PAGE_WIDTH = (byte) 0x27;
	public static final byte CMD_PAGE_END = (byte) 0x28;

	// 进退纸
	public static final byte CMD_PAGE_CONTROL = (byte) 0x23;
	// 行缓存
	public static final byte CMD_PAGE_LINE = (byte) 0x22;
	public static final byte CMD_PRINTER_DPI = (byte) 0x71;
	/** 打印头宽度 */
	public static final byte CMD_PRINTER_WIDTH = (byte) 0x72;

	public static final byte CMD_QUALITY = (byte) 0x46;
	public static final byte CMD_DENSITY = (byte) 0x43;
	public static final byte CMD_SPEED = (byte) 0x44;
	public static final byte CMD_GAPTYPE = (byte) 0x42;
	public static final byte CMD_GAPLEN = (byte) 0x45;
	public static final byte CMD_MOTORMODE = (byte) 0x47;
	public static final byte CMD_LANGUAGE = (byte) 0x49;
	public static final byte CMD_AUTOPOWEROFF = (byte) 0x48;
	// 设备类型
	public static final byte CMD_DEVICE_TYPE = (byte) 0x78;
	// 设备名称
	public static final byte CMD_DEVICE_NAME = (byte) 0x79;
	// 设备版本号
	public static final byte CMD_DEVICE_VERSION = (byte) 0x7A;
	// 软件版本号
	public static final byte CMD_SOFTWARE_VERSION = (byte) 0x7C;
	// 设备蓝牙地址信息;
	public static final byte CMD_DEVICE_BTINFO = (byte) 0x7D;
	// 缓存状态
	public static final byte CMD_BUFFER_STATE = (byte) 0x76;
	public static final byte CMD_BUFFER_SIZE = (byte) 0x77;
	/** 获取打印完成情况 */
	public static final byte CMD_IS_PRINTABLE = (byte) 0x70;

	/**
	 * Each capability code is its setting code plus 0x10: 0x42 to 0x52, 0x47 to 0x57, 0x49 to
	 * 0x59.
	 */
	public static final byte CMD_CAP_MOTORMODE = (byte) 0x57;
	public static final byte CMD_CAP_LANGUAGE = (byte) 0x59;
	public static final byte CMD_CAP_GAPTYPE = (byte) 0x52;

	/**
	 * 设置打印机参数。
	 */
	public static boolean sendSetPrinterParamPackage(Bundle printerparam, PackageBuffer pkgbuf) {
		// printerparam must not be null. Missing keys read as -1 and are skipped, and values are
		// cast without range checks, so a density of 300 goes out as (byte)300 = 44. The first
		// failed push returns false at once and earlier pushes are not undone here.
		int nValue;
		nValue = printerparam.getInt("PRINT_QUALITY", -1);
		if (nValue >= 0) {
			if (!pkgbuf.push(CMD_QUALITY, (byte) nValue)) {
				return false;
			}
		}
		nValue = printerparam.getInt("PRINT_DENSITY", -1);
		if (nValue >= 0) {
			if (!pkgbuf.push(CMD_DENSITY, (byte) nValue)) {
				return false;
			}
		}
		nValue = printerparam.getInt("PRINT_SPEED", -1);
		if (nValue >= 0) {
			if (!pkgbuf.push(CMD_SPEED, (byte) nValue)) {
				return false;
			}
		}
		nValue = printerparam.getInt("GAP_TYPE", -1);
		if (nValue >= 0) {
			if (!pkgbuf.push(CMD_GAPTYPE, (byte) nValue)) {
				return false;
			}
		}
		// The short overload keeps 16 bits, so a gap length of 300 stays 300 where a byte cast
		// would give 44.
		nValue = printerparam.getInt("GAP_LENGTH", -1);
		if (nValue >= 0) {
			if (!pkgbuf.push(CMD_GAPLEN, (short) nValue, true)) {
				return false;
			}
		}
		nValue = printerparam.getInt("MOTOR_MODE", -1);
		if (nValue >= 0) {
			if (!pkgbuf.push(CMD_MOTORMODE, (byte) nValue)) {
				return false;
			}
		}
		nValue = printerparam.getInt("AUTO_POWEROFF", -1);
		if (nValue >= 0) {
			if (!pkgbuf.push(CMD_AUTOPOWEROFF, (short) nValue, true)) {
				return false;
			}
		}
		nValue = printerparam.getInt("LANGUAGE", -1);
		if (nValue >= 0) {
			if (!pkgbuf.push(CMD_LANGUAGE, (byte) nValue)) {
				return false;
			}
		}
		// 提交参数
		if (!pkgbuf.push(CMD_COMMIT_PARAM)) {
			return false;
		}
		if (!pkgbuf.push(CMD_BUFFER_SIZE)) {	//获取buffer容量大小
            return false;
        }
		return true;
	}

	/**
	 * Pushes 19 request codes in the listed order. The && chain stops at the first push that
	 * returns false, so later codes are not pushed and the result is false.
	 */
	protected static boolean sendRequestPrinterParamPackage(PackageBuffer pkgbuf) {
		return (pkgbuf.push(CMD_DEVICE_TYPE)
				&& pkgbuf.push(CMD_DEVICE_NAME)
				&& pkgbuf.push(CMD_DEVICE_VERSION)
				&& pkgbuf.push(CMD_SOFTWARE_VERSION) && pkgbuf.push(CMD_DEVICE_BTINFO)
				&& pkgbuf.push(CMD_PRINTER_DPI) && pkgbuf.push(CMD_PRINTER_WIDTH)
				&& pkgbuf.push(CMD_QUALITY)
				&& pkgbuf.push(CMD_DENSITY) && pkgbuf.push(CMD_SPEED) && pkgbuf.push(CMD_GAPTYPE)
				&& pkgbuf.push(CMD_GAPLEN) && pkgbuf.push(CMD_MOTORMODE)
				&& pkgbuf.push(CMD_AUTOPOWEROFF) && pkgbuf.push(CMD_LANGUAGE)
				&& pkgbuf.push(CMD_CAP_GAPTYPE) && pkgbuf.push(CMD_CAP_MOTORMODE)
				&& pkgbuf.push(CMD_CAP_LANGUAGE) && pkgbuf.push(CMD_BUFFER_SIZE));
	}

}
