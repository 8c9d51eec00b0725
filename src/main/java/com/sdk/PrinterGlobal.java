package com.sdk;

/**
 * Settings shared by every print path of the SDK.
 */
public class PrinterGlobal {

	/**
	 * Gray level at or below which a pixel prints black (0..255); 192 like the other image
	 * packages.
	 */
	public static int g_threshHold = 192;

}
