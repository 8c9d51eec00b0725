package com.syrovia.encoding.linear;

import com.google.zxing.oned.ITFWriter;
import com.syrovia.common.EncodeResult;

/**
 * Interleaved 2 of 5 (an even number of digits) and the other 2 of 5 codes.
 */
public class ItfEncoder extends LinearEncoder {
    @Override
    public boolean[] encode(String contents) {
        return new ITFWriter().encode(contents);
    }

    /**
     * ITF-14: up to 13 digits, zero-padded on the left, plus the GS1 check digit.
     */
    public static class Itf14Encoder extends ItfEncoder {
        @Override
        public EncodeResult prepare(String contents) {
            if (contents != null && contents.length() <= 13 && contents.matches("[0-9]*")) {
                String digits = "0000000000000".substring(contents.length()) + contents;
                contents = digits + checkDigit(digits);
            }
            return new EncodeResult(contents);
        }
    }

    /**
     * A non-interleaved 2 of 5 code: start, one run pattern per digit, stop.
     */
    abstract static class TwoOfFiveEncoder extends LinearEncoder {
        private final String[] digitWidths;
        private final String start;
        private final String stop;

        TwoOfFiveEncoder(String[] digitWidths, String start, String stop) {
            this.digitWidths = digitWidths;
            this.start = start;
            this.stop = stop;
        }

        @Override
        public boolean[] encode(String contents) {
            checkNumeric(contents);
            StringBuilder widths = new StringBuilder(start);
            for (int i = 0; i < contents.length(); i++) {
                widths.append(digitWidths[contents.charAt(i) - '0']);
            }
            return toModules(widths.append(stop));
        }
    }

    // Three bars and three spaces per digit, two of them wide.
    private static final String[] MATRIX_DIGITS = {"113311", "311131", "131131", "331111", "113131",
            "313111", "133111", "111331", "311311", "131311"};

    // Five bars per digit, two of them wide, each followed by a narrow space.
    private static final String[] INDUSTRIAL_DIGITS = {"1111313111", "3111111131", "1131111131",
            "3131111111", "1111311131", "3111311111", "1131311111", "1111113131", "3111113111",
            "1131113111"};

    /**
     * Matrix 2 of 5.
     */
    public static class Matrix25Encoder extends TwoOfFiveEncoder {
        public Matrix25Encoder() {
            super(MATRIX_DIGITS, "411111", "41111");
        }
    }

    /**
     * China Post code (2 of 5 Data Logic): the Matrix 2 of 5 digits with narrow start and stop.
     */
    public static class ChinaPostEncoder extends TwoOfFiveEncoder {
        public ChinaPostEncoder() {
            super(MATRIX_DIGITS, "1111", "311");
        }
    }

    /**
     * Industrial 2 of 5.
     */
    public static class Industrial25Encoder extends TwoOfFiveEncoder {
        public Industrial25Encoder() {
            super(INDUSTRIAL_DIGITS, "313111", "31113");
        }
    }
}
