/*
 * Builds frames one byte at a time in a fixed buffer and passes each complete package or text
 * command to the subclass hooks. A timer on the monotonic uptime clock guards the buffer: a
 * partial frame must finish within 10 s of its last byte, and after a timeout or a bad frame all
 * bytes are dropped until the stream has been quiet for 1 s. appendAndProcessData reports success
 * or failure, and onReadData uses that to clear the buffer and set the timer.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.os.SystemClock;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.KMArrays;
import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.prilania.common.KMString;
import com.brabevia.kmlib.renvivelAsync.DataPackage;

import java.io.InputStream;
import java.io.InvalidObjectException;

/**
 * Splits the byte stream by its first byte. 30 starts a T20 package, 0xBB
 * starts a DataPackage, and 0 to 126 starts a text command ending at NUL, CR or LF. Any other lead
 * byte is rejected.
 */
public abstract class ReadPackageAsync extends SocketReader {
    /**
     * Fixed capacity; a frame longer than the buffer fails rather than growing it.
     */
    protected final byte[] mPackageBuffer = new byte[MAX_PACKAGE_SIZE];
    protected int mPackageBufLen;
    /**
     * Encodes the timer: 0 means idle, a positive value is the deadline for the current partial
     * frame, and a negative value is the end of an ignore window, negated.
     */
    protected long mReadUptimeMillis;
    protected static final long mReadTimeoutMillis = 10000;
    protected static final long mReadIgnoreMillis = 1000;

    public ReadPackageAsync(InputStream inputStream) {
        super(inputStream);
        mPackageBufLen = 0;
        mReadUptimeMillis = 0;
    }
    public ReadPackageAsync(InputStream inputStream, int priority) {
        super(inputStream, priority);
        mPackageBufLen = 0;
        mReadUptimeMillis = 0;
    }

    protected abstract void onReadCommand(String command);
    protected abstract void onReadPackage(DataPackage data);

    @Override
    protected void onReadData(byte data) {
        // Uptime is monotonic, so deadlines are not disturbed by wall-clock changes.
        long uptimeMillis = SystemClock.uptimeMillis();
        if (mReadUptimeMillis != 0) {
            if (mReadUptimeMillis > 0) {
                // Deadline passed: the partial frame is dropped, and a byte arriving within 1 s
                // after the deadline is ignored and opens an ignore window. A byte arriving later
                // than that is processed normally.
                if (uptimeMillis >= mReadUptimeMillis) {
                    if (mPackageBufLen != 0) {
                        Log.e("忽略: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                        mPackageBufLen = 0;
                    }
                    if (uptimeMillis < mReadUptimeMillis + mReadIgnoreMillis) {
                        Log.e("忽略: 0x" + KMInteger.toHexString(data));
                        mReadUptimeMillis = -(uptimeMillis + mReadIgnoreMillis);
                        return;
                    }
                }
            } else {
                // Each byte inside the window pushes its end 1 s further. Example: window ends at
                // 16200, a byte at 16100 moves it to 17100, and only a byte at 17100 or later is
                // processed.
                if (uptimeMillis < -mReadUptimeMillis) {
                    Log.e("忽略: 0x" + KMInteger.toHexString(data));
                    mReadUptimeMillis = -(uptimeMillis + mReadIgnoreMillis);
                    return;
                }
            }
        }

        // On success a non-empty buffer gets a fresh 10 s deadline and an empty one returns to
        // idle; on failure the buffer is cleared and a 1 s ignore window starts.
        boolean isSucc = appendAndProcessData(data);
        if (isSucc) {
            if (mPackageBufLen > 0) {
                mReadUptimeMillis = uptimeMillis + mReadTimeoutMillis;
            } else {
                mReadUptimeMillis = 0;
            }
        } else {
            mReadUptimeMillis = -(uptimeMillis + mReadIgnoreMillis);
            mPackageBufLen = 0;
        }
    }

    protected boolean appendAndProcessData(byte data) {
        // Checked before storing, so the byte that would overflow is never written; returning
        // false makes the caller clear the buffer.
        if (mPackageBufLen >= mPackageBuffer.length) {
            Log.e("输入包长度溢出!");
            return false;
        }

        boolean useIfValidDataPackage = true;
        mPackageBuffer[mPackageBufLen++] = data;

        // The frame type comes from the frame's first byte and is rechecked on every byte; a
        // parser result of null keeps the bytes buffered until more arrive.
        if (mPackageBuffer[0] == T20Package.T20DataPackage.DEVICE_TO_HOST_DATA_START) {
            try {
                DataPackage readed = DataPackage.valueOfT20(mPackageBuffer, 0, mPackageBufLen);
                if (readed != null) {
                    if (Log.vEnabled()) {
                        Log.v("onReadPackage: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                    }
                    useIfValidDataPackage = true;
                    onReadPackage(readed);
                    mPackageBufLen = 0;
                }
            } catch (InvalidObjectException e) {
                Log.e("Invalid package: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                return false;
            }
        } else if (mPackageBuffer[0] == DataPackage.DEVICE_TO_HOST_DATA_START) {
            // Both package checks run before the ASCII range check, so a lead byte equal to either
            // start value is parsed as a package even if it lies in 0–126.
            try {
                DataPackage readed = DataPackage.valueOf(mPackageBuffer, 0, mPackageBufLen);
                if (readed != null) {
                    if (Log.vEnabled()) {
                        Log.v("onReadPackage: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                    }
                    useIfValidDataPackage = true;
                    onReadPackage(readed);
                    mPackageBufLen = 0;
                }
            } catch (InvalidObjectException e) {
                Log.e("Invalid package: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                return false;
            }
        } else if (mPackageBuffer[0] >= 0 && mPackageBuffer[0] < 127) {
            // Ascii character
            if (data == '\0' || data == '\r' || data == '\n') {
                // A lone terminator with nothing before it only resets the buffer.
                if (mPackageBufLen > 1) {
                    String cmd = KMString.createStringWithTailZero(mPackageBuffer, 0, mPackageBufLen);
                    if (cmd == null) {
                        Log.e("Invalid command: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
                        return false;
                    }
                    cmd = cmd.trim();
                    // Text that is only whitespace is not passed on, but the buffer is still reset
                    // below.
                    if (!TextUtils.isEmpty(cmd)) {
                        if (Log.vEnabled()) {
                            Log.v("onReadCommand: " + cmd);
                        }
                        useIfValidDataPackage = true;
                        onReadCommand(cmd);
                    }
                }
                mPackageBufLen = 0;
            }
        } else {
            // Java bytes are signed, so lead bytes 0x80–0xFF arrive as negative values and are
            // rejected here along with 127.
            Log.e("Invalid leading byte: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
            return false;
        }

        return useIfValidDataPackage;
    }
}
