/*
 * Holds one command byte with an optional payload and converts it to and from a framed byte form.
 * An outgoing frame is start byte 0xAA, the command, a length field, the payload and a check byte.
 * The length takes one byte below 0xC0, or two bytes with the top bits of the first set. valueOf
 * parses the same layout from a 0xBB start byte, while valueOfT20 parses a shorter report format
 * and maps its types to command constants. The pop methods read payload fields, and a shared
 * KMInteger offset lets successive calls walk through the data.
 */
package com.brabevia.kmlib.renvivelAsync;

import com.brabevia.kmlib.kmcommon.common.KMArrays;
import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.prilania.common.KMString;

import java.io.InvalidObjectException;
import java.util.Arrays;

public class DataPackage
{
    public final byte mCMD;
    /**
     * May be null. getDataLen treats null as length zero, so callers should go through it rather
     * than read the array directly.
     */
    public final byte[] mData;

    public static final byte DEVICE_TO_HOST_DATA_START = (byte)0xBB;
    public static final byte HOST_TO_DEVICE_DATA_START = (byte)0xAA;

    /**
     * Returns null while the buffer holds less than one complete frame, so the caller can wait for
     * more bytes. Throws on a wrong start byte or a failed check. Example: BB 05 02 11 22 c has
     * bufferLen 6 ≥ 2+4, giving command 05 and payload 11 22.
     */
    public static DataPackage valueOf(byte[] buffer, int start, int end) throws InvalidObjectException
    {
        DataPackage ret = null;
        if (buffer[start] != DEVICE_TO_HOST_DATA_START)
            throw new InvalidObjectException("Package should start with 0x" + KMInteger.toHexString(DEVICE_TO_HOST_DATA_START));

        int bufferLen = end - start;
        if (bufferLen >= 4)
        {
            if (KMInteger.toInteger(buffer[start + 2]) >= 0xC0)      // 单数据大于等于192（即0xC0)，将会收到两个字节长度
            {
                if (bufferLen >= 5)
                {
                    // Masking off the top two bits leaves 14 bits of length. C1 00 gives
                    // (0x01<<8)+0 = 256, so the frame needs 256+5 bytes.
                    int len = ((KMInteger.toInteger(buffer[start + 2]) & ~0xC0) << 8) + KMInteger.toInteger(buffer[start + 3]);
                    if (bufferLen >= len + 5) {
                        // The sum covers the command, the length bytes, the payload and the
                        // received check byte. The check byte is the complement of the other
                        // bytes' sum, so the low byte totals 0xFF and its complement is 0.
                        // Example: 0x10 plus check 0xEF gives 0xFF.
                        if (calcCRC(buffer, start + 1, start + len + 5) != 0)
                            throw new InvalidObjectException("Package CRC error!");
                        // A zero length yields a package whose data is null.
                        ret = len <= 0 ? new DataPackage(buffer[start + 1]) :
                                new DataPackage(buffer[start + 1], Arrays.copyOfRange(buffer, start + 4, start + len + 4));
                    }
                }
            }
            else
            {
                int len = KMInteger.toInteger(buffer[start + 2]);
                if (bufferLen >= len + 4) {
                    if (calcCRC(buffer, start + 1, start + len + 4) != 0)
                        throw new InvalidObjectException("Package CRC error!");
                    ret = len <= 0 ? new DataPackage(buffer[start + 1]) :
                            new DataPackage(buffer[start + 1], Arrays.copyOfRange(buffer, start + 3, start + len + 3));
                }
            }
        }

        return ret;
    }

    public DataPackage(byte cmd)
    {
        mCMD = cmd;
        mData = null;
    }

    public DataPackage(byte cmd, byte[] data)
    {
        mCMD = cmd;
        mData = data;
    }

    /**
     * The payload is the data0 range followed by the data1 range. Each range is end minus start
     * bytes long.
     */
    public DataPackage(byte cmd, byte[] data0, int data0_start, int data0_end, byte[] data1, int data1_start, int data1_end)
    {
        mCMD = cmd;
        mData = new byte[data0_end - data0_start + (data1_end - data1_start)];
        KMArrays.copyTo(mData, 0, data0, data0_start, data0_end);
        KMArrays.copyTo(mData, data0_end - data0_start, data1, data1_start, data1_end);
    }

    public DataPackage(byte cmd, byte data0)
    {
        mCMD = cmd;
        mData = new byte[1];
        mData[0] = data0;
    }

    public DataPackage(byte cmd, byte data0, byte data1)
    {
        mCMD = cmd;
        mData = new byte[2];
        mData[0] = data0;
        mData[1] = data1;
    }

