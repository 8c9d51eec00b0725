/*
 * Computes MD5 digests of UTF-8 text and formats them as upper-case hex or base32. A single
 * MessageDigest is created on first use and shared by all calls. Any failure is logged and yields
 * null, which the string helpers pass through unchanged.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.annotation.SuppressLint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 计算辅助
 *
 */
@SuppressLint("DefaultLocale")
public abstract class KMMD5 {
	///Log
	public static final KMLog Log = KMLog.getLog("KMCommon");

    private static MessageDigest mMD5;

    public static byte[] calcMD5(String text) {
    	byte[] rc = null;
    	
        // The class lock covers both the lazy creation and the update/digest pair, because a
        // MessageDigest holds mutable state between those calls; digest() also resets it for the
        // next caller.
        synchronized(KMMD5.class) {
        	if (mMD5 == null) {
        		try {
					mMD5 = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					Log.e("Create MD5 helper failed for " + e.toString());
					return rc;
				}
            	if (mMD5 == null) {
            		Log.e("Create MD5 helper failed!");
            		return rc;
            	}
        	}
        	
        	try {
        		// A null text throws here and is caught below, so the method then returns null.
        		mMD5.update(text.getBytes("utf-8"));
				rc = mMD5.digest();
			} catch (Throwable e) {
				Log.e("MD5 encoding failed for " + e.toString());
			}
        }
        
        return rc;
    }
    
    /// 获取MD5的16进制显示方式
    public static String getMD5(String text) {
		return getMD5Hex16(text);
    }

	/// 获取MD5的base32显示方式
    public static String getMD5Base32(String text) {
        byte[] digest = calcMD5(text);
        return digest == null ? null : KMBase32.encode(digest);
    }
    
    /// 获取MD5的16进制显示方式，全部转换为大写
    public static String getMD5Hex16(String text) {
        byte[] digest = calcMD5(text);
        return digest == null ? null : KMArrays.toString(digest, KMArrays.HexSeperator.None).toUpperCase();
    }
}
