/*
 * Drives a T10 printer over a Bluetooth RFCOMM link, one blocking call at a time.
 * connectSynchronous opens the socket, starts a T10Reader on the input stream and sends the
 * parameter queries and a printable query. The reader assembles each incoming packet, and
 * onPackage writes the answers into mCurPrinterParam and wakes waitPrintable through the
 * WAIT_REPLY monitor. printSynchronous repeats the printable query, then writes the page packets
 * built by TaskDataT10 through the shared mWriter. disconnectSynchronous runs on a failed connect
 * and when the reader stops; it closes the streams and socket and clears mWriter, so later writes
 * fail at once.
 */
package com.welsator.bluetoothprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.prilania.printer.AddressType;
import com.prilania.printer.PrinterAddress;
import com.prilania.printer.PrinterParam;
import com.welsator.bluetoothprinter.BluetoothSocketT10Package.T10DataPackage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * T10 (D20) printers over Bluetooth SPP: T10 packets (0xAA .. CRC) made by TaskDataT10, the
 * printer answering with 0xBB packets.
 */
public class PrinterT10Synchronous extends PrinterBaseSynchronous {

  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * How long, in milliseconds, waitPrintable waits for the reply to its printable query.
   */
  private static final long REPLY_TIMEOUT = 3000;

  /**
   * Each connection works on a clone of these, which onPackage then fills in from the printer's
   * replies.
   */
  protected static final PrinterParam Default_PrinterParam = new PrinterParam(1, "T10", "1.0", "1.0", "",
          0, 203, 384, 6, 2, 1, 2, 300, 0, 15, 0x11, new int[] {0, 2}, new int[] {0}, new int[] {0x11});

  private final Object WAIT_REPLY = new Object();
  private volatile boolean mPrintableReplied = false;
  /**
   * Status byte from the latest printable reply, -1 until one arrives; printSynchronous hands it
   * to writeFailReason.
   */
  private volatile byte mIsPrintable = -1;
  /**
   * Volatile because connect and disconnect set and clear it on one thread while print and
   * waitPrintable read it on another; the readers copy it to a local first.
   */
  private volatile BluetoothSocketT10Package mWriter = null;

  @Override
  public boolean connectSynchronous(String mac, AddressType addressType) {
    return connectSynchronous(new PrinterAddress(mac, addressType));
  }

