package com.syrovia.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list of printer addresses that can sort itself.
 */
public class PrinterAddressList<T> extends ArrayList<T> {
    public void sortWith(Comparator<? super T> comparator) {
        Collections.sort(this, comparator);
    }
}
