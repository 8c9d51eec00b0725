/*
 * Collects the encoded bytes of command packages back to back in one fixed 1000-byte array. Every
 * push overload wraps its arguments in a DataPackage and goes through push(DataPackage), which
 * appends or refuses; length and toString cover only the filled prefix mBuffer[0, mBufLen).
 */
package com.prilania.printer;

import com.prilania.common.KMArrays;

public class PackageBuffer {

	public static final int BUFFER_MAX_LENGTH = 1000;

	public final byte[] mBuffer = new byte[BUFFER_MAX_LENGTH];
	public int mBufLen = 0;

	public boolean push(DataPackage dp) {
		int len = dp.getPackageLen();

		// All or nothing: a package that would run past 1000 bytes is refused whole, so with 995
		// bytes used a 6-byte package returns false and mBufLen stays 995.
		if (mBufLen + len > BUFFER_MAX_LENGTH) {
			return false;
		}

		KMArrays.copyTo(mBuffer, mBufLen, dp.toBytes());
		mBufLen += len;

		return true;
	}

	public boolean push(byte cmd) {
		return this.push(new DataPackage(cmd));
	}

	public boolean push(byte cmd, byte[] data) {
		return this.push(new DataPackage(cmd, data));
	}

	public boolean push(byte cmd, byte data) {
		return this.push(new DataPackage(cmd, data));
	}

	public boolean push(byte cmd, byte datah, byte datal) {
		return this.push(new DataPackage(cmd, datah, datal));
	}

	public boolean push(byte cmd, byte dataHH, byte dataHL, byte dataLH) {
		return this.push(new DataPackage(cmd, dataHH, dataHL, dataLH));
	}

	public boolean push(byte cmd, short data, boolean bHL) {
		return this.push(new DataPackage(cmd, data, bHL));
	}
	public boolean pushEBV(byte cmd, short data) {
		return this.push(new DataPackage(cmd, data, true));
	}

	public int length() {
		return mBufLen;
	}

	@Override
	public String toString() {
		return KMArrays.toString(mBuffer, 0, mBufLen, KMArrays.HexSeperator.WithOx);
	}

}
