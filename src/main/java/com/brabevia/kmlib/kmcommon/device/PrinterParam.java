/*
 * Holds one printer's identity, address and print settings, plus the gap types, motor modes and
 * languages it supports, and carries them between Android components as a Parcelable. The
 * constructor and the three setSupported methods never keep the caller's array: they copy it, and
 * they replace null or empty input with a zero-length array. writeToParcel and
 * CREATOR.createFromParcel must use the same field order, because the parcel holds no field names.
 * equals and hashCode compare strings without regard to case and arrays by content, so a new field
 * has to be added to both.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.brabevia.kmlib.kmcommon.common.KMArrays;
import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.renvivelAsync.IKMPrinterAsync;

import java.util.Arrays;

public class PrinterParam implements Parcelable , Cloneable
{
    // 打印机类型
    public int deviceType;
    // 打印机名称
    public String deviceName;
    // 硬件版本
    public String deviceVersion;
    //软件版本
    public String softwareVersion;
    // 打印机地址
    public String deviceAddress;
    // 地址类型
    public int deviceAddrType;
    /** 打印机 DPI */
    public int printerDPI;
    /** 打印宽度 */
    public int printerWidth;
    /** 打印浓度 */
    public int printDensity;
    /** 打印速度 */
    public int printSpeed;
    // 打印质量
    public int printQuality;
    // 纸间隙类型
    public int gapType;
    // 纸间隙长度
    public int gapLength;
    /** 打印机电机模式 */
    public int motorMode;
    //自动关机时间
    public int autoPowerOffMins;
    // 打印机语言
    public int language;
    // 支持的纸间隙类型
    public int[] supportedGapTypes;
    //支持的打印电机模式
    public int[] supportedMotorModes;
    //支持的打印机语言
    public int[] supportedLanguages;

    /**
     * Scalar and string arguments are stored as given. Each array argument goes through its
     * setter, so the caller keeps its own array and null becomes an empty array. createFromParcel
     * rebuilds instances through this constructor.
     */
    public PrinterParam(int deviceType, String deviceName, String deviceVersion,String softwareVersion,
                        String deviceAddress, int deviceAddrType,
                        int printerDPI, int printerWidth,
                        int printDensity, int printSpeed,int printQuality,
                        int gapType, int gapLength,
                        int motorMode, int autoPowerOffMins,int language,
                        int[] supportedGapTypes,
                        int[] supportedMotorModes,
                        int[] supportedLanguages)
    {
        super();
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
        // 设置支持的几项配置
        this.setSupportedGapTypes(supportedGapTypes);
        this.setSupportedMotorModes(supportedMotorModes);
        this.setSupportedLanguages(supportedLanguages);
    }

    /**
     * 浅copy
     */
    @Override
    public PrinterParam clone(){
        // Object.clone copies field references, so the three supported arrays are shared by the
        // original and the copy, and changing an element in one shows in the other. Calling a
        // setSupported method on either object gives it a fresh array and ends the sharing. The
        // catch is reached only if the class stopped implementing Cloneable, and then null is
        // returned.
        PrinterParam dt = null;
        try {
            dt = (PrinterParam)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return dt;
    }

    /**
     * 设置支持的纸间隙类型
     */
    public void setSupportedGapTypes(final int[] gapTypes) {
        // A non-empty array is copied into a new array of the same length. Null and zero-length
        // input both leave a new empty array, so Arrays.toString and writeIntArray always get a
        // non-null value from this path. Example: passing {1, 2} stores a separate {1, 2}, so
        // later writes to the caller's array do not change this object.
        if (gapTypes != null && gapTypes.length > 0) {
            this.supportedGapTypes = new int[gapTypes.length];
            System.arraycopy(gapTypes, 0, this.supportedGapTypes, 0, gapTypes.length);
        } else {
            this.supportedGapTypes = new int[0];
        }
    }

    /**
     * 设置支持的打印机电机模式参数
     */
    public void setSupportedMotorModes(final int[] motorModes) {
        // Follows the gap-type rule: copy when non-empty, otherwise use an empty array.
        if (motorModes != null && motorModes.length > 0) {
            this.supportedMotorModes = new int[motorModes.length];
            System.arraycopy(motorModes, 0, this.supportedMotorModes, 0, motorModes.length);
        } else {
            this.supportedMotorModes = new int[0];
        }
    }

    /**
     * Applies the same copy-or-empty rule to the supported languages.
     */
    public void setSupportedLanguages(final int[] languages) {
        if (languages != null && languages.length > 0) {
            this.supportedLanguages = new int[languages.length];
            System.arraycopy(languages, 0, this.supportedLanguages, 0, languages.length);
        } else {
            this.supportedLanguages = new int[0];
        }
    }

    public AddressType getAddressType() {
        // Converts the raw deviceAddrType code through IKMPrinterAsync.DeviceAddrTypeConverter on
        // every call; no result is cached here.
        return IKMPrinterAsync.DeviceAddrTypeConverter.type(this.deviceAddrType);
    }

    @Override
    public String toString() {
        // deviceAddrType goes through KMInteger.toHexString instead of being printed in decimal.
        // The arrays go through Arrays.toString, which prints "null" for a null array and "[]" for
        // an empty one.
        return "PrinterParam [deviceType=" + deviceType + ", deviceName="
                + deviceName + ", deviceVersion=" + deviceVersion + ", softwareVersion=" + softwareVersion +
                ", deviceAddress="
                + deviceAddress + ", deviceAddrType="
                + KMInteger.toHexString(deviceAddrType, true, KMArrays.HexSeperator.WithOx)
                + ", printerDPI=" + printerDPI + ", printerWidth=" + printerWidth + ", printDensity=" + printDensity
                + ", printSpeed=" + printSpeed + ", printQuality=" + printQuality
                + ", gapType=" + gapType + ", gapLength=" + gapLength
                + ", motorMode=" + motorMode + ", autoPowerOffMins=" + autoPowerOffMins
                + ", language=" + language
                + ", supportedGapTypes=" + Arrays.toString(supportedGapTypes)
                + ", supportedMotorModes=" + Arrays.toString(supportedMotorModes)
                + ", supportedLanguages=" + Arrays.toString(supportedLanguages)
                + "]";
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        try
        {
            // An argument of another class makes this cast throw ClassCastException. The catch
            // below logs it and returns false, so equals does not throw for a foreign type.
            PrinterParam p = (PrinterParam) obj;
            // Two strings match when both are null or when equalsIgnoreCase accepts them, so "T10"
            // and "t10" count as the same name. Ints must match exactly, and the arrays must match
            // in length, order and content.
            boolean result =
                this.autoPowerOffMins == p.autoPowerOffMins
                && (this.deviceName == null ? p.deviceName == null : this.deviceName.equalsIgnoreCase(p.deviceName))
                && this.deviceType == p.deviceType
                && (this.deviceVersion == null ? p.deviceVersion == null : this.deviceVersion.equalsIgnoreCase(p.deviceVersion))
                && (this.deviceAddress == null ? p.deviceAddress == null : this.deviceAddress.equalsIgnoreCase(p.deviceAddress))
                && this.deviceAddrType == p.deviceAddrType
                && this.gapLength == p.gapLength
                && this.gapType == p.gapType
                && this.language == p.language
                && this.motorMode == p.motorMode
                && this.printDensity == p.printDensity
                && this.printQuality == p.printQuality
                && this.printSpeed == p.printSpeed
                && this.printerDPI == p.printerDPI
                && this.printerWidth == p.printerWidth
                && (this.softwareVersion == null ? p.softwareVersion == null : this.softwareVersion.equalsIgnoreCase(p.softwareVersion))
                && Arrays.equals(this.supportedGapTypes, p.supportedGapTypes)
                && Arrays.equals(this.supportedLanguages, p.supportedLanguages)
                && Arrays.equals(this.supportedMotorModes, p.supportedMotorModes);
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Consistent with equals(): strings are hashed ignoring case and arrays by their contents.
     */
    @Override
    public int hashCode()
    {
        // Folds the fields in the same order equals checks them, multiplying the running value by
        // 31 before each addition. Int overflow simply wraps.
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
        // Arrays.hashCode gives 0 for null and hashes by content, in line with Arrays.equals
        // above.
        result = 31 * result + Arrays.hashCode(supportedGapTypes);
        result = 31 * result + Arrays.hashCode(supportedLanguages);
        result = 31 * result + Arrays.hashCode(supportedMotorModes);
        return result;
    }

    /**
     * Works like String.hashCode but on case-folded chars, so strings that equalsIgnoreCase
     * accepts get the same value. Example: "Ab" gives 31*97+98 = 3105, and "aB" also gives 3105. A
     * null string gives 0.
     */
    static int ignoreCaseHash(String s)
    {
        if (s == null) return 0;
        int h = 0;
        for (int i = 0; i < s.length(); i++)
        {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order is the wire format: deviceType, four strings, deviceAddrType, five
        // print settings, five paper and device settings, then three arrays. Reordering or
        // inserting a write without the same change in createFromParcel shifts every later value.
        dest.writeInt(this.deviceType);
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceVersion);
        dest.writeString(this.softwareVersion);
        dest.writeString(this.deviceAddress);
        dest.writeInt(this.deviceAddrType);

        dest.writeInt(this.printerDPI);
        dest.writeInt(this.printerWidth);
        dest.writeInt(this.printDensity);
        dest.writeInt(this.printSpeed);
        dest.writeInt(this.printQuality);

        dest.writeInt(this.gapType);
        dest.writeInt(this.gapLength);
        dest.writeInt(this.motorMode);
        dest.writeInt(this.autoPowerOffMins);
        dest.writeInt(this.language);

        // writeIntArray stores each array's length before its elements, so createIntArray can
        // rebuild the three arrays one after another.
        dest.writeIntArray(this.supportedGapTypes);
        dest.writeIntArray(this.supportedMotorModes);
        dest.writeIntArray(this.supportedLanguages);
    }

    /**
     * Android finds this Parcelable factory through the public static field name CREATOR.
     */
    public static final Creator<PrinterParam> CREATOR = new Creator<PrinterParam>()
    {
        @Override
        public PrinterParam createFromParcel(Parcel source)
        {
            int deviceType = source.readInt();
            String deviceName = source.readString();
            String deviceVersion = source.readString();
            String softwareVersion = source.readString();
            String deviceAddress = source.readString();
            int deviceAddrType = source.readInt();

            int printerDPI = source.readInt();                /**< 打印机 DPI */
            int printerWidth = source.readInt();            /**< 打印宽度 */
            int printDensity = source.readInt();                /**< 打印浓度 */
            int printSpeed = source.readInt();
            int printQuality = source.readInt();

            int gapType = source.readInt();
            int gapLength = source.readInt();
            int motorMode = source.readInt();                /**< 打印机电机模式 */
            int autoPowerOffMins = source.readInt();        //自动关机时间
            int language = source.readInt();

            // Each createIntArray returns a new array, or null if a null array was written. The
            // constructor then copies it again and turns null into an empty array.
            int[] supportedGapTypes = source.createIntArray();
            int[] supportedMotorModes = source.createIntArray();
            int[] supportedLanguages = source.createIntArray();

            return new PrinterParam(deviceType, deviceName, deviceVersion,
                                    softwareVersion, deviceAddress, deviceAddrType,
                                    printerDPI, printerWidth, printDensity, printSpeed, printQuality,
                                    gapType, gapLength, motorMode, autoPowerOffMins, language,
                                    supportedGapTypes,
                                    supportedMotorModes,
                                    supportedLanguages);
        }

        @Override
        public PrinterParam[] newArray(int size)
        {
            // Parcel uses this to allocate arrays of this type; every slot starts as null.
            return new PrinterParam[size];
        }
    };
}
