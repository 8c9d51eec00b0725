/*
 * Checked exception that only carries a detail message.
 */
package com.android.labelprintsdk.utils;

public class NoFindFileException extends Exception {
    
    public NoFindFileException(String detailMessage){
        super(detailMessage);
    }
}
