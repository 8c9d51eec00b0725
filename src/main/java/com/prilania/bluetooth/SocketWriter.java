/*
 * Thin wrapper that forwards each write and flush straight to the given OutputStream, with no
 * buffering of its own.
 */
package com.prilania.bluetooth;

import java.io.IOException;
import java.io.OutputStream;

public class SocketWriter {
	protected final OutputStream mOutputStream;
	
	public SocketWriter(OutputStream outputStream) {
		mOutputStream = outputStream;
	}
	
	public void write(byte data) throws IOException {
		byte[] buf = new byte[] { data };
		mOutputStream.write(buf);
	}
	
	public void write(byte[] data) throws IOException {
		mOutputStream.write(data);
	}
	
	/**
	 * Writes the first length bytes of data, starting at offset 0.
	 */
	public void write(byte[] data, int length) throws IOException {
		mOutputStream.write(data, 0, length);
	}
	
	public void write(byte[] data, int offset, int length) throws IOException {
		mOutputStream.write(data, offset, length);
	}
	
	public void flush() throws IOException {
		mOutputStream.flush();
	}
}
