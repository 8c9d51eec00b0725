/*
 * Checked exception that only carries a detail message.
 */
package com.android.labelprintsdk.utils;

public class NoFindPrintTypeException extends Exception {
    
    public NoFindPrintTypeException(String detailMessage){
        super(detailMessage);
    }
}
