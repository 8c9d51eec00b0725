/*
 * Keeps the Bluetooth socket, its streams, the reader and writer, and the printer's connection and
 * parameter state for one printer link, and leaves connecting, printing, querying and raw reads
 * and writes to subclasses. Connection status, device and parameters are read and written under
 * the shared Lock monitor, and changing the status through setPrinterConnStatus also notifies the
 * callback. Subclasses send bytes through chkwrite and chkflush, which do nothing while no writer
 * is set. Static helpers turn a printer DPI into the dot count for MM_NUMBER millimetres and sort
 * a printer status byte into pass or fail.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.renvivel.IKMPrinterCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PrinterBaseSync {
    protected static final String LOG_TAG = "TXX_Synchronous";
    /**
     * Number of millimetres that sGetLinesOfMMNum converts into dots.
     */
    protected static final int MM_NUMBER = 3;
    protected Context m_context;
    IKMPrinterCallback m_callback;
    /**
     * A string literal is interned, so every instance synchronizes on the same monitor; all locked
     * accessors below share it.
     */
    protected final String Lock = "T1-20SynchronousLock";

    // Bluetooth Socket
    protected volatile BluetoothSocket mBluetoothSocket = null;
    /**
     * These cached streams are what the stream getters fall back to when the socket throws.
     */
    protected volatile InputStream mInputStream = null;
    protected volatile OutputStream mOutputStream = null;
    /**
     * A null writer means nothing can be sent; chkwrite and chkflush then report false.
     */
    protected volatile SocketWriter mWriter = null;
    protected volatile SocketReader mReader = null;


    public PrinterBaseSync() {
        this(null, null);
    }
    public PrinterBaseSync(Context context, IKMPrinterCallback callback) {
        m_context = context;
        m_callback = callback;
    }

    public abstract int getACK(int waitms);
    public abstract int writedata(byte[] bytes, int length, long waitReplayTimeout);
    public abstract int readdata(byte[] bytes, int length, long waitTimeout);

    public abstract void startAsyncRead();
    public abstract void stopAsyncRead();

    public abstract boolean connectSynchronous(PrinterDevice dev);
    public abstract void disconnectSynchronous();

    public abstract boolean printSynchronous(Bitmap bitmap, Bundle parms);

    public abstract String QueryVersion();
    public abstract String QueryParams();
    public abstract String QueryStatus();


    // State
    protected volatile PrinterConnStatus mDeviceConnState;
    protected volatile PrinterStatus mPrinterState;
    protected volatile PrinterParam mPrinterParam;                  // Updated within sync lock.
    protected volatile PrinterParam mCurPrinterParam;
    protected volatile PrinterDevice mDevice = null;
    protected volatile long mErrorTimeout;
    protected volatile int mBufferSize;
    protected volatile int mRevDataBufferOffset;
    protected volatile byte[] mRevDataBuffer;


    /**
     * The callback gets the current device and an empty message, and it runs while Lock is held,
     * so a slow callback holds up every other locked accessor.
     */
    protected void setPrinterConnStatus(PrinterConnStatus state) {
        synchronized (Lock) {
            mDeviceConnState = state;
            if(m_callback != null)
                m_callback.onConnStateChange(mDevice, state, "");
        }
    }
    public PrinterConnStatus getPrinterConnStatus() {
        synchronized (Lock) {
            return mDeviceConnState;
        }
    }
    public PrinterStatus getPrinterStatus() {
        return mPrinterState;
    }
    /**
     * True only for Connecting; a null status counts as not connecting. Calling the locked getter
     * inside the lock is fine because Java monitors are reentrant.
     */
    public boolean isConnecting() {
        boolean boolValue = false;
        synchronized (Lock) {
            PrinterConnStatus status = getPrinterConnStatus();
            if (status != null) {
                if (status == PrinterConnStatus.Connecting) {
                    boolValue = true;
                }
            }
        }

        return boolValue;
    }

    protected void setPrinterParamValue(PrinterParam parms) {
        synchronized (Lock) {
            mPrinterParam = parms;
        }
    }
    /**
     * Parameters are exposed only while Connected or Printing; any other status, including a
     * status never set, yields null.
     */
    public PrinterParam getPrinterParam() {
        synchronized (Lock) {
            PrinterConnStatus status = getPrinterConnStatus();
            if (status == PrinterConnStatus.Connected
                    || status == PrinterConnStatus.Printing) {
                return mPrinterParam;
            } else {
                return null;
            }
        }
    }
    protected PrinterDevice getPrinterDevice() {
        synchronized (Lock) {
            return mDevice;
        }
    }
    protected void setPrinterDevice(PrinterDevice dev) {
        synchronized (Lock) {
            mDevice = dev;
        }
    }

    /**
     * Not locked; the volatile field only makes the new size visible to other threads.
     */
    protected void setmBufferSize(int size){
        mBufferSize = size;
    }
    protected int getmBufferSizeValue(){
        return mBufferSize;
    }

    // Streams
    /**
     * 获得OutputStream
     * @return OutputStream
     */
    protected OutputStream getOutputStream() {
        // With no socket this returns null; if the socket throws IOException it falls back to the
        // cached mOutputStream, which may itself be null.
        try {
            return (mBluetoothSocket == null ? null : mBluetoothSocket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return mOutputStream;
        }
    }
    /**
     * 获得InputStream
     * @return InputStream
     */
    protected InputStream getInputStream() {
        // Same rule as getOutputStream: null without a socket, the cached mInputStream if the
        // socket throws.
        try {
            return (mBluetoothSocket == null ? null : mBluetoothSocket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return mInputStream;
        }
    }

    protected boolean chkwrite(byte[] data) {
        // Reading the volatile field once into a local keeps the null check and the write on the
        // same writer even if another thread clears mWriter in between.
        SocketWriter writer = this.mWriter;
        if (writer == null) return false;
        return writer.write(data);
    }
    protected boolean chkwrite(byte[] data, int offset, int count) {
        SocketWriter writer = this.mWriter;
        if ( writer == null ) return false;
        return writer.write(data, offset, count);
    }
    protected boolean chkflush() {
        SocketWriter writer = this.mWriter;
        if ( writer == null ) {
            return false;
        }
        // The result reports only that a writer existed, not whether the flush reached the device.
        writer.flush();
        return true;
    }

    /**
     * (dpi / 25.4 * MM_NUMBER)
     */
    protected static int sGetLinesOfMMNum(int dpi) {
        // Negative DPI yields the sentinel -100 rather than a dot count.
        if (dpi < 0) {
            // return -100 as error code
            return -100;
        }
        // For 203 dpi: 203 / 25.4 = 7.992 dots per mm, times 3 = 23.98, rounded to 24 dots.
        long lineNum = Math.round( ((double)dpi / 25.4 * MM_NUMBER) );
        if (lineNum >= Integer.MAX_VALUE || lineNum < 0) {
            return Integer.MAX_VALUE;
        }
        return (int)lineNum;
    }

    /**
     * Returns true when writing must fail. Status 0 and the other values 3–10 and 12–19 pass; 1,
     * 2, 11 and 30–36 fail; any other value (negative, 20–29, 37 and up) is logged as unknown and
     * also fails.
     */
    protected boolean writeFailReason(byte isPrintable) {
        boolean failed = true;

        switch(isPrintable) {
            case 0:
                return false;
            case 1:
            case 2:
            case 11:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                return failed;
            default:
                if (isPrintable >= 0 && isPrintable < 20) {
                    return false;
                }
                Log.e("TXX_Synchronous", "Unknown isPrintable: " + isPrintable);
                return failed;
        }
    }
}
