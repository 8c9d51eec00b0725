/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.sdk.exception;

public class ParameterErrorException extends Exception {

	private static final long serialVersionUID = 6195573993395069130L;

	public ParameterErrorException(String message) {
		super(message);
	}

}
