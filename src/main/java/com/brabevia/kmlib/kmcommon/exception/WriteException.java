/*
 * Checked exception whose single constructor takes a message and passes it to Exception.
 */
package com.brabevia.kmlib.kmcommon.exception;

public class WriteException extends Exception {

    private static final long serialVersionUID = -1280719536545048535L;

    public WriteException(String message) {
        super(message);
    }

}
