/*
 * Plain constants with no fields of their own, one for each symbology.
 */
package com.syrovia.encoding;

/**
 * The one-dimensional symbologies LinearBarcodeWriter draws.
 */
public enum BarcodeFormat {
    UPC_A,
    UPC_E,
    EAN_13,
    EAN_8,
    CODE_39,
    ITF,
    CODABAR,
    CODE_93,
    CODE_128,
    ISBN,
    ECODE_39,
    ITF_14,
    CHINA_POST,
    MATRIX_25,
    INDUSTRIAL_25
}
