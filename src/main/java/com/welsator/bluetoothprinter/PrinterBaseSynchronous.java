/*
 * Holds the shared connection state of a synchronous Bluetooth printer: the socket and its
 * streams, the connection state, the printer address and parameters, and a receive buffer.
 * Subclasses supply connect, print and disconnect. The state, address and parameter fields are set
 * and read under the Lock monitor, while the buffer size is set and read without it. Helpers judge
 * a printer status code and turn a resolution into a dot count.
 */
package com.welsator.bluetoothprinter;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.prilania.printer.AddressType;
import com.prilania.printer.PrinterAddress;
import com.prilania.printer.PrinterParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PrinterBaseSynchronous {

  public enum PrinterBTState {
    Connecting,
    Connected,
    Printing,
    Disconnected
  }

  /**
   * Monitor for the guarded fields; as a string literal it is interned, so it is the same object
   * as any equal literal synchronized on elsewhere.
   */
  protected final String Lock = "T1-20SynchronousLock";
  protected volatile BluetoothSocket mBluetoothSocket = null;
  protected volatile InputStream mInputStream = null;
  protected volatile OutputStream mOutputStream = null;

  protected volatile PrinterBTState mDeviceState;
  protected volatile PrinterAddress mBTAddress;
  protected volatile int mBufferSize;
  protected volatile PrinterParam  mPrinterParam;
  protected volatile PrinterParam  mCurPrinterParam;
  protected volatile long          mErrorTimeout;

  protected volatile byte[] mRevDataBuffer;
  protected volatile int	mRevDataBufferOffset;

  protected void setPrinterBTState(PrinterBTState state) {
    synchronized (Lock) {
      mDeviceState = state;
    }
  }

  public PrinterBTState getPrinterBTState() {
    synchronized (Lock) {
      return mDeviceState;
    }
  }

  public boolean isConnecting() {
    boolean isconnecting = false;
    synchronized (Lock) {
      // getPrinterBTState takes Lock again, which is allowed because Java monitors are reentrant.
      PrinterBTState state = getPrinterBTState();
      if (state != null) {
        if (state.equals(PrinterBTState.Connecting)) {
          isconnecting = true;
        }
      }
    }

    return isconnecting;
  }

  /**
   * Returns null unless the state is Connected or Printing, so the parameters are visible only
   * while connected or printing.
   */
  public PrinterParam getPrinterParam() {
    PrinterParam param = null;
    synchronized (Lock) {
      PrinterBTState state = getPrinterBTState();
      if (state != null) {
        if (state.equals(PrinterBTState.Connected) || state.equals(PrinterBTState.Printing)) {
          param = mPrinterParam;
        }
      }
    }
    return param;
  }

  protected PrinterAddress	getBTAddress(){
    PrinterAddress	address = null;
    synchronized (Lock) {
      address = mBTAddress;
    }
    return address;
  }

  protected void setBTAddress(PrinterAddress address){
    synchronized (Lock) {
      mBTAddress = address;
    }
  }

  protected void setmBufferSize(int size) { mBufferSize = size; }

  protected int getmBufferSizeValue() { return mBufferSize; }

  protected void setPrinterParamValue(PrinterParam parms) {
    synchronized (Lock) {
      mPrinterParam = parms;
    }
  }

  protected OutputStream getOutputStream() {
    OutputStream os = null;
    try {
      // Uses the socket's stream, null when no socket is set, and falls back to mOutputStream only
      // when the socket throws IOException.
      os = (mBluetoothSocket == null) ? null : mBluetoothSocket.getOutputStream();
    } catch (IOException e) {
      e.printStackTrace();
      os = mOutputStream;
    }
    return os;
  }

  protected InputStream getInputStream() {
    InputStream is = null;
    try {
      is = (mBluetoothSocket == null) ? null : mBluetoothSocket.getInputStream();
    } catch (IOException e) {
      e.printStackTrace();
      is = mInputStream;
    }
    return is;
  }

  protected static final String LOG_TAG = "TXX_Synchronous";
  public abstract boolean connectSynchronous(String mac, AddressType addressType);
  public abstract boolean connectSynchronous(PrinterAddress ba);
  public abstract boolean printSynchronous(final Bitmap bitmap, final Bundle pageParams);
  public abstract void disconnectSynchronous();

  // returns true when the status code denotes a failure
  protected boolean writeFailReason(final byte isPrintable) {
    boolean result = true;
    // Codes 0 and 3 to 19 except 11 return false; codes 1, 2, 11 and 30 to 36 return true; any
    // other code is logged and returns true.
    switch (isPrintable) {
      case 0:
        result = false;
        break;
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
        break;

      default:
        if (isPrintable >= 0 && isPrintable < 20) {
          result = false;
        } else {
          Log.e(LOG_TAG, "Unknown isPrintable: " + isPrintable);
        }
        break;
    }

    return result;
  }

  protected static final int MM_NUMBER = 3;
  /**
   * Converts dots per inch to dots per millimetre, multiplies by MM_NUMBER and rounds to the
   * nearest whole number: 254 dpi gives 30 and 10 dpi gives 1. Negative input returns -100.
   */
  protected static int sGetLinesOfMMNum(final int dpi) {
    int result = dpi;
    if (result >= 0) {
      final double dotsPerInch = result;
      final double LINES = MM_NUMBER;
      final double Inch_To_MM = 25.4;

      // 203 dpi gives 203 / 25.4 * 3 = 23.98, which rounds to 24.
      long line = Math.round((dotsPerInch / Inch_To_MM) * LINES);

      // A result too large for an int is capped at Integer.MAX_VALUE.
      result = (line < 0x7FFFFFFF && line >= 0) ? (int) line : Integer.MAX_VALUE;
    } else {
      result = -100;
    }
    return result;
  }

}
