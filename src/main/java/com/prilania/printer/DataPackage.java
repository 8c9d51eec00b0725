/*
 * Models one command packet exchanged with a printer: a command byte plus an optional data array.
 * For ordinary commands, toBytes frames the data as start byte 0xAA, command, a one- or two-byte
 * length, the data and a checksum, while packets tagged CMD_T20 are emitted as their raw data.
 * valueOf parses the matching device framing (0xBB start) and verifies the checksum, and
 * valueOfT20 maps the other family's replies onto the same command constants. The pop methods read
 * values back out of a received packet's data.
 */
package com.prilania.printer;

import com.prilania.common.KMArrays;
import com.prilania.common.KMInteger;
import com.prilania.common.KMString;

import java.io.InvalidObjectException;
import java.util.Arrays;

public class DataPackage
{
//---------------- Public Variables ----------------//

	public static final byte HOST_TO_DEVICE_DATA_START		= (byte)0xAA;

	public static final byte DEVICE_TO_HOST_DATA_START		= (byte)0xBB;

	public static final int MAX_EBV_VALUE					= 0x3FFF;	// upper 2 bits mark a two-byte value

	/**
	 * CommandT20.CMD_T20 here switches toBytes and getPackageLen to unframed output.
	 */
	public final byte mCMD;

	/**
	 * May be null (single-byte constructor), and getDataLen then reports 0. The two-argument
	 * constructor keeps the caller's array itself, so later changes to that array show up here.
	 */
	public final byte[] mData;

//---------------- Public Methods ----------------//

	public byte popByte()
	{
		return popByte(new KMInteger(0), (byte)0x00);
	}

	public byte popByte(byte defValue)
	{
		return popByte(new KMInteger(0), defValue);
	}

	/**
	 * pos is a cursor shared across calls, and each successful read advances it, so consecutive
	 * pops walk the data. When pos is null or past the end, the default comes back and pos is left
	 * unchanged. Overloads without pos use a fresh cursor at 0, so they always read from the
	 * start.
	 */
	public byte popByte(KMInteger pos, byte defValue)
	{
		if (pos != null && pos.value < getDataLen())
		{
			defValue = mData[pos.value];
			pos.value++;
		}

		return defValue;
	}

	public short popShort()
	{
		return popShort(new KMInteger(0), (short)0);
	}

	public short popShort(short defValue)
	{
		return popShort(new KMInteger(0), defValue);
	}

	public short popShort(KMInteger pos, short defValue)
	{
		// Reads the first byte as the high half. Example: data 0x01 0x2C at pos 0 gives 300 and
		// leaves pos at 2. With only one byte left it returns that byte alone and advances by one.
		if (pos != null && pos.value + 1 < getDataLen())
		{
			defValue = (short)((KMInteger.toInteger(mData[pos.value]) << 8) | KMInteger.toInteger(mData[pos.value + 1]));
			pos.value += 2;
		}
		else if (pos != null && pos.value < getDataLen())
		{
			defValue = (short)KMInteger.toInteger(mData[pos.value]);
			pos.value += 1;
		}

		return defValue;
	}

	public short popEBV()
	{
		return popEBV(new KMInteger(0), (short)0);
	}

	public short popEBV(short defValue)
	{
		return popEBV(new KMInteger(0), defValue);
	}

	/**
	 * A first byte with both top bits set (0xC0 and up, as pushEBV writes) and a byte after it gives
	 * a 14-bit value. Example: 0xC1 0x2C gives (0x01 << 8) | 0x2C = 300; 0x64 alone is 100.
	 */
	public short popEBV(KMInteger pos, short defValue)
	{
		if (pos != null && pos.value < getDataLen())
		{
			defValue = (short)KMInteger.toInteger(mData[pos.value]);
			if ((defValue & 0xC0) == 0xC0 && pos.value + 1 < getDataLen())
			{
				defValue = (short)(((defValue & 0x3F) << 8) | KMInteger.toInteger(mData[pos.value + 1]));
				pos.value += 2;
			}
			else
			{
				pos.value += 1;
			}
		}

		return defValue;
	}

	public String popString()
	{
		return popString(null);
	}

	public String popString(String defValue)
	{
		// Decodes the whole data array, ignoring any cursor; empty data or a null result keeps
		// defValue.
		if (this.getDataLen() > 0)
		{
			String str = KMString.createStringWithTailZero(mData);
			if (str != null)
			{
				defValue = str;
			}
		}

		return defValue;
	}

	public int[] popIntArray()
	{
		int[] value;
		int len = getDataLen();
		if (len <= 0)
		{
			value = null;
		}
		else
		{
			value = new int[len];
			for (int i = 0; i < len; i++)
			{
				value[i] = KMInteger.toInteger(mData[i]);
			}
		}

		return value;
	}

