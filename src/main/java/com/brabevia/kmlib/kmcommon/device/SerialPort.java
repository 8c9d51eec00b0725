/*
 * Opens a serial device file through the native "serial_port" library and offers it as a
 * BasePrinterPort that writes and reads raw bytes over one file descriptor. The constructor only
 * stores settings and, if the file lacks read or write access, tries to widen its permissions with
 * su. open() gets the descriptor from native open and wraps it in input and output streams.
 * close() calls native close1 and drops the streams and the device. Each state change is posted to
 * the optional Handler with the state code as the message's what.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.os.Handler;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.utils.XLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort implements BasePrinterPort {

    private static String TAG = "WifiPrinter";
    /* Status */
    static final int O_ERRSECURITY = 102;
    static final int O_OPENED = 101;
    static final int O_CLOSED = 103;

    private int mState = O_CLOSED;
    private File comDevice;
    private int comBaudrate;
    private int comFlags;
    private Handler mHandler;

    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * When access is missing, runs su, writes a chmod command followed by exit to its stdin,
     * waits, then checks access again. A non-zero exit, access still missing, or any exception
     * sets the security-error state, posts it, and throws SecurityException. The su process is
     * destroyed in every case.
     */
    public SerialPort(File device, int baudrate, int flags,Handler handler) throws SecurityException {
        comDevice = device;
        comBaudrate = baudrate;
        comFlags = flags;
        mHandler = handler;
        mState = O_CLOSED;
        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
            Process su = null;
            try {
                // Missing read/write permission, trying to chmod the file
                su = Runtime.getRuntime().exec("/system/bin/su");
                String cmd = "chmod 777 " + device.getAbsolutePath() + "\n"
                        + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                su.getOutputStream().close();
                if ((su.waitFor() != 0) || !device.canRead()
                        || !device.canWrite()) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                setState(O_ERRSECURITY);
                e.printStackTrace();
                throw new SecurityException();
            } finally {
                if (su != null) {
                    su.destroy();
                }
            }
        }
    }

    // JNI
    private static native FileDescriptor open(String path, int baudrate,
                                                   int flags);

    public native void close1();


    static {
        // Loaded when the class initializes, before any native method can be called.
        System.loadLibrary("serial_port");
    }

    @Override
    public boolean connected() {
       return true;
    }

    @Override
    public boolean open(String address, int port) {
       return false;
    }

    @Override
    public boolean open() {
        boolean openStatus = false;
        Log.i(TAG, "open....");
        try {
            // A port whose device was cleared by close() cannot be opened again. This returns
            // false without changing state.
            if (comDevice == null) {
                return openStatus;
            }
            mFd = open(comDevice.getAbsolutePath(), comBaudrate, comFlags);
        } catch (Exception e) {
            mFd = null;
            e.printStackTrace();
        }
        // A thrown exception and a null descriptor both end in the security-error state.
        if (mFd == null) {
            XLog.e(TAG, "native open returns null");
            setState(O_ERRSECURITY);
        } else {
            openStatus = true;
            // Both streams wrap the same descriptor, so reads and writes go to one open device.
            mFileInputStream = new FileInputStream(mFd);
            mFileOutputStream = new FileOutputStream(mFd);
            setState(O_OPENED);
        }
        return openStatus;
    }

    @Override
    public void close() {
        XLog.i(TAG,"close()");
        close1();
        // With the device cleared, a later open() returns false, so reopening needs a new
        // instance. A security-error state is kept instead of being replaced by closed.
        comDevice = null;
        mFileInputStream = null;
        mFileOutputStream = null;
        if (mState != O_ERRSECURITY) {
            setState(O_CLOSED);
        }
    }

    @Override
    public int write(byte[] srcData) {
        // Returns the byte count on success, -3 when not opened, -1 for an IOException, and -2 for
        // any other exception.
        int dataLen = -3;
        if (mFileOutputStream == null) {
            return dataLen;
        }
        try {
            mFileOutputStream.write(srcData);
            mFileOutputStream.flush();
            dataLen = srcData.length;
        } catch (IOException e1) {
            dataLen = -1;
            e1.printStackTrace();
        } catch (Exception e) {
            dataLen = -2;
            e.printStackTrace();
        }
        return dataLen;
    }

    /**
     * 读数据
     */
    @Override
    public int read(byte[] buffer) {
        // Returns the value returned by read(), the number of bytes placed in the buffer.
        // Gives 0 when nothing is pending, so the call does not block, and -1 when not opened or
        // on error.
        int readLen = -1;
        if (buffer == null) {
            throw new NullPointerException("buffer is null!");
        }
        try {
            if (mFileInputStream != null) {
                readLen = mFileInputStream.available();
                if (readLen > 0) {
                    readLen = mFileInputStream.read(buffer);
                }
            }
            // Logs on every call, including the 0 results from polling.
            Log.w(TAG, "read length:" + readLen);

        } catch (IOException e) {
            XLog.i(TAG,"read error");
            readLen = -1;
            e.printStackTrace();
        }
        return readLen;
    }

    /**
     * 改变连接状态的方法
     *
     * @param state
     */
    private synchronized void setState(int state) {
        // Posts a message even when the state is unchanged.
        XLog.i(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        if (mHandler != null)
            mHandler.obtainMessage(mState).sendToTarget();
    }

    @Override
    public int read(byte[] bytes, int timeout) {
        // Ignores both the buffer and the timeout and always returns 0.
        return 0;
    }
}
