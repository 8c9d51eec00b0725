/*
 * Frames printer commands for a byte stream and writes them out. T20DataPackage holds one command
 * byte, a declared data length and its own zero-padded data array. pack() lays these out as a
 * host-to-device frame: HOST_TO_DEVICE_DATA_START, the command, the length bytes from
 * BluetoothUtil.len2B, the data and a trailing CRC byte. unpack() turns a device-to-host frame
 * back into a package after checking the start byte, the exact total length and the CRC. The outer
 * class wraps an OutputStream so frames can be written and flushed, reporting an IOException as a
 * false return rather than an exception.
 */
package com.welsator.bluetoothprinter;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtil;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class BluetoothSocketT20Package {
  /**
   * Set once by the constructor and never null, since a null stream throws before assignment;
   * every write and flush goes straight to it.
   */
  protected final OutputStream os;
  public BluetoothSocketT20Package(OutputStream outstream) {
    if (outstream == null) throw new NullPointerException("The outstream param is null.");

    this.os = outstream;
  }

  /**
   * Returns true when the bytes were written or the array is empty, and false for a null array or
   * when the stream throws IOException, whose stack trace is printed.
   */
  public boolean write(byte[] bt) {
    boolean result = false;

    if (bt != null) {
      if (bt.length > 0) {
        try {
          os.write(bt);
          result = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        result = true;
      }
    }
    return result;
  }

  /**
   * Same result rules as write(byte[]), but emptiness is judged by len rather than the array size;
   * offset and len are passed to the stream as given, and only IOException is caught here.
   */
  public boolean write(byte[] buffer, int offset, int len) {
    boolean result = false;
    if (buffer != null) {
      if (len > 0) {
        try {
          os.write(buffer, offset, len);
          result = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        result = true;
      }
    }
    return result;
  }

  /**
   * An IOException is printed and swallowed, so the caller gets no signal that the flush failed.
   */
  public void flush() {
    try {
      os.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * One command frame: command byte, declared length and payload, with equality and hashing based
   * on those values.
   */
  public static class T20DataPackage implements Parcelable, Cloneable {
    public static final byte CMD_BUFFER_SIZE = 0x77;// 0x77
    public static final byte CMD_IS_PRINTABLE = 0x70;// 0x70

    /**
     * First byte of every frame that pack() builds.
     */
    protected static final byte HOST_TO_DEVICE_DATA_START = (byte) 0xAA; // (byte)0xAA
    /**
     * First byte that unpack() requires; any other value makes it return null.
     */
    protected static final byte DEVICE_TO_HOST_DATA_START = (byte) 0x1E; // (byte)0x1E

    /**
     * Maps a command byte to a readable name, and returns null for any byte not listed; because
     * the cases are byte constants, each value must stay distinct or the switch will not compile.
     */
    public static String changeCMDValueToCMDName(byte CMDValue) {
      String cmdname = null;

      switch (CMDValue) {
        case CMD_DEVICE_TYPE:
          cmdname = "DeviceType";
          break;
        case CMD_DEVICE_NAME:
          cmdname = "DeviceName";
          break;
        case CMD_DEVICE_VERSION:
          cmdname = "DeviceVersion";
          break;

        case CMD_SOFTWARE_VERSION:
          cmdname = "SoftwareVersion";
          break;

        case CMD_DEVICE_BTINFO:
          cmdname = "DeviceBTInfo";
          break;

        case CMD_PRINTER_DPI:
          cmdname = "PrinterDPI";
          break;

        case CMD_PRINTER_WIDTH:
          cmdname = "PrinterWidth";
          break;

        case CMD_IS_PRINTABLE:
          cmdname = "IsPrintable";
          break;

        case CMD_SPEED:
          cmdname = "PrintSpeed";
          break;
        case CMD_DENSITY:
          cmdname = "PrintDensity";
          break;
        case CMD_QUALITY:
          cmdname = "PrintQuality";
          break;
        case CMD_GAPTYPE:
          cmdname = "GapType";
          break;

        case CMD_COMMIT_PARAM:
          cmdname = "CommitParam";
          break;

        case CMD_LANGUAGE:
          cmdname = "Language";
          break;

        case CMD_MOTORMODE:
          cmdname = "MotorMode";
          break;

        case CMD_AUTOPOWEROFF:
          cmdname = "AutoPowerOffTime";
          break;

        case CMD_CAP_GAPTYPE:
          cmdname = "CapGapType";
          break;
        case CMD_CAP_MOTORMODE:
          cmdname = "CapMotorMode";
          break;
        case CMD_CAP_LANGUAGE:
          cmdname = "CapLanguage";
          break;

        case CMD_PAGE_START:
          cmdname = "PageStart";
          break;
        case CMD_PAGE_PARAM:
          cmdname = "PageParam";
          break;
        case CMD_PAGE_CONTROL:
          cmdname = "PageControl";
          break;
        case CMD_PAGE_PRINT:
          cmdname = "PagePrint";
          break;
        case CMD_PAGE_END:
          cmdname = "PageEnd";
          break;

        case CMD_PAGE_LINE:
          cmdname = "PageLine";
          break;

        case CMD_PAGE_HEIGHT:
          cmdname = "PageHeight";
          break;

        case CMD_PAGE_WIDTH:
          cmdname = "PageWidth";
          break;

        case CMD_BUFFER_SIZE:
          cmdname = "BufferSize";
          break;

        case CMD_GAPLEN:
          cmdname = "GapLen";
          break;

        // Zero has no named constant but still maps to a name.
        case 0x00:
          cmdname = "isAllParamGetCmd";
          break;
        default:
          cmdname = null;
          break;
      }

      return cmdname;
    }
    protected static final byte CMD_DEVICE_TYPE      = (byte) 0x78; // (byte)0x78
    protected static final byte CMD_DEVICE_NAME      = (byte) 0x79; // (byte)0x79
    protected static final byte CMD_DEVICE_VERSION   = (byte) 0x7A; // (byte)0x7A
    protected static final byte CMD_SOFTWARE_VERSION = (byte) 0x7C; // (byte)0x7C
    protected static final byte CMD_DEVICE_BTINFO    = (byte) 0x7D; // (byte)0x7D
    protected static final byte CMD_PRINTER_DPI		 = (byte) 0x71; // (byte)0x71
    protected static final byte CMD_PRINTER_WIDTH    = (byte) 0x72; // (byte)0x72

    protected static final byte CMD_CAP_MOTORMODE    = (byte) 0x57; // (byte)0x57 Start: W
    protected static final byte CMD_CAP_GAPTYPE      = (byte) 0x52; // (byte)0x52 Start: R
    protected static final byte CMD_CAP_LANGUAGE     = (byte) 0x59; // (byte)0x59 Start: Y

    protected static final byte CMD_DENSITY          = (byte) 0x43; // (byte)0x43
    protected static final byte CMD_SPEED            = (byte) 0x44; // (byte)0x44
    protected static final byte CMD_QUALITY          = (byte) 0x46; // (byte)0x46
    protected static final byte CMD_GAPTYPE          = (byte) 0x42; // (byte)0x42
    protected static final byte CMD_GAPLEN           = (byte) 0x45; // (byte)0x45
    protected static final byte CMD_MOTORMODE        = (byte) 0x47; // (byte)0x47
    protected static final byte CMD_AUTOPOWEROFF     = (byte) 0x48; // (byte)0x48
    protected static final byte CMD_LANGUAGE         = (byte) 0x49; // (byte)0x49
    protected static final byte CMD_COMMIT_PARAM     = (byte) 0x4F; // (byte)0x4F Start: O

    protected static final byte CMD_PAGE_START       = (byte) 0x20; // (byte)0x20 Start: blank
    protected static final byte CMD_PAGE_PRINT       = (byte) 0x21; // (byte)0x21 Start: !
    protected static final byte CMD_PAGE_LINE        = (byte) 0x22; // (byte)0x22 Start: "
    protected static final byte CMD_PAGE_CONTROL     = (byte) 0x23; // (byte)0x23 Start: #
    protected static final byte CMD_PAGE_PARAM       = (byte) 0x25; // (byte)0x25 Start: %
    protected static final byte CMD_PAGE_HEIGHT      = (byte) 0x26; // (byte)0x26 Start: &
    protected static final byte CMD_PAGE_WIDTH       = (byte) 0x27; // (byte)0x27 Start: '
    protected static final byte CMD_PAGE_END         = (byte) 0x28; // (byte)0x28 Start: (

    protected static final byte PAGE_CONTROL_GO_TO_NEXT_GAP         = (byte) 0x01;
    protected static final byte PAGE_CONTROL_STOP_PRINT_AND_MOTOR   = (byte) 0x02;

    /**
     * Shortest frame that unpack and isBufferDataAPackage accept: start byte, command, one length
     * byte and CRC, with no data.
     */
    protected static final int  MIN_PACKAGE_LENGTH                  = 4;
    /**
     * Groups the identity, settings and capability command bytes; CMD_DEVICE_BTINFO and the page
     * commands are not in it.
     */
    protected static final byte[] PRINTER_PARAM_CMD_LIST = new byte[]{
			CMD_DEVICE_TYPE						//(byte)0x78
			, CMD_DEVICE_NAME					//(byte)0x79
			, CMD_DEVICE_VERSION					//(byte)0x7A
			, CMD_SOFTWARE_VERSION                    //(byte)0x7C
			, CMD_PRINTER_DPI	                   //(byte)0x71
			, CMD_PRINTER_WIDTH				   //(byte)0x72

			, CMD_DENSITY						   //(byte)0x43
			, CMD_SPEED						   //(byte)0x44
			, CMD_QUALITY								//(byte)0x46
			, CMD_GAPTYPE						 //(byte)0x42
			, CMD_GAPLEN						 //(byte)0x45
			, CMD_MOTORMODE						 //(byte)0x47
			, CMD_AUTOPOWEROFF				     //(byte)0x48
			, CMD_LANGUAGE						   //(byte)0x49

			, CMD_CAP_GAPTYPE					    //(byte)0x52
			, CMD_CAP_MOTORMODE					//(byte)0x57
			, CMD_CAP_LANGUAGE					//(byte)0x59
    };

    public final byte mCMD;

    /**
     * pack() reads mLen bytes from mData, so mLen must not exceed mData's length if it is changed
     * after construction.
     */
    public int mLen;

    /**
     * Null when the length is zero; otherwise an array of exactly mLen bytes owned by this
     * package.
     */
    public final byte[] mData;

    public T20DataPackage(byte byteCmd, int data_length,
                             byte[] data) {
      this.mCMD = byteCmd;
      // A negative length is treated as zero, giving a package with no data.
      if (data_length < 0) data_length = 0;
      this.mLen = data_length;
      if (mLen> 0) {
        // Shorter data is zero-padded and longer data is cut to mLen, so length 4 with data {1,2}
        // gives {1,2,0,0}.
        byte[] tempdata = BluetoothUtil.clear(new byte[mLen], (byte) (0x00));
        if (data != null) {
          tempdata = BluetoothUtil.copy(data, 0, tempdata, 0, data.length < mLen ? data.length : mLen);
        }
        this.mData = tempdata;
      }else {
        this.mData = null;
      }
    }

    /**
     * Counts the same parts that pack() lays out: 3 for the start, command and CRC bytes, plus the
     * length field size from spaceoflen, plus the data bytes.
     */
    public int length() {
      return 3 + BluetoothUtil.spaceoflen(mLen) + mLen;
    }

    public byte[] pack() {
      byte[] LengthBytes = BluetoothUtil.len2B(mLen);
      // The whole pack fails with null when len2B cannot encode mLen.
      if (LengthBytes == null) return null;

      // Start byte and command, then the length field, the data and one CRC byte; a one-byte
      // length field with 3 data bytes gives 2+1+3+1 = 7 bytes.
      int length = 2 + LengthBytes.length + mLen + 1;

      byte[] DataTemp = BluetoothUtil.clear(new byte[length], (byte) (0x00));
      int index = 0;

      DataTemp[index++] = HOST_TO_DEVICE_DATA_START;
      DataTemp[index++] = mCMD;

      for (int i = 0; i < LengthBytes.length; ++i) {
        DataTemp[index++] = LengthBytes[i];
      }
      for (int i = 0; i <mLen; ++i) {
        DataTemp[index++] = mData[i];
      }
      // index now points at the CRC slot, so calCRC is given offset 1 and index - 1 bytes, leaving
      // out the start byte; this is the same span that unpack and isBufferDataAPackage check.
      DataTemp[index] = BluetoothUtil.calCRC(DataTemp, 1, index - 1);
      return DataTemp;
    }

    /**
     * Checks only the length bounds and the trailing CRC, not the start byte or the length field,
     * so it is a looser test than unpack.
     */
    protected static boolean isBufferDataAPackage(byte[] maybePackBuffer, int datalength) {
      boolean result = false;

      if (maybePackBuffer != null && maybePackBuffer.length >= datalength) {
        if (datalength >= MIN_PACKAGE_LENGTH) {
          // The CRC is the last byte, at datalength - 1, and it is checked over datalength - 2
          // bytes starting at offset 1.
          byte CRC = maybePackBuffer[datalength-1];
          if (CRC == BluetoothUtil.calCRC(maybePackBuffer, 1, datalength-2)) {
            result = true;
          }

        }
      }
      return result;
    }

    public static T20DataPackage unpack(byte[] inBuffer, int inLength) {
      T20DataPackage outPackage 		= null;
      // Rejects null, an inLength larger than the buffer and frames shorter than
      // MIN_PACKAGE_LENGTH; any failed check below also leaves the result null.
      if (inBuffer != null && inBuffer.length >= inLength && inLength >= MIN_PACKAGE_LENGTH) {
        byte byteStart 	= inBuffer[0];
        if(byteStart==DEVICE_TO_HOST_DATA_START){
          byte CMD 		= inBuffer[1];
          int   dataLen 	= BluetoothUtil.toInt(inBuffer[2], inBuffer[3]);
          // lengths below 192 use a single length byte
          int   hLen 		= 2;
          if(dataLen<192){
            hLen = 1;
          }

          // The frame must match inLength exactly, so extra or missing bytes reject it; dataLen 5
          // with a one-byte length field needs 2+1+5+1 = 9 bytes.
          int	needLength   = 2+hLen+dataLen+1;
          if(needLength==inLength) {
            byte[] data 	= null;
            if (dataLen < 0) {
              dataLen = 0;
            } else if (dataLen > 0) {
              data = new byte[dataLen];
            }

            // Data starts after the start byte, command and length field: offset 3 for a one-byte
            // field, 4 for a two-byte one.
            int	dstPos	= 3;
            if(dataLen>=192){
              dstPos = 4;
            }

            // data is non-null whenever this loop runs, since dataLen > 0 is the case that
            // allocates it.
            for (int i = 0; i < dataLen; ++i) {
              data[i] = inBuffer[dstPos++];
            }

            byte temp = inBuffer[dstPos++];
            // After the CRC byte is read, dstPos equals inLength, so dstPos - 2 covers the
            // command, length field and data but not the start byte or the CRC.
            byte CRC = BluetoothUtil.calCRC(inBuffer, 1, dstPos - 2);
            if (temp == CRC) {
              outPackage = new T20DataPackage(CMD, dataLen, data);
            }
          }
        }

      }

      return outPackage;
    }

    /**
     * Builds a payload of each len value encoded by len2B, in order, followed by package_data.
     * With no len values, the payload is a copy of package_data, or empty when that is missing
     * too. Returns null when any len value cannot be encoded.
     */
    public static T20DataPackage generateDataPackage(int[] len,
                                                     byte CMDPackage, byte[] package_data)
    {
      T20DataPackage dataPackage = null;
      // do/while(false) lets each case break out to the single return.
      do {
        if ((len == null || len.length <= 0) && package_data != null
          && package_data.length >= 1) {
          byte[] src = package_data.clone();
          dataPackage = new T20DataPackage(CMDPackage,
            src.length, src);
          break;
        }

        if ((len == null || len.length <= 0)
          && (package_data == null || package_data.length <= 0)) {
          dataPackage = new T20DataPackage(CMDPackage, 0,
            null);
          break;
        }
        if (len == null || len.length <= 0) break;
        byte[] temp = null;
        for (int i = 0; i < len.length; ++i) {
          byte[] one = null;
          if ((temp == null) || (temp.length <= 0)) {
            one = BluetoothUtil.len2B(len[i]);
            if ((one == null) || (one.length <= 0))
              return null;
            temp = one;
          } else {
            one = BluetoothUtil.len2B(len[i]);
            if ((one == null) || (one.length <= 0))
              return null;
            byte[] tempdata = new byte[temp.length
              + one.length];
            int index = 0;
            for (int j = 0; j < temp.length; ++j) {
              tempdata[(index++)] = temp[j];
            }
            for (int j = 0; j < one.length; ++j) {
              tempdata[(index++)] = one[j];
            }
            temp = tempdata;
          }
        }
        if ((temp == null) || (temp.length <= 0)) break;
        if ((package_data == null) || (package_data.length <= 0)) {
          dataPackage = new T20DataPackage(CMDPackage, temp.length, temp);
          break;
        }
        // Encoded lengths come first, then the caller's bytes: len {5} with data {9} gives
        // len2B(5) followed by 9.
        byte[] tempdata = new byte[temp.length + package_data.length];
        int index = 0;
        for (int j = 0; j < temp.length; ++j) {
          tempdata[(index++)] = temp[j];
        }
        for (int j = 0; j < package_data.length; ++j) {
          tempdata[(index++)] = package_data[j];
        }
        byte[] src =tempdata.clone();
        dataPackage = new T20DataPackage(CMDPackage, src.length,
          src);
      }
      while (false);
      return dataPackage;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The data bytes are written only for a positive length, matching mData being null when the
      // length is zero.
      dest.writeByte(this.mCMD);
      dest.writeInt(this.mLen);
      if (mLen > 0) {
        dest.writeByteArray(this.mData);
      }
    }

    public static final Creator<T20DataPackage> CREATOR = new Creator<T20DataPackage>() {
      @Override
      public T20DataPackage createFromParcel(Parcel parcel) {
        T20DataPackage result = null;
        return result;
      }

      @Override
      public T20DataPackage[] newArray(int i) {
        return new T20DataPackage[i];
      }
    };

    @Override
    protected T20DataPackage clone() {
      T20DataPackage object = null;
      try {
        // super.clone copies the fields, so the clone shares the same mData array.
        object = (T20DataPackage) super.clone();
      } catch (CloneNotSupportedException e) {
        e.printStackTrace();
        object = null;
      }

      return object;
    }

    @Override
    public final String toString() {
      return "T20DataPackage [mCMD=" + mCMD + ", mLen=" + mLen + ", mData=" + Arrays.toString(mData) + "]";
    }

    /**
     * Equal when the command, the data contents and the length all match; an argument of another
     * type throws ClassCastException, which is printed and gives false.
     */
    @Override
    public final boolean equals(Object obj) {
      boolean result = false;
      do {
        if (this == obj) {
          result = true;
          break;
        }
        if (obj == null){
          break;
        }

        try {
          T20DataPackage objPackage = (T20DataPackage) obj;
          if (mCMD != objPackage.mCMD) {
            break;
          }
          if (!Arrays.equals(this.mData, objPackage.mData)) {
            break;
          }
          if (this.mLen != objPackage.mLen) {
            break;
          }
          result = true;
        } catch (Exception e) {
          e.printStackTrace();
        }

      } while(false);
      return result;
    }

    @Override
    public final int hashCode() {
      // Leaves mLen out; equal packages still hash alike, because equals compares these fields and
      // more.
      return 31 * mCMD + Arrays.hashCode(mData);
    }

  }
}
