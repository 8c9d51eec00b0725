/*
 * Declares the printer-driving interface together with the types its callers exchange with it.
 * Factory hands out the implementation and finds supported printers among the Bluetooth devices
 * already bonded, optionally filtered by model or device names. PrinterInfo carries a printer's
 * type, name, address, address type, DPI and width, and can be built from an NFC tag's NDEF
 * payload or passed through a Parcel. The enums and IKMPrinterCallback carry progress and state
 * back to the caller, and PrintParamName holds the Bundle keys read when print settings are turned
 * into commands.
 */
package com.prilania.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.prilania.bluetooth.BluetoothUtils;
import com.prilania.common.KMInteger;
import com.prilania.common.KMString;
import com.prilania.lpapi.IAtBitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public interface IKMPrinter
{
	public static class Factory
	{
		public static IKMPrinter getInstance()
		{
			return RenviVel_2.getInstance();
		}

		public static boolean isPrinterSupported(String printer)
		{
			// Supported means BluetoothUtils reports an address type other than AddressType.None
			// for the given name or device.
			return BluetoothUtils.getPrinterType(printer) != AddressType.None;
		}

		public static boolean isPrinterSupported(BluetoothDevice printer)
		{
			return BluetoothUtils.getPrinterType(printer) != AddressType.None;
		}

		public static PrinterAddress getFirstPrinter()
		{
			PrinterAddress fpadd = null;
			Set<BluetoothDevice> dvset = BluetoothUtils.getBondedPrinters();

			if (dvset != null && dvset.size() > 0)
			{
				// Returns the first device in the set's iteration order as an SPP address, or null
				// when nothing is bonded.
				Iterator<BluetoothDevice> dviter = dvset.iterator();
				if (dviter.hasNext())
				{
					BluetoothDevice dv = dviter.next();
					fpadd = new PrinterAddress(dv.getName(), dv.getAddress(), AddressType.SPP);
				}
			}

			return fpadd;
		}

		public static PrinterAddress getFirstPrinter(String modelInclude)
		{
			PrinterAddress fpadd = null;
			ArrayList<String> modelArray = KMString.splitUnique(modelInclude);
			if (modelArray == null || modelArray.size() <= 0)
			{
				fpadd = getFirstPrinter();
			}
			else
			{
				Set<BluetoothDevice> dvset = BluetoothUtils.getBondedPrinters();

				if (dvset != null && dvset.size() > 0)
				{
					Iterator<BluetoothDevice> dviter = dvset.iterator();
					while (dviter.hasNext())
					{
						String pmodel;
						BluetoothDevice dv = dviter.next();
						pmodel = BluetoothUtils.getPrinterModel(dv.getName());

						// A device matches when any requested entry equals, ignoring case, either
						// the model derived from its name or the full name. The first match in
						// iteration order wins, and null comes back when none matches.
						for (String inmodel : modelArray)
						{
							if (inmodel.equalsIgnoreCase(pmodel) || inmodel.equalsIgnoreCase(dv.getName()))
							{
								return new PrinterAddress(dv.getName(), dv.getAddress(), AddressType.SPP);
							}
						}

					}
				}
			}

			return fpadd;
		}

		public static List<PrinterAddress> getAllPrinters()
		{
			return getAllPrinters(null);
		}

		public static List<PrinterAddress> getAllPrinters(String modelInclude)
		{
			ArrayList<String> modelArray = KMString.splitUnique(modelInclude);
			Set<BluetoothDevice> dvset = BluetoothUtils.getBondedPrinters();
			List<PrinterAddress> alladd = new ArrayList<PrinterAddress>();
			// Never returns null: with no bonded set or no match the list is just empty. The break
			// keeps a device from being added twice when several filter entries match it.
			if (dvset != null)
			{
				Iterator<BluetoothDevice> dviter = dvset.iterator();
				while (dviter.hasNext())
				{
					BluetoothDevice dv = dviter.next();
					if (modelArray != null && modelArray.size() > 0)
					{
						String pmodel;
						pmodel = BluetoothUtils.getPrinterModel(dv.getName());

						for (String inmodel : modelArray)
						{
							if (inmodel.equalsIgnoreCase(pmodel) || inmodel.equalsIgnoreCase(dv.getName()))
							{
								alladd.add(new PrinterAddress(dv.getName(), dv.getAddress(), AddressType.SPP));
								break;
							}
						}
					}
					else
					{
						alladd.add(new PrinterAddress(dv.getName(), dv.getAddress(), AddressType.SPP));
					}
				}
			}

			return alladd;
		}
	}


	public static enum PrintProgress
	{
		Connected(),
		StartCopy(),
		Success,
		Failed,
	};


	public static enum PrintFailReason
	{
		OK,
		IsPrinting,
		IsRotating,
		VolTooLow,
		VolTooHigh,
		TphNotFound,
		TphTooHot,
		TphOpened,
		CoverOpened,
		NoPaper,
		Cancelled,
		Timeout,
		Other,
	};


	public static enum ProgressInfo
	{
		AdapterEnabling(),
		AdapterEnabled(),
		AdapterDisabled(),
		DeviceBonding,
		DeviceBonded,
		DeviceUnbonded,
	};


	public static enum PrinterState
	{
		Connecting(),
		Connected(),
		Connected2(),
		Printing(),
		Working(),
		Disconnected(),
	}


	/**
	 * CommandT20.sendSetPrinterParamPackage reads PRINT_DENSITY, PRINT_SPEED and GAP_TYPE as ints
	 * and treats a missing key as not set.
	 */
	public interface PrintParamName
	{
		//---------- Bundle Param Name ----------//

		public static final String PRINT_QUALITY = "PRINT_QUALITY";

		public static final String PRINT_COPIES = "PRINT_COPIES";

		public static final String PRINT_DENSITY = "PRINT_DENSITY";

		public static final String PRINT_SPEED = "PRINT_SPEED";

		public static final String BOTTOM_MARGIN_PX = "BOTTOM_MARGIN_PX";

		public static final String BOTTOM_MARGIN_01MM = "BOTTOM_MARGIN_01MM";

		public static final String TOP_MARGIN_PX = "TOP_MARGIN_PX";

		public static final String TOP_MARGIN_01MM = "TOP_MARGIN_01MM";

		public static final String RIGHT_MARGIN_PX = "RIGHT_MARGIN_PX";

		public static final String RIGHT_MARGIN_01MM = "RIGHT_MARGIN_01MM";

		public static final String GAP_LENGTH = "GAP_LENGTH";

		public static final String GAP_TYPE = "GAP_TYPE";

		public static final String PRINT_DIRECTION = "PRINT_DIRECTION";

		public static final String IMAGE_THRESHOLD = "IMAGE_THRESHOLD";
	}


	public static class PrinterInfo implements Parcelable, Cloneable
	{
		public final int deviceType;

		public final int deviceWidth;

		public final int deviceDPI;

		public final String deviceName;

		public final String deviceAddress;

		public final int deviceAddrType;

		protected PrinterInfo(int type, String name, String addr, int addrType, int dpi, int width)
		{
			this.deviceType = type;
			this.deviceName = name;
			this.deviceAddress = addr;
			this.deviceAddrType = addrType;
			this.deviceDPI = dpi;
			this.deviceWidth = width;
		}

		/**
		 * Converts the stored integer address type through IKMPrinter2.DeviceAddrTypeConverter;
		 * getPrinterAddress uses the same conversion.
		 */
		public AddressType getAddressType()
		{
			return IKMPrinter2.DeviceAddrTypeConverter.type(deviceAddrType);
		}

		public PrinterAddress getPrinterAddress()
		{
			return new PrinterAddress(deviceName, deviceAddress, IKMPrinter2.DeviceAddrTypeConverter.type(deviceAddrType));
		}

		public static PrinterInfo valueOf(Intent nfc_intent)
		{
			PrinterInfo result = null;
			if (nfc_intent == null)
			{
				return result;
			}

			// Parsing uses only the first record of the first NDEF message on the intent, and any
			// failed check returns null.
			Parcelable[] rawMsgs = nfc_intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs == null || rawMsgs.length < 1 || rawMsgs[0] == null)
			{
				return result;
			}

			NdefMessage mNdefMsg = (NdefMessage)rawMsgs[0];
			NdefRecord ndefRecords[] = mNdefMsg.getRecords();
			byte data[] = ndefRecords[0].getPayload();

			/// check
			if (data == null || data.length < 6 + 3)
			{
				return result;
			}
			// The payload must start with 0xAA, end with 0xBB, carry in byte 1 its own length
			// minus 3, and be at least 49 bytes long. Example: a 49-byte payload needs byte 1 to
			// be 46.
			if (data[0] != (byte)0xAA || data[data.length - 1] != (byte)0xBB)
			{
				return result;
			}
			if (data.length < 6 + 3)
			{
				return result;
			}
			if (KMInteger.toInteger(data[1]) != data.length - 3)
			{
				return result;
			}
			if (data.length < 49)
			{
				return result;
			}

			String btName = KMString.createStringWithTailZero(data, 24, 24);
			// The six address bytes sit at indexes 2 to 7 in reverse order: bytes 0x11 through
			// 0x66 at indexes 2 to 7 give "66:55:44:33:22:11".
			String btAddr = String.format("%02X:%02X:%02X:%02X:%02X:%02X", KMInteger.toInteger(data[7]), KMInteger.toInteger(data[6]), KMInteger.toInteger(data[5]), KMInteger.toInteger(data[4]), KMInteger.toInteger(data[3]), KMInteger.toInteger(data[2]));

			// Type comes from byte 10 and address type from byte 15, DPI from bytes 11 and 12, and
			// width from bytes 13 and 14.
			result = new PrinterInfo(KMInteger.toInteger(data[10]), btName, btAddr,
					KMInteger.toInteger(data[15]), KMInteger.combineToInteger(data[12], data[11]), KMInteger.combineToInteger(data[14], data[13]));

			return result;
		}

		public static final Parcelable.Creator<PrinterInfo> CREATOR = new Creator<PrinterInfo>()
		{
			@Override
			public PrinterInfo[] newArray(int size)
			{
				return new PrinterInfo[size];
			}

			@Override
			public PrinterInfo createFromParcel(Parcel in)
			{
				// Fields are read in exactly the order writeToParcel writes them, so any change to
				// one side must be made on the other.
				int p_type = in.readInt();
				String p_name = in.readString();
				String p_address = in.readString();
				int p_addrtype = in.readInt();
				int p_dpi = in.readInt();
				int p_width = in.readInt();
				return new PrinterInfo(p_type, p_name, p_address, p_addrtype, p_dpi, p_width);
			}
		};

		@SuppressLint("DefaultLocale")
		@Override
		public String toString()
		{
			return String.format("PrinterNfcInfo [deviceType=%s, deviceName=%s, deviceAddress=%s, deviceAddrType=%s, deviceDPI=%s, deviceWidth=%s]", deviceType, deviceName, deviceAddress, deviceAddrType, deviceDPI, deviceWidth);
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}

			if (o == null)
			{
				return false;
			}

			try
			{
				// A non-PrinterInfo argument makes this cast throw, and the catch turns that into
				// false.
				PrinterInfo cmp = (PrinterInfo)o;

				if (deviceAddrType != cmp.deviceAddrType)
				{
					return false;
				}

				if (deviceName == null)
				{
					if (cmp.deviceName != null)
					{
						return false;
					}
				}
				else
				{
					// Name and address compare ignoring case; all other fields must match exactly.
					if (!deviceName.equalsIgnoreCase(cmp.deviceName))
					{
						return false;
					}
				}

				if (deviceAddress == null)
				{
					if (cmp.deviceAddress != null)
					{
						return false;
					}
				}
				else
				{
					if (!deviceAddress.equalsIgnoreCase(cmp.deviceAddress))
					{
						return false;
					}
				}

				if (deviceDPI != cmp.deviceDPI)
				{
					return false;

				}

				if (deviceType != cmp.deviceType)
				{
					return false;

				}

				if (deviceWidth != cmp.deviceWidth)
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
			int h = deviceType;
			h = 31 * h + deviceWidth;
			h = 31 * h + deviceDPI;
			h = 31 * h + deviceAddrType;
			// Uses string lengths instead of contents, so names or addresses differing only in
			// case still hash alike. This keeps hashCode consistent with the case-insensitive
			// equals, because equalsIgnoreCase only matches strings of equal length.
			h = 31 * h + (deviceName == null ? -1 : deviceName.length());
			h = 31 * h + (deviceAddress == null ? -1 : deviceAddress.length());
			return h;
		}

		@Override
		public int describeContents()
		{
			// Returning 0 declares that the parcel holds no special objects such as file
			// descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(deviceType);
			dest.writeString(deviceName);
			dest.writeString(deviceAddress);
			dest.writeInt(deviceAddrType);
			dest.writeInt(deviceDPI);
			dest.writeInt(deviceWidth);
		}

		@Override
		public PrinterInfo clone()
		{
			PrinterInfo pinfo = null;
			try
			{
				// Because the class implements Cloneable, super.clone does not throw here. The
				// copy is shallow and shares the two String fields, while all fields are final.
				pinfo = (PrinterInfo)super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}
			return pinfo;
		}
	}


	public interface IKMPrinterCallback
	{
		public void onPrintProgress(PrinterAddress addr, Bitmap bmp, PrintProgress state, Object addiInfo);

		public void onPrinterDiscovery(PrinterAddress addr, PrinterInfo info);

		public void onProgressInfo(ProgressInfo state, Object addiInfo);

		public void onStateChange(PrinterAddress addr, PrinterState state);
	}


	boolean do_init(Context context, IKMPrinterCallback callback);

	void do_quit();

	boolean do_print(Bitmap copy, Bundle param);

	boolean do_print(IAtBitmap copy, Bundle param);

	void do_cancel();

	boolean do_refresh();

	PrinterState getPrinterState();

	PrinterInfo getPrinterInfo();

	boolean do_connect(PrinterAddress newadd);

	boolean do_connect(String newaddr);

	boolean do_connectSync(PrinterAddress newadd);

	boolean do_connectSync(String newaddr);

	boolean do_reconnect();

	boolean do_reconnectSync();

	void do_disconnect();

	boolean do_waitPrinterState(PrinterState cmpstate, long timeout);
}
