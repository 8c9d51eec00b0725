/*
 * Accumulates encoded DataPackage bytes back to back in one fixed 1000-byte array so several
 * commands can go out as one block. Every push overload builds a DataPackage and hands it to
 * push(DataPackage), the only place mBufLen grows; a package that does not fit is rejected whole
 * and earlier contents stay untouched.
 */
package com.brabevia.kmlib.renvivelAsync;

import com.brabevia.kmlib.kmcommon.common.KMArrays;

public class PackageBuffer {
    public static final int BUFFER_MAX_LENGTH = 1000;
    public final byte[] mBuffer = new byte[BUFFER_MAX_LENGTH];
    /**
     * Count of filled bytes and also the offset where the next package is copied; it stays within
     * 0..BUFFER_MAX_LENGTH.
     */
    public int mBufLen = 0;


    public boolean push(DataPackage dataPackage) {
        int pkgLen = dataPackage.getPackageLen();
        // All-or-nothing: with 990 bytes used, a 12-byte package gives 1002 > 1000, so the method
        // returns false and copies nothing.
        if (mBufLen + pkgLen > BUFFER_MAX_LENGTH) {
            return false;
        }

        KMArrays.copyTo(mBuffer, mBufLen, dataPackage.toBytes());
        mBufLen += pkgLen;
        return true;
    }

    public boolean push(byte cmd) {
        DataPackage dp = new DataPackage(cmd);
        return push(dp);
    }

    public boolean push(byte cmd, byte[] data) {
        DataPackage dp = new DataPackage(cmd, data);
        return push(dp);
    }

    public boolean push(byte cmd, byte data) {
        DataPackage dp = new DataPackage(cmd, data);
        return push(dp);
    }

    public boolean push(byte cmd, byte data1, byte data2) {
        DataPackage dp = new DataPackage(cmd, data1, data2);
        return push(dp);
    }

    public boolean push(byte cmd, byte data1, byte data2, byte data3) {
        DataPackage dp = new DataPackage(cmd, data1, data2, data3);
        return push(dp);
    }

    public boolean push(byte cmd, short data, boolean isEBV) {
        DataPackage dp = new DataPackage(cmd, data, isEBV);
        return push(dp);
    }

    public boolean pushEBV(byte cmd, short data) {
        DataPackage dp = new DataPackage(cmd, data, true);
        return push(dp);
    }

    public int length(){
        return mBufLen;
    }

    @Override
    public String toString(){
        return KMArrays.toString(mBuffer, 0, mBufLen, KMArrays.HexSeperator.WithOx);
    }
}
