/*
 * Identifies a printer by MAC address, connection type and optional shown name, and carries it
 * across Android processes as a Parcelable. The printer type is worked out from the shown name in
 * the constructor, so writeToParcel stores it but reading skips it and derives it again. Equality
 * and hashing use only the address type and the MAC address, compared without case.
 */
package com.prilania.printer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public class PrinterAddress implements Parcelable, Cloneable{
	
	public final String shownName;
	public final String macAddress;
	public final AddressType addressType;
	public final int printerType;
	
	public static final int T10 = 1;
	public static final int T20 = 2;
	public static final int T30 = 3;
	
	public static final Parcelable.Creator<PrinterAddress> CREATOR = new Parcelable.Creator<PrinterAddress>() {
		
		@Override
		public PrinterAddress[] newArray(int size) {
			return new PrinterAddress[size];
		}
		
		@Override
		public PrinterAddress createFromParcel(Parcel source) {
			String macAddr = source.readString();
			// Reads must follow writeToParcel's order: address, type name, shown name, then the
			// int. valueOf throws IllegalArgumentException if the name matches no AddressType
			// constant.
			AddressType btType = AddressType.valueOf(source.readString());
			String shownName = source.readString();
			// printer type is derived from the shown name again
			source.readInt();
			
			return new PrinterAddress(shownName, macAddr, btType);
		}
	};

	public PrinterAddress(String macAddress) {
		this(macAddress, AddressType.SPP);//默认是SPP
	}

	public PrinterAddress(String macAddress, AddressType btType) {
		this(null, macAddress, btType);
	}
	
	public PrinterAddress(String shownName, String macAddress, AddressType btType) {
		this.shownName = shownName;
		this.macAddress = macAddress;
		this.addressType = btType;
		
		int ptype = 0;//unknow
		
		// A name starting with "T10" gives T10, any other non-null name (even an empty one) gives
		// T20, and a null name leaves 0; T30 is never picked here.
		if (shownName != null) {
			if (shownName.startsWith("T10"))
				ptype = T10;
			else
				ptype = T20;
		}

		this.printerType = ptype;
	}
	
	public boolean isValid() {
		return (this.macAddress != null && !this.macAddress.isEmpty());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.macAddress);
		dest.writeString(this.addressType.name());
		dest.writeString(this.shownName);
		dest.writeInt(this.printerType);
	}
	
	@Override
	public PrinterAddress clone() {
		PrinterAddress pa = null;

		try {
			// super.clone copies the fields as they stand; every field is final and holds a
			// String, an enum or an int.
			pa = (PrinterAddress) super.clone();
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return pa;
	}
	
	@Override
	public String toString() {
		return "PrinterAddress [shownName=" + shownName + ", macAddress=" + macAddress + ", addressType=" + addressType + "]";
	}

	/**
	 * Overload that matches a bare MAC string without case; null or empty input gives false.
	 */
	public boolean equals(String macAddress) {
		if (TextUtils.isEmpty(macAddress))
			return false;
		
		return macAddress.equalsIgnoreCase(this.macAddress);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		
		if (o instanceof PrinterAddress) {
			try {
				PrinterAddress other = (PrinterAddress) o;
				if (addressType != other.addressType)
					return false;
				return macAddress == null ? other.macAddress == null : macAddress.equalsIgnoreCase(other.macAddress);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (o instanceof String) {
			return macAddress == null ? o == null : macAddress.equalsIgnoreCase((String) o);
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		int result = addressType == null ? 0 : addressType.hashCode();
		// Upper-casing with Locale.ROOT gives addresses that differ only in case the same hash,
		// matching the case-insensitive equals.
		result = 31 * result + (macAddress == null ? 0 : macAddress.toUpperCase(Locale.ROOT).hashCode());
		return result;
	}
}
