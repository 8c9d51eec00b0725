/*
 * Looks up string resources through the application context. Any failure, including a missing
 * context or resource id, returns null instead of throwing.
 */
package com.brabevia.kmlib.kmcommon.view;

public abstract class KMResource
{
	public static String getString(int resId)
	{
		String result = null;
		try
		{
			result = KMContext.getApplicationContext().getResources().getString(resId);
		}
		catch (Throwable t) {}
		return result;
	}
	
	public static String getString(int resId, Object... args)
	{
		String result = null;
		try
		{
			result = KMContext.getApplicationContext().getResources().getString(resId, args);
		}
		catch (Throwable t) {}
		return result;
	}
	
}
