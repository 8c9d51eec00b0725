package com.syrovia.barcode;

import com.google.zxing.common.BitMatrix;
import com.syrovia.common.EncodeResult;

/**
 * A written barcode: what was encoded, where the code stands in its matrix and the matrix (null
 * and zero size when nothing could be encoded).
 */
public class EncodedBarcode {
    public final EncodeResult data;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final BitMatrix matrix;

    public EncodedBarcode(EncodeResult data, int left, int top, int width, int height, BitMatrix matrix) {
        this.data = data;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.matrix = matrix;
    }
}
