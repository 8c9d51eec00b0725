/*
 * Frames and parses the byte packets exchanged with a printer through an output stream. The outer
 * class passes the stream to SocketWriter and adds static helpers: one finds the device-to-host
 * start byte in a receive buffer, and one copies a byte range out for decoding. The nested
 * T20DataPackage holds a command byte and its data bytes. It builds outgoing packages from raw
 * command bytes or from encoded lengths plus extra bytes, decodes incoming responses by their
 * second byte, and can travel through an Android Parcel. On the receive side, posPREFIX gives the
 * start offset, getPackage slices and unpacks, and the static usedlen then tells the caller how
 * many bytes were consumed.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.OutputStream;
import java.util.Arrays;

public class T20Package extends SocketWriter {
	
	
	public T20Package(OutputStream outstream) {
		super(outstream);
	}
	
	/**
	 * Scans only the first len bytes and returns the index of the first byte equal to 30
	 * (DEVICE_TO_HOST_DATA_START), or -1 if there is none. For example, {5, 30, 1, 9} with len 4
	 * gives 1.
	 */
	public static int posPREFIX(byte[] buffer, int len){
		for (int i = 0; i < len; i++) {
			if (buffer[i] == T20DataPackage.DEVICE_TO_HOST_DATA_START) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * poslen is an exclusive end index, not a length. For example, posstart 2 and poslen 7 copy
	 * buffer[2..6], five bytes, which are then unpacked with length 5. If poslen is less than
	 * posstart, the array allocation throws.
	 */
	public static T20DataPackage getPackage(byte[] buffer, int posstart, int poslen){
		byte[] pkgbuf = new byte[poslen - posstart];
		System.arraycopy(buffer, posstart, pkgbuf, 0, (poslen - posstart));
		
		return T20DataPackage.unpack(pkgbuf, poslen - posstart);
	}

    public static class T20DataPackage implements Parcelable, Cloneable{		
		/**
		 * unpack requires this value at byte 0 of every incoming package, and posPREFIX searches
		 * for it.
		 */
		protected final static byte DEVICE_TO_HOST_DATA_START = 30;
		protected final static byte HOST_TO_DEVICE_DATA_START = -86;
		
		/**
		 * Smallest buffer unpack and isBufferDataAPackage accept: start byte, command byte, and
		 * one more byte.
		 */
		protected final static int MIN_PACKAGE_LENGTH = 3; // the min package length of T20 package
		
	    public final static byte[] CMD_DEVICE_STATUS = {16,4,1}; // _DEVICE_STATUS
		protected final static byte[] CMD_DEVICE_ONSTATUS = {16,4,2};
		protected final static byte[] CMD_DEVICE_ERRSTATUS = {16,4,3};
		protected final static byte[] CMD_DEVICE_PAPERSTATUS = {16,4,4};
		protected final static byte CMD_DEVICE_TYPE = 0x78;
		
		protected final static byte CMD_AUTOPOWEROFF = 0x48; //设置自动关机
		protected final static byte CMD_CAP_LANGUAGE = 0x59; //判断是否有中英文
		protected final static byte CMD_LANGUAGE = 0x49;	//设置打印语言
		protected final static byte CMD_MOTORMODE = 0x47; //  设置电机模式
		protected final static byte CMD_CAP_MOTORMODE = 0x57; //判断电机输出模式
		protected final static byte CMD_QUALITY = 0x46;
		
        public final static byte[] CMD_DEVICE_VERSION = {16,7,3}; // _V
        public final static byte[] CMD_CANCEL_PRINT = {16,5,1}; // _C
	
		
		protected final static byte CMD_GAPTYPE = 0x42;
		protected final static byte CMD_CAP_GAPTYPE = 0x52;
		protected final static byte CMD_GAPLEN = 0x45;
		protected final static byte CMD_SPEED = 0x44;
		protected final static byte CMD_DENSITY = 0x43;
		
		protected final static byte CMD_PAGE_START = 32;
		protected final static byte CMD_PAGE_LINE = 34;
		protected final static byte CMD_PAGE_PRINT = 33;
		protected final static byte CMD_PAGE_PARAM = 37;
		protected final static byte CMD_PAGE_WIDTH =  39;
		protected final static byte CMD_PAGE_HEIGHT = 38;
		protected final static byte CMD_PAGE_CONTROL = 35;
		protected final static byte PAGE_CONTROL_GO_TO_NEXT_GAP = 1;
		protected final static byte PAGE_CONTROL_STOP_PRINT_AND_MOTOR = 2;
		protected final static byte CMD_PAGE_END = 40;
		protected final static byte CMD_COMMIT_PARAM = 79;
		protected final static byte CMD_DEVICE_NAME = 0x79;

		public final static byte CMD_BUFFER_SIZE = 0x77;
		public final static byte CMD_IS_PRINTABLE = 0x70;
		
		protected final static byte CMD_PRINTER_DPI = 0x71;
		protected final static byte CMD_PRINTER_WIDTH = 0x72; // _PW
		
		protected final static byte CMD_DEVICE_BTINFO = 0x7d;
		protected final static byte CMD_SOFTWARE_VERSION = 0x7c;
		
		/**
		 * Holds a single entry, the three-byte status query.
		 */
		protected final static byte[][] PRINTER_PARAM_CMD_LIST = {
            CMD_DEVICE_STATUS
		};

		/**
		 * Response codes that unpack matches against byte 1 of an incoming package. Codes without
		 * a case there, such as RESPOND_USBCTRL's neighbours not listed, yield null.
		 */
		public final static byte RESPOND_PROGRESS = 0x01;
		public final static byte RESPOND_STATUS = 0x02;
		public final static byte RESPOND_BUFFERSIZE = 0x03;
		public final static byte RESPOND_USBCTRL = 0x04;
		public final static byte RESPOND_CANCEL = 0x05;
        public final static byte RESPOND_PRINTERNAME = 0x06;
		public final static byte RESPOND_BATTERY = 0x9;
		public final static byte RESPOND_VERSION = 0xa;
		public final static byte RESPOND_ACK = 0x20;


		/**
		 * Static, so it is shared by every call. Each unpack that passes its early checks resets
		 * it to 0 before decoding. Calls that return at those checks leave the previous value in
		 * place, so read it right after a successful unpack.
		 */
		public static int usedlen = 0; // number of bytes consumed by the last unpack

		public final byte mCMD;
		public final byte[] mData;
		public int mLen;
		
		/**
		 * Single-byte payload form, used by unpack for one-byte responses; mLen is always 1.
		 */
		public T20DataPackage(byte cmd, byte data) {
			mCMD = cmd;
			
			mData = new byte[1];
			mData[0] = data;
			mLen = mData.length;
		}
		
		/**
		 * Negative len is clamped to 0. With length 0, mData stays null. Otherwise a buffer of
		 * exactly mLen bytes is filled from data: extra source bytes are dropped, and a shorter
		 * source leaves the tail as BluetoothUtil.clear prepared it. For example, len 4 with data
		 * {7, 8} fills only the first two slots.
		 */
		public T20DataPackage(byte cmd, int len, byte[] data){
			mCMD = cmd;
			
			mLen = len < 0? 0: len;
			
			byte[] newdata = null;
			if (mLen > 0) {
				newdata = BluetoothUtil.clear(new byte[mLen]);
				
				if (data != null) {
					newdata = BluetoothUtil.copy(data, 0, newdata, 0, (data.length < mLen ? data.length : mLen));
				}
			}
			
			mData = newdata;
		}
		
		/**
		 * Raw command form. mCMD is 0, so pack emits the bytes alone; for example,
		 * CMD_DEVICE_STATUS packs to {16, 4, 1}. cmds is dereferenced for its length before the
		 * null test.
		 */
		public T20DataPackage(byte[] cmds){
			mCMD = 0x00;
			
			mLen = cmds.length;
			byte[] newdata = BluetoothUtil.clear(new byte[mLen]);
			if (cmds != null) {
				newdata = BluetoothUtil.copy(cmds, 0, newdata, 0, mLen);
			}
			
			mData = newdata;
		}
		
		public int length(){
			// Counts a head byte and a CRC byte plus the length field size from
			// BluetoothUtil.spaceoflen. pack returns only the command and data bytes, so this
			// figure is not the size of pack's array.
			return 2/* Head/CRC */  + BluetoothUtil.spaceoflen(mLen)/* Len space*/  + mLen/* data */;
		}
		
		// command byte (if any) followed by the data bytes
		public byte[] pack(){
			int len = mLen;
			// A zero command byte means no command byte is written. For example, cmd 0x44 with
			// data {5} packs to {0x44, 5}.
			if(mCMD != 0x0){
				len++;
			}
			byte[] buf = BluetoothUtil.clear(new byte[len]);
			
			int idx = 0;
			if(mCMD != 0x0)
			{
				buf[idx++] = mCMD;
			}

			for (int i = 0; i < mLen; i++) {
				buf[idx++] = mData[i];
			}
			return buf;
		}
		
		// [LAST] Byte: CRC
		protected static boolean isBufferDataAPackage(byte[] buff, int l){
			// l is the package length within buff, which may be longer than l.
			if (buff == null || buff.length < l) return false;
			if (l < MIN_PACKAGE_LENGTH)  return false;
			boolean isPackage = true;
			
			// The CRC is taken over the bytes after the start byte and compared with the byte at l
			// - 1.
			byte crc = BluetoothUtil.calCRC(buff, 1, (l - 2));
			if(buff[l - 1] != crc) {
				isPackage = false;
			}
			
			return isPackage;
		}
		
		public static T20DataPackage unpack(byte[] bytes, int len){
			T20DataPackage tdp = null;
			
			// first byte: 1e
			// 2nd byte: cmd
			
			if (bytes == null || bytes.length < len) return tdp;
			// These checks guarantee indexes 0 to 2 exist before any case reads bytes[2].
			if (len < MIN_PACKAGE_LENGTH)  return tdp;

			if (bytes[0] != DEVICE_TO_HOST_DATA_START) return tdp;

            byte cmd = bytes[1];

			usedlen = 0;
			switch (cmd) {
                case RESPOND_PROGRESS:
                    if (len >= 3) {
						usedlen = 3;
                        tdp = new  T20DataPackage(RESPOND_PROGRESS,bytes[2]);
                    }
					
                    break;
                case RESPOND_STATUS:
                    // Consumes four bytes but keeps only byte 2 as data.
                    if (len >= 4) {
						usedlen = 4;
                        tdp = new T20DataPackage(RESPOND_STATUS,bytes[2]);
                    }
                    break;
                case RESPOND_BUFFERSIZE:
                    if (len >= 4) {
                        usedlen = 4;
                        byte[] bb = new byte[2];
                        // Takes the two bytes after the command as the buffer size payload, and
                        // usedlen counts start, command and both bytes.
                        bb = BluetoothUtil.copy(bytes,2,bb,2);
                        tdp = new  T20DataPackage(RESPOND_BUFFERSIZE,2,bb);
                    }
                    break;
                case RESPOND_USBCTRL:
                	if (len >= 3) {
						usedlen = 3;
                    tdp = new T20DataPackage(RESPOND_USBCTRL,bytes[2]);
					}
					break;
                case RESPOND_BATTERY:
					if (len >= 3) {
						usedlen = 3;
                    tdp = new T20DataPackage(RESPOND_BATTERY,bytes[2]);
					}
					break;
                case RESPOND_CANCEL:
                    if (len >= 3) {
						usedlen = 3;
                        tdp = new  T20DataPackage(RESPOND_CANCEL,bytes[2]);
                    }

                    break;
                case RESPOND_PRINTERNAME:
                    // Byte 2 is an unsigned length, so 0 to 255. For example, a value of 5 needs
                    // len of at least 8, takes bytes 3 to 7 as the name, and sets usedlen to 8. A
                    // short buffer leaves tdp null and usedlen 0.
                    int dataLen = bytes[2] & 0xFF;
                    if (len >= dataLen+3) {
                        byte[] b1 = new byte[dataLen];
						usedlen = dataLen+3;
                        b1 = BluetoothUtil.copy(bytes,3,b1,dataLen);
                        tdp = new T20DataPackage(RESPOND_PRINTERNAME, dataLen, b1);
                    }
                    break;

                case RESPOND_VERSION:
                    // The version string runs from byte 2 to the end and must end with a 0 byte,
                    // which stays in the data. For example, len 6 holding {30, 10, a, b, c, 0}
                    // gives dataLen 4 (a, b, c, 0) and usedlen 6, the whole buffer.
                    if (len > 3) {
                        if (bytes[len-1] == 0x00) {
                            dataLen = len-2;
							usedlen = dataLen + 2;
                            byte[] b2 = new byte[dataLen];
                            b2 = BluetoothUtil.copy(bytes,2,b2,dataLen);
                            tdp = new T20DataPackage(RESPOND_VERSION, dataLen, b2);
                        }
                    }
                    break;

				case RESPOND_ACK:
                    if (len >= 3) {
						usedlen = 3;
                        tdp = new T20DataPackage(RESPOND_ACK,bytes[2]);
                    }
                    break;
                default:
                    break;
            }
			
			return tdp;
		}

		/**
		 * Three cases. With no lens and no extra, the package has no data. With only extra, the
		 * data is a copy of extra. Otherwise each length is encoded by BluetoothUtil.len2B and the
		 * encodings are concatenated in order, then extra is appended; for example, lens {a, b}
		 * and extra {1, 2} give len2B(a), len2B(b), 1, 2. Null is returned if any encoding comes
		 * back null or empty.
		 */
		public static T20DataPackage generateDataPackage(int[] lens, byte CMD, byte[] extra){
			T20DataPackage tdp = null;
			if((lens == null || lens.length <= 0) && (extra == null || extra.length <= 0)){
				tdp = new  T20DataPackage(CMD, 0, null);
			} else if(lens == null || lens.length <= 0){
				byte[] retbs = extra.clone();
				tdp = new T20DataPackage(CMD, retbs.length, retbs);
			} else {
				byte[] retbs = null;
				
				for (int i = 0; i < lens.length; i++) {
					if (retbs == null) {
						retbs = BluetoothUtil.len2B(lens[i]);
					} else {
						byte[] next = BluetoothUtil.len2B(lens[i]);
						
						if (next == null || next.length <= 0) return tdp;
						byte[] tmp = new byte[retbs.length + next.length];
						int k = 0;
						for (int j = 0; j < retbs.length; j++) {
							tmp[k++] = retbs[j];
						}
						for (int j = 0; j < next.length; j++) {
							tmp[k++] = next[j];
						}
						
						retbs = tmp;
					}
					
					if (retbs == null || retbs.length <= 0) return tdp;
				}

				if (extra != null && extra.length > 0) {
					byte[] tmp = new byte[retbs.length + extra.length];
					int k = 0;
					for (int i = 0; i < retbs.length; i++) {
						tmp[k++] = retbs[i];
					}
					for (int i = 0; i < extra.length; i++) {
						tmp[k++] = extra[i];
					}
					retbs = tmp;
				}
				
				tdp = new T20DataPackage(CMD, retbs.length, retbs);
			}
			return tdp;
		}
		
		public static final Parcelable.Creator<T20DataPackage> CREATOR = new Creator<T20DataPackage>() {
			
			@Override
			public T20DataPackage[] newArray(int size) {
				return new T20DataPackage[size];
			}
			
			@Override
			public T20DataPackage createFromParcel(Parcel source) {
				// Rebuilds the package through the length-checked constructor, so a non-positive
				// length gives null data.
				byte mCMD = source.readByte();
				byte mLen = source.readByte();
				byte[] mData = null;
				
				if (mLen > 0) {
					mData = new byte[mLen];
					source.readByteArray(mData);
				}
				return new T20DataPackage(mCMD, mLen, mData);
			}
		};
		
		/* (non-Javadoc)
		 * @see android.os.Parcelable#describeContents()
		 */
		@Override
		public int describeContents() {
			// No file descriptors are carried, so the content flags are 0.
			return 0;
		}
		
		/* (non-Javadoc)
		 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
		 */
		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeByte(mCMD);
			parcel.writeInt(mLen);
			// The data array is written only when mLen is positive.
			if (mLen > 0) {
				parcel.writeByteArray(mData);
			}
		}
		
		@Override
		protected T20DataPackage clone(){
			T20DataPackage tdp = null;
			try {
				// Succeeds because the class implements Cloneable; the catch leaves null only if
				// super.clone refuses.
				tdp = (T20DataPackage) super.clone();
			} catch (CloneNotSupportedException e) {
			}
			return tdp;
		}

		@Override
		public final String toString() {
			return "T20DataPackage [mCMD=" + mCMD + ", mLen=" + mLen
					+ ", mData=" + Arrays.toString(mData) + "]";
		}
		
		@Override
		public final int hashCode() {
			// Combines the same three fields equals compares, keeping the two consistent.
			return 31 * (31 * mCMD + Arrays.hashCode(mData)) + mLen;
		}
		
		@Override
		public final boolean equals(Object obj) {
			if (this == obj) return true;
			
			if (obj == null) return false;
			
			try {
				// A non-T20DataPackage argument makes the cast throw. The exception is printed and
				// the method returns false.
				T20DataPackage tdp = (T20DataPackage)(obj);
				if (this.mCMD != tdp.mCMD) return false;
				if (!Arrays.equals(this.mData, tdp.mData)) return false;
				if (this.mLen != tdp.mLen)  return false;
				return true;
			} catch (Exception e) {e.printStackTrace();}
			
			return false;
		}
	}
}
