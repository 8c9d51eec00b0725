/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.sdk.exception;

public class PrinterPortNullException extends Exception {

	private static final long serialVersionUID = 2186137760317816997L;

	public PrinterPortNullException(String message) {
		super(message);
	}

}
