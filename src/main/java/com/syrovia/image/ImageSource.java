package com.syrovia.image;

/**
 * Where a drawn item's picture comes from (a barcode option carries one).
 */
public interface ImageSource {
}
