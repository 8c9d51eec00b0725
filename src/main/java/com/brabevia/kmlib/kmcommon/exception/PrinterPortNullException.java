/*
 * Checked exception built from a message alone; nothing beyond the message is recorded for callers
 * to inspect.
 */
package com.brabevia.kmlib.kmcommon.exception;

/**
 * 打印机端口为null异常
 */
public class PrinterPortNullException extends Exception {

    private static final long serialVersionUID = 2186137760317816997L;

    public PrinterPortNullException(String message) {
        super(message);
    }
}
