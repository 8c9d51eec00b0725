package com.syrovia.encoding.linear;

import com.google.zxing.oned.CodaBarWriter;

/**
 * Codabar; without start/stop characters A...A is used.
 */
public class CodabarEncoder extends LinearEncoder {
    @Override
    public boolean[] encode(String contents) {
        return new CodaBarWriter().encode(contents);
    }
}
