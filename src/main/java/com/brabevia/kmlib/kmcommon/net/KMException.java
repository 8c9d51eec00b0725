/*
 * Checked exception for a failed HTTP request that carries the response status code along with the
 * message.
 */
package com.brabevia.kmlib.kmcommon.net;

/**
 * HTTP请求失败的异常, 带响应码
 */
public class KMException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public KMException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	/**
	 * @return HTTP响应码
	 */
	public int getStatusCode() {
		return statusCode;
	}
}
