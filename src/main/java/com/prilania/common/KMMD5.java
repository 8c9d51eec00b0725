/*
 * Computes MD5 digests of UTF-8 text through one lazily created, shared MessageDigest and renders
 * them as Base32 or upper-case hex. Each entry point yields null when hashing fails.
 */
package com.prilania.common;

import android.annotation.SuppressLint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressLint("DefaultLocale")
public abstract class KMMD5
{
    
    public static final KMLog Log = KMLog.getLog("KMCommon");
    
    /**
     * Shared across calls and guarded by the KMMD5 class lock, since a MessageDigest keeps state
     * between update and digest.
     */
    private static MessageDigest mMD5 = null;
    
    public static byte[] calcMD5(String text)
    {
        byte[] bRet = null;
        
        synchronized (KMMD5.class)
        {
            if (mMD5 == null)
            {
                // Create MD5
                try
                {
                    mMD5 = MessageDigest.getInstance("MD5");
                }
                catch (NoSuchAlgorithmException e)
                {
                    Log.e("Create MD5 helper failed for " + e.toString());
                    return bRet;
                }
                
                if (mMD5 == null)
                {
                    Log.e("Create MD5 helper failed!");
                    return bRet;
                }
            }
            
            try
            {
                // digest() finishes the hash and resets the shared instance, so the next call
                // starts clean. Any failure here is logged and null is returned.
                mMD5.update(text.getBytes("utf-8"));
                
                bRet = mMD5.digest();
            }
            catch (Throwable e)
            {
                Log.e("MD5 encoding failed for " + e.toString());
            }
            
            return bRet;
        }
    }
    
    public static String getMD5(String text)
    {
        return getMD5Hex16(text);
    }
    
    public static String getMD5Base32(String text)
    {
        byte[] bytes = calcMD5(text);
        
        return (bytes == null) ? null : KMBase32.encode(bytes);
    }
    
    public static String getMD5Hex16(String text)
    {
        byte[] bytes = calcMD5(text);
        
        // The hex text comes from KMArrays.toString with the None separator option and is then
        // upper-cased.
        return (bytes == null) ? null : KMArrays.toString(bytes, KMArrays.HexSeperator.None).toUpperCase();
    }
    
}
