/*
 * Holds a mutable int value and offers static helpers that turn bytes and ints into two-digit hex
 * text and bytes into unsigned ints.
 */
package com.brabevia.kmlib.kmcommon.common;

public final class KMInteger {
	public int value = 0;
	public KMInteger() {
	}
	
	public KMInteger(int n) {
		this.value = n;
	}
	public static String toHexString(byte data) {
		return KMInteger.toHexString(data, false);
	}

	public static String toHexString(byte data, boolean isCapital) {
		return KMInteger.toHexString(data, isCapital, KMArrays.HexSeperator.None);
	}

	public static String toHexString(byte data, boolean isCapital, KMArrays.HexSeperator seperator) {
		// Masking with 0xFF makes negative bytes format as unsigned, so (byte)-1 becomes 255 and
		// prints "ff".
		return KMInteger.toHexString(data & 0xFF, isCapital, seperator);
	}

	public static String toHexString(int data) {
		return KMInteger.toHexString(data, false);
	}

	public static String toHexString(int data, boolean isCapital) {
		return KMInteger.toHexString(data, isCapital, KMArrays.HexSeperator.None);
	}

	public static String toHexString(int data, boolean isCapital, KMArrays.HexSeperator seperator) {
		String format = "";
		// Seperator ordinal 2 prefixes a space and ordinal 3 prefixes "0x", so 10 in capitals with
		// ordinal 3 gives "0x0A".
		switch (seperator.ordinal()) {
		case 2:
			format += " ";
			break;
		case 3:
			format += "0x";
			break;
		default:
			break;
		}
		format += "%02";
		format += isCapital ? "X" : "x";
		return String.format(format, data);
	}

	public static int toInteger(byte data) {
		return data & 0xFF;
	}
	
	public static int combineToInteger(byte msb, byte lsb) {
		// For msb 0x12 and lsb 0x34 this yields 0x1234, which is 4660.
		return (KMInteger.toInteger(msb) << 8)
				+ (KMInteger.toInteger(lsb) << 0);
	}

}
