/*
 * Extends SocketWriter to hold the output stream for the T10 printer protocol, and nests
 * T10DataPackage, which models one frame: a start byte, a command byte, an encoded length, the
 * data, and a CRC. pack builds a host-to-device frame starting with 0xAA, and unpack checks and
 * parses a device-to-host frame starting with 0xBB. generateDataPackage builds a package's data
 * from length-encoded values and raw bytes. The Parcelable members let a package pass between
 * Android components, and the command constants and name lookup are shared by the code that sends
 * and reads these frames.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.OutputStream;
import java.util.Arrays;

public class T10Package extends SocketWriter {

    public T10Package(final OutputStream outstream) {
        super(outstream);
    }

    /**
     * Holds one command with its data. mData is null exactly when mLen is 0, otherwise it is mLen
     * bytes long, and pack, unpack, the parcel code and equals all rely on that.
     */
    public static class T10DataPackage implements Parcelable, Cloneable {

        protected static final int MIN_PACKAGE_LENGTH = 4;//0xAA CMD Length[1-2] Data[n] CRC

        public static final byte CMD_BUFFER_SIZE = 0x77;//119
        protected static final byte CMD_AUTOPOWEROFF = 0x48;//72
        protected static final byte CMD_MOTORMODE = 0x47;//71
        protected static final byte CMD_LANGUAGE = 0x49;//73
        protected static final byte CMD_GAPLEN = 0x45;//69
        protected static final byte CMD_GAPTYPE = 0x42;//66
        protected static final byte CMD_QUALITY = 0x46;//70
        protected static final byte CMD_SPEED  = 0x44;//68
        protected static final byte CMD_DENSITY = 0x43;//67
        //--------------------------------------------------------
        protected static final byte CMD_PRINTER_WIDTH = 0x72;//114
        protected static final byte CMD_PRINTER_DPI = 0x71;//113
        protected static final byte CMD_CAP_GAPTYPE = 0x52;//82R
        protected static final byte CMD_CAP_LANGUAGE = 0x59;//89Y
        protected static final byte CMD_CAP_MOTORMODE = 0x57;//87W
        //--------------------------------------------------------
        protected static final byte CMD_DEVICE_BTINFO = 0x7D;//125
        protected static final byte CMD_SOFTWARE_VERSION = 0x7C;//124
        protected static final byte CMD_PAGE_START = 0x20;//32
        protected static final byte CMD_PAGE_PRINT = 0x21;//33
        protected static final byte CMD_PAGE_END = 0x28;//40
        protected static final byte CMD_PAGE_LINE = 0x22;//34
        protected static final byte CMD_PAGE_PARAM = 0x25;//37
        protected static final byte CMD_PAGE_HEIGHT = 0x26;//38
        protected static final byte CMD_PAGE_WIDTH = 0x27;//39
        protected static final byte CMD_PAGE_CONTROL = 0x23;//35
        protected static final byte CMD_DEVICE_NAME = 0x79;//121
        protected static final byte CMD_DEVICE_VERSION = 0x7A;//122
        public static final byte CMD_IS_PRINTABLE = 0x70;//112
        protected static final byte CMD_DEVICE_TYPE = 0x78;//120
        protected static final byte CMD_COMMIT_PARAM = 0x4F;//79O

        /**
         * Casting to byte makes the constant the same signed value as a raw byte read from the
         * stream, so a plain == comparison matches the incoming marker.
         */
        protected static final byte DEVICE_TO_HOST_DATA_START = (byte) (0xBB & 0xFF);
        protected static final byte HOST_TO_DEVICE_DATA_START = (byte) (0xAA & 0xFF);

        /**
         * Reads the fields in the same order writeToParcel writes them. The byte array is read
         * only when the length is positive, matching the writer, which sends it only in that case.
         */
        public static final Creator<T10DataPackage> CREATOR = new Creator<T10DataPackage>() {
            @Override
            public T10DataPackage createFromParcel(Parcel in) {
                byte bCMD = in.readByte();
                int nLen = in.readInt();
                byte[] datas = new byte[0];
                if (nLen > 0) {
                    datas = new byte[nLen];
                    in.readByteArray(datas);
                }
                return new T10DataPackage(bCMD, nLen, datas);
            }

            @Override
            public T10DataPackage[] newArray(int size) {
                return new T10DataPackage[size];
            }
        };

        protected static final byte PAGE_CONTROL_GO_TO_NEXT_GAP = 0x01;
        protected static final byte PAGE_CONTROL_STOP_PRINT_AND_MOTOR = 0x02;


        /**
         * Turns a command code into a readable name for logs. Code 0 maps to "isAllParamGetCmd",
         * and any code not listed returns null, so callers must handle null.
         */
        public static String changeCMDValueToCMDName(byte cmd) {

            String strCMD = null;
            switch (cmd) {
                case 0:
                    strCMD = "isAllParamGetCmd";
                    break;
                case CMD_PAGE_START:
                    strCMD = "PageStart";
                    break;
                case CMD_PAGE_PRINT:
                    strCMD = "PagePrint";
                    break;
                case CMD_PAGE_LINE:
                    strCMD = "PageLine";
                    break;
                case CMD_PAGE_CONTROL:
                    strCMD = "PageControl";
                    break;
                case CMD_PAGE_PARAM:
                    strCMD = "PageParam";
                    break;
                case CMD_PAGE_HEIGHT:
                    strCMD = "PageHeight";
                    break;
                case CMD_PAGE_WIDTH:
                    strCMD = "PageWidth";
                    break;
                case CMD_PAGE_END:
                    strCMD = "PageEnd";
                    break;

                case CMD_IS_PRINTABLE:
                    strCMD = "IsPrintable";
                    break;
                case CMD_CAP_GAPTYPE:
                    strCMD = "CapGapType";
                    break;
                case CMD_PRINTER_WIDTH:
                    strCMD = "PrinterWidth";
                    break;
                case CMD_BUFFER_SIZE:
                    strCMD = "BufferSize";
                    break;

                case CMD_DEVICE_TYPE:
                    strCMD = "DeviceType";
                    break;
                case CMD_DEVICE_NAME:
                    strCMD = "DeviceName";
                    break;
                case CMD_DEVICE_VERSION:
                    strCMD = "DeviceVersion";
                    break;
                case CMD_DEVICE_BTINFO:
                    strCMD = "DeviceBTInfo";
                    break;

                case CMD_SOFTWARE_VERSION:
                    strCMD = "SoftwareVersion";
                    break;
                case CMD_PRINTER_DPI:
                    strCMD = "PrinterDPI";
                    break;

                case CMD_CAP_MOTORMODE:
                    strCMD = "CapMotorMode";
                    break;
                case CMD_CAP_LANGUAGE:
                    strCMD = "CapLanguage";
                    break;
                case CMD_GAPTYPE:
                    strCMD = "GapType";
                    break;
                case CMD_MOTORMODE:
                    strCMD = "MotorMode";
                    break;
                case CMD_LANGUAGE:
                    strCMD = "Language";
                    break;

                case CMD_DENSITY:
                    strCMD = "PrintDensity";
                    break;
                case CMD_SPEED:
                    strCMD = "PrintSpeed";
                    break;
                case CMD_QUALITY:
                    strCMD = "PrintQuality";
                    break;
                case CMD_GAPLEN:
                    strCMD = "GapLen";
                    break;

                case CMD_AUTOPOWEROFF:
                    strCMD = "AutoPowerOffTime";
                    break;
                case CMD_COMMIT_PARAM:
                    strCMD = "CommitParam";
                    break;

                default:
                    strCMD = null;
            }
            return strCMD;
        }

        /**
         * Command codes grouped as the printer's device, print-setting and capability parameters,
         * kept in this order.
         */
        protected static final byte[] PRINTER_PARAM_CMD_LIST = {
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

        public final byte mCMD;
        public int mLen;
        public final byte [ ] mData;

        /**
         * A negative length is stored as 0. Data is copied up to min(data.length, len) and the rest
         * stays zero. mData is null when the length is 0, otherwise exactly mLen long.
         */
        public T10DataPackage(byte cmd, int len, final byte[] data) {
            mCMD = cmd;
            mLen = len;
            if (mLen < 0) {
                mLen = 0;
            }
            byte[] datas;
            if (mLen > 0) {
                datas = BluetoothUtil.clear(new byte[mLen]);
                if (data != null) {
                    datas = BluetoothUtil.copy(data, 0, datas, 0, data.length < len ? data.length: len);
                }
            } else {
                datas = null;
            }
            mData = datas;
        }

        public int length() {
            // Adds the three single bytes (start, command and CRC) to the size spaceoflen gives
            // for the length field and to the data length.
            return 3 + BluetoothUtil.spaceoflen(mLen) + mLen;
        }

        /**
         * Lays out start byte, command, len2B(mLen) bytes, data and CRC. For example, with a
         * one-byte length field and mLen 5, the frame is 1+2+5+1 = 9 bytes. If len2B returns null
         * the method returns null, so callers must check before sending.
         */
        public byte[] pack() {
            byte[] datas = null;
            final byte[] bs = BluetoothUtil.len2B(mLen);
            if (bs != null) {
                final int len = bs.length + 2 + mLen + 1;
                datas = BluetoothUtil.clear(new byte[len]);
                int idx = 0;
                datas[idx++] = HOST_TO_DEVICE_DATA_START;
                datas[idx++] = mCMD;
                for (int i = 0; i < bs.length; ++i) {
                    datas[idx++] = bs[i];
                }
                for (int i = 0; i < mLen; ++i) {
                    datas[idx++] = mData[i];
                }
                // At this point idx - 1 is the count of bytes from the command through the last
                // data byte. The CRC is computed from index 1, so the start byte is not included.
                datas[idx] = BluetoothUtil.calCRC(datas, 1, idx - 1);
            }
            return datas;
        }

        /**
         * Checks only the length and the CRC of the first l bytes, comparing the last byte with
         * the CRC of the bytes from index 1 up to just before it. The start byte is not checked.
         */
        protected static boolean isBufferDataAPackage(final byte[] buff, final int l) {
            return (buff != null && buff.length >= l) && (l >= MIN_PACKAGE_LENGTH)
                    && buff[l-1] == BluetoothUtil.calCRC(buff,1,l-2);
        }

        /**
         * Accepts a frame only if it starts with the device-to-host marker, its declared size
         * equals ll exactly, and its CRC matches. Otherwise it returns null, so a partial or
         * corrupt buffer gives no package.
         */
        public static T10DataPackage unpack(final byte[] bytes, final int ll) {
            T10DataPackage tdp = null;
            // BB cmd hl ll data crc
            if ((bytes != null && bytes.length >= ll) && ll >= MIN_PACKAGE_LENGTH
                    && bytes[0] == DEVICE_TO_HOST_DATA_START) {
                byte cmd = bytes[1];
                int len = BluetoothUtil.toInt(bytes[2], bytes[3]);
                // A decoded length of 192 or more puts the data at index 4, otherwise at index 3.
                // For example, len 5 gives total 3+5+1 = 9, and len 200 gives 4+200+1 = 205.
                final int offset = len >= 192?4:3;
                int total = offset + len + 1;// 1: crc

                if (total == ll) {
                    byte[] datas = null;
                    if (len < 0) {
                        len = 0;
                    } else if (len > 0) {
                        // With len 0, datas stays null and the copy loop does not run, which gives
                        // a package with no data.
                        datas = new byte[len];
                    }
                    int idx = offset;
                    for (int i = 0; i < len; ++i) {
                        datas[i] = bytes[idx++];
                    }

                    // Here idx points at the byte just after the data, where the CRC must be. The
                    // CRC covers the command, length and data bytes, as in pack.
                    if (bytes[idx] == BluetoothUtil.calCRC(bytes, 1, idx - 1)) {
                        tdp = new T10DataPackage(cmd, len, datas);
                    }
                }
            }
            return tdp;
        }

        // lens: values encoded with len2B, placed before data
        public static T10DataPackage generateDataPackage(final int[] lens, byte CMD, byte[] data) {
            T10DataPackage tdp = null;
            if (
                (lens != null && lens.length > 0) || (data != null && data.length > 0)
            ) {
                if (lens != null && lens.length > 0) {
                    byte[] retbs = null;
                    byte[] lenBS = null;
                    byte[] tmp = null;
                    for (int i = 0; i < lens.length ; ++i) {
                        // Each new encoding is appended to the bytes built so far by copying both
                        // into a new array one longer per byte.
                        if (retbs != null && retbs.length > 0) {
                            lenBS = BluetoothUtil.len2B(lens[i]);
                            if (lenBS == null || lenBS.length <= 0) {
                                return tdp;
                            } else {
                                tmp = new byte[retbs.length + lenBS.length];
                                int k = 0;
                                for (int j = 0; j < retbs.length; ++j) {
                                    tmp[k++] = retbs[j];
                                }
                                for (int j = 0; j < lenBS.length; ++j) {
                                    tmp[k++] = lenBS[j];
                                }
                                retbs = tmp;
                                tmp = null;
                            }
                        } else {
                            retbs = BluetoothUtil.len2B(lens[i]);
                        }
                        if (retbs == null || retbs.length <= 0) {
                            return tdp;
                        }
                    }
                    if (data != null && data.length > 0) {
                        tmp = new byte[retbs.length + data.length];
                        int k = 0;
                        for (int i = 0; i < retbs.length; ++i) {
                            tmp[k++] = retbs[i];
                        }
                        for (int i = 0; i < data.length; ++i) {
                            tmp[k++] = data[i];
                        }
                        retbs = tmp;
                    }
                    tdp = new T10DataPackage(CMD, retbs.length, retbs);
                } else {
                    // Cloning keeps the package independent of later changes the caller makes to
                    // data.
                    byte[] retbs = data.clone();
                    tdp = new T10DataPackage(CMD, retbs.length, retbs);
                }
            } else {
                tdp = new T10DataPackage(CMD, 0, null);
            }
            return tdp;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeByte(mCMD);
            parcel.writeInt(mLen);
            // Writes the array only when there is data, which is why createFromParcel reads the
            // length first and uses it to decide.
            if (mLen > 0) {
                parcel.writeByteArray(mData);
            }
        }

        /**
         * Object.clone is shallow, so the copy shares mData with the original. It returns null
         * only if the clone call throws.
         */
        @Override
        protected T10DataPackage clone() {
            T10DataPackage tdp = null;
            try {
                tdp = (T10DataPackage) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return tdp;
        }

        @Override
        public final String toString() {
            return "T10DataPackage [mCMD=" + mCMD + ", mLen=" + mLen + ", mData=" + Arrays.toString(mData) + "]";
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) return true;

            if (obj != null) {
                // A non-package argument makes the cast throw, and that is caught and treated as
                // not equal.
                try {
                    T10DataPackage pkg = (T10DataPackage) obj;
                    return mCMD == pkg.mCMD && Arrays.equals(mData,pkg.mData)
                            && mLen == pkg.mLen;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            // Uses the same three fields as equals, so equal packages always get equal hash codes.
            int result = mCMD;
            result = 31 * result + mLen;
            result = 31 * result + Arrays.hashCode(mData);
            return result;
        }
    }
}
