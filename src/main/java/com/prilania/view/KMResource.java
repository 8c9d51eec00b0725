/*
 * Reads string resources through the application context, either plain or formatted with
 * arguments. It returns null instead of throwing when the lookup fails, e.g. for an unknown id.
 */
package com.prilania.view;

public abstract class KMResource {
	// --------------------------------------------------------------------------------------------
	// 获取字符串资源内容
	public static String getString(int resId) {
		String string = null;
		try {
			string = KMContext.getApplicationContext().getResources().getString(resId);
		} catch (Throwable e) {
		}
		return string;
	}

	// 获取字符串资源内容
	public static String getString(int resId, Object... args) {
		String string = null;
		try {
			// args are passed to Resources.getString as arguments for the resource's format
			// string.
			string = KMContext.getApplicationContext().getResources().getString(resId, args);
		} catch (Throwable e) {
		}
		return string;
	}
}
