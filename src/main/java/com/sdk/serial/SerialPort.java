/*
 * Opens a serial device file through the native serial_port library and exposes it as a
 * BasePrinterPort. The constructor stores the path, baud rate and flags. If the file is not
 * readable and writable, it runs su to chmod it and throws SecurityException if that does not
 * help. open() passes the stored settings to the native open, wraps the returned FileDescriptor in
 * an input and an output stream and posts the state. The codes 101, 102 and 103 match the values
 * BluetoothPort names connected, error and idle. close() calls native close1 and clears comDevice,
 * so a closed instance cannot be opened again.
 */
package com.sdk.serial;

import android.os.Handler;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.device.BasePrinterPort;
import com.brabevia.kmlib.kmcommon.utils.XLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort implements BasePrinterPort{
    private static String TAG = "WifiPrinter";//串口打印
	private File comDevice;
	private int comBaudrate;
	private int comFlags;
	private Handler mHandler;

	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	/**
	 * Starts as 103, the idle code.
	 */
	private int mState = 103;

	// JNI
	private native static FileDescriptor open(String path, int baudrate, int flags);
	public native void close1();
	static {
		// Runs when the class is first loaded; a missing native library throws
		// UnsatisfiedLinkError there.
		System.loadLibrary("serial_port");
	}

	public SerialPort(File device, int baudrate, int flags, Handler handler) throws SecurityException, IOException {
		comDevice = device;
		comBaudrate = baudrate;
		comFlags = flags;
		mHandler = handler;
		mState = 103;
		
		/* Check access permission */
		if (!device.canRead() || !device.canWrite()) {
			try {
				/* Missing read/write permission, trying to chmod the file */
				Process su;
				// The command and exit are written to su's standard input; waitFor blocks until su
				// exits.
				su = Runtime.getRuntime().exec("/system/bin/su");
				String cmd = "chmod 777 " + device.getAbsolutePath() + "\n"
						+ "exit\n";
				su.getOutputStream().write(cmd.getBytes());
				su.getOutputStream().close();
				int exitCode = su.waitFor();
				su.getInputStream().close();
				su.getErrorStream().close();
				// Permissions are checked again after chmod, because a zero exit code alone does
				// not prove access.
				if ((exitCode != 0) || !device.canRead()
						|| !device.canWrite()) {
					throw new SecurityException();
				}
			} catch (Exception e) {
				setState(102);
				e.printStackTrace();
				throw new SecurityException();
			}
		}


	}
	public boolean open(String address, int port) {return false;};
	public boolean open() {
		Log.i(TAG, "open....");
		try {
			// After close() comDevice is null, so this returns false without posting any state.
			if (comDevice == null) {
				return false;
			}
			mFd = open(comDevice.getAbsolutePath(), comBaudrate, comFlags);
			
		} catch (Exception e) {
			mFd = null;
			e.printStackTrace();
		}

		// A null descriptor or an exception from the native call both post the error state.
		if (mFd == null) {
			XLog.e(TAG, "native open returns null");
			setState(102);
			return false;
		}		

		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
		setState(101);
		return true;
	}

	public void close() {
		XLog.i(TAG, "close()");
		close1();
		comDevice = null;
		mFileInputStream = null;
		mFileOutputStream = null;
		if (mState != 102)
			setState(103);		
	}
	
	public int write(byte[] srcData) {
		// Stays -3 when no stream is open; -1 means IOException and -2 any other exception.
		int length = -3;
		if (mFileOutputStream != null) {
			try {
				mFileOutputStream.write(srcData);
				mFileOutputStream.flush();
				length = srcData.length;
			} catch (IOException e1) {
				length = -1;
				e1.printStackTrace();
			} catch (Exception e2) {
				length = -2;
				e2.printStackTrace();
			}
		}
		return length;
	}
	
	/**
	 * 读取当前可用的数据到buffer
	 *
	 * @return 读入buffer的数据长度，出错或无输入流时返回-1
	 */
	public int read(byte[] buffer){
		int readLen = -1;
        if(buffer==null){
            throw new NullPointerException("buffer is null!");
        }
		try {
			if (mFileInputStream != null) {
				readLen = mFileInputStream.available();				
				if (readLen > 0) {
					readLen = mFileInputStream.read(buffer);
				}				
			}
			Log.w(TAG, "read length:" + readLen);
		} catch (IOException e) {
			XLog.i(TAG, "read error");
			e.printStackTrace();
			readLen = -1;
		}
		return readLen;
	}	
	/**
	 * 在waitTime毫秒内每50毫秒查看一次，有数据即读到buffer
	 */
	@Override
	public int read(byte[] buffer, int waitTime) {
		// Keeps polling only while read returns 0; with waitTime 120 it reads at most 4 times (at
		// 120, 70, 20 and -30 ms left). A -1 or a positive count stops the loop at once, and an
		// interrupt returns the last result.
		int readLen = read(buffer);
		while (readLen == 0 && waitTime > 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
			waitTime -= 50;
			readLen = read(buffer);
		}
		return readLen;
	}
	/**
	 * Unlike the other ports, this posts a message on every call, even when the state does not
	 * change.
	 */
	private synchronized void  setState(int state) {
		mState = state;
		XLog.i(TAG, "setState() " + mState + " -> " + state);
		if (mHandler != null) {
			mHandler.obtainMessage(mState).sendToTarget();
		}
	}
	
	@Override
	public boolean connected() {
		return true;
	}
}