	public int getDataLen()
	{
		return mData == null ? 0 : mData.length;
	}

	/**
	 * Example: a 10-byte payload framed gives 14 bytes (start, command, length, data, checksum),
	 * while 200 bytes needs a two-byte length and gives 205.
	 */
	public int getPackageLen()
	{
		int len = getDataLen();

		if (mCMD != CommandT20.CMD_T20)
		{
			if (len >= 0xc0)
			{
				return len + 5;
			}
			else
			{
				return len + 4;
			}
		}
		else
		{
			return len;
		}
	}

	public byte[] toBytes()
	{
		byte ret[];

		int pkgLen = getPackageLen();
		int dataLen = getDataLen();

		ret = new byte[pkgLen];

		if (mCMD == CommandT20.CMD_T20)
		{
			KMArrays.copyTo(ret, 0, mData, 0, dataLen);
		}
		else
		{
			ret[0] = HOST_TO_DEVICE_DATA_START;
			ret[1] = mCMD;

			if (dataLen >= 0xc0)
			{
				ret[2] = (byte)(0xc0 | (dataLen >> 8));
				ret[3] = (byte)(dataLen & 0xff);
				KMArrays.copyTo(ret, 4, mData, 0, dataLen);

				// The checksum covers the command byte, the length byte(s) and the data, and is
				// placed right after the data.
				ret[dataLen + 4] = calcCRC(ret, 1, 1 + dataLen + 3);
			}
			else
			{
				ret[2] = (byte)dataLen;
				KMArrays.copyTo(ret, 3, mData, 0, dataLen);

				ret[dataLen + 3] = calcCRC(ret, 1, 1 + dataLen + 2);
			}
		}

		return ret;
	}

	@Override
	public String toString()
	{
		return KMArrays.toString(toBytes(), KMArrays.HexSeperator.WithOx);
	}

//---------------- Public Methods (static) ----------------//

	public static byte calcCRC(byte[] data, int start, int end)
	{
		// Sums the bytes in [start, end), inverts the sum and keeps the low 8 bits. Example: bytes
		// 0x01 0x01 0x05 sum to 7, giving 0xF8. Summing a frame together with its own checksum
		// gives 7 + 0xF8 = 0xFF, which inverts to 0, and that zero is what valueOf tests for.
		int sum = 0;
		int ret;

		for (int i = start; i < end; i++)
		{
			sum += KMInteger.toInteger(data[i]);
		}

		ret = sum;
		ret = ~ret;

		return (byte)ret;
	}

	public static int pushEBV(byte[] data, int pos, short value)
	{
		// Values from 0xC0 up take two bytes, since a single byte in that range would read back as
		// the first half of a two-byte value. Returns the position after the written bytes.
		if (value >= 0xC0)
		{
			data[pos + 0] = (byte)(0xC0 | (value >> 8));
			data[pos + 1] = (byte)(value & 0xFF);
			pos += 2;
		}
		else
		{
			data[pos + 0] = (byte)value;
			pos += 1;
		}
		return pos;
	}

	public static DataPackage valueOf(byte data[], int start, int end) throws InvalidObjectException
	{
		DataPackage ret = null;
		int len = end - start;

		if (data[start] != DataPackage.DEVICE_TO_HOST_DATA_START)
		{
			throw new InvalidObjectException("Package should start with 0x" + KMInteger.toHexString(DataPackage.DEVICE_TO_HOST_DATA_START));
		}

		// A null return means the frame is not complete yet; a wrong start byte or a bad checksum
		// throws instead. Example: BB 01 01 05 F8 has len 5 and data length 1, its checksum over
		// 01 01 05 F8 gives 0, and it yields command 0x01 with data {0x05}.
		if (len < 4) return ret;

		if (KMInteger.toInteger(data[start + 2]) >= 0xc0)
		{
			if (len < 5) return ret;
			// Clears the two marker bits and takes the next byte as the low half, the layout
			// pushEBV writes.
			int dataLen = (KMInteger.toInteger(data[start + 2]) & ~0xc0) << 8;
			dataLen |= KMInteger.toInteger(data[start + 3]);
			if (len < dataLen + 5) return ret;

			if (DataPackage.calcCRC(data, start + 1, start + dataLen + 5) != 0)
			{
				throw new InvalidObjectException("Package CRC error!");
			}

			if (dataLen <= 0)
			{
				ret = new DataPackage(data[start + 1]);
			}
			else
			{
				ret = new DataPackage(data[start + 1], Arrays.copyOfRange(data, start + 4, start + dataLen + 4));
			}
		}
		else
		{
			int dataLen = KMInteger.toInteger(data[start + 2]);
			if (len < dataLen + 4) return ret;

			if (DataPackage.calcCRC(data, start + 1, start + dataLen + 4) != 0)
			{
				throw new InvalidObjectException("Package CRC error!");
			}

			if (dataLen <= 0)
			{
				ret = new DataPackage(data[start + 1]);
			}
			else
			{
				ret = new DataPackage(data[start + 1], Arrays.copyOfRange(data, start + 3, start + dataLen + 3));
			}
		}

		return ret;
	}

//---------------- Constructors ----------------//

