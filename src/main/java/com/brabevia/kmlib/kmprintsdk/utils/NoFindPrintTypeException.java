/*
 * Checked exception carrying only a message detail string.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

public class NoFindPrintTypeException  extends Exception {
    public NoFindPrintTypeException(String detailMessage) {
        super(detailMessage);
    }
}
