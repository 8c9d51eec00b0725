/*
 * Generic enum helpers: a name lookup that falls back to a default, and stepping forward or back
 * through a values array with wrap-around.
 */
package com.prilania.common;

import android.text.TextUtils;

public class KMEnum {
	public static <T extends Enum<T>> T valueOf(Class<T> type, String name) {
		return valueOf(type, name, null);
	}

	public static <T extends Enum<T>> T valueOf(Class<T> type, String name, T defaultValue) {
		T value = defaultValue;
		if (!TextUtils.isEmpty(name))
			try {
				// Enum.valueOf matches names exactly and throws for unknown ones; the exception is
				// swallowed so defaultValue is returned.
				value = Enum.valueOf(type, name);
			} catch (Exception e) {
			}
		return value;
	}

	//获取枚举的下一个值
	public static <T extends Enum<T>> T nextValue(T current, T[] values) {
		// Wraps the last constant around to the first; this expects values in ordinal order, as
		// values() gives them.
		int index = current.ordinal() + 1;
		if (index >= values.length) {
			index = 0;
		}
		return values[index];
	}

	//获取枚举的上一个值
	public static <T extends Enum<T>> T prevValue(T current, T[] values) {
		int index = current.ordinal() - 1;
		if (index < 0) {
			index = values.length - 1;
		}
		return values[index];
	}
}
