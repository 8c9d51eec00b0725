/*
 * Reads a loosely written flag mostly from its first character: 0, f, n or a minus sign mean
 * false; 1-9, a plus sign, t or y mean true. Null, empty or any other first character returns the
 * default, which is false in the one-argument form.
 */
package com.prilania.common;

import android.text.TextUtils;

public class KMBoolean {
    public static Boolean valueOf(final String boolOrInt) {
        return valueOf(boolOrInt, false);
    }
    public static Boolean valueOf(final String boolOrInt, boolean defaultValue) {
        Boolean rc = defaultValue;
        if (TextUtils.isEmpty(boolOrInt)) {
        } else {
            // Because only this character decides, "-5" and "05" are false while "10" is true.
            char ft = boolOrInt.charAt(0);
            switch (ft) {
                case '0':
                case 'f':
                case 'F':
                case 'n':
                case 'N':
                case '-':
                    rc = false;
                    break;
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '+':
                case 't':
                case 'T':
                case 'y':
                case 'Y':
                    rc = true;
                    break;
                case 'O':
                case 'o':
                    // "on" is true, "off" and anything else is false
                    if (boolOrInt.length() == 1) {
                        rc = false;
                    } else if (boolOrInt.charAt(1) != 'n' && boolOrInt.charAt(1) != 'N') {
                        rc = false;
                    } else {
                        rc = true;
                    }
                    break;
            }
        }
        return rc;
    }
}
