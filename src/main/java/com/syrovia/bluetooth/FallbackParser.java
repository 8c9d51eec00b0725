package com.syrovia.bluetooth;

import android.text.TextUtils;

import com.prilania.bluetooth.BluetoothUtils;
import com.prilania.bluetooth.BluetoothUtils.PrinterCapability;
import com.syrovia.bluetooth.BluetoothUtils2.ParseResult;
import com.syrovia.bluetooth.BluetoothUtils2.ParsedType;

/**
 * Reads a printer name that the serial-number rules of BluetoothUtils2 could not read, by the
 * older rules of com.prilania.bluetooth.BluetoothUtils.getPrinterType: a name whose number can't
 * be checked is a single-mode (SPP) printer, a plain number that fails its check digit is none.
 */
final class FallbackParser {

    static ParsedType parse(String name, ParseResult ret) {
        PrinterCapability cap = new PrinterCapability();
        ParsedType type;
        // getPrinterType checks a number only after a '-', so a plain number is handed over as one.
        switch (BluetoothUtils.getPrinterType(TextUtils.isDigitsOnly(name) ? "X-" + name : name, cap)) {
            case LSPP:
                type = ParsedType.LSPP;
                break;
            case SPP:
                type = ParsedType.SPP;
                break;
            case BLE:
                type = ParsedType.BLE;
                break;
            case Dual:
                type = ParsedType.Dual;
                break;
            default:
                return ParsedType.None;
        }
        if (ret != null) {
            ret.type = type;
            ret.prefix = "";
            ret.speed = cap.DPI;
            ret.flags = cap.WiFi ? ret.flags | 0x1000 : ret.flags & ~0x1000;
        }
        return type;
    }
}
