/*
 * Runs a blocking byte-by-byte read loop over an InputStream on its own thread. Each byte goes to
 * onReadData, and onReadEnd is called once the stream ends or throws.
 */
package com.prilania.bluetooth;

import com.prilania.common.KMLog;

import java.io.IOException;
import java.io.InputStream;

public abstract class SocketReader {
	public static final KMLog Log = KMLog.getLog("Bluetooth.SocketReader");
	
	protected final InputStream mInputStream;
	
	private final Thread readerThread;
	
	public SocketReader(InputStream inputStream) {
		// 8 is a Thread priority within Java's allowed range of 1 to 10.
		this(inputStream, 8);
	}
	
	/**
	 * Reading runs on a new thread made here, which start() begins once the subclass is built.
	 */
	public SocketReader(InputStream inputStream, int priority) {
		mInputStream = inputStream;
		
		readerThread = new Thread() {

			@Override
			public void run() {
				
				int iRead;
				
				try {
					while ((iRead = mInputStream.read()) >= 0) {
						// read() yields 0 to 255, and the cast here turns that into a signed byte.
						onReadData((byte)iRead);
					}
					Log.i("read() return -1.");
				}
				catch (IOException e) { 
					Log.i("read() exception!"); 
				}

				onReadEnd();
			}
		};
		readerThread.setPriority(priority);
	}
	
	public void start() {
		readerThread.start();
	}
	
	protected abstract void onReadData(byte data);
	protected abstract void onReadEnd();
}
