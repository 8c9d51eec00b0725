/*
 * Encodes a bitmap as PNG and returns it as a single-line Base64 string, optionally prefixed to
 * form a data URI; a null bitmap gives null.
 */
package com.brabevia.kmlib.kmcommon.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片与Base64字符串的转换
 */
public class Base64Utils {
    /**
     * 图片转为PNG格式的Base64字符串
     * @param withHeader true 时加上 "data:image/png;base64," 前缀
     */
    public static String bitmapToBase64(Bitmap bitmap, boolean withHeader) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the string on one line, which the data-URI prefix needs.
        String str = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        return withHeader ? "data:image/png;base64," + str : str;
    }
}
