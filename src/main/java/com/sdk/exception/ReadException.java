/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.sdk.exception;

public class ReadException extends Exception {

	private static final long serialVersionUID = 4128462289707623332L;

	public ReadException(String message) {
		super(message);
	}

}
