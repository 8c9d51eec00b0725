/*
 * Converts millimetres to pixels by a given DPI or at a fixed 8 per millimetre, and to rounded-up
 * hundredths.
 */
package com.android.labelprintsdk.utils;

public class Dimension
{
    //1毫米=0.0393701英寸
    //8px = 1mm
    public static int mm2px(float mm, int dpi){return (int)(mm / 25.4f * dpi);}
    public static int mm2px(float mm){return (int)(mm * 8);}

	public static int onePercentmm(float mm) {
		return Math.round((float) Math.ceil(mm * 100));
	}


}
