/*
 * Unchecked exception with a static int id shared class-wide, starting at zero.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

public class PreviewException extends RuntimeException {
    public static int id=0;
}
