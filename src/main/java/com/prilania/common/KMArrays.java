/*
 * Static array helpers that build comma-joined text for object arrays and hex text for byte
 * arrays. They also copy ranges safely when source and target overlap in one array, and join two
 * arrays reflectively.
 */
package com.prilania.common;

import java.lang.reflect.Array;

public final class KMArrays {
	
	public enum HexSeperator {
		None,
		Space,
		WithOx,
	}
	
	public static <T> String toString(T[] ar) {
		if (ar == null) {
			return null;
		}
		return toString(ar, 0, ar.length);
	}
	
	/**
	 * end is exclusive, and a negative end means the whole array. A start at or past end gives "",
	 * and null elements print as empty, so {"a", null, "c"} gives "a, , c".
	 */
	public static <T> String toString(T[] ar, int start, int end) {
		if (ar == null) {
			return null;
		}
		if (end < 0) {
			end = ar.length;
		}
		if (start >= end) {
			return "";
		}
		String text = ar[start] == null ? "" : ar[start].toString();
		for (int i = start + 1; i < end; i++) {
			text += ", " + (ar[i] == null ? "" : ar[i].toString());
		}
		return text;
	}
	
	public static String toString(byte[] ar) {
		if (ar == null) {
			return null;
		}
		return toString(ar, 0, ar.length, HexSeperator.WithOx);
	}
	
	public static String toString(byte[] ar, HexSeperator seperator) {
		if (ar == null) {
			return null;
		}
		return toString(ar, 0, ar.length, seperator);
	}
	
	public static String toString(byte[] ar, int start, int end) {
		if (ar == null) {
			return null;
		}
		return toString(ar, start, end, HexSeperator.WithOx);
	}
	
	/**
	 * Each byte is formatted by KMInteger.toHexString. WithOx puts 0x before every byte and joins
	 * them with a comma and space; Space joins with one space; None runs the digits together.
	 */
	public static String toString(byte[] ar, int start, int end, HexSeperator seperator) {
		if (ar == null) {
			return null;
		}
		if (end < 0) {
			end = ar.length;
		}
		if (start >= end) {
			return "";
		}
		String text = (seperator == HexSeperator.WithOx ? "0x" : "") + KMInteger.toHexString(ar[start]);
		for (int i = start + 1; i < end; i++) {
			switch (seperator) {
			case None:
				break;
			case WithOx:
				text += ", 0x";
				break;
			case Space:
				text += " ";
				break;
			}
			text += KMInteger.toHexString(ar[i]);
		}
		return text;
	}
	
	public static <T> void copyTo(T[] ar, int pos, T[] items) {
		if (items == null || items.length <= 0) {
			return;
		}
		copyTo(ar, pos, items, 0, items.length);
	}
	
	/**
	 * end is exclusive, and no index is checked beforehand. When source and target are the same
	 * array and pos is past start, copying runs backward so no element is overwritten before it is
	 * read. For example, start 0, end 3, pos 1 moves index 2 to 3, then 1 to 2, then 0 to 1. Same
	 * array with pos equal to start does nothing.
	 */
	public static <T> void copyTo(T[] ar, int pos, T[] items, int start, int end) {
		if (ar != items || pos != start) {
			if (ar == items && pos > start) {
				for (int i = end - 1, j = pos + (end-start-1); i >= start; i--, j--) {
					ar[j] = items[i];
				}
			} else {
				for (int i = start, j = pos; i < end; i++, j++) {
					ar[j] = items[i];
				}
			}
		}
	}
	
	public static void copyTo(byte[] ar, int pos, byte[] items) {
		if (items == null || items.length <= 0) {
			return;
		}
		copyTo(ar, pos, items, 0, items.length);
	}

	/**
	 * Byte-array version of the generic copyTo, following the same overlap rule.
	 */
	public static void copyTo(byte[] ar, int pos, byte[] items, int start, int end) {
		if (ar != items || pos != start) {
			if (ar == items && pos > start) {
				for (int i = end - 1, j = pos + (end-start-1); i >= start; i--, j--) {
					ar[j] = items[i];
				}
			} else {
				for (int i = start, j = pos; i < end; i++, j++) {
					ar[j] = items[i];
				}
			}
		}
	}
	
	/**
	 * A null or empty input returns the other argument itself. The result has the element type of
	 * ar1's array; all-null arrays, or any failure while copying, give null.
	 */
	public static Object combine(Object ar1, Object ar2) {
		Object result = null;
		try {
			if (ar1 == null) {result = ar2; return result;}
			if (ar2 == null) {result = ar1; return result;}
			int len1 = Array.getLength(ar1);
			int len2 = Array.getLength(ar2);
			if (len1 <= 0) {result = ar2; return result;}
			if (len2 <= 0) {result = ar1; return result;}
			Object e = null;
			
			Class<?> eclass = null;
			// The class found here only tests that some element is non-null. Array.get boxes
			// primitives, so a non-empty primitive array always passes.
			for (int i = 0; i < len1; i++) {e = Array.get(ar1, i); if (e != null) {eclass = e.getClass(); break;}}
			if (eclass == null) {for (int i = 0; i < len2; i++) {e = Array.get(ar2, i); if (e != null) {eclass = e.getClass(); break;}}}
			if (eclass == null) {return result;}
			
			result = Array.newInstance(ar1.getClass().getComponentType(), len1 + len2);
			System.arraycopy(ar1, 0, result, 0, len1);
			// Incompatible element types throw here and end in the catch, so combining
			// String[]{"a"} with Integer[]{1} gives null.
			System.arraycopy(ar2, 0, result, len1, len2);
			return result;
		} catch (IllegalArgumentException e) {
			result = null;
		} catch (Throwable e) {
			result = null;
		}
		return result;
	}
	
	

}
