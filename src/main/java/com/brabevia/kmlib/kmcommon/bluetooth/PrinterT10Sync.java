/*
 * Drives a T10 printer over a classic Bluetooth RFCOMM link. connectSynchronous opens the socket,
 * then sets up a T10Package writer and a ReadPackageAsyncT10 reader under Lock;
 * disconnectSynchronous tears them down again. Requests such as the printable check and the
 * version query go out as T10 packages, and the calling thread then polls a shared field under
 * WAIT_REPLY for up to REPLY_TIMEOUT. Replies arrive through onPackage, which fills mIsPrintable,
 * the buffer size or m_version and wakes all waiters. printSynchronous needs the Connected state,
 * asks for printability first, then writes the packages TaskDataT10 builds.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.renvivel.IKMPrinterCallback;

import java.io.IOException;
import java.util.List;

/**
 * T10 (D20) 打印机的同步打印：经典蓝牙 SPP 连接，页面数据为 T10 数据包 (0xAA .. CRC)，
 * 打印机以 0xBB 开头的数据包应答 (ReadPackageAsyncT10 解包后交给 onPackage)。
 */
public class PrinterT10Sync extends PrinterBaseSync {
    /**
     * Milliseconds a caller waits for the printer's reply in waitPrintable and QueryVersion before
     * giving up.
     */
    private static final long REPLY_TIMEOUT = 3000;
    /**
     * Monitor shared by onPackage, which notifies on it, and the callers that poll for a reply.
     */
    private final Object WAIT_REPLY = new Object();
    /**
     * Last printable code from the printer: 0 means ready, and -1 means no reply yet. It is
     * volatile because replies are stored by onPackage while another thread waits.
     */
    private volatile byte mIsPrintable = -1;
    /**
     * Set by onPackage when a printable reply arrives. It is reset before each request so that an
     * earlier reply is not taken for the new one.
     */
    private volatile boolean mPrintableReplied = false;
    /**
     * Version text from the last version reply; QueryVersion polls until it is no longer empty.
     */
    private volatile String m_version = "";

    public PrinterT10Sync(Context context, IKMPrinterCallback callback) {
        super(context, callback);
    }

    @Override
    public boolean connectSynchronous(PrinterDevice pdev) {
        // Returns early, without touching the connection state, when there is no address or the
        // adapter is off.
        if (pdev == null || pdev.getAddr() == null || !BluetoothUtils.bluetoothAdapterEnabled())
            return false;
        // The state check and the move to Connecting happen under Lock, so two callers cannot both
        // start a connection. A live connection is dropped first, so connecting replaces it.
        synchronized (Lock) {
            PrinterConnStatus state = getPrinterConnStatus();
            if (state == PrinterConnStatus.Connecting || state == PrinterConnStatus.Printing)
                return false;
            if (state == PrinterConnStatus.Connected)
                disconnectSynchronous();
            setPrinterDevice(pdev);
            setPrinterConnStatus(PrinterConnStatus.Connecting);
        }
        try {
            // Discovery is cancelled before connecting because an active scan slows RFCOMM
            // connection setup.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isDiscovering())
                adapter.cancelDiscovery();
            BluetoothDevice device = adapter.getRemoteDevice(pdev.getAddr());
            mBluetoothSocket = device.createRfcommSocketToServiceRecord(BluetoothUtils.BLUETOOTH_SERIAL_UUID);
            // connect blocks until the link is up or fails, and runs outside Lock, so other calls
            // that need Lock are not held while it waits.
            mBluetoothSocket.connect();
            mInputStream = getInputStream();
            mOutputStream = getOutputStream();
            // Every failure after the socket exists goes through disconnectSynchronous, which
            // closes what was opened and sets Disconnected.
            if (mInputStream == null || mOutputStream == null) {
                disconnectSynchronous();
                return false;
            }
            synchronized (Lock) {
                // The writer and reader are created only once both streams exist; from here on,
                // decoded replies reach onPackage.
                mWriter = new T10Package(mOutputStream);
                mReader = new ReadPackageAsyncT10(mInputStream, this);
                mReader.start();
                setPrinterConnStatus(PrinterConnStatus.Connected);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Clog.v("T10 连接失败:" + e.getMessage());
            disconnectSynchronous();
            return false;
        }
    }

    @Override
    public void disconnectSynchronous() {
        // Closes output, input and then the socket. The fields are cleared and the state becomes
        // Disconnected whether or not a close threw.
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
            mInputStream = null;
            mOutputStream = null;
            mBluetoothSocket = null;
            mWriter = null;
            mReader = null;
            setPrinterConnStatus(PrinterConnStatus.Disconnected);
        }
    }

