package com.syrovia.encoding.linear;

import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;

public class Code39Encoder extends LinearEncoder {
    @Override
    public boolean[] encode(String contents) {
        return new Code39Writer().encode(contents);
    }

    /**
     * Full-ASCII Code 39: ZXing's Code 39 writer turns characters outside the basic set into
     * shift pairs by itself.
     */
    public static class ExtendedCode39Encoder extends Code39Encoder {
    }

    public static class Code93Encoder extends LinearEncoder {
        @Override
        public boolean[] encode(String contents) {
            return new Code93Writer().encode(contents);
        }
    }
}
