/*
 * Checked exception that carries only a message string; callers must catch or declare it.
 */
package com.brabevia.kmlib.kmcommon.exception;

public class ReadException extends Exception {

    private static final long serialVersionUID = 4128462289707623332L;

    public ReadException(String message) {
        super(message);
    }
}
