package com.syrovia.common;

/**
 * String helpers the other common classes (KMString) do not have.
 */
public class StringUtils {
    /**
     * Index of the first character of str that is one of chars, or -1 (also for null).
     */
    public static int indexOfAny(String str, String chars) {
        if (str == null || chars == null) return -1;
        for (int i = 0; i < str.length(); i++) {
            if (chars.indexOf(str.charAt(i)) >= 0) return i;
        }
        return -1;
    }
}
