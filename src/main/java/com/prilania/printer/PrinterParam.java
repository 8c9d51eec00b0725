/*
 * Holds a printer's identity, settings and supported option lists, and passes them between Android
 * processes as a Parcelable. writeToParcel and the CREATOR handle the same nineteen values in the
 * same order, and the CREATOR rebuilds the object through the full constructor. The three
 * supported-value arrays are copied on the way in by their setters and cloned by clone, while
 * equals and hashCode compare the name, version and address strings without case and the arrays by
 * content.
 */
package com.prilania.printer;

import android.os.Parcel;
import android.os.Parcelable;

import com.prilania.common.KMArrays;
import com.prilania.common.KMInteger;

import java.util.Arrays;

public class PrinterParam implements Parcelable , Cloneable{
	
	public int deviceType;
	public String deviceName;
	public String deviceVersion;
	public String softwareVersion;
	public String deviceAddress;
	public int deviceAddrType;
	public int printerDPI;
	public int printerWidth;
	public int printDensity;
	public int printSpeed;
	public int printQuality;
	public int gapType;
	public int gapLength;
	public int motorMode;
	public int autoPowerOffMins;
	public int language;
	/**
	 * The constructor and the setSupported setters store a zero-length array rather than null, and
	 * a copy rather than the caller's array.
	 */
	public int[] supportedGapTypes;
	public int[] supportedMotorModes;
	public int[] supportedLanguages;
	
	public static final Parcelable.Creator<PrinterParam> CREATOR = new Parcelable.Creator<PrinterParam>() {
		@Override
		public PrinterParam[] newArray(int size) {
			return new PrinterParam[size];
		}
		
		@Override
		public PrinterParam createFromParcel(Parcel source) {
			// Reads must mirror writeToParcel one for one: the values carry no tags, so swapping
			// two reads would shift every later value into the wrong field.
			int deviceType = source.readInt();
			
			String deviceName = source.readString();
			String deviceVersion = source.readString();
			String softwareVersion = source.readString();
			
			String deviceAddress = source.readString();
			int deviceAddrType = source.readInt();
			
			int printerDPI = source.readInt();
			int printerWidth = source.readInt();
			int printDensity = source.readInt();
			int printSpeed = source.readInt();
			int printQuality = source.readInt();
			
			int gapType = source.readInt();
			int gapLength = source.readInt();
			int motorMode = source.readInt();
			
			int autoPowerOffMins = source.readInt();
			int language = source.readInt();
			
			// createIntArray gives null for an array written as null; the constructor then turns
			// it into a zero-length array, so a null field comes back empty.
			int[] supportedGapTypes = source.createIntArray();
			int[] supportedMotorModes = source.createIntArray();
			int[] supportedLanguages = source.createIntArray();
			
			return new PrinterParam(deviceType, deviceName, deviceVersion, softwareVersion, deviceAddress, deviceAddrType, printerDPI, printerWidth, printDensity, printSpeed, printQuality, gapType, gapLength, motorMode, autoPowerOffMins, language, supportedGapTypes, supportedMotorModes, supportedLanguages);

		}
	};
	
	public PrinterParam(int deviceType, String deviceName, String deviceVersion, String softwareVersion,
	                    String deviceAddress, int deviceAddrType, int printerDPI, int printerWidth, int printDensity, int printSpeed, int printQuality,
	                    int gapType, int gapLength, int motorMode, int autoPowerOffMins, int language, int[] supportedGapTypes, int[] supportedMotorModes, int[] supportedLanguages) {
		
		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.deviceVersion = deviceVersion;
		this.softwareVersion = softwareVersion;
		this.deviceAddress = deviceAddress;
		this.deviceAddrType = deviceAddrType;
		this.printerDPI = printerDPI;
		this.printerWidth = printerWidth;
		this.printDensity = printDensity;
		this.printSpeed = printSpeed;
		this.printQuality = printQuality;
		this.gapType = gapType;
		this.gapLength = gapLength;
		this.motorMode = motorMode;
		this.autoPowerOffMins = autoPowerOffMins;
		this.language = language;
		
		setSupportedGapTypes(supportedGapTypes);
		setSupportedMotorModes(supportedMotorModes);
		setSupportedLanguages(supportedLanguages);
	}
	
