package com.prilania.common;

/**
 * 整数类
 */
public final class KMInteger {
	public int value = 0;
	
	public KMInteger() { }
	public KMInteger(int value) {
		this.value = value;
	}
	
	/**
	 * 整数转16进制字符串
	 * 例如：10 转换为[0a]
	 * @param b
	 * @return
	 */
	public static String toHexString(byte b) {
		return toHexString(b, false);
	}
	
	/**
	 * 整数转16进制字符串
	 * 例如：10 转换为[0a]
	 * @param b
	 * @return
	 */
	public static String toHexString(byte b, boolean upperCase) {
		return toHexString(b, upperCase, KMArrays.HexSeperator.None);
	}
	
	/**
	 * 整数转16进制字符串
	 * 例如：10 转换为[0a]
	 * @param b
	 * @param sep 设置输出结果前面是否加0x(C样式)或空格(汇编样式)
	 * @return
	 */
	public static String toHexString(byte b, boolean upperCase, KMArrays.HexSeperator sep) {
		return toHexString(toInteger(b), upperCase, sep);
	}
	
	/**
	 * 整数转16进制字符串
	 * 例如：10 转换为[0a]
	 * @param i
	 * @return
	 */
	public static String toHexString(int i) {
		return toHexString(i, false);
	}
	
	/**
	 * 整数转16进制字符串
	 * 例如：10 转换为[0a]
	 * @param i
	 * @return
	 */
	public static String toHexString(int i, boolean upperCase) {
		return toHexString(i, upperCase, KMArrays.HexSeperator.None);
	}
	
	/**
	 * 整数转16进制字符串
	 * 例如：10 转换为 [0a]
	 * @param i
	 * @param sep 设置输出结果前面是否加0x(C样式)或空格(汇编样式)
	 * @return
	 */
	public static String toHexString(int i, boolean upperCase, KMArrays.HexSeperator sep) {
		String pre = "";
		// 序号 2 前加空格，序号 3 前加 "0x"
		switch (sep.ordinal()) {
		case 2:
			pre += " ";
			break;
		case 3:
			pre += "0x";
			break;
		default:
			break;
		}
		// Pads to at least two digits; a negative int prints all eight two's-complement digits,
		// which the byte overloads avoid through toInteger.
		String fs = String.format(pre + "%02" + (upperCase ? "X" : "x") , i);
		return fs;
	}
	
	public static int toInteger(byte b) {
		// The mask maps a signed byte to 0..255, e.g. (byte)-1 gives 255.
		return ((int) b) & 0xff;
	}

	/**
	 * h is the high byte, so 0x12, 0x34 gives 0x1234, always in 0..65535.
	 */
	public static int combineToInteger(byte h, byte l) {
		int i = 0;
		i |= (toInteger(h) << (8/*Byte*/ * 1));
		i |= (toInteger(l) << (8/*Byte*/ * 0));
		return i;
	}
	
}
