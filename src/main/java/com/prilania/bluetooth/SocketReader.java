package com.prilania.bluetooth;

import com.prilania.common.KMLog;

import java.io.IOException;
import java.io.InputStream;

public abstract class SocketReader {
	public static final KMLog Log = KMLog.getLog("Bluetooth.SocketReader");
	
	protected final InputStream mInputStream;
	
	public SocketReader(InputStream inputStream) {
		this(inputStream, 8);
	}
	
	/**
	 * Reading starts on a new thread inside this constructor, so onReadData may run before
	 * subclass constructors finish.
	 */
	public SocketReader(InputStream inputStream, int priority) {
		mInputStream = inputStream;
		
		Thread readerThread = new Thread() {

			@Override
			public void run() {
				
				int iRead;
				
				try {
					while ((iRead = mInputStream.read()) >= 0) {
						onReadData((byte)iRead);
					}
					Log.i("read() return -1.");
				}
				catch (IOException e) { 
					Log.i("read() exception!"); 
				}

				// Reached on end of stream or IOException. An unchecked exception from onReadData
				// ends the thread without calling onReadEnd.
				onReadEnd();
			}
		};
		readerThread.setPriority(priority);
		readerThread.start();
	}
	
	protected abstract void onReadData(byte data);
	protected abstract void onReadEnd();
}