	public void setSupportedGapTypes(int[] gapTypes) {
		// Null and empty input both end as a fresh zero-length array; anything else is copied, so
		// later writes to the caller's array, e.g. setting gapTypes[0] after passing {1, 2}, do
		// not reach this object.
		if (gapTypes != null && gapTypes.length > 0) {
			this.supportedGapTypes = new int[gapTypes.length];
			System.arraycopy(gapTypes, 0, this.supportedGapTypes, 0, gapTypes.length);
		}
		else {
			this.supportedGapTypes = new int[0];
		}
	}
	
	/**
	 * Same copy rule as setSupportedGapTypes.
	 */
	public void setSupportedMotorModes(int[] motorModes) {
		if (motorModes != null && motorModes.length > 0) {
			this.supportedMotorModes = new int[motorModes.length];
			System.arraycopy(motorModes, 0, this.supportedMotorModes, 0, motorModes.length);
		}
		else {
			this.supportedMotorModes = new int[0];
		}
	}
	
	/**
	 * Same copy rule as setSupportedGapTypes.
	 */
	public void setSupportedLanguages(int[] languages) {
		if (languages != null && languages.length > 0) {
			this.supportedLanguages = new int[languages.length];
			System.arraycopy(languages, 0, this.supportedLanguages, 0, languages.length);
		}
		else {
			this.supportedLanguages = new int[0];
		}
	}
	
	public AddressType getAddressType() {
		// Nothing is cached: each call maps the stored int code to an AddressType through
		// IKMPrinter2.DeviceAddrTypeConverter.
		return IKMPrinter2.DeviceAddrTypeConverter.type(this.deviceAddrType);
	}
	
	@Override
	public String toString() {
		// Only deviceAddrType is formatted through KMInteger.toHexString; the arrays print by
		// content through Arrays.toString.
		return "PrinterParam [deviceType=" + deviceType + ", deviceName=" + deviceName + ", deviceVersion=" + deviceVersion + ", softwareVersion=" + softwareVersion + ", deviceAddress=" + deviceAddress + ", deviceAddrType=" + KMInteger.toHexString(deviceAddrType, true, KMArrays.HexSeperator.WithOx) + ", printerDPI=" + printerDPI + ", printerWidth=" + printerWidth + ", printDensity=" + printDensity
				+ ", printSpeed=" + printSpeed + ", printQuality=" + printQuality + ", gapType=" + gapType + ", gapLength=" + gapLength + ", motorMode=" + motorMode + ", autoPowerOffMins=" + autoPowerOffMins + ", language=" + language + ", supportedGapTypes=" + Arrays.toString(supportedGapTypes) + ", supportedMotorModes="
				+ Arrays.toString(supportedMotorModes) + ", supportedLanguages=" + Arrays.toString(supportedLanguages) + "]";
	}
	
	
	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		
		if(o == null)
			return false;
		