    public DataPackage(byte cmd, byte data0, byte data1, byte data2)
    {
        mCMD = cmd;
        mData = new byte[3];
        mData[0] = data0;
        mData[1] = data1;
        mData[2] = data2;
    }

    /**
     * EBV form: 300 (0x012C) is at least 0xC0, so it becomes C1 2C, while 100 is the single byte
     * 0x64. Without EBV, the value is always two big-endian bytes.
     */
    public DataPackage(byte cmd, short data, boolean isEBV)
    {
        mCMD = cmd;
        if (isEBV)
        {
            if (data >= 0xC0)        // 单数据大于等于192（即0xC0)，需要发送两个字节长度
            {
                mData = new byte[2];
                mData[0] = (byte)((data >> 8) | 0xC0);
                mData[1] = (byte)(data & 0xFF);
            }
            else
            {
                mData = new byte[1];
                mData[0] = (byte)(data & 0xFF);
            }
        }
        else
        {
            mData = new byte[2];
            mData[0] = (byte)(data >> 8);
            mData[1] = (byte)(data & 0xFF);
        }
    }

    public byte popByte()
    {
        return popByte(new KMInteger(0), (byte)0);
    }

    public byte popByte(byte def)
    {
        return popByte(new KMInteger(0), def);
    }

    /**
     * The offset advances only when a byte is actually read. Past the end, def is returned and the
     * offset is left unchanged.
     */
    public byte popByte(KMInteger offset, byte def)
    {
        if (offset != null && offset.value < getDataLen())
        {
            def = mData[offset.value];
            offset.value++;
        }

        return def;
    }

    public short popShort()
    {
        return popShort(new KMInteger(0), (short)0);
    }

    public short popShort(short def)
    {
        return popShort(new KMInteger(0), def);
    }

    /**
     * Reads big-endian, so 01 2C gives 300. If only one byte remains, that byte is returned
     * unsigned and the offset advances by one.
     */
    public short popShort(KMInteger offset, short def)
    {
        if (offset != null && offset.value + 1 < getDataLen())
        {
            def = (short) ((KMInteger.toInteger(mData[offset.value]) << 8) | KMInteger.toInteger(mData[offset.value + 1]));
            offset.value += 2;
        }
        else if (offset.value < getDataLen())
        {
            def = (short) KMInteger.toInteger(mData[offset.value]);
            offset.value += 1;
        }

        return def;
    }

    public short popEBV()
    {
        return popEBV(new KMInteger(0), (short)0);
    }

    public short popEBV(short def)
    {
        return popEBV(new KMInteger(0), def);
    }

    /**
     * This is the largest value that the six low bits of the first byte plus a full second byte
     * can carry.
     */
    public static final int MAX_EBV_VALUE = 0x3fff;

    /**
     * If the first byte has both top bits set and a second byte exists, the result is a 14-bit
     * value, so C1 2C gives 300. Otherwise the single byte is returned as read, including a 0xC0+
     * byte that sits last.
     */
    public short popEBV(KMInteger offset, short def)
    {
        if (offset != null && offset.value < getDataLen())
        {
            def = (short) KMInteger.toInteger(mData[offset.value]);
            if ((def & 0xC0) == 0xC0 && offset.value + 1 < getDataLen())      // 单数据大于等于192（即0xC0)，增加2个字节长度的读法
            {
                def = (short)(((def & 0x3F) << 8) | KMInteger.toInteger(mData[offset.value + 1]));
                offset.value += 2;
            }
            else
            {
                offset.value++;
            }
        }

        return def;
    }

    public String popString()
    {
        return popString(null);
    }

    /**
     * Ignores any offset and converts the whole payload through KMString. def is returned when the
     * payload is empty or the conversion gives null.
     */
    public String popString(String def)
    {
        if (getDataLen() > 0)
        {
            String value = KMString.createStringWithTailZero(mData);
            if (value != null)
                def = value;
        }

        return def;
    }

    /**
     * Each byte is widened unsigned, so 0xFF becomes 255. Returns null for an empty payload.
     */
    public int[] popIntArray()
    {
        int[] ret = null;

        int len = getDataLen();
        if (len > 0)
        {
            ret = new int[len];
            for (int i = 0; i < len; i++)
                ret[i] = KMInteger.toInteger(mData[i]);
        }

        return ret;
    }

    public int getDataLen()
    {
        return mData == null ? 0 : mData.length;
    }

