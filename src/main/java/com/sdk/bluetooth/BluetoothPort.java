/*
 * Connects to a remote Bluetooth device over an RFCOMM socket and exposes it as a BasePrinterPort
 * for raw byte writes and reads. open() runs connect2Device, which first tries a secure socket. If
 * that fails, it closes the socket, waits 2 seconds and falls back to ReTryConnect's insecure or
 * reflective socket. On success the socket's streams go into the static inputStream and
 * outputStream fields, which write and read use, so those calls only work after a successful open.
 * Each state change is posted to the Handler through setState, with the state code as the
 * message's what value.
 */
package com.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.device.BasePrinterPort;
import com.brabevia.kmlib.kmcommon.utils.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothPort implements BasePrinterPort{
	private static final String TAG = "BluetoothPort";//蓝牙打印
	/**
	 * Both the secure and the insecure socket are created for this service UUID, so the remote
	 * device must advertise it.
	 */
	private final UUID PRINTER_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");
	public BluetoothSocket mSocket;
	public BluetoothDevice mDevice;
	public String mDeviceAddress;
	/**
	 * Static, so every BluetoothPort instance writes and reads through the streams of whichever
	 * instance connected last.
	 */
	public static OutputStream outputStream;
	public static InputStream inputStream;
	public BluetoothAdapter mAdapter;
	private Context mContext;
	private Handler mHandler;
	
	/**
	 * These codes are also the what values of the messages posted to mHandler.
	 */
	private static final int STATE_CONNECTED = 101;
	private static final int STATE_ERROR = 102;
	private static final int STATE_IDLE = 103;
	public int mState;
			
	public BluetoothPort(BluetoothDevice device, Handler handler) {
		mHandler = handler;
		mDevice = device;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_IDLE;
	}
	public BluetoothPort(String deviceAddress, Handler handler) {
		mHandler = handler;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mDevice = mAdapter.getRemoteDevice(deviceAddress);
		mState = STATE_IDLE;
	}
	@Override
	public boolean open(String address, int port) {
	    return false;
	}
	@Override
	public boolean open() {
		// Only a previous error state leads to close() before reconnecting; idle or connected go
		// straight to connect2Device, which returns at once if the socket is still connected.
		if (mState == STATE_CONNECTED || mState == STATE_IDLE);
		else
			close();
		return connect2Device();
	}
	
	private boolean connect2Device() {
        if (mSocket != null && mSocket.isConnected()) {
            return true;
        }
        // A running discovery scan slows down RFCOMM connects, so it is cancelled first.
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
        // Stays false if the secure connect succeeds; otherwise it takes ReTryConnect's result,
        // which is true on failure.
        boolean isError = false;
        try {
            mSocket = mDevice.createRfcommSocketToServiceRecord(PRINTER_UUID);
            mSocket.connect();
		} catch (IOException e) {
			XLog.v(TAG, "ConnectThread failed. retry.");
			e.printStackTrace();
			// retry in insecure mode
			try {
				if (mSocket != null) {
					mSocket.close();
				}
				Thread.sleep(2 * 1000);
			} catch (IOException e2) {
				e2.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			isError = ReTryConnect();
		} 
		catch (Exception e) {
			try {
				if (mSocket != null) {
					mSocket.close();
				}
				Thread.sleep(2 * 1000);
			} catch (IOException e2) {
				e2.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			isError = ReTryConnect();
		}
		if (!isError) {
			try {
				inputStream = mSocket.getInputStream();
				outputStream = mSocket.getOutputStream();
				isError = false;

			} catch (IOException e1) {
				isError = true;
				XLog.e(TAG, "Get Stream failed");
				e1.printStackTrace();
			}
		}
		// The error state is set before close(), so close() keeps reporting error instead of
		// switching to idle.
		if (isError) {
			setState(STATE_ERROR);
			close();
			return false;
		}
		else{
			setState(STATE_CONNECTED);
			return true;
		}
	}

    public boolean verifyEncryption(String vid) {
		return true;
    }


	public void close() {
		XLog.i(TAG, "close()");
		try {
			if(mSocket!=null)
			mSocket.close();
		} catch (IOException e) {
			XLog.i(TAG, "close socket failed");
			e.printStackTrace();
		}
		mSocket = null;
		// A port that failed to connect stays in the error state; any other state becomes idle.
		if (mState != STATE_ERROR)
			setState(STATE_IDLE);		
	}
	/**
	 * Returns the byte count on success (16 for a 16-byte array), -3 before any connect has set
	 * the stream, -1 on IOException and -2 on any other exception.
	 */
	public int write(byte[] srcData) {
		
		try {
			if (outputStream == null) {
				return -3; 
			} else {
				outputStream.write(srcData);
				outputStream.flush();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			XLog.w(TAG, "write error.");
			return -1;
		} catch (Exception e2) {
			XLog.w(TAG, "write error.");
			e2.printStackTrace();
			return -2;
		} 
		return srcData.length;
	}
	/**
	 * 读取当前可用的数据到buffer
	 *
	 * @return 读入buffer的数据长度，出错或无输入流时返回-1
	 */
	public int read(byte[] buffer){
		int readLen = -1;
		try {
			if (inputStream != null) {
				// Reads only what is already buffered, so with nothing available it returns 0
				// without blocking.
				readLen = inputStream.available();
				if (readLen > 0) {
					readLen = inputStream.read(buffer);
				}
			}
		} catch (IOException eio) {
			readLen = -1;
			XLog.w(TAG, "read error");
			eio.printStackTrace();
		} catch (Exception e) {
			readLen = -1;
			e.printStackTrace();
		}
		return readLen;
	}
	/**
	 * Sleeps 50 ms before each check; with waitTime 200 it checks at most 4 times (200, 150, 100,
	 * 50 left) before giving up with 0. A null stream ends up in the generic catch and returns -1.
	 */
	public int read(byte[] buffer, int waitTime){
		int length = -1;
		try {
			while (true) {
				try { 
					Thread.sleep(50);
				} catch (InterruptedException eI) {
					eI.printStackTrace();

				}
				length = inputStream.available();
				if (length > 0) {   //等待时间范围内，只要有一次取到数据就跳出循环
					break;
				}
				waitTime -= 50;
				if (waitTime <= 0) {
					break;
				}
			}

			if (length > 0) {
				length = inputStream.read(buffer);
			}
		} catch (IOException e) {
			// On IOException, length keeps its last value instead of being set to -1.
			XLog.w(TAG, "read error1");
			e.printStackTrace();

		} catch (Exception e) {
			length = -1;
			e.printStackTrace();
		}
		
		return length;
	}
	 /**
     * 以不安全模式重新连接蓝牙设备
     *
     * @return 连接失败返回true
     */
    @SuppressLint("NewApi")
	private boolean ReTryConnect() {
		XLog.i(TAG, "android SDK version is:"+Build.VERSION.SDK_INT);
        boolean isConFail = false;
		try {
			// From API level 10 an insecure socket is used; below that, reflection calls
			// createRfcommSocket(int) with argument 1.
			if (Build.VERSION.SDK_INT >= 10){
				mSocket = mDevice
						.createInsecureRfcommSocketToServiceRecord(PRINTER_UUID);
			}else{
				Method m;
				m = mDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
				mSocket = (BluetoothSocket) m.invoke(mDevice, Integer.valueOf(1));
			}
			mSocket.connect();
			return isConFail;
		} catch (Exception e) {
			XLog.i(TAG, "do_connect failed:");
			if (mSocket != null) {
                Log.e(TAG, "close3");
				try {
					mSocket.close();
				} catch (IOException eio) {
					eio.printStackTrace();
				}
			}
			e.printStackTrace();
			isConFail = true;
		}
		return isConFail;
	}
	private synchronized void  setState(int state) {
		// A message is posted only on a real change, so repeated close() calls while idle send
		// nothing.
		if (mState != state) {
			mState = state;

			// Give the new state to the Handler so the UI Activity can update
			if (mHandler != null) {
				mHandler.obtainMessage(mState).sendToTarget();
			}
		}		
	}
	@Override
	public boolean connected() {
		return mSocket==null?false:mSocket.isConnected();
	}
}
