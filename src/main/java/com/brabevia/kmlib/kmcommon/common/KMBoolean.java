/*
 * Parses loosely written boolean strings by their first character, falling back to a caller-given
 * default for empty or unrecognised input.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

public class KMBoolean {

    public static Boolean valueOf(String value) {
        // Uses false as the default.
        return valueOf(value, false);
    }

    public static Boolean valueOf(String value, boolean Default) {
        Boolean ret;
        // Null or empty strings return Default; otherwise the first character alone decides,
        // except after an O prefix.
        if (TextUtils.isEmpty(value)) {
            ret = Default;
        } else {
            switch (value.charAt(0)) {
                case 'N':
                case 'n':
                case '0':
                case '-':
                case 'F':
                case 'f':
                    ret = false;
                    break;
                case 'Y':
                case 'y':
                case 'T':
                case 't':
                case '+':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    ret = true;
                    break;
                case 'O':
                case 'o':
                    // "on" is true, "off" and others are false
                    if (value.length() == 1) {
                        ret = false;
                    } else {
                        // Only the second character is checked, so "once" also counts as true,
                        // while a lone "o" is false.
                        if (value.charAt(1) == 'n' || value.charAt(1) == 'N') {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                    break;
                // Anything else, such as a leading space, returns Default rather than false.
                default:
                    ret = Default;
                    break;
            }
        }
        return ret;
    }
}
