package com.syrovia.encoding.linear;

import com.google.zxing.oned.EAN13Writer;
import com.syrovia.common.EncodeResult;

/**
 * EAN-13 from 12 digits (the check digit is added) or 13 digits (the check digit must hold).
 */
public class Ean13Encoder extends LinearEncoder {
    @Override
    public boolean[] encode(String contents) {
        return new EAN13Writer().encode(contents);
    }

    /**
     * ISBN as EAN-13 ("Bookland"): an ISBN-10 (hyphens allowed) becomes 978 + its first nine
     * digits; a 13-digit ISBN is kept.
     */
    public static class IsbnEncoder extends Ean13Encoder {
        @Override
        public EncodeResult prepare(String contents) {
            String digits = contents.replace("-", "").replace(" ", "");
            if (digits.length() == 10 || digits.length() == 9) {
                digits = "978" + digits.substring(0, 9);
            }
            return new EncodeResult(digits);
        }
    }
}
