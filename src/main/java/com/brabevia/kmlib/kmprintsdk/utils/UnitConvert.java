/*
 * Converts dp to pixels with the display density, adding 0.5 before truncation to round; 10 dp at
 * density 1.5 gives 15.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

import android.content.Context;

/**
 * 单位换算
 */
public class UnitConvert {
    /**
     * dp 转为像素 (四舍五入)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