    /**
     * 打印一页：先问打印机是否可打印，可以时发送 TaskDataT10 生成的页面数据包。
     * parms: PRINT_DENSITY, PRINT_SPEED, PRINT_QUALITY, GAP_TYPE, GAP_LENGTH, PRINT_DIRECTION, PRINT_COPIES
     */
    @Override
    public boolean printSynchronous(Bitmap bitmap, Bundle parms) {
        if (bitmap == null || getPrinterConnStatus() != PrinterConnStatus.Connected)
            return false;
        // Missing parameters fall back to defaults: -1 for the printer settings, direction 0 and
        // one copy.
        Bundle p = parms != null ? parms : new Bundle();
        // The Printing state lasts until finally, which returns to Connected only if nothing else,
        // such as a disconnect, changed the state in the meantime.
        setPrinterConnStatus(PrinterConnStatus.Printing);
        try {
            // A missing reply and a non-zero code both end the print; writeFailReason gets -1 when
            // no reply came in time.
            if (!waitPrintable() || mIsPrintable != 0) {
                writeFailReason(mIsPrintable);
                return false;
            }
            TaskDataT10 task = new TaskDataT10(bitmap,
                    p.getInt("PRINT_DENSITY", -1), p.getInt("PRINT_SPEED", -1), p.getInt("PRINT_QUALITY", -1),
                    p.getInt("GAP_TYPE", -1), p.getInt("GAP_LENGTH", -1), -1, -1, -1,
                    p.getInt("PRINT_DIRECTION", 0), p.getInt("PRINT_COPIES", 1), Utils.g_threshHold);
            List pkgs = task.buildPageData(bitmap.getWidth(), bitmap.getHeight());
            if (pkgs == null)
                return false;
            // The writer is read once into a local, so a concurrent disconnect that nulls mWriter
            // cannot swap it mid-page. Any failed write stops the page and returns false.
            SocketWriter writer = mWriter;
            for (Object o : pkgs) {
                if (writer == null || !writer.write(((T10Package.T10DataPackage) o).pack()))
                    return false;
            }
            if (writer == null)
                return false;
            // Flushes once, after every package has been written.
            writer.flush();
            return true;
        } finally {
            if (getPrinterConnStatus() == PrinterConnStatus.Printing)
                setPrinterConnStatus(PrinterConnStatus.Connected);
        }
    }

    private boolean waitPrintable() {
        // Both flags are reset before the request is sent, so the wait below ends only on a reply
        // that arrives after this point.
        mPrintableReplied = false;
        mIsPrintable = -1;
        SocketWriter writer = mWriter;
        if (writer == null || !writer.write(new T10Package.T10DataPackage(T10Package.T10DataPackage.CMD_IS_PRINTABLE, 0, null).pack()))
            return false;
        // Waits in 50 ms slices rather than one long wait, so the deadline and the flag are
        // rechecked even if a notify is missed; with a 3000 ms timeout that is at most about 60
        // rounds.
        long end = System.currentTimeMillis() + REPLY_TIMEOUT;
        synchronized (WAIT_REPLY) {
            while (!mPrintableReplied && System.currentTimeMillis() < end) {
                try {
                    WAIT_REPLY.wait(50);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return mPrintableReplied;
    }

    /** ReadPackageAsyncT10 收到的应答 */
    protected void onPackage(T10Package.T10DataPackage pkg) {
        // Called with each reply ReadPackageAsyncT10 decodes.
        byte[] data = pkg.mData;
        switch (pkg.mCMD) {
            case T10Package.T10DataPackage.CMD_IS_PRINTABLE:
                // An empty printable reply counts as 0, ready. The code is stored before the flag,
                // so a waiter that sees mPrintableReplied also sees the code.
                mIsPrintable = (data != null && data.length > 0) ? data[0] : 0;
                mPrintableReplied = true;
                // A ready reply marks the printer OK; any other code leaves mPrinterState as it
                // was.
                mPrinterState = mIsPrintable == 0 ? PrinterStatus.IsOK : mPrinterState;
                break;
            case T10Package.T10DataPackage.CMD_BUFFER_SIZE:
                if (data != null && data.length > 0)
                    setmBufferSize(BluetoothUtil.toInt(data[0], data.length > 1 ? data[1] : 0));
                break;
            case T10Package.T10DataPackage.CMD_DEVICE_VERSION:
                // Decoded with the platform charset and trimmed; a reply that trims to empty
                // leaves QueryVersion waiting until the timeout.
                m_version = data == null ? "" : new String(data).trim();
                break;
            default:
                break;
        }
        // Every reply wakes all waiters; each one checks its own flag and goes back to waiting if
        // the reply was not for it.
        synchronized (WAIT_REPLY) {
            WAIT_REPLY.notifyAll();
        }
    }

    @Override
    public int getACK(int waitms) {
        // Sends a printable query and returns the printer's code, 0 for ready, or -1 if no reply
        // came within REPLY_TIMEOUT.
        return waitPrintable() ? mIsPrintable : -1;
    }

    @Override
    public int writedata(byte[] bytes, int length, long waitReplayTimeout) {
        // Returns the full length on success, and 0 on failure or when no writer is set; it never
        // returns a partial count.
        return mWriter != null && mWriter.write(bytes, 0, length) ? length : 0;
    }

    @Override
    public int readdata(byte[] bytes, int length, long waitTimeout) {
        try {
            // Returns -1 when the stream is not open or on IOException; otherwise it returns the
            // count the stream reports.
            return mInputStream == null ? -1 : mInputStream.read(bytes, 0, length);
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public void startAsyncRead() {
        // Starts a reader only when none is set and the input stream is open, so repeated calls do
        // not start a second one.
        if (mReader == null && mInputStream != null) {
            mReader = new ReadPackageAsyncT10(mInputStream, this);
            mReader.start();
        }
    }

    @Override
    public void stopAsyncRead() {
        mReader = null;
    }

    @Override
    public String QueryVersion() {
        // Cleared first, because an empty m_version is what the loop below waits on.
        m_version = "";
        if (mWriter != null)
            mWriter.write(new T10Package.T10DataPackage(T10Package.T10DataPackage.CMD_DEVICE_VERSION, 0, null).pack());
        long end = System.currentTimeMillis() + REPLY_TIMEOUT;
        synchronized (WAIT_REPLY) {
            // An interrupt ends the wait early and returns whatever version has arrived, possibly
            // an empty string.
            while (m_version.isEmpty() && System.currentTimeMillis() < end) {
                try {
                    WAIT_REPLY.wait(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return m_version;
    }

    @Override
    public String QueryParams() {
        return String.valueOf(getPrinterParam());
    }

    @Override
    public String QueryStatus() {
        // Returns the printable code as text, or an empty string when no reply came.
        return waitPrintable() ? String.valueOf(mIsPrintable) : "";
    }
}