		// The unchecked cast throws ClassCastException for any object that is not a PrinterParam;
		// the catch prints it and the method falls through to false.
		try {
			PrinterParam other = (PrinterParam)o;
			if(autoPowerOffMins != other.autoPowerOffMins)
				return false;
			// The four strings compare without case and the ints exactly; a null string equals
			// only null.
			if(deviceName == null ? other.deviceName != null : !deviceName.equalsIgnoreCase(other.deviceName))
				return false;
			if(deviceType != other.deviceType)
				return false;
			if(deviceVersion == null ? other.deviceVersion != null : !deviceVersion.equalsIgnoreCase(other.deviceVersion))
				return false;
			if(deviceAddress == null ? other.deviceAddress != null : !deviceAddress.equalsIgnoreCase(other.deviceAddress))
				return false;
			if(deviceAddrType != other.deviceAddrType)
				return false;
			if(gapLength != other.gapLength)
				return false;
			if(gapType != other.gapType)
				return false;
			if(language != other.language)
				return false;
			if(motorMode != other.motorMode)
				return false;
			if(printDensity != other.printDensity)
				return false;
			if(printQuality != other.printQuality)
				return false;
			if(printSpeed != other.printSpeed)
				return false;
			if(printerDPI != other.printerDPI)
				return false;
			if(printerWidth != other.printerWidth)
				return false;
			if(softwareVersion == null ? other.softwareVersion != null : !softwareVersion.equalsIgnoreCase(other.softwareVersion))
				return false;
			// Arrays compare by length, order and content, so {1, 2} does not equal {2, 1}, and a
			// null array equals only null.
			if(Arrays.equals(supportedGapTypes, other.supportedGapTypes) == false)
				return false;
			if(Arrays.equals(supportedLanguages, other.supportedLanguages) == false)
				return false;
			if(Arrays.equals(supportedMotorModes, other.supportedMotorModes) == false)
				return false;
			
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	
	@Override
	public int hashCode() {
		// Mixes the same fields equals checks, in the same order, multiplying by 31 at each step;
		// the strings go through ignoreCaseHash so values equal without case also hash alike.
		int result = autoPowerOffMins;
		result = 31 * result + ignoreCaseHash(deviceName);
		result = 31 * result + deviceType;
		result = 31 * result + ignoreCaseHash(deviceVersion);
		result = 31 * result + ignoreCaseHash(deviceAddress);
		result = 31 * result + deviceAddrType;
		result = 31 * result + gapLength;
		result = 31 * result + gapType;
		result = 31 * result + language;
		result = 31 * result + motorMode;
		result = 31 * result + printDensity;
		result = 31 * result + printQuality;
		result = 31 * result + printSpeed;
		result = 31 * result + printerDPI;
		result = 31 * result + printerWidth;
		result = 31 * result + ignoreCaseHash(softwareVersion);
		result = 31 * result + Arrays.hashCode(supportedGapTypes);
		result = 31 * result + Arrays.hashCode(supportedLanguages);
		result = 31 * result + Arrays.hashCode(supportedMotorModes);
		return result;
	}
	
	/**
	 * Folds every char through upper then lower case, the same per-char test
	 * String.equalsIgnoreCase uses, then combines like String.hashCode: "ab" and "AB" both give 31
	 * * 97 + 98 = 3105.
	 */
	private static int ignoreCaseHash(String s) {
		if (s == null)
			return 0;
		int h = 0;
		for (int i = 0; i < s.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		return h;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format; any field added here must be read at the same position in
		// CREATOR.
		dest.writeInt(deviceType);
		
		dest.writeString(deviceName);
		dest.writeString(deviceVersion);
		dest.writeString(softwareVersion);
		
		dest.writeString(deviceAddress);
		dest.writeInt(deviceAddrType);
		
		dest.writeInt(printerDPI);
		dest.writeInt(printerWidth);
		dest.writeInt(printDensity);
		dest.writeInt(printSpeed);
		dest.writeInt(printQuality);
		
		dest.writeInt(gapType);
		dest.writeInt(gapLength);
		dest.writeInt(motorMode);
		
		dest.writeInt(autoPowerOffMins);
		dest.writeInt(language);
		
		// writeIntArray writes the length before the elements, and a null array is written so that
		// createIntArray returns null.
		dest.writeIntArray(supportedGapTypes);
		dest.writeIntArray(supportedMotorModes);
		dest.writeIntArray(supportedLanguages);
	}
	
	@Override
	public PrinterParam clone() {
		PrinterParam param = null;
		
		try {
			param = (PrinterParam) super.clone();
			// super.clone shares the arrays with the original, so each is cloned here; the strings
			// are immutable and can stay shared.
			param.supportedGapTypes = supportedGapTypes == null ? null : supportedGapTypes.clone();
			param.supportedMotorModes = supportedMotorModes == null ? null : supportedMotorModes.clone();
			param.supportedLanguages = supportedLanguages == null ? null : supportedLanguages.clone();
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return param;
	}	
}
