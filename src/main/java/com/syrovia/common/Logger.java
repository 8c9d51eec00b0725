package com.syrovia.common;

import android.util.Log;

/**
 * A named log writing to android.util.Log; messages are String.format patterns.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public void d(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
