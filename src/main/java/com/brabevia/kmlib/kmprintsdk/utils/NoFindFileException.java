/*
 * Checked exception carrying only a message string.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

public class NoFindFileException extends Exception {
    public NoFindFileException(String errMsg){
        super(errMsg);
    }
}