  @Override
  public boolean connectSynchronous(PrinterAddress ba) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // A missing address or disabled adapter returns false before any state changes.
    if (ba == null || ba.macAddress == null || adapter == null || !adapter.isEnabled())
      return false;
    // The check and the switch to Connecting share one hold of Lock, so two callers cannot both
    // start a connection, and a link that is printing is left alone.
    synchronized (Lock) {
      if (isConnecting() || getPrinterBTState() == PrinterBTState.Printing)
        return false;
      setBTAddress(ba);
      setPrinterBTState(PrinterBTState.Connecting);
    }
    boolean connected = false;
    try {
      // Android advises cancelling discovery before connecting, because a running discovery slows
      // the connection.
      if (adapter.isDiscovering())
        adapter.cancelDiscovery();
      // getRemoteDevice throws IllegalArgumentException for a malformed MAC; the catch below turns
      // that into a false result.
      BluetoothDevice device = adapter.getRemoteDevice(ba.macAddress);
      mBluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
      mBluetoothSocket.connect();
      mInputStream = getInputStream();
      mOutputStream = getOutputStream();
      // Returning false here still runs the finally block, which tears down the half-open socket.
      if (mInputStream == null || mOutputStream == null)
        return false;
      mWriter = new BluetoothSocketT10Package(mOutputStream);
      // onPackage writes replies into mCurPrinterParam, so it is set before the reader starts.
      mCurPrinterParam = Default_PrinterParam.clone();
      new T10Reader(mInputStream).start();
      // The parameter queries go out first; the printer answers in order, so once the printable
      // query is answered the parameters it knows have arrived.
      for (byte cmd : T10DataPackage.PRINTER_PARAM_CMD_LIST)
        mWriter.write(new T10DataPackage(cmd, 0, null).pack());
      if (!waitPrintable())
        return false;
      // Published only after the printable reply, when the earlier parameter replies have been
      // applied.
      setPrinterParamValue(mCurPrinterParam);
      setPrinterBTState(PrinterBTState.Connected);
      connected = true;
    } catch (IOException | IllegalArgumentException e) {
      e.printStackTrace();
    } finally {
      // Every path that did not reach the end of the try, including early returns and caught
      // exceptions, closes the link and leaves the state Disconnected.
      if (!connected)
        disconnectSynchronous();
    }
    return connected;
  }

  @Override
  public void disconnectSynchronous() {
    synchronized (Lock) {
      try {
        if (mOutputStream != null)
          mOutputStream.close();
        if (mInputStream != null)
          mInputStream.close();
        if (mBluetoothSocket != null)
          mBluetoothSocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Clearing mWriter makes any print or wait still running fail on its next write instead of
      // using a closed stream. A second call, such as the one from the stopping reader, finds
      // everything null and only sets the state again.
      mInputStream = null;
      mOutputStream = null;
      mBluetoothSocket = null;
      mWriter = null;
      setPrinterBTState(PrinterBTState.Disconnected);
    }
  }

  /**
   * One page: the printer is asked whether it can print, then gets the page packets.
   * pageParams: PRINT_DENSITY, PRINT_SPEED, PRINT_QUALITY, GAP_TYPE, GAP_LENGTH, PRINT_DIRECTION,
   * PRINT_COPIES, IMAGE_THRESHOLD.
   */
  @Override
  public boolean printSynchronous(Bitmap bitmap, Bundle pageParams) {
    if (bitmap == null || getPrinterBTState() != PrinterBTState.Connected)
      return false;
    Bundle p = pageParams != null ? pageParams : new Bundle();
    setPrinterBTState(PrinterBTState.Printing);
    try {
      // A fresh printable reply is needed before each page; if writeFailReason returns true, the
      // job ends with false.
      if (!waitPrintable() || writeFailReason(mIsPrintable))
        return false;
      // A missing key passes -1, except PRINT_DIRECTION (0) and PRINT_COPIES (1); the three fixed
      // -1 arguments are never taken from the bundle.
      TaskDataT10 task = new TaskDataT10(bitmap, p.getInt("PRINT_DENSITY", -1), p.getInt("PRINT_SPEED", -1),
              p.getInt("PRINT_QUALITY", -1), p.getInt("GAP_TYPE", -1), p.getInt("GAP_LENGTH", -1), -1, -1, -1,
              p.getInt("PRINT_DIRECTION", 0), p.getInt("PRINT_COPIES", 1), p.getInt("IMAGE_THRESHOLD", -1));
      List pkgs = task.buildPageData(mPrinterParam.printerWidth, sGetLinesOfMMNum(mPrinterParam.printerDPI));
      if (pkgs == null)
        return false;
      // The writer is read once, because disconnectSynchronous on another thread can set mWriter
      // to null during the loop.
      BluetoothSocketT10Package writer = mWriter;
      for (Object o : pkgs) {
        if (writer == null || !writer.write(((T10DataPackage) o).pack()))
          return false;
      }
      // An empty packet list skips the loop's null check, so the writer is checked again before
      // flushing.
      if (writer == null)
        return false;
      writer.flush();
      return true;
    } finally {
      // The state goes back to Connected only while it is still Printing, so a disconnect during
      // the job is not overwritten.
      if (getPrinterBTState() == PrinterBTState.Printing)
        setPrinterBTState(PrinterBTState.Connected);
    }
  }

  private boolean waitPrintable() {
    // Cleared before the query goes out, so a reply to an earlier query cannot satisfy this wait.
    mPrintableReplied = false;
    BluetoothSocketT10Package writer = mWriter;
    if (writer == null || !writer.write(new T10DataPackage(T10DataPackage.CMD_IS_PRINTABLE, 0, null).pack()))
      return false;
    long end = System.currentTimeMillis() + REPLY_TIMEOUT;
    synchronized (WAIT_REPLY) {
      // onPackage notifies after every packet, so the flag is checked again on each reply; the 50
      // ms slices also bound the wait to about REPLY_TIMEOUT in total.
      while (!mPrintableReplied && System.currentTimeMillis() < end) {
        try {
          WAIT_REPLY.wait(50);
        } catch (InterruptedException e) {
          return false;
        }
      }
    }
    // True only if the printable reply arrived within the 3000 ms window.
    return mPrintableReplied;
  }

  private static int toShort(byte[] data, int defValue) {
    if (data == null || data.length == 0)
      return defValue;
    // One byte is read unsigned and two or more as a big-endian pair, so {0xCB} gives 203 and
    // {0x01, 0x80} gives 256 + 128 = 384; any bytes past the second are ignored.
    return data.length == 1 ? data[0] & 0xFF : ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
  }

  /** A packet the printer sent. */
  protected void onPackage(T10DataPackage pkg) {
    // Runs on the reader's thread, updating the parameter object in place; a reply without data
    // keeps the field's current value.
    PrinterParam param = mCurPrinterParam;
    switch (pkg.mCMD) {
      case T10DataPackage.CMD_IS_PRINTABLE:
        // The status is stored before the flag is raised, so a waiter that sees the flag also
        // reads this reply's status.
        mIsPrintable = (pkg.mData != null && pkg.mData.length > 0) ? pkg.mData[0] : 0;
        mPrintableReplied = true;
        break;
      case T10DataPackage.CMD_BUFFER_SIZE:
        setmBufferSize(toShort(pkg.mData, getmBufferSizeValue()));
        break;
      case T10DataPackage.CMD_PRINTER_DPI:
        param.printerDPI = toShort(pkg.mData, param.printerDPI);
        break;
      case T10DataPackage.CMD_PRINTER_WIDTH:
        param.printerWidth = toShort(pkg.mData, param.printerWidth);
        break;
      case T10DataPackage.CMD_DEVICE_NAME:
        if (pkg.mData != null)
          param.deviceName = new String(pkg.mData).trim();
        break;
      case T10DataPackage.CMD_DENSITY:
        param.printDensity = toShort(pkg.mData, param.printDensity);
        break;
      case T10DataPackage.CMD_SPEED:
        param.printSpeed = toShort(pkg.mData, param.printSpeed);
        break;
      case T10DataPackage.CMD_GAPTYPE:
        param.gapType = toShort(pkg.mData, param.gapType);
        break;
      default:
        break;
    }
    // Every packet wakes the waiters, not only printable replies; waitPrintable checks its flag
    // after each one.
    synchronized (WAIT_REPLY) {
      WAIT_REPLY.notifyAll();
    }
  }

  /** Collects the bytes of one 0xBB packet and hands it on once it unpacks. */
  private class T10Reader extends BluetoothReader {
    private byte[] buffer;
    private int length;

    T10Reader(InputStream is) {
      super(is);
    }

    @Override
    protected void onReadData(byte b) {
      if (buffer == null)
        buffer = new byte[1024];
      // Bytes before a start byte are dropped, so the reader falls back into step at the next
      // packet start.
      if (length == 0 && b != T10DataPackage.DEVICE_TO_HOST_DATA_START)
        return;
      // When a packet outgrows 1024 bytes, the partial packet is discarded and this byte is stored
      // at the front of the buffer.
      if (length >= buffer.length)
        length = 0;
      buffer[length++] = b;
      // Unpacking is tried after every byte; the first non-null result ends the packet and resets
      // the buffer for the next one.
      T10DataPackage pkg = T10DataPackage.unpack(buffer, length);
      if (pkg != null) {
        length = 0;
        onPackage(pkg);
      }
    }

    @Override
    protected void onReadStop() {
      // When reading stops, the link is torn down, so a dropped connection shows as Disconnected.
      disconnectSynchronous();
    }
  }
}
