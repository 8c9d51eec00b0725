/*
 * Encodes EAN-8 digits as modules through a new ZXing EAN8Writer on each call.
 */
package com.syrovia.encoding.linear;

import com.google.zxing.oned.EAN8Writer;

public class Ean8Encoder extends LinearEncoder {
    @Override
    public boolean[] encode(String contents) {
        return new EAN8Writer().encode(contents);
    }
}
