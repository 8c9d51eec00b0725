/*
 * Static helpers that convert between bytes, hex text, binary text and strings, and log byte
 * arrays as hex. HexString2Bytes and decode both build their bytes through HexStringUnite2Bytes.
 * Bytes2HexString looks up each nibble in HEX_STRING, and toHexString and both printHexString
 * overloads produce their text through it. No state is kept between calls.
 */
package com.ixvodor.wewinprinter_utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * 字节与十六进制字符串转换辅助类
 */
public class ixvodorPrinterByteHelper {

	/**
	 * Indexed by a nibble value 0..15, so index 10 gives 'A'.
	 */
	private static final String HEX_STRING = "0123456789ABCDEF";

	/**
	 * 打印十六进制数据时的说明
	 */
	public enum PrintHexStringIntro {
		/** 发送 */
		Send,
		/** 接收 */
		Receive
	}

	/**
	 * 整数转十六进制字符串（大写，补足为偶数位，如 5→"05"，300→"012C"）
	 */
	public static String Integer2HexString(int value){
		// Integer.toHexString writes negatives in two's complement, e.g. -1 gives "FFFFFFFF",
		// which is already of even length.
		String hex = Integer.toHexString(value).toUpperCase();
		// An odd length gets one leading zero: 300 gives "12C", which becomes "012C".
		if(hex.length() % 2 != 0){
			hex = "0" + hex;
		}
		return hex;
	}

	/**
	 * 十六进制字符串转字节数组（高位在前，每两个字符一个字节，奇数长度时末位补0）
	 */
	public static byte[] HexString2Bytes(String hexString){
		if(hexString == null){
			return new byte[0];
		}
		// The odd last digit becomes a high nibble: "ABC" becomes "ABC0", which gives {0xAB,
		// 0xC0}.
		if(hexString.length() % 2 != 0){
			hexString = hexString + "0";
		}
		byte[] result = new byte[hexString.length() / 2];
		for(int i = 0; i < result.length; i++){
			result[i] = HexStringUnite2Bytes(hexString.charAt(i * 2), hexString.charAt(i * 2 + 1));
		}
		return result;
	}

	/**
	 * 两个十六进制字符合成一个字节，如 '1','A'→0x1A
	 */
	public static byte HexStringUnite2Bytes(char high, char low){
		// Character.digit accepts both cases and returns -1 for a non-hex character; such a nibble
		// counts as 0, so 'G','1' gives 0x01.
		int h = Character.digit(high, 16);
		int l = Character.digit(low, 16);
		return (byte) (((h < 0 ? 0 : h) << 4) | (l < 0 ? 0 : l));
	}

	/**
	 * 字节数组转十六进制字符串（大写，无分隔）
	 */
	public static String Bytes2HexString(byte[] bytes){
		StringBuilder sb = new StringBuilder();
		if(bytes != null){
			for(byte b : bytes){
				// b >> 4 sign-extends a negative byte, so the mask is needed to keep only the high
				// nibble: 0xAB gives 'A' then 'B'.
				sb.append(HEX_STRING.charAt((b >> 4) & 0x0F));
				sb.append(HEX_STRING.charAt(b & 0x0F));
			}
		}
		return sb.toString();
	}

	/**
	 * 字节转八位二进制字符串，高位在前（charAt(7)为最低位）
	 */
	public static String Bytes2Bin(byte b){
		StringBuilder sb = new StringBuilder();
		for(int i = 7; i >= 0; i--){
			// Goes from bit 7 down to bit 0, so 0x05 gives "00000101".
			sb.append((b >> i) & 0x01);
		}
		return sb.toString();
	}

	/**
	 * 字节数组按编码转字符串，编码不支持时返回空字符串
	 */
	public static String Bytes2String(byte[] bytes, String charsetName){
		if(bytes == null){
			return "";
		}
		try{
			// An unknown charset name throws UnsupportedEncodingException, which is caught here,
			// so the method returns "".
			return new String(bytes, charsetName);
		}catch(Exception ex){
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * 字符串转十六进制字符串（按系统默认编码的字节）
	 */
	public static String toHexString(String s){
		if(s == null){
			return "";
		}
		// getBytes uses the platform default charset, so decode must run under the same default
		// for the text to round-trip.
		return Bytes2HexString(s.getBytes());
	}

	/**
	 * 十六进制字符串还原为字符串（按系统默认编码）
	 */
	public static String decode(String hexString){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String upper = hexString.toUpperCase();
		// Unlike HexString2Bytes, an odd trailing digit is dropped rather than padded: "414" gives
		// the single byte 0x41.
		for(int i = 0; i + 1 < upper.length(); i += 2){
			baos.write(HexStringUnite2Bytes(upper.charAt(i), upper.charAt(i + 1)));
		}
		return new String(baos.toByteArray());
	}

	/**
	 * 合并两个字节数组
	 */
	public static byte[] byteArrayMerger(byte[] first, byte[] second){
		// Both arrays must be non-null; the result holds first, then second.
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * 以十六进制输出字节数组到日志
	 */
	public static void printHexString(byte[] bytes){
		Log.i("ixvodorPrinter", Bytes2HexString(bytes));
	}

	/**
	 * 以十六进制输出发送或接收的字节数组到日志
	 */
	public static void printHexString(PrintHexStringIntro intro, byte[] bytes){
		// intro.name() puts "Send" or "Receive" in front of the hex.
		Log.i("ixvodorPrinter", intro.name() + ": " + Bytes2HexString(bytes));
	}
}
