package com.syrovia.encoding.linear;

import com.google.zxing.oned.UPCEWriter;

/**
 * UPC-E, the zero-suppressed UPC-A.
 */
public class UpcE {
    /**
     * 7 digits (number system 0 or 1 and six data digits; the check digit is added) or 8.
     */
    public static class Encoder extends LinearEncoder {
        @Override
        public boolean[] encode(String contents) {
            return new UPCEWriter().encode(contents);
        }
    }
}
