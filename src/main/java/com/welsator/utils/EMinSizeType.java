package com.welsator.utils;

/**
 * Used by EncodeHelper.getDataMatrix, and only for DATA_MATRIX.
 */
public enum EMinSizeType {
   TYPE_MIN, // as small as possible

   TYPE_AUTO, // auto set min dimension from the smaller of width and height
}
