/*
 * Looks up enum constants by exact name with a fallback value, and steps cyclically forward or
 * backward through an enum's values array.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

public class KMEnum {
    public static <T extends Enum<T>> T valueOf(Class<T> type, String otext) {
        return valueOf(type, otext, null);
    }

    /**
     * Enum.valueOf needs the exact, case-sensitive constant name; empty text or an unknown name
     * returns defval.
     */
    public static <T extends Enum<T>> T valueOf(Class<T> type, String otext, T defval) {
        T rt = null;
        if (!TextUtils.isEmpty(otext)) {
            try {
                rt = Enum.valueOf(type, otext);
            } catch (Exception e) {
                rt = defval;
            }
        } else {
            rt = defval;
        }

        return rt;
    }

    /**
     * Uses the ordinal as an index, so vallist must be in declaration order. Stepping past the
     * last value wraps to index 0.
     */
    public static <T extends Enum<T>> T nextValue(T o, T[] vallist) {
        int pos = o.ordinal() + 1;
        if (pos >= vallist.length) {
            pos = 0;
        }

        T rt = vallist[pos];
        return rt;
    }

    public static <T extends Enum<T>> T prevValue(T o, T[] vallist) {
        int pos = o.ordinal() - 1;
        if (pos < 0) {
            pos = vallist.length - 1;
        }

        T rt = vallist[pos];
        return rt;
    }
}