	public DataPackage(byte cmdType)
	{
		mCMD = cmdType;
		mData = null;
	}

	public DataPackage(byte cmdType, byte[] data)
	{
		mCMD = cmdType;
		mData = data;
	}

	public DataPackage(byte cmdType, byte[] data1, int data1_start, int data1_end, byte[] data2, int data2_start, int data2_end)
	{
		mCMD = cmdType;
		mData = new byte[(data1_end - data1_start) + (data2_end - data2_start)];
		KMArrays.copyTo(mData, 0, data1, data1_start, data1_end);
		KMArrays.copyTo(mData, data1_end - data1_start, data2, data2_start, data2_end);
	}

	public DataPackage(byte cmdType, byte data)
	{
		mCMD = cmdType;

		mData = new byte[1];
		mData[0] = (byte)(data & 0xFF);
	}

	public DataPackage(byte cmdType, byte data1, byte data2)
	{
		mCMD = cmdType;

		mData = new byte[2];
		mData[0] = data1;
		mData[1] = data2;
	}

	public DataPackage(byte cmdType, byte data1, byte data2, byte data3)
	{
		mCMD = cmdType;

		mData = new byte[3];
		mData[0] = data1;
		mData[1] = data2;
		mData[2] = data3;
	}

	public DataPackage(byte cmdType, short data, boolean isEbv)
	{
		mCMD = cmdType;

		// With isEbv the value uses the same one- or two-byte form as pushEBV; otherwise it is
		// always two bytes, high byte first.
		if (isEbv)
		{
			if (data >= 0xC0)	// 2 = 110000000 = 0xC0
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

	public static DataPackage valueOfT20(byte data[], int start, int end) throws InvalidObjectException
	{
		DataPackage ret = null;
		int len = end - start;

		// Replies are decoded by the type byte after the 0x1e start, with no checksum checked.
		// Unknown types or too-short input give null, and each known type becomes a package under
		// an existing CommandT10 or CommandT20 constant.
		if (data[start] != CommandT20.DEVICE_TO_HOST_DATA_START)
		{
			throw new InvalidObjectException("Package should start with 0x" + KMInteger.toHexString(CommandT20.DEVICE_TO_HOST_DATA_START));
		}

		switch (data[start+1])
		{
			case 1:
				if (len >= 3)
				{
					ret = new DataPackage(CommandT20.CMD_PRINT_STEP, data[start+2]);
				}
				break;

			case 2:
				if (len >= 4)
				{
					// printer identification
					switch (data[start+2])
					{
					// Only status codes 0, 1, 2 and 4 are mapped; any other code leaves the result
					// null.
					case 0x00:
						ret = new DataPackage(CommandT10.CMD_IS_PRINTABLE, Command.KMIP_PRINTABLE);
						break;
					case 0x01:
						ret = new DataPackage(CommandT10.CMD_IS_PRINTABLE, Command.KMIP_NOPAPER);
						break;
					case 0x02:
						ret = new DataPackage(CommandT10.CMD_IS_PRINTABLE, Command.KMIP_TPHTOOHOT);
						break;
					case 0x04:
						ret = new DataPackage(CommandT10.CMD_IS_PRINTABLE, Command.KMIP_TPHOPENED);
						break;
					default:
						break;
					}
					
				}
				break;
				
			case 3:
				if (len >= 4)
				{
					ret = new DataPackage(CommandT10.CMD_BUFFER_SIZE, data[start+2], data[start+3]);
				}
				break;
				
			case 4:
				if (len >= 3)
				{
					switch(data[start+2])
					{
					case 0x00:
						ret = new DataPackage(CommandT20.CMD_FLOW_OFF);
						break;
					case 0x01:
						ret = new DataPackage(CommandT20.CMD_FLOW_ON);
						break;
					}
				}
				break;
				
			case 5:
				if (len >= 3)
				{
					ret = new DataPackage(CommandT20.CMD_PRINT_CANCEL);
				}
				break;

			default:
				break;
		}

		return ret;
	}
}