    /**
     * A CMD_T20 package is its raw data. Any other package adds 4 bytes (start, command, one
     * length byte, check), or 5 once the data reaches 0xC0. So 10 bytes of data give 14, and 200
     * give 205.
     */
    public int getPackageLen()
    {
        int dataLen = getDataLen();
        if (mCMD != CommandT20.CMD_T20)
            // 单数据大于等于192（即0xC0)，长度占两个字节
            dataLen += dataLen >= 0xC0 ? 5 : 4;
        return dataLen;
    }

    public byte[] toBytes()
    {
        int packLen = getPackageLen();
        int dataLen = getDataLen();
        byte[] ret = new byte[packLen];
        if (mCMD == CommandT20.CMD_T20)
        {
            KMArrays.copyTo(ret, 0, mData, 0, dataLen);
        }
        else
        {
            ret[0] = HOST_TO_DEVICE_DATA_START;
            ret[1] = mCMD;
            // 单数据大于等于192（即0xC0)，长度占两个字节
            if (dataLen >= 0xC0)
            {
                // A length of 200 (0xC8) is written as C0 C8, and valueOf decodes it back as (0xC0
                // & ~0xC0)<<8 + 0xC8 = 200.
                ret[2] = (byte)((dataLen >> 8) | 0xC0);
                ret[3] = (byte)(dataLen & 0xFF);
                KMArrays.copyTo(ret, 4, mData, 0, dataLen);
                // The check covers everything after the start byte up to itself, which matches the
                // range valueOf verifies.
                ret[4 + dataLen] = calcCRC(ret, 1, 4 + dataLen);
            }
            else
            {
                ret[2] = (byte)dataLen;
                KMArrays.copyTo(ret, 3, mData, 0, dataLen);
                ret[3 + dataLen] = calcCRC(ret, 1, 3 + dataLen);
            }
        }

        return ret;
    }

    @Override
    public String toString()
    {
        return KMArrays.toString(toBytes(), KMArrays.HexSeperator.WithOx);
    }

    /**
     * Sums the bytes as unsigned values and returns the complement, keeping only the low eight
     * bits.
     */
    public static byte calcCRC(byte[] buffer, int start, int end)
    {
        int ret = 0;
        for (int i = start; i < end; i++)
            ret += KMInteger.toInteger(buffer[i]);
        return (byte)~ret;
    }

    /**
     * Writes the same EBV form as the EBV constructor and returns the next free position. The
     * buffer needs room for two bytes at pos.
     */
    public static int pushEBV(byte[] buffer, int pos, short value)
    {
        if (value >= 0xC0)
        {
            buffer[pos + 0] = (byte)((value >> 8) | 0xC0);
            buffer[pos + 1] = (byte)(value & 0xff);
            pos += 2;
        }
        else
        {
            buffer[pos + 0] = (byte)(value & 0xff);
            pos++;
        }
        return pos;
    }

    private static final byte DEVICE_TO_HOST_DATA_START_TK20 = 0x1e;

    /**
     * The frame is 0x1E, a type byte and then the payload, and dataLen counts only the payload
     * bytes. An unknown type or a payload that is too short gives null rather than an exception.
     */
    public static DataPackage valueOfT20(byte[] buffer, int start, int end) throws InvalidObjectException
    {
        DataPackage ret = null;
        if (buffer[start] != DEVICE_TO_HOST_DATA_START_TK20)
            throw new InvalidObjectException("Package should start with 0x" + KMInteger.toHexString(DEVICE_TO_HOST_DATA_START_TK20));

        int dataLen = end - start - 2;
        switch (buffer[start + 1])
        {
            case 0x01:
                if (dataLen >= 1)
                    ret = new DataPackage(CommandT20.CMD_PRINT_STEP, buffer[start + 2]);
                break;

            case 0x02:
                if (dataLen >= 2)
                    ret = new DataPackage(CommandT10.CMD_IS_PRINTABLE, buffer[start + 2]);
                break;

            case 0x03:
                if (dataLen >= 2)
                    ret = new DataPackage(CommandT10.CMD_BUFFER_SIZE, buffer[start + 2], buffer[start + 3]);
                break;

            case 0x04:
                if (dataLen >= 1)
                {
                    // A payload byte of 0 maps to flow off and 1 to flow on. Any other value
                    // leaves the result null.
                    switch (buffer[start + 2])
                    {
                        case 0x00: ret = new DataPackage(CommandT20.CMD_FLOW_OFF); break;
                        case 0x01: ret = new DataPackage(CommandT20.CMD_FLOW_ON); break;
                    }
                }
                break;

            case 0x05:
                if (dataLen >= 1)
                    ret = new DataPackage(CommandT20.CMD_PRINT_CANCEL);
                break;
        }

        return ret;
    }
}
