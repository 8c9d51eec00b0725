/*
 * Reads an input stream one byte at a time on its own thread and hands each byte to a subclass
 * through onReadData, then calls onReadEnd once when the stream ends or throws. The subclass
 * builds frames in the shared receive buffer, offset and error-timeout fields, which are volatile.
 * The thread is created in the constructor but begins only when start() is called.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMLog;

import java.io.IOException;
import java.io.InputStream;

public abstract class SocketReader {

    public static final KMLog Log = KMLog.getLog("Bluetooth.SocketReader");

	protected static final int BUFFER_SIZE = 512;
    protected static final int MAX_PACKAGE_SIZE = 512;
    public static final int REV_BUFFER_SIZE = MAX_PACKAGE_SIZE;

    protected final InputStream mInputStream;

    protected volatile byte[] mRevDataBuffer = null;
    protected volatile int mRevDataBufferOffset = 0;

    /**
     * Starts below any real clock time, so the first comparison with System.currentTimeMillis()
     * never falls inside an error window.
     */
    protected volatile long mErrorTimeout = -100;

    private final Thread readThread;

    public SocketReader(final InputStream inputStream) {
        this(inputStream, 8);
    }

    /**
     * The read thread is made here and runs once start() is called, after the subclass is built.
     */
    public SocketReader(final InputStream inputStream, final int priority) {
        this.mInputStream = inputStream;

        // Both callbacks run on this thread, not the caller's. A read of -1 (end of stream) or an
        // IOException ends the loop, and either way onReadEnd runs exactly once afterwards.
        readThread = new Thread() {

            public void run() {
                try {
                    while (true) {
                        int data = mInputStream.read();
                        if (data < 0) {
                            break;
                        }
                        onReadData((byte) data);
                    }
                    Clog.v("BS_READER: return -1.");
                } catch (IOException ex) {
                    Clog.v("BS_READER:" + ex.getMessage());
                }

                onReadEnd();
            }
        };

        // The default of 8 is above Thread.NORM_PRIORITY (5), so reads are favoured over normal
        // work.
        readThread.setPriority(priority);
    }

    /**
     * Must be called only after the subclass constructor has finished, so that callbacks see its
     * fields set.
     */
    public void start() {
        readThread.start();
    }

    protected abstract void onReadData(byte data);

    protected abstract void onReadEnd();
}
