/*
 * Static array helpers: comma-joined text for object arrays, hex text for byte arrays with a
 * choice of separator, element copies that handle overlap within one array, and reflective joining
 * of two arrays. The text methods share index rules: a negative end means the array length, start
 * >= end gives "", and a null array gives null.
 */
package com.brabevia.kmlib.kmcommon.common;

import java.lang.reflect.Array;

public final class KMArrays {
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  public static <T> String toString(T[] array) {
    return (array == null) ? null : KMArrays.toString(array, 0, array.length);
  }

  /**
   * Null elements print as empty text, so {"a", null, "b"} gives "a, , b". Indexes are not
   * clamped, so an out-of-range index throws from the array access.
   */
  public static <T> String toString(T[] array, int start, int end) {
    String result = null;
    if (array != null) {
      if (end < 0) end = array.length;
      if (start >= end) result = "";
      else {
        result = array[start] == null ? "" : array[start].toString();
        for (start++; start < end; start++) {
          result += (", " + (array[start] == null ? "" : array[start].toString()));
        }
      }
    }
    return result;
  }

  public static String toString(byte[] array) {
    return (array == null) ? null : KMArrays.toString(array, 0, array.length, HexSeperator.WithOx);
  }

  public static String toString(byte[] array, HexSeperator seperator) {
    return (array == null) ? null : KMArrays.toString(array, 0, array.length, seperator);
  }

  public static String toString(byte[] array, int start, int end) {
    return (array == null) ? null : KMArrays.toString(array, start, end, HexSeperator.WithOx);
  }

  /**
   * WithOx puts 0x before every byte and ", " between bytes, Space puts one space between bytes,
   * and None concatenates them. For {1, 2}, WithOx gives "0x" + hex(1) + ", 0x" + hex(2), with the
   * digits as KMInteger.toHexString renders them.
   */
  public static String toString(byte[] array, int start, int end, HexSeperator seperator) {
    String result = null;
    if (array != null) {
      if (end < 0) end = array.length;
      if (start >= end) result = "";
      else {
        result = (seperator == HexSeperator.WithOx ? "0x" : "") + KMInteger.toHexString(array[start]);
        for (start++; start < end; start++) {
          if      (seperator == HexSeperator.Space) { result += " "; }
          else if (seperator == HexSeperator.None)  { }
          else                                      { result += ", 0x";}
          result += KMInteger.toHexString(array[start]);
        }
      }
    }
    return result;
  }

  public static <T> void copyTo(T[] desc, int descIdx, T[] src) {
    if ( src != null && src.length > 0) KMArrays.copyTo(desc, descIdx, src, 0, src.length);
  }

  /**
   * Copies src[srcIdx, srcEnd) into desc from descIdx onward. When both are the same array and the
   * target is higher, the copy runs backwards. For {a,b,c,d} with descIdx 1, srcIdx 0 and srcEnd
   * 3, descIdx starts at 3 and the result is {a,a,b,c}; a forward copy would give {a,a,a,a}. A
   * move to a lower index reads each slot before overwriting it, so a forward copy works there.
   */
  public static <T> void copyTo(T[] desc, int descIdx, T[] src, int srcIdx, int srcEnd) {
    // overlapping copy within the same array: copy backwards when moving to a higher index
    if (desc == src && descIdx != srcIdx) {
      if (descIdx > srcIdx) {
        descIdx = descIdx + (srcEnd - srcIdx - 1);
        for (int i = srcEnd - 1; i >= srcIdx; i--, descIdx--) desc[descIdx] = src[i];
        return;
      }
    }
    for (int i = srcIdx; i < srcEnd; i++, descIdx++) desc[descIdx] = src[i];
  }

  public static void copyTo(byte[] desc, int descIdx, byte[] src) {
    if ( src != null && src.length > 0) KMArrays.copyTo(desc, descIdx, src, 0, src.length);
  }

  public static void copyTo(byte[] desc, int descIdx, byte[] src, int srcIdx, int srcEnd) {
    // overlapping copy within the same array: copy backwards when moving to a higher index
    if (desc == src && descIdx != srcIdx) {
      if (descIdx > srcIdx) {
        descIdx = descIdx + (srcEnd - srcIdx - 1);
        for (int i = srcEnd - 1; i >= srcIdx; i--, descIdx--) desc[descIdx] = src[i];
        return;
      }
    }
    for (int i = srcIdx; i < srcEnd; i++, descIdx++) desc[descIdx] = src[i];
  }

  /**
   * If one side is null or empty, the other is returned as it is. The result has the component type
   * of first's array. If both hold only nulls, or anything fails, the result is null.
   */
  public static Object combine(Object first, Object second)    // byte[] or char[] or Object[]
  {
    if (first != null) {
      if (second == null)              second = first;
      else {  // first != null && second != null
        try {
          // Array.getLength throws IllegalArgumentException when either argument is not an array,
          // and the catch below turns that into null.
          int len1 = Array.getLength(first);
          int len2 = Array.getLength(second);
          if (len1 > 0) {
            if (len2 > 0) {
              Class clazz = null;

              // The class found is only tested for null, to learn whether any non-null element
              // exists; the result type comes from first. Primitive arrays yield boxed non-null
              // items, so for byte[] or char[] this test passes whenever len1 > 0.
              for (int i = 0; i < len1; i++) {
                Object item = Array.get(first, i);
                if (item != null) {
                  clazz = item.getClass();
                  break;
                }
              }

              if (clazz == null) {
                for (int i = 0; i < len2; i++) {
                  Object item = Array.get(second, i);
                  if (item != null) {
                    clazz = item.getClass();
                    break;
                  }
                }
              }

              if (clazz == null) { // empty or null
                second = null;
              }
              else {
                // If second's elements can't be stored in first's component type, as with a byte[]
                // and a char[], System.arraycopy throws and the result becomes null.
                Object combo = Array.newInstance(first.getClass().getComponentType(), len1 + len2);
                System.arraycopy(first, 0, combo, 0, len1);
                System.arraycopy(second, 0, combo, len1, len2);
                second = combo;
              }
            }
            else {           // len2 <= 0
              second = first;
            }
          }
          else {  // len1 <= 0: keep second
          }
        } catch(IllegalArgumentException iae) {  // no array class provided
          second = null;
        } catch(Throwable t) {
          second = null;
        }
      }
    }
    return second;
  }

  public enum HexSeperator {
    None, Space, WithOx
  }
}
