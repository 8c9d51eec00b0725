/*
 * Reassembles bytes from the reader thread into either binary DataPackages or text commands, and
 * hands each complete one to onReadPackage or onReadCommand. onReadData wraps appendAndProcessData
 * in a small timing state machine. A partial package that gets no new byte for 10 seconds is
 * dropped. After any error or timeout, incoming bytes are thrown away until there is a 1-second
 * gap in the stream.
 */
package com.prilania.bluetooth;

import android.os.SystemClock;
import android.text.TextUtils;

import com.prilania.common.KMArrays;
import com.prilania.common.KMInteger;
import com.prilania.common.KMString;
import com.prilania.printer.CommandT20;
import com.prilania.printer.DataPackage;

import java.io.InputStream;
import java.io.InvalidObjectException;

public abstract class SocketPackageReader extends SocketReader {
	
	/**
	 * Once the buffer already holds this many bytes, the next byte is treated as an error.
	 */
	protected static final int MAX_PACKAGE_SIZE = 512;
	protected static final long mReadTimeoutMillis = 10000;
	protected static final long mReadIgnoreMillis = 1000;
	
	protected final byte[] mPackageBuffer = new byte[MAX_PACKAGE_SIZE];
	protected int mPackageBufLen = 0;
	/**
	 * 0 means accept any byte; a positive value is the deadline for the next byte of a partial
	 * package; a negative value is minus the end of an ignore window.
	 */
	protected long mReadUptimeMillis = 0;

	public SocketPackageReader(InputStream inputStream) {
		super(inputStream);
	}
	
	public SocketPackageReader(InputStream inputStream, int priority) {
		super(inputStream, priority);
	}
	
	@Override
	protected void onReadData(byte data) {
		long now = SystemClock.uptimeMillis();
		if (mReadUptimeMillis != 0) { // Check if need ignore data.
			if (mReadUptimeMillis > 0) {
				if(now >= mReadUptimeMillis) {
					if (mPackageBufLen != 0) { 
						Log.e("Ignored data: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
						mPackageBufLen = 0; // discard current command
					}
					// Only a late byte arriving within 1 s past the deadline is dropped and opens
					// an ignore window; anything later starts fresh. With deadline 15000, a byte
					// at 15500 is dropped and ignoring runs to 16500, while a byte at 16000 is
					// processed normally.
					if (now < mReadUptimeMillis + mReadIgnoreMillis) {
						Log.e("Ignored data: 0x" + KMInteger.toHexString(data)); // discard current single byte
						mReadUptimeMillis = -(now + mReadIgnoreMillis);
						return;
					}
				}
			} else { // less then zero
				// Each dropped byte pushes the window 1 s past itself, so ignoring stops only
				// after a full second with no data.
				if (now < -mReadUptimeMillis) {
					Log.e("Ignored data: 0x" + KMInteger.toHexString(data)); // discard current single byte
					mReadUptimeMillis = -(now + mReadIgnoreMillis);
					return;
				}
			}
		}
		
		if (appendAndProcessData(data)) { // append data OK
			if (mPackageBufLen > 0) { // Start a new package
				// Refreshed on every accepted byte, so the 10 s limit applies to the gap between
				// bytes, not to the whole package.
				mReadUptimeMillis = now + mReadTimeoutMillis; // start a new package
			} else {
				mReadUptimeMillis = 0; // allow any data
			}
		} else {
			mReadUptimeMillis = -(now + mReadIgnoreMillis);
			mPackageBufLen = 0; // must be executed at last
		}
	}
	
	/**
	 * @return <code>true</code> if data appended successfully
	 */
	protected boolean appendAndProcessData(byte data) {
		if (mPackageBufLen >= MAX_PACKAGE_SIZE) {
			Log.e("Package exceeds max package size!");
			return false;
		}
		mPackageBuffer[mPackageBufLen++] = data;
		// The T20 marker is tested before the other marker. A null parse leaves the bytes buffered
		// to wait for more, while InvalidObjectException rejects the whole buffer.
		if (mPackageBuffer[0] == CommandT20.DEVICE_TO_HOST_DATA_START) {
			try {
				DataPackage pkg = DataPackage.valueOfT20(mPackageBuffer, 0, mPackageBufLen);
				if (pkg != null) {
					if (Log.vEnabled()) {
						Log.v("onReadPackage: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
					}
					onReadPackage(pkg);
					mPackageBufLen = 0;
				}
			} catch (InvalidObjectException e) {
				Log.e("Invalid package: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
				return false;
			}
		} else if (mPackageBuffer[0] == DataPackage.DEVICE_TO_HOST_DATA_START) {
			try {
				DataPackage pkg = DataPackage.valueOf(mPackageBuffer, 0, mPackageBufLen);
				if (pkg != null) {
					if (Log.vEnabled()) {
						Log.v("onReadPackage: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
					}
					onReadPackage(pkg);
					mPackageBufLen = 0;
				}
			} catch (InvalidObjectException e) {
				Log.e("Invalid package: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
				return false;
			}
		} else if (mPackageBuffer[0] >= 0x00 && mPackageBuffer[0] < 0x7F) { // normal command
			if (data == 0 || data == 0x0D || data == 0x0A) // package end
			{
				// A lone terminator gives length 1 and is just cleared, so a CR LF pair does not
				// produce an empty second command.
				if (mPackageBufLen > 1) // exclude empty command
				{
					String command = KMString.createStringWithTailZero(mPackageBuffer, 0, mPackageBufLen);
					if (command == null) {
						Log.e("Invalid command: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
						return false;
					}
					// trim removes leading and trailing characters up to space, which covers any
					// NUL, CR or LF kept in the text.
					command = command.trim();
					if (!TextUtils.isEmpty(command)) {
						if (Log.vEnabled()) {
							Log.v("onReadCommand: " + command);
						}
						onReadCommand(command);
					}
				}
				// The buffer is cleared at every terminator, even when the text turned out empty.
				mPackageBufLen = 0;
			}
		} else {
			Log.e("Invalid leading byte: " + KMArrays.toString(mPackageBuffer, 0, mPackageBufLen));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Both callbacks run on whatever thread calls onReadData.
	 */
	protected abstract void onReadCommand(String cmd);
	protected abstract void onReadPackage(DataPackage pkg);

}
