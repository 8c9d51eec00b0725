package com.syrovia.bluetooth;

import com.prilania.printer.PrinterAddress;

import java.util.Comparator;

/**
 * Orders printers by shown name, ignoring case, then by MAC address; null names come last.
 */
public class AddressComparator implements Comparator<PrinterAddress> {
    @Override
    public int compare(PrinterAddress a, PrinterAddress b) {
        int ret = compareText(a.shownName, b.shownName);
        return ret != 0 ? ret : compareText(a.macAddress, b.macAddress);
    }

    private static int compareText(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return a.compareToIgnoreCase(b);
    }
}
