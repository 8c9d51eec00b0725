/*
 * Turns comma-separated hex byte values into text in a charset, e.g. "41, 42" gives "AB" in UTF-8.
 */
package com.android.labelprintsdk.utils;

import java.io.UnsupportedEncodingException;

 public class StringConvert {
    
    
    public static String byteStringToString(String byteStr, String charset)
    {
    	String str = null;
        try {
        	byteStr = byteStr.replaceAll("\n", "");
        	byteStr = byteStr.replaceAll(" ", "");
        	String[] arr=byteStr.split(",");
        	byte[] buffer = new byte[arr.length];
        	for(int i =0;i<arr.length;i++)
        	{
        		// Each token is read as hex and cast to its low eight bits; an empty or non-hex
        		// token throws NumberFormatException, which is not caught here.
        		buffer[i] = (byte)Integer.parseInt(arr[i], 16);
        	}
        	str = new String(buffer, charset);
		} catch (UnsupportedEncodingException e) {
			
		}
        // Null only when the charset name is unsupported.
        return str;
    }
	
}
