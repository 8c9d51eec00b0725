package com.syrovia.barcode;

import java.util.Map;

/**
 * A barcode writer configured by hints; encode() gives the barcode's module matrix.
 */
public abstract class BaseBarcodeWriter {
    protected final Map<String, Object> hints;

    protected BaseBarcodeWriter(Map<String, Object> hints) {
        this.hints = hints;
    }

    /**
     * The text as the writer encodes it (never null).
     */
    protected abstract String sanitize(String contents);

    public abstract EncodedBarcode encode(String contents, int width, int height);
}
