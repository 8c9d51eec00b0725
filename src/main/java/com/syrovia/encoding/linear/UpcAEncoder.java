package com.syrovia.encoding.linear;

import com.google.zxing.oned.EAN13Writer;

/**
 * UPC-A is EAN-13 with a leading 0: 11 digits (check digit added) or 12.
 */
public class UpcAEncoder extends LinearEncoder {
    @Override
    public boolean[] encode(String contents) {
        return new EAN13Writer().encode("0" + contents);
    }
}
