/*
 * Carries a printer's reported identity strings and numeric settings, plus three supported-value
 * lists (gap types, motor modes, languages), each kept as a count and an array. The constructor
 * enforces that each count is never negative and that its array is null when the count is 0, and
 * otherwise a copy of exactly count elements. equals, hashCode and toString all cover every field.
 * writeToParcel flattens the same fields in constructor order so an Android Parcel can carry the
 * object across process boundaries.
 */
package com.renvivel.bluetoothprinter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class IBluetoothPrinterSynchronous$PrinterParam implements Parcelable, Cloneable
{
	// Public member variables
	/** 打印机硬件版本号*/
	public final String deviceVersion;
	/** 打印机系统版本号*/
	public final String softwareVersion;
	/** 蓝牙打印机的类型名称*/
	public final String deviceName;
	
	/** 打印机类型*/
	public final int deviceType;
	/** 打印机DPI*/
	public final int printerDPI;
	/** 打印机打印宽度*/
	public final int printerWidth;
	/** 打印浓度*/
	public final int printDensity;
	/** 打印速度*/
	public final int printSpeed;
	/** 打印质量*/
	public final int printQuality;
	/** 打印机走位*/
	public final int gapType;
	/** 对应走位的长度*/
	public final int gapLength;
	/** 电机模式*/
	public final int motorMode;
	/** 自动关机，分钟数*/
	public final int autoPowerOffMins;
	/** 打印机指令集*/
	public final int language;
	
	/**
	 * Number of valid entries in supportedGapTypes. The array is null exactly when this is 0, and
	 * the motor-mode and language pairs below follow the same rule.
	 */
	public final int supportedGapTypeCount;
	public final int[] supportedGapTypes;
	public final int supportedMotorModeCount;
	public final int[] supportedMotorModes;
	public final int supportedLanguageCount;
	public final int[] supportedLanguages;

	/**
	 * Each supported array argument must hold at least its count of elements, or System.arraycopy
	 * throws IndexOutOfBoundsException. Elements past the count are dropped.
	 */
	protected IBluetoothPrinterSynchronous$PrinterParam(int deviceType,
			String deviceName,
			String deviceVersion,
			String softwareVersion,
			int printerDPI,
			int printerWidth,
			int printDensity,
			int printSpeed,
			int printQuality,
			int gapType,
			int gapLength,
			int motorMode,
			int autoPowerOffMins,
			int language,
			int supportedGapTypeCount,
			int[] supportedGapTypes,
			int supportedMotorModeCount,
			int[] supportedMotorModes,
			int supportedLanguageCount,
			int[] supportedLanguages)
	{
		this.deviceType = deviceType;
		this.deviceName = deviceName;
		this.deviceVersion = deviceVersion;
		this.softwareVersion = softwareVersion;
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

		// A negative count becomes 0 and leaves the array field null; e.g. count -1 with any array
		// gives count 0 and supportedGapTypes null.
		if (supportedGapTypeCount < 0)
			supportedGapTypeCount = 0;
		this.supportedGapTypeCount = supportedGapTypeCount;
		if (this.supportedGapTypeCount > 0)
		{
			this.supportedGapTypes = new int[this.supportedGapTypeCount];
			// Copying means later changes to the caller's array do not reach this object; e.g.
			// count 2 with {1,3,5} stores {1,3}.
			System.arraycopy(supportedGapTypes, 0, this.supportedGapTypes, 0, this.supportedGapTypeCount);
		}
		else
			this.supportedGapTypes = null;
		
		if (supportedMotorModeCount < 0)
			supportedMotorModeCount = 0;
		this.supportedMotorModeCount = supportedMotorModeCount;
		if (this.supportedMotorModeCount > 0)
		{
			this.supportedMotorModes = new int[this.supportedMotorModeCount];
			System.arraycopy(supportedMotorModes, 0, this.supportedMotorModes, 0, this.supportedMotorModeCount);
		}
		else
			this.supportedMotorModes = null;
		
		if (supportedLanguageCount < 0)
			supportedLanguageCount = 0;
		this.supportedLanguageCount = supportedLanguageCount;
		if (this.supportedLanguageCount > 0)
		{
			this.supportedLanguages = new int[this.supportedLanguageCount];
			System.arraycopy(supportedLanguages, 0, this.supportedLanguages, 0, this.supportedLanguageCount);
		}
		else
			this.supportedLanguages = null;
	}
	@Override
	public IBluetoothPrinterSynchronous$PrinterParam clone()
	{
		IBluetoothPrinterSynchronous$PrinterParam copy = null;
		
		try
		{
			// Shallow copy: the three supported arrays are shared with the original, not
			// duplicated.
			copy = (IBluetoothPrinterSynchronous$PrinterParam)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			
			e.printStackTrace();
		}
		return copy;
	}
    @Override
    public int describeContents() {
        return 0;
    }
	@Override
	public final boolean equals(Object o)
	{
		if (o == this)
    		return true;
		else if (o == null)
			return false;
		
		boolean result = false;
		try
		{
			// An argument of another class fails this cast; the catch logs the exception and false
			// is returned.
			IBluetoothPrinterSynchronous$PrinterParam other = (IBluetoothPrinterSynchronous$PrinterParam)o;
			// Fields are compared in turn and the method returns at the first mismatch, so later
			// checks run only while every earlier one matched.
			result = this.autoPowerOffMins == other.autoPowerOffMins ? true : false;
			if (!result)
				return result;
			
			// Null-safe string comparison: two nulls match, while a null and a non-null do not.
			result = null == this.deviceName ? (null == other.deviceName ? true : false) : this.deviceName.equals(other.deviceName);
			if (!result)
				return result;
			
			result = this.deviceType == other.deviceType ? true : false;
			if (!result)
				return result;

			result = null == this.deviceVersion ? (null == other.deviceVersion ? true : false) : this.deviceVersion.equals(other.deviceVersion);
			if (!result)
				return result;
		
			result = this.gapLength == other.gapLength ? true : false;
			if (!result)
				return result;
			
			result = this.gapType == other.gapType ? true : false;
			if (!result)
				return result;
			
			result = this.language == other.language ? true : false;
			if (!result)
				return result;
			
			result = this.motorMode == other.motorMode ? true : false;
			if (!result)
				return result;
	
			result = this.printDensity == other.printDensity ? true : false;
			if (!result)
				return result;
	
			result = this.printQuality == other.printQuality ? true : false;
			if (!result)
				return result;
	
			result = this.printSpeed == other.printSpeed ? true : false;
			if (!result)
				return result;
	
			result = this.printerDPI == other.printerDPI ? true : false;
			if (!result)
				return result;
	
			result = this.printerWidth == other.printerWidth ? true : false;
			if (!result)
				return result;
				
			result = null == this.softwareVersion ? (null == other.softwareVersion ? true : false) : this.softwareVersion.equals(other.softwareVersion);
			if (!result)
				return result;
			
			result = this.supportedGapTypeCount == other.supportedGapTypeCount ? true : false;
			if (!result)
				return result;
			// Arrays.equals treats two null arrays as equal and compares non-null ones element by
			// element, so an empty list (null array) matches only another empty list.
			result = Arrays.equals(this.supportedGapTypes, other.supportedGapTypes);
			if (!result)
				return result;

			result = this.supportedLanguageCount == other.supportedLanguageCount ? true : false;
			if (!result)
				return result;
			result = Arrays.equals(this.supportedLanguages, other.supportedLanguages);
			if (!result)
				return result;
			
			result = this.supportedMotorModeCount == other.supportedMotorModeCount ? true : false;
			if (!result)
				return result;
			result = Arrays.equals(this.supportedMotorModes, other.supportedMotorModes);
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
		// Folds in the same fields equals compares, multiplying by 31 before adding each one, so
		// objects that are equal get equal hashes. A null string adds 0, and Arrays.hashCode
		// returns 0 for a null array.
		int h = autoPowerOffMins;
		h = 31 * h + (deviceName == null ? 0 : deviceName.hashCode());
		h = 31 * h + deviceType;
		h = 31 * h + (deviceVersion == null ? 0 : deviceVersion.hashCode());
		h = 31 * h + gapLength;
		h = 31 * h + gapType;
		h = 31 * h + language;
		h = 31 * h + motorMode;
		h = 31 * h + printDensity;
		h = 31 * h + printQuality;
		h = 31 * h + printSpeed;
		h = 31 * h + printerDPI;
		h = 31 * h + printerWidth;
		h = 31 * h + (softwareVersion == null ? 0 : softwareVersion.hashCode());
		h = 31 * h + supportedGapTypeCount;
		h = 31 * h + Arrays.hashCode(supportedGapTypes);
		h = 31 * h + supportedLanguageCount;
		h = 31 * h + Arrays.hashCode(supportedLanguages);
		h = 31 * h + supportedMotorModeCount;
		h = 31 * h + Arrays.hashCode(supportedMotorModes);
		return h;
	}
	@Override
	public final String toString()
	{
		// An empty supported list prints as null, because its array is null whenever its count is
		// 0.
		return "PrinterParam [deviceType=" + deviceType +
				", deviceName=" + deviceName +
				", deviceVersion=" + deviceVersion +
				", softwareVersion=" + softwareVersion +
				", printerDPI=" + printerDPI + 
				", printerWidth=" + printerWidth +
				", printDensity=" + printDensity +
				", printSpeed=" + printSpeed +
				", printQuality=" + printQuality +
				", gapType=" + gapType +
				", gapLength=" + gapLength +
				", motorMode=" + motorMode +
				", autoPowerOffMins=" + autoPowerOffMins +
				", language=" + language +
				", supportedGapTypeCount=" + supportedGapTypeCount +
				", supportedGapTypes=" + Arrays.toString(supportedGapTypes) +
				", supportedMotorModeCount=" + supportedMotorModeCount +
				", supportedMotorModes=" + Arrays.toString(supportedMotorModes) +
				", supportedLanguageCount=" + supportedLanguageCount +
				", supportedLanguages=" + Arrays.toString(supportedLanguages) +
				"]";
	}
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Fields are written in the constructor's parameter order, starting with deviceType, and a
		// reader must take them in exactly this order.
		out.writeInt(this.deviceType);
		out.writeString(this.deviceName);
		out.writeString(this.deviceVersion);
		out.writeString(this.softwareVersion);
		out.writeInt(this.printerDPI);
		out.writeInt(this.printerWidth);
		out.writeInt(this.printDensity);
		out.writeInt(this.printSpeed);
		out.writeInt(this.printQuality);
		out.writeInt(this.gapType);
		out.writeInt(this.gapLength);
		out.writeInt(this.motorMode);
		out.writeInt(this.autoPowerOffMins);
		out.writeInt(this.language);
		
		// Each count comes before its array, and the array is written only when the count is
		// positive, so a reader must check the count before reading. Parcel.writeIntArray itself
		// writes the length ahead of the elements.
		out.writeInt(this.supportedGapTypeCount);
		if (this.supportedGapTypeCount > 0)
			out.writeIntArray(this.supportedGapTypes);
		out.writeInt(this.supportedMotorModeCount);
		if (this.supportedMotorModeCount > 0)
			out.writeIntArray(this.supportedMotorModes);
		out.writeInt(this.supportedLanguageCount);
		if (this.supportedLanguageCount > 0)
			out.writeIntArray(this.supportedLanguages);
	}
	
	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new PrinterParamCreator();
}
