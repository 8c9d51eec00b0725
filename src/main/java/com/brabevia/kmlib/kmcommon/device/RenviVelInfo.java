/*
 * Holds a printer's type, name, address, address type, DPI and width in final fields, built either
 * by the constructor or by valueOf from the first NDEF record of an NFC intent. The raw
 * address-type integer is turned into an AddressType, alone or inside a PrinterDevice, by
 * IKMPrinterAsync.DeviceAddrTypeConverter. Instances travel in a Parcel: CREATOR reads the six
 * fields back in the order writeToParcel wrote them.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.prilania.common.KMString;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.renvivelAsync.IKMPrinterAsync;

@SuppressWarnings("deprecation")
public class RenviVelInfo implements Parcelable, Cloneable {
	
	public final int deviceType;
	public final String deviceName;
	public final String deviceAddress;
	/**
	 * Kept as the raw int so it can be parcelled; getAddressType and getPrinterDevice convert it
	 * again on every call.
	 */
	public final int deviceAddrType;
	public final int deviceDPI;
	public final int deviceWidth;
	
	public RenviVelInfo(final int deviceType, final String deviceName, final String deviceAddress, 
			final int deviceAddrType, final int deviceDPI, final int deviceWidth) {
		
		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		this.deviceAddrType = deviceAddrType;
		this.deviceDPI = deviceDPI;
		this.deviceWidth = deviceWidth;
	}
	
	public AddressType getAddressType() {
		
		return IKMPrinterAsync.DeviceAddrTypeConverter.type(this.deviceAddrType);
	}
	
	public PrinterDevice getPrinterDevice() {
		
		return new PrinterDevice(this.deviceName, this.deviceAddress, IKMPrinterAsync.DeviceAddrTypeConverter.type(this.deviceAddrType));
	}
	
	/**
	 * Returns null unless the intent carries an NDEF message whose first record's payload passes
	 * every check below; only the first message and its first record are read. Type comes from
	 * byte 10 and address type from byte 15, while DPI combines bytes 12 and 11 and width combines
	 * bytes 14 and 13, each pair passed in that order.
	 */
	public static RenviVelInfo valueOf(final Intent intent) {
		
		RenviVelInfo nfcInfo = null;
		
		if (intent != null) {
			
			final Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

			if (rawMessages != null && rawMessages.length >= 1 && rawMessages[0] != null) {
				
				final NdefMessage mNdefMessage = (NdefMessage) rawMessages[0];
				final NdefRecord[] ndefRecords = mNdefMessage.getRecords();
				final byte[] record = ndefRecords[0].getPayload();
				
				// The payload must start with byte 0xAA and end with 0xBB, and the value at index
				// 1 must equal the length minus 3, so a 49-byte payload needs 46 there; the
				// 49-byte minimum keeps every index read below, up to the end of the name field,
				// in range.
				if (record != null &&
					record.length >= 9 &&  
					record[0] == (byte) (0xAA) && 
					record[record.length - 1] == (byte) (0xBB) && 
					KMInteger.toInteger(record[1]) == (record.length - 3) && 
				    record.length >= 49 /*1 + 24 + 24(only for fixed name length) */   ) {
					
					/** 1. 解析蓝牙设备地值 */
					final String name = KMString.createStringWithTailZero(record, 24, 24);
					// Bytes 7 down to 2 become the address in reverse order, as colon-separated
					// two-digit uppercase hex; if bytes 2 to 7 convert to 1 through 6, the result
					// is 06:05:04:03:02:01.
					final String address = String.format("%02X:%02X:%02X:%02X:%02X:%02X", 
								KMInteger.toInteger(record[7]), 
								KMInteger.toInteger(record[6]),
								KMInteger.toInteger(record[5]), 
								KMInteger.toInteger(record[4]), 
								KMInteger.toInteger(record[3]), 
								KMInteger.toInteger(record[2])     );
					
					/** 2. 创建NFC包装类 */
					nfcInfo = new RenviVelInfo(
									KMInteger.toInteger(record[10]), 
									name, 
									address, 
									KMInteger.toInteger(record[15]), 
									KMInteger.combineToInteger(record[12], record[11]), 
									KMInteger.combineToInteger(record[14], record[13])	);
				}
			}
		}
		
		return nfcInfo;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		
		// The label reads PrinterNfcInfo rather than the class name.
		return "PrinterNfcInfo [deviceType=" + deviceType + ", deviceName=" + deviceName + ", deviceAddress=" + deviceAddress + ", deviceAddrType=" + deviceAddrType + ", deviceDPI=" + deviceDPI + ", deviceWidth=" + deviceWidth + "]";
	}

	@Override
	public boolean equals(Object o) {
		
		if(this == o) {
            return true;
        }
		
        if(o == null) {
            return false;
        }
        
        RenviVelInfo other;
        
        // A non-RenviVelInfo argument fails the cast, and the caught exception makes the result
        // false.
        try {
        	
        	other = (RenviVelInfo) o;
        	
            // Name and address match ignoring case, or when both are null; the four int fields
            // must be exactly equal.
            return deviceAddrType == other.deviceAddrType && 
            		(deviceName == null ? other.deviceName == null : deviceName.equalsIgnoreCase(other.deviceName)) &&
            		(deviceAddress == null ? other.deviceAddress == null : deviceAddress.equalsIgnoreCase(other.deviceAddress)) &&
            		deviceDPI == other.deviceDPI && 
            		deviceType == other.deviceType && 
            		deviceWidth == other.deviceWidth;
            
        } 
        catch (Exception e) {
			
        	e.printStackTrace();
		}
        
        return false;
    } 

	@Override
	public int hashCode() {
		
		// Folds the fields in with multiplier 31 in declaration order; name and address go through
		// PrinterParam.ignoreCaseHash because equals compares them ignoring case, and objects that
		// are equal must hash alike.
		int result = deviceType;
		result = 31 * result + PrinterParam.ignoreCaseHash(deviceName);
		result = 31 * result + PrinterParam.ignoreCaseHash(deviceAddress);
		result = 31 * result + deviceAddrType;
		result = 31 * result + deviceDPI;
		result = 31 * result + deviceWidth;
		return result;
	}
	
	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// CREATOR reads these back in exactly this order; changing one side without the other
		// shifts every later field.
		dest.writeInt(deviceType);
		dest.writeString(deviceName);
		dest.writeString(deviceAddress);
		dest.writeInt(deviceAddrType);
		dest.writeInt(deviceDPI);
		dest.writeInt(deviceWidth);
	}
	
	public static final Parcelable.Creator<RenviVelInfo> CREATOR
			= new Parcelable.Creator<RenviVelInfo>() {

		@Override
		public RenviVelInfo createFromParcel(Parcel source) {

			// Reads mirror writeToParcel: an int, two strings, then three ints.
			final int deviceType = source.readInt();
			final String deviceName = source.readString();
			final String deviceAddress = source.readString();
			final int deviceAddrType = source.readInt();
			final int deviceDPI = source.readInt();
			final int deviceWidth = source.readInt();
			
			return new RenviVelInfo(deviceType, deviceName, deviceAddress, deviceAddrType, deviceDPI, deviceWidth);
		}

		@Override
		public RenviVelInfo[] newArray(int size) {

			return new RenviVelInfo[size];
		}
	};

	@Override
	public RenviVelInfo clone() {
		
		RenviVelInfo nfcInfo = null;
		
		try {
			
			// Object.clone copies the six final fields, so the copy shares the same name and
			// address String objects.
			nfcInfo = (RenviVelInfo) super.clone();
			
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return nfcInfo;
	}
}
