/*
 * Checked exception that holds only a message, so each throw site must catch or declare it.
 */
package com.brabevia.kmlib.kmcommon.exception;

/**
 * 参数错误异常
 */
public class ParameterErrorException extends Exception {

    private static final long serialVersionUID = 6195573993395069130L;

    public ParameterErrorException(String message) {
        super(message);
    }
}
