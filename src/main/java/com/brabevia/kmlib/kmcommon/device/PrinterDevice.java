/*
 * Value object describing one printer: name, address, model, address type and, for WiFi, a port.
 * Constructors that leave the model open derive it from the name and address through
 * SupportedPrinters; the WiFi constructor and the fully specified one keep the model they are
 * given. Identity is the address, compared without regard to case.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;

/**
 * 打印机设备：名称、地址、型号、地址类型、端口 (WiFi)
 */
public class PrinterDevice {
    /**
     * Defaults to empty rather than null, and setprinter keeps it that way.
     */
    private String name = "";
    private String addr = "";
    /**
     * NOPRINTER until a constructor, checkType or setType sets a model.
     */
    private PrinterType type = PrinterType.NOPRINTER;
    private AddressType addressType = AddressType.SPP;
    /**
     * Set only by the WiFi constructor or copied by assign.
     */
    private int port;

    public PrinterDevice() {
    }

    public PrinterDevice(PrinterType type) {
        this.type = type;
    }

    /** 名称或地址 (蓝牙地址格式的作为地址) */
    public PrinterDevice(String nameOrAddr) {
        // A string in Bluetooth address form (six colon-separated pairs of uppercase hex digits)
        // is taken as the address; anything else becomes the name, with null stored as an empty
        // name.
        if (nameOrAddr != null && BluetoothAdapter.checkBluetoothAddress(nameOrAddr))
            addr = nameOrAddr;
        else
            name = nameOrAddr == null ? "" : nameOrAddr;
        checkType();
    }

    public PrinterDevice(String name, String addr) {
        setprinter(name, addr);
        checkType();
    }

    public PrinterDevice(String addr, AddressType addressType) {
        this(null, addr, addressType);
    }

    /** WiFi 打印机：IP地址和端口 */
    public PrinterDevice(String addr, int port) {
        // checkType is not run here, so the model stays NOPRINTER.
        this.addr = addr;
        this.port = port;
        this.addressType = AddressType.WiFi;
    }

    public PrinterDevice(String name, String addr, AddressType addressType) {
        setprinter(name, addr);
        this.addressType = addressType;
        checkType();
    }

    public PrinterDevice(String name, String addr, PrinterType type, AddressType addressType) {
        // The given model is kept, because checkType is not run.
        setprinter(name, addr);
        this.type = type;
        this.addressType = addressType;
    }

    public void setprinter(String name, String addr) {
        this.name = name == null ? "" : name;
        this.addr = addr == null ? "" : addr;
    }

    /** 按名称确定型号 */
    public void checkType() {
        // Overwrites any model that was set before.
        type = SupportedPrinters.getPrinterType(name, addr);
    }

    public void assign(PrinterDevice dev) {
        // Copies every field, so this device takes on the other's identity; dev must not be null.
        name = dev.name;
        addr = dev.addr;
        type = dev.type;
        addressType = dev.addressType;
        port = dev.port;
    }

    public String getName() {
        return name;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        // Unlike setprinter, this stores null as given.
        this.addr = addr;
    }

    public PrinterType getType() {
        return type;
    }

    public void setType(PrinterType type) {
        this.type = type;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public int getPort() {
        return port;
    }

    /** 有地址的设备才可连接 */
    public boolean isValid() {
        return !TextUtils.isEmpty(addr);
    }

    /** 按地址比较，不区分大小写 */
    public boolean equals(String address) {
        // A null or empty address never matches, even when this device's own address is empty.
        return !TextUtils.isEmpty(address) && address.equalsIgnoreCase(addr);
    }

    public boolean equals(PrinterDevice dev) {
        // This overloads rather than overrides Object.equals, so hash-based collections still
        // compare devices by object identity.
        return dev != null && equals(dev.addr);
    }

    @Override
    public String toString() {
        return name + "[" + addr + "] " + type;
    }
}
