/*
 * Reads files bundled in the app's assets: one key from a properties-format file, or the whole
 * text in a given charset. Both methods catch every exception, return the caller's default and
 * close the stream in finally.
 */
package com.android.labelprintsdk.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class AssetsReader {
	public static String getConfig(Context context, String fileName,String key, String defValue) {
		InputStream is = null;
	    try {
	    	AssetManager am = context.getAssets();
            is = am.open(fileName);
            Properties p = new Properties();
            p.load(is);
            String result = p.getProperty(key);
            // An absent key gives null and so defValue; a key with an empty value returns the
            // empty string.
            if (result == null) return defValue;
            else return result;
        }
        catch (Exception ex) {
            return defValue;
        }
        finally
        {
        	try{ if(is != null) is.close(); }catch(Exception ex2){}	
        }
	}

	public static String getTextFromFile(Context context, String fileName,String toEncode, String defValue){
		String result = defValue;
        InputStream is = null;
        
	    try {
	    	AssetManager am = context.getAssets();
            is = am.open(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(is,toEncode));
            StringBuilder sb = new StringBuilder() ;    
	        String line;    
	        // readLine drops line ends and nothing adds them back, so lines "a" and "b" come back
	        // as "ab".
	        while( (line = br.readLine()) != null) {    
	            sb.append(line);    
	        }
	        // Set only after the whole read, so a failure part way, or an unknown charset, keeps
	        // defValue.
	        result = sb.toString();
        }
        catch (Exception ex) {
        }
        finally
        {
        	try{ if(is != null) is.close(); }catch(Exception ex2){}	
        }

	    return result;
	}
}
