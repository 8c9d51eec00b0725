/*
 * Wraps an output stream for sending bytes to a printer and defines T10DataPackage, the framed
 * packet sent and received over it. Outgoing packets are built by the constructor or
 * generateDataPackage, turned into bytes by pack() and handed to write(). Incoming bytes are
 * checked with isBufferDataAPackage or decoded by unpack(). A frame is a start byte, a command
 * byte, an encoded length, the data and a trailing check byte computed by BluetoothUtil.calCRC
 * starting at the command byte. Packages also cross Parcel boundaries through CREATOR and
 * writeToParcel, which must handle fields in the same order.
 */
package com.welsator.bluetoothprinter;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtil;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class BluetoothSocketT10Package 
{
	protected final OutputStream 	os;	
	
	public BluetoothSocketT10Package( OutputStream outstream )
	{
		if( outstream == null )
		{
			throw new NullPointerException( "The outstream param is null." );
		}
		
		os = outstream;
	}
	
	/**
	 * Returns false for a null array or an IOException, and true for an empty array without
	 * touching the stream.
	 */
	public boolean write( byte[] bt )
	{
		boolean bre = false;
		if( bt != null )
		{
			if( bt.length <= 0 )
				bre = true;
			else
			{
				try {
					os.write( bt );
					bre = true;					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bre;
	}
	
	/**
	 * Same result rules as write(byte[]) but keyed on len: len of zero or less returns true
	 * without writing; offset is passed on unchecked, and only IOException is caught.
	 */
	public boolean write( byte[] buffer, int offset, int len )
	{
		boolean bre = false;
		if( buffer != null )
		{
			if( len <= 0 )
				bre = true;
			else
			{
				try {
					os.write( buffer, offset, len );
					bre = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bre;
	}
	
	public void flush()
	{
		// Failures are printed and swallowed, so callers get no signal that a flush failed.
		try {
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 串口数据包
	 * 
	 * */
	public static class T10DataPackage implements Parcelable, Cloneable 
	{		
		public static final byte CMD_BUFFER_SIZE 		= 0x77;
		public static final byte CMD_IS_PRINTABLE 		= 0x70;
		
		protected static final byte CMD_SOFTWARE_VERSION = 0x7c;
		protected static final byte CMD_DEVICE_BTINFO	 = 0x7d;
		protected static final byte CMD_DEVICE_TYPE		 = 0x78;
		protected static final byte CMD_DEVICE_NAME		 = 0x79;
		protected static final byte CMD_DEVICE_VERSION	 = 0x7a;		
		protected static final byte CMD_PRINTER_DPI		 = 0x71;
		protected static final byte CMD_PRINTER_WIDTH 	 = 0x72;
		protected static final byte CMD_LANGUAGE		 = 0x49;
		protected static final byte CMD_PAGE_START		 = 0x20;
		protected static final byte CMD_PAGE_PRINT		 = 0x21;
		protected static final byte CMD_PAGE_LINE		 = 0x22;
		protected static final byte CMD_PAGE_CONTROL 	 = 0x23;
		protected static final byte CMD_PAGE_PARAM 		 = 0x25;
		protected static final byte CMD_PAGE_HEIGHT 	 = 0x26;
		protected static final byte CMD_PAGE_WIDTH 		 = 0x27;
		protected static final byte CMD_PAGE_END 		 = 0x28;
		
		protected static final byte CMD_GAPTYPE 		 = 0x42;
		protected static final byte CMD_DENSITY 		 = 0x43;
		protected static final byte CMD_SPEED 			 = 0x44;
		protected static final byte CMD_GAPLEN 			 = 0x45;
		protected static final byte CMD_QUALITY 		 = 0x46;
		protected static final byte CMD_MOTORMODE 		 = 0x47;
		
		protected static final byte CMD_AUTOPOWEROFF 	 = 0x48;
		protected static final byte CMD_CAP_GAPTYPE 	 = 0x52;
		protected static final byte CMD_CAP_MOTORMODE 	 = 0x57;
		protected static final byte CMD_CAP_LANGUAGE	 = 0x59;
		protected static final byte CMD_COMMIT_PARAM	 = 0x4f;
		
		protected static final byte PAGE_CONTROL_GO_TO_NEXT_GAP = 0x01;
		protected static final byte PAGE_CONTROL_STOP_PRINT_AND_MOTOR = 0x02;
		
		/**
		 * The parameter query commands gathered in one array, in this order; CMD_BUFFER_SIZE,
		 * CMD_IS_PRINTABLE, the page commands and CMD_COMMIT_PARAM are not in it.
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
		
		/**
		 * Gives a readable name for logging; any code without a case returns null, and 0 maps to
		 * its own name.
		 */
		public static String changeCMDValueToCMDName( byte cmd )
		{
			switch (cmd) {
				case CMD_BUFFER_SIZE:{
					return "BufferSize";
				}
				case CMD_IS_PRINTABLE:{
					return "IsPrintable";
				}
				case CMD_SOFTWARE_VERSION:{
					return "SoftwareVersion";
				}
				case CMD_DEVICE_BTINFO:{
					return "DeviceBTInfo";
				}
				case CMD_DEVICE_TYPE:{
					return "DeviceType";
				}
				case CMD_DEVICE_NAME:{
					return "DeviceName";
				}
				case CMD_DEVICE_VERSION:{
					return "DeviceVersion";
				}
				case CMD_PRINTER_DPI:{
					return "PrinterDPI";
				}
				case CMD_PRINTER_WIDTH:{
					return "PrinterWidth";
				}
				case CMD_LANGUAGE:{
					return "Language";
				}
				case CMD_PAGE_START:{
					return "PageStart";
				}
				case CMD_PAGE_PRINT:{
					return "PagePrint";
				}
				case CMD_PAGE_LINE:{
					return "PageLine";
				}
				case CMD_PAGE_CONTROL:{
					return "PageControl";
				}
				case CMD_PAGE_PARAM:{
					return "PageParam";
				}
				case CMD_PAGE_HEIGHT:{
					return "PageHeight";
				}
				case CMD_PAGE_WIDTH:{
					return "PageWidth";
				}
				case CMD_PAGE_END:{
					return "PageEnd";
				}
				case CMD_GAPTYPE:{
					return "GapType";
				}
				case CMD_DENSITY:{
					return "PrintDensity";
				}
				case CMD_SPEED:{
					return "PrintSpeed";
				}
				case CMD_GAPLEN:{
					return "GapLen";
				}
				case CMD_QUALITY:{
					return "PrintQuality";
				}
				case CMD_MOTORMODE:{
					return "MotorMode";
				}
				case CMD_AUTOPOWEROFF:{
					return "AutoPowerOffTime";
				}				
				
				case CMD_CAP_GAPTYPE:{
					return "CapGapType";
				}
				case CMD_CAP_MOTORMODE:{
					return "CapMotorMode";
				}
				case CMD_CAP_LANGUAGE:{
					return "CapLanguage";
				}
				case CMD_COMMIT_PARAM:{
					return "CommitParam";
				}
				case 0:{
					return "isAllParamGetCmd";
				}
				default:{
					return null;
				}
			}
		}

		/**
		 * pack() always writes the host start byte, while unpack() accepts only frames beginning
		 * with the device start byte.
		 */
		protected static final byte HOST_TO_DEVICE_DATA_START = (byte)0xAA;
		protected static final byte DEVICE_TO_HOST_DATA_START = (byte)0xBB;
		/**
		 * Smallest frame: start, command, one length byte and the check byte.
		 */
		protected static final int MIN_PACKAGE_LENGTH = 4;
		
		public final byte mCMD;
		/**
		 * Kept non-negative by the constructor; for a package from the constructor, mData is null
		 * exactly when mLen is 0.
		 */
		public int mLen;
		public final byte[] mData;
		
		public T10DataPackage( byte cmd, int len, byte[] data )
		{
			mCMD = cmd;
			// Negative lengths clamp to 0. mData is a fresh array of mLen bytes: shorter data is
			// zero-padded, longer data truncated, e.g. len 4 with data {1,2} gives {1,2,0,0}.
			mLen = len < 0 ? 0 : len;
			if( mLen > 0 )
			{
				byte[] newdata = BluetoothUtil.clear( new byte[mLen], (byte)0x00 );
				if( data != null )
					newdata = BluetoothUtil.copy( data, 0, newdata, 0, data.length < mLen ? data.length : mLen );
				mData = newdata;
			}
			else
			{
				mData = null;
			}
		}

		// 获取当前数据包长度。
		public int length()
		{
			// The 3 covers start, command and check byte; spaceoflen supplies the bytes taken by
			// the length field.
			return BluetoothUtil.spaceoflen( mLen ) + 3 + mLen;	//START + CMD + Len + Crc
		}
		
		// 打包为byte数组。
		public byte[] pack()
		{
			// A null length encoding makes pack() return null instead of a frame.
			final byte[] lenB = BluetoothUtil.len2B( mLen );
			byte[] retbs = null;
			
			if( lenB != null )
			{
				int i = 0;
				// Sized as start + command + length bytes + data + one check byte, matching the
				// fill order below.
				retbs = BluetoothUtil.clear( new byte[2 + lenB.length + mLen + 1], (byte)0x0 );
				retbs[i++] = HOST_TO_DEVICE_DATA_START;
				retbs[i++] = mCMD;
				for( int n = 0; n < lenB.length; ++n )
					retbs[i++] = lenB[n];
				for( int n = 0; n < mLen; ++n )
					retbs[i++] = mData[n];
				
				// The check byte goes in the last slot, computed from index 1, so the start byte
				// is excluded.
				retbs[i] = BluetoothUtil.calCRC( retbs, 1, i-1 );
			}
			
			return retbs;
		}

		/**
		 * 判断字节数组是否一包数据
		 * 
		 * @param retbs, 需要验证的字节数组
		 * @param l, 字节数组的长度
		 * 
		 * @return 
		 * true, 数据为一包完整数据
		 * false, 数据非一包完整数据
		 * */
		protected static boolean isBufferDataAPackage( byte[] retbs, int l )
		{
			boolean bre = false;
			
			// Only the length bounds and trailing check byte are tested; the start byte is not
			// examined here.
			bre = retbs != null && retbs.length >= l && l >= MIN_PACKAGE_LENGTH
					&& retbs[l-1] == BluetoothUtil.calCRC( retbs, 1, l-2 );
			
			return bre;
		}
		
		// 解析设备发来的数据包，格式或校验不符时返回null。
		public static T10DataPackage unpack( byte[] bytes, int l )
		{
			T10DataPackage tdp = null;

			if( bytes != null && bytes.length >= l
				&& l >= MIN_PACKAGE_LENGTH && bytes[0] == DEVICE_TO_HOST_DATA_START )
			{
				byte bCMD = bytes[1];
				// The two bytes after the command are decoded as the data length before knowing
				// whether the field is one or two bytes wide.
				int nLen = BluetoothUtil.toInt( bytes[2], bytes[3] );
								
				// Lengths below 0xC0 use a one-byte field, others two. With nLen 5 this gives
				// 1+1+1+5 = 8, so l must be 9, data sits at indexes 3 to 7 and the check byte at
				// 8.
				int nlm = (1 + 1 + ( nLen < 0xC0 ? 1 : 2 ) + nLen);
				
				if( ( nlm + 1 ) == l )
				{
					byte[] datas = null;
					
					// A negative length leaves datas null and skips the copy loop, producing a
					// package with no data.
					if( nLen < 0 )
						nLen = 0;
					else if( nLen > 0 )
						datas = new byte[nLen];
					
					int i = 0;
					
					// n is where data starts; after the loop it points at the check byte.
					int n = nLen < 0xC0 ? 3 : 4;
					
					for( i = 0; i < nLen; ++i )
						datas[i] = bytes[n++];
					
					if( bytes[n] == BluetoothUtil.calCRC( bytes, 1, n-1 ) )
					{
						tdp = new T10DataPackage( bCMD, nLen, datas );
					}
				}
			}
			
			return tdp;
		}
		
		// 创建数据包。
		public static T10DataPackage generateDataPackage( int[] nSpace, byte CMD, byte[] data )
		{
			T10DataPackage tdp = null;
			
			// Neither nSpace nor data present yields a command-only package with no data.
			if( ( nSpace != null && nSpace.length > 0 )
				|| ( data != null && data.length > 0 ) )
			{
				if( nSpace != null && nSpace.length > 0 )
				{
					byte[] retbs = null;
					
					int i, j, k;
					// Each nSpace value is length-encoded with len2B and appended in order; any
					// value whose encoding is null or empty makes the whole method return null.
					for( i = 0; i < nSpace.length; ++i )
					{
						if( retbs != null && retbs.length > 0 )
						{
							byte[] ts = BluetoothUtil.len2B( nSpace[i] );
							if( ts != null && ts.length > 0 )
							{
								byte[] tmp = new byte[retbs.length + ts.length];
								for( j = 0, k = 0; j < retbs.length; ++j )
									tmp[k++] = retbs[j];
								for( j = 0; j < ts.length; ++j )
									tmp[k++] = ts[j];
								
								retbs = tmp;
							}
							else
							{
								return tdp;
							}
						}
						else
						{
							retbs = BluetoothUtil.len2B( nSpace[i] );
						}
						
						if( retbs == null || retbs.length <= 0 )
						{
							return tdp;
						}
					}
					
					// Data follows the encoded values, e.g. nSpace {a, b} and data {1,2} gives
					// enc(a) + enc(b) + {1,2}.
					if( data != null && data.length > 0 )
					{
						byte[] tmp = new byte[retbs.length + data.length];
						for( i = 0, k = 0; i < retbs.length; ++i )
							tmp[k++] = retbs[i];
						for( i = 0; i < data.length; ++i )
							tmp[k++] = data[i];
						
						retbs = tmp;
					}
					
					tdp = new T10DataPackage( CMD, retbs.length, retbs );
				}
				else
				{
					// With only data, a copy is wrapped; the constructor copies it again into its
					// own array.
					byte[] retbs = data.clone();
					tdp = new T10DataPackage( CMD, retbs.length, retbs );
				}				
			}
			else
			{
				tdp = new T10DataPackage( CMD, 0, null );
			}
			
			return tdp;
		}
				
		public static final Parcelable.Creator<T10DataPackage> CREATOR
			= new Parcelable.Creator<T10DataPackage>()
			{
				@Override
				public T10DataPackage createFromParcel(Parcel in) 
				{
					// Reads in the order writeToParcel writes: command, length, then the bytes
					// only when the length is positive.
					byte bCMD = in.readByte();
					int nLen = in.readInt();
					byte[] datas = new byte[0];
					if( nLen > 0 )
					{
						datas = new byte[nLen];
						in.readByteArray( datas );
					}
					return new T10DataPackage( bCMD, nLen, datas );
				}

				@Override
				public T10DataPackage[] newArray(int size) {
					return new T10DataPackage[size];
				}				
			};
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flag) 
		{
			parcel.writeByte( mCMD );
			parcel.writeInt( mLen );
			if( mLen > 0 )
				parcel.writeByteArray( mData );
		}	
		
		/**
		 * super.clone is shallow, so the clone shares the same mData array; the catch cannot fire
		 * because the class implements Cloneable.
		 */
		@Override
		protected T10DataPackage clone()
		{
			T10DataPackage tdp = null;
			try {
				tdp = (T10DataPackage)super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			
			return tdp;
		}
		
		@Override
		public final String toString()
		{
			String str = "T10DataPackage [";
			
			str += "mCMD=" + mCMD;
			str += ", mLen=" + mLen;
			str += ", mData=" + Arrays.toString( mData );
			str += "]";
			
			return str;
		}
		
		@Override
		public final boolean equals(Object obj)
		{
			// Any object that cannot be cast to T10DataPackage throws inside the try and ends as
			// false.
			boolean bre = this == obj;
			
			if( !bre && obj != null )
			{
				try {
					T10DataPackage t10dp = (T10DataPackage)obj;
					if( this.mCMD == t10dp.mCMD 
						&& Arrays.equals( this.mData, t10dp.mData ) )
					{
						bre = this.mLen == t10dp.mLen;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	
			return bre;
		}
		
		@Override
		public final int hashCode()
		{
			// Uses the same three fields as equals, so equal packages get equal hash codes.
			int h = 31 * mCMD + Arrays.hashCode( mData );
			return 31 * h + mLen;
		}
		
	}
	
}
