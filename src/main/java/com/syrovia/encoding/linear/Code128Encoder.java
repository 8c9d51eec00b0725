/*
 * Encodes text as Code 128 modules through a new ZXing Code128Writer on each call.
 */
package com.syrovia.encoding.linear;

import com.google.zxing.oned.Code128Writer;

public class Code128Encoder extends LinearEncoder {
    @Override
    public boolean[] encode(String contents) {
        return new Code128Writer().encode(contents);
    }
}
