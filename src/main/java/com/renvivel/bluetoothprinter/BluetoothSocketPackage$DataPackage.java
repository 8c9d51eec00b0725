/*
 * Models one command frame exchanged with the printer: a command byte plus a payload of mLen
 * bytes, converted to and from the wire format. pack builds host-to-device frames that start with
 * 0xAA, while isBufferDataAPackage and unpack recognise device-to-host frames that start with
 * 0xBB. Both layouts are a start byte, the command, a one- or two-byte length field, the payload
 * and a checksum byte. generateDataPackage builds payloads from encoded integers and raw bytes.
 * Parcelable and clone let a frame be passed between components or copied.
 */
package com.renvivel.bluetoothprinter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class BluetoothSocketPackage$DataPackage implements Parcelable, Cloneable
{
    protected static final int MIN_PACKAGE_LENGTH = 4;  // DATA START, CMD, DATA LEN, DATA CHECKSUM

    /** 上位机可以给下位机发送的命令 **/
    protected static final byte CMD_PAGE_START = 0x20;
    protected static final byte CMD_PAGE_PRINT = 0x21;
    protected static final byte CMD_PAGE_LINE = 0x22;
    protected static final byte CMD_PAGE_CONTROL = 0x23;
    protected static final byte CMD_PAGE_PARAM = 0x25;
    protected static final byte CMD_PAGE_HEIGHT = 0x26;
    protected static final byte CMD_PAGE_WIDTH = 0x27;
    protected static final byte CMD_PAGE_END = 0x28;

    protected static final byte CMD_DEVICE_TYPE = 0x78;
    protected static final byte CMD_DEVICE_NAME = 0x79;
    protected static final byte CMD_BUFFER_SIZE = 0x77;
    protected static final byte CMD_DEVICE_VERSION = 0x7A;
    protected static final byte CMD_SOFTWARE_VERSION = 0x7C;
    protected static final byte CMD_DEVICE_BTINFO = 0x7D;

    protected static final byte CMD_PRINTER_DPI = 0x71;
    protected static final byte CMD_PRINTER_WIDTH = 0x72;

    protected static final byte CMD_DENSITY = 0x43;
    protected static final byte CMD_SPEED = 0x44;
    protected static final byte CMD_QUALITY = 0x46;

    protected static final byte CMD_GAPTYPE = 0x42;
    protected static final byte CMD_GAPLEN = 0x45;
    protected static final byte CMD_MOTORMODE = 0x47;
    protected static final byte CMD_AUTOPOWEROFF = 0x48;
    protected static final byte CMD_LANGUAGE = 0x49;

    protected static final byte CMD_CAP_GAPTYPE = 0x52;
    protected static final byte CMD_CAP_MOTORMODE = 0x57;
    protected static final byte CMD_CAP_LANGUAGE = 0x59;

    /**
     * Lists the query and setting commands; among the device commands above, CMD_BUFFER_SIZE and
     * CMD_DEVICE_BTINFO are left out.
     */
    protected static final byte[] PRINTER_PARAM_CMD_LIST = new byte[]
            {
                    CMD_DEVICE_TYPE,
                    CMD_DEVICE_NAME,
                    CMD_DEVICE_VERSION,
                    CMD_SOFTWARE_VERSION,
                    CMD_PRINTER_DPI,
                    CMD_PRINTER_WIDTH,
                    CMD_DENSITY,
                    CMD_SPEED,
                    CMD_QUALITY,
                    CMD_GAPTYPE,
                    CMD_GAPLEN,
                    CMD_MOTORMODE,
                    CMD_AUTOPOWEROFF,
                    CMD_LANGUAGE,
                    CMD_CAP_GAPTYPE,
                    CMD_CAP_MOTORMODE,
                    CMD_CAP_LANGUAGE
            };

    protected static final byte CMD_COMMIT_PARAM = 0x4F;

    protected static final byte PAGE_CONTROL_GO_TO_NEXT_GAP = 0x01;
    protected static final byte PAGE_CONTROL_STOP_PRINT_AND_MOTOR = 0x02;

    public static final byte CMD_IS_PRINTABLE = 0x70;

    /**
     * Rebuilds packages from writeToParcel's output, so it has to read the command, then the
     * length, then the byte array only when the length is positive.
     */
    public static final Creator CREATOR = new DataPackageCreator();

    /**
     * First byte of every frame that pack produces.
     */
    protected static final byte HOST_TO_DEVICE_DATA_START = (byte) 0xAA;
    /**
     * First byte that unpack and the stream reader require of incoming frames.
     */
    protected static final byte DEVICE_TO_HOST_DATA_START = (byte) 0xBB;

    /** 下位机给上位机发送的命令的返回值 **/
    public static final byte DZIP_PRINTABLE = 0x00;
    public static final byte DZIP_ISPRINTING = 0x01;
    public static final byte DZIP_ISROTATING = 0x02;
    public static final byte DZIP_NOPAPER = 0x23;
    public static final byte DZIP_COVEROPENED = 0x22;
    public static final byte DZIP_TPHOPENED = 0x24;
    public static final byte DZIP_TPHNOTFOUND = 0x20;
    public static final byte DZIP_TPHTOOHOT = 0x21;
    public static final byte DZIP_VOLTOOLOW = 0x1E;
    public static final byte DZIP_VOLTOOHIGH = 0x1F;
    public static final byte DZIP_ENVNOTREADY = 0x14;
    public static final byte DZIP_PAGENOTREADY = 0x0B;
    public static final byte DZIP_NOJOB = 0x0A;

    public final byte mCMD;

    /**
     * Payload length, never negative; when it is positive, mData holds exactly this many bytes.
     */
    public final int mLen;

    /**
     * Null when mLen is 0; otherwise the constructor zero-pads or truncates it to mLen.
     */
    public final byte[] mData;

    /**
     * 将CMD类型的值转换为相应的字符串
     * @param mCMD
     * @return 返回CMD 的字符串表示的String
     */
    public static String changeCMDValueToCMDName(byte mCMD)
    {
        // Returns null for any value that has no case below, so callers that print the name need
        // to allow for null.
        String CMDName = null;
        switch (mCMD)
        {
            case 0x20:
                CMDName = "PageStart";
                break;
            case 0x21:
                CMDName = "PagePrint";
                break;
            case 0x22:
                CMDName = "PageLine";
                break;
            case 0x23:
                CMDName = "PageControl";
                break;

            case 0x25:
                CMDName = "PageParam";
                break;

            case 0x26:
                CMDName = "PageHeight";
                break;
            case 0x27:
                CMDName = "PageWidth";
                break;
            case 0x28:
                CMDName = "PageEnd";
                break;

            case 0x78:
                CMDName = "DeviceType";
                break;
            case 0x79:
                CMDName = "DeviceName";
                break;
            case 0x77:
                CMDName = "BufferSize";
                break;
            case 0x7A:
                CMDName = "DeviceVersion";
                break;
            case 0x7C:
                CMDName = "SoftwareVersion";
                break;
            case CMD_DEVICE_BTINFO:
                CMDName = "DeviceBTInfo";
                break;

            case CMD_PRINTER_DPI:
                CMDName = "PrinterDPI";
                break;
            case CMD_PRINTER_WIDTH:
                CMDName = "PrinterWidth";
                break;

            case CMD_DENSITY:
                CMDName = "PrintDensity";
                break;
            case CMD_SPEED:
                CMDName = "PrintSpeed";
                break;
            case CMD_QUALITY:
                CMDName = "PrintQuality";
                break;

            case CMD_GAPTYPE:
                CMDName = "GapType";
                break;
            case CMD_GAPLEN:
                CMDName = "GapLen";
                break;
            case CMD_MOTORMODE:
                CMDName = "MotorMode";
                break;
            case CMD_AUTOPOWEROFF:
                CMDName = "AutoPowerOffTime";
                break;
            case CMD_LANGUAGE:
                CMDName = "Language";
                break;

            case CMD_CAP_GAPTYPE:
                CMDName = "CapGapType";
                break;
            case CMD_CAP_MOTORMODE:
                CMDName = "CapMotorMode";
                break;
            case CMD_CAP_LANGUAGE:
                CMDName = "CapLanguage";
                break;

            case CMD_IS_PRINTABLE:
                CMDName = "IsPrintable";
                break;
            case CMD_COMMIT_PARAM:
                CMDName = "CommitParam";
                break;

            case 0x00:
                CMDName = "isAllParamGetCmd";
                break;
            default:
                break;

        }
        return CMDName;
    }


    /**
     * Copies at most len bytes of data into a zero-filled array of length len. For example, len 4
     * with data {1,2} gives {1,2,0,0}, and len 2 with {1,2,3} gives {1,2}. A negative len becomes
     * 0 and leaves mData null.
     */
    public BluetoothSocketPackage$DataPackage(byte cmd, int len, byte[] data)
    {
        mCMD = cmd;

        mLen = len < 0 ? 0 : len;
        byte[] buffer = null;
        if (mLen > 0)
        {
            buffer = new byte[mLen];
            buffer = BluetoothUtil.fillArray(buffer, (byte) 0);
            if (data != null)
            {
                if (data.length < mLen)
                {
                    buffer = BluetoothUtil.copyRange(data, 0, buffer, 0, data.length);
                }
                else
                {
                    buffer = BluetoothUtil.copyRange(data, 0, buffer, 0, mLen);
                }
            }
        }

        mData = buffer;
    }

    /**
     * Builds a package whose payload is each int run through BluetoothUtil.encodeInt in order,
     * followed by mLabelBytesData; for example, {a, b} with label bytes L gives encodeInt(a) +
     * encodeInt(b) + L. Returns null if any int encodes to null or to nothing. Returns an empty
     * package for mCMD when both inputs are null or empty.
     */
    public static BluetoothSocketPackage$DataPackage generateDataPackage(int[] mIntValue, byte mCMD, byte[] mLabelBytesData)
    {
        if ((mIntValue != null && mIntValue.length > 0)
                || (mLabelBytesData != null && mLabelBytesData.length > 0))
        {
            if (mIntValue != null && mIntValue.length > 0)
            {
                byte[] mData = null;
                byte[] mTempData = null;
                for (int i = 0; i < mIntValue.length; i++)
                {
                    // From the second int on, its encoding is appended by copying the bytes
                    // gathered so far and the new bytes into a larger array.
                    if (mData != null && mData.length > 0)
                    {
                        mTempData = BluetoothUtil.encodeInt(mIntValue[i]);
                        if (mTempData != null && mTempData.length > 0)
                        {
                            byte[] mAllData = new byte[mData.length + mTempData.length];
                            int offset = 0;
                            for (int j = 0; j < mData.length; j++)
                            {
                                mAllData[offset] = mData[j];
                                offset++;
                            }

                            for (int j = 0; j < mTempData.length; j++)
                            {
                                mAllData[offset] = mTempData[j];
                                offset++;
                            }

                            mData = mAllData;
                        }
                        else
                        {
                            return null;
                        }
                    }
                    else
                    {
                        mData = BluetoothUtil.encodeInt(mIntValue[i]);
                    }

                    // Also catches the first int when it encodes to nothing.
                    if (mData == null || mData.length <= 0)
                    {
                        return null;
                    }
                }

                if (mLabelBytesData != null && mLabelBytesData.length > 0)
                {
                    byte[] mAllData = new byte[mData.length + mLabelBytesData.length];
                    int offset = 0;
                    for (int j = 0; j < mData.length; j++)
                    {
                        mAllData[offset] = mData[j];
                        offset++;
                    }

                    for (int j = 0; j < mLabelBytesData.length; j++)
                    {
                        mAllData[offset] = mLabelBytesData[j];
                        offset++;
                    }

                    mData = mAllData;
                }
                return new BluetoothSocketPackage$DataPackage(mCMD, mData.length, mData);
            }
            else
            {
                // With only label bytes, they are cloned and then copied again by the constructor.
                byte[] mData = mLabelBytesData.clone();
                return new BluetoothSocketPackage$DataPackage(mCMD, mData.length, mData);
            }
        }
        else
        {
            return new BluetoothSocketPackage$DataPackage(mCMD, 0, null);
        }
    }

    /**
     * A quick per-byte test used while receiving: at least four bytes, and the last byte equals
     * BluetoothUtil.checksum(buffer, 1, nLen - 2). For a 7-byte frame that is checksum(buffer, 1,
     * 5), the same call that unpack and pack make for that size. The start byte and the declared
     * length are not checked here.
     */
    protected static boolean isBufferDataAPackage(byte[] mBuffer, int nLen)
    {
        return mBuffer != null
                && mBuffer.length >= nLen
                && nLen >= MIN_PACKAGE_LENGTH
                && mBuffer[nLen - 1] == BluetoothUtil.checksum(mBuffer, 1, nLen - 2);
    }

    /**
     * Parses a whole device-to-host frame of exactly nLen bytes. Returns null unless the start
     * byte is 0xBB, the declared length matches nLen and the checksum byte agrees.
     */
    public static BluetoothSocketPackage$DataPackage unpack(byte[] mBuffer, int nLen)
    {
        BluetoothSocketPackage$DataPackage pack = null;
        if (mBuffer != null
                && mBuffer.length >= nLen
                && nLen >= MIN_PACKAGE_LENGTH
                        //第一个字节是数据开头标志
                && mBuffer[0] == DEVICE_TO_HOST_DATA_START)
        {
            byte cmd = mBuffer[1];
            // decodeInt reads bytes 2 and 3. A result below 0xC0 means the length field took only
            // byte 2, so byte 3 already belongs to the payload or the checksum.
            int packDataLen = BluetoothUtil.decodeInt(mBuffer[2], mBuffer[3]);

            int packLenFlag = 2;
            if (packDataLen < 0xC0)
            {
                packLenFlag = 1;
            }

            // The frame must be exactly start, command, length field, payload and checksum. With a
            // one-byte length field and 3 payload bytes that is 4 + 1 - 1 + 3 = 7, which must
            // equal nLen.
            if (MIN_PACKAGE_LENGTH + packLenFlag - 1 + packDataLen  == nLen)
            {
                byte[] data = null;
                int index = 0;
                if (packDataLen < 0)
                {
                    packDataLen = 0;
                    data = null;
                }
                else if (packDataLen > 0)
                {
                    data = new byte[packDataLen];
                }
                else
                {
                    data = null;
                }

                // The payload starts right after the length field: index 3 for a one-byte field, 4
                // for a two-byte field.
                if (packDataLen >= 0xC0)
                {
                    index = 4;
                }
                else
                {
                    index = 3;
                }

                for (int i = 0; i < packDataLen; i++)
                {
                    data[i] = mBuffer[index++];
                }

                byte dataChkSum = mBuffer[index++];
                // index is now one past the checksum, so for the 7-byte example this is
                // checksum(mBuffer, 1, 5), the same call isBufferDataAPackage makes for nLen 7.
                byte chksum = BluetoothUtil.checksum(mBuffer, 1, index - 2);
                if (dataChkSum != chksum)
                {
                    pack = null;
                }
                else
                {
                    pack = new BluetoothSocketPackage$DataPackage(cmd, packDataLen, data);
                }
            }
        }

        return pack;
    }

    @Override
    protected BluetoothSocketPackage$DataPackage clone()
    {
        BluetoothSocketPackage$DataPackage buffSocketDataPackage = null;
        try
        {
            // Object.clone makes a shallow copy, so the clone shares the mData array. Because the
            // class implements Cloneable, the catch does not run in practice.
            buffSocketDataPackage = (BluetoothSocketPackage$DataPackage) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }

        return buffSocketDataPackage;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        // An argument of another type fails the cast and lands in the catch, which prints the
        // stack trace and returns false.
        try
        {
            BluetoothSocketPackage$DataPackage pkg = (BluetoothSocketPackage$DataPackage) obj;

            if (mCMD != pkg.mCMD)
            {
                return false;
            }

            if (!Arrays.equals(mData, pkg.mData))
            {
                return false;
            }

            if (mLen != pkg.mLen)
            {
                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Combines the same three fields that equals compares, so equal packages get equal hashes.
        int result = mCMD;
        result = 31 * result + Arrays.hashCode(mData);
        result = 31 * result + mLen;
        return result;
    }

    public int length()
    {
        // Wire size is the start byte, command and checksum (3) plus the length field and the
        // payload; for example, 3 + 1 + 3 = 7 when encodedIntLength returns 1 for 3 payload bytes.
        int nLen = 3 + BluetoothUtil.encodedIntLength(mLen) + mLen;

        return nLen;
    }

    public byte[] pack()
    {
        // Returns null when the length cannot be encoded.
        byte[] lenData = BluetoothUtil.encodeInt(mLen);
        if (lenData != null)
        {
            int index = 0;
            // Sizes the frame as start byte and command (2), the length field, the payload and the
            // checksum (1); for 3 payload bytes and a one-byte length that is 7.
            byte[] buffer = new byte[2 + lenData.length + mLen + 1];
            buffer = BluetoothUtil.fillArray(buffer, (byte) 0);
            buffer[index++] = HOST_TO_DEVICE_DATA_START;
            buffer[index++] = mCMD;

            for (int i = 0; i < lenData.length; i++)
            {
                buffer[index++] = lenData[i];
            }

            // mData is non-null here because the constructor allocates it whenever mLen is
            // positive.
            for (int i = 0; i < mLen; i++)
            {
                buffer[index++] = mData[i];
            }

            // The checksum starts at the command byte. In the 7-byte case index is 6, so this is
            // checksum(buffer, 1, 5), the same arguments unpack uses to check incoming frames.
            byte chksum = BluetoothUtil.checksum(buffer, 1, index - 1);
            buffer[index] = chksum;

            return buffer;
        }

        return null;
    }

    @Override
    public final String toString()
    {
        // Arrays.toString prints null for a package that has no payload.
        return "DataPackage [mCMD=" + mCMD + ", mLen=" + mLen + ", mData=" + Arrays.toString(mData) + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte(mCMD);

        dest.writeInt(mLen);
        // The array is written only when mLen is positive, which matches the null mData of an
        // empty package.
        if (mLen > 0)
        {
            dest.writeByteArray(mData);
        }
    }
}
