/*
 * Forwards every log level to android.util.Log only while the public static switch isDebug is
 * true, which it is by default; clearing it silences all levels at once.
 */
package com.brabevia.kmlib.kmcommon.utils;

import android.util.Log;

/**
 * 日志输出，可整体关闭
 */
public class XLog {
    public static boolean isDebug = true;

    public static void v(String tag, String msg) {
        if (isDebug) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isDebug) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, msg);
    }
}
