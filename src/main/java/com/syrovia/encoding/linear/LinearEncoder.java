package com.syrovia.encoding.linear;

import com.syrovia.common.EncodeResult;

/**
 * One linear symbology. prepare() fits the caller's text to it, encode() gives the modules from
 * left to right, true for a bar.
 */
public abstract class LinearEncoder {

    public EncodeResult prepare(String contents) {
        return new EncodeResult(contents);
    }

    public abstract boolean[] encode(String contents);

    /**
     * Modules from run widths ('1'..'9'), starting with a bar and alternating.
     */
    protected static boolean[] toModules(CharSequence widths) {
        int total = 0;
        for (int i = 0; i < widths.length(); i++) {
            total += widths.charAt(i) - '0';
        }
        boolean[] modules = new boolean[total];
        int pos = 0;
        for (int i = 0; i < widths.length(); i++) {
            for (int n = widths.charAt(i) - '0'; n > 0; n--) {
                modules[pos++] = (i & 1) == 0;
            }
        }
        return modules;
    }

    /**
     * GS1 modulo-10 check digit of the digits (weights 3, 1, 3, ... from the right).
     */
    protected static char checkDigit(CharSequence digits) {
        int sum = 0;
        for (int i = digits.length() - 1, w = 3; i >= 0; i--, w = 4 - w) {
            sum += (digits.charAt(i) - '0') * w;
        }
        return (char) ('0' + (10 - sum % 10) % 10);
    }

    /**
     * Digits only, else IllegalArgumentException.
     */
    protected static void checkNumeric(String contents) {
        if (contents == null || !contents.matches("[0-9]+")) {
            throw new IllegalArgumentException("Input should only contain digits 0-9");
        }
    }
}
