/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.sdk.exception;

public class WriteException extends Exception {

	private static final long serialVersionUID = -1280719536545048535L;

	public WriteException(String message) {
		super(message);
	}

}
