/*
 * Holds a Bluetooth printer's MAC address string and Bluetooth type as an immutable value that can
 * be compared, hashed, cloned and passed through an Android Parcel. equals and hashCode both use
 * exactly these two fields, so equal addresses always hash alike.
 */
package com.renvivel.bluetoothprinter;

import android.os.Parcel;
import android.os.Parcelable;

public class IBluetoothPrinterSynchronous$PrinterAddress implements Parcelable, Cloneable
{
	// Public member variables

	/** MAC地址 */
	public final String macAddress;
	/** 蓝牙类型 */
	public final IBluetoothPrinterSynchronous$BluetoothType bluetoothType;
	
	public IBluetoothPrinterSynchronous$PrinterAddress(String macAddress, IBluetoothPrinterSynchronous$BluetoothType bluetoothType)
	{
		this.macAddress = macAddress;
		this.bluetoothType = bluetoothType;
	}
	
	@Override
	public IBluetoothPrinterSynchronous$PrinterAddress clone()
	{
		IBluetoothPrinterSynchronous$PrinterAddress copy = null;
		
		try
		{
			// Object.clone makes a shallow copy; both fields are final references, so the copy
			// shares the same String and type object.
			copy = (IBluetoothPrinterSynchronous$PrinterAddress)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			
			e.printStackTrace();
		}
		return copy;
	}
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public final boolean equals(Object o)
	{
		if (this == o)
			return true;
		else if (o == null)
			return false;
		
		boolean result = false;
		try
		{
			IBluetoothPrinterSynchronous$PrinterAddress other = (IBluetoothPrinterSynchronous$PrinterAddress)o;
			// The type is compared by reference. An argument of another class fails the cast
			// above, and the catch logs it and returns false.
			if (other.bluetoothType != bluetoothType)
				return false;
			
			if (null == macAddress)
			{
				if (null == other.macAddress)
					result = true;
				else
					result = false;
			}
			else
				result = macAddress.equals(other.macAddress);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
			
		return result;
	}
	@Override
	public final int hashCode()
	{
		int result = (null == macAddress) ? 0 : macAddress.hashCode();
		// Combines the fields equals checks, adding 0 for a null field.
		return 31 * result + ((null == bluetoothType) ? 0 : bluetoothType.hashCode());
	}
	@Override
	public final String toString()
	{
		return "BTAddress [macAddress=" + macAddress + ", bluetoothType=" + bluetoothType + "]";
	}
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.macAddress);
		// The type goes out as its name() string after the MAC, so a reader must take two strings
		// in this order.
		out.writeString(this.bluetoothType.name());
	}
	
	public static final Parcelable.Creator CREATOR = new PrinterAddressCreator();
}
