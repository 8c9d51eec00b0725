/*
 * Declares an empty public class with no fields or methods.
 */
package com.brabevia.kmlib.renvivelSync;

public class PrinterInstanceReader {}
