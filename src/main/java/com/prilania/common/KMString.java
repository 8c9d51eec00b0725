/*
 * Static string helpers: null-safe comparison and case conversion, resource-based formatting,
 * splitting on separator sets with case-insensitive de-duplication, and zero-terminated byte
 * decoding. They also cover base-36 text, hex byte strings and comma-separated number lists.
 * Overloads add defaults, such as UTF-8 or the '|' and ';' separators, before calling the fullest
 * form. Most failures become null or an empty string, though the number parsers let
 * NumberFormatException escape.
 */
package com.prilania.common;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// KM string utility
public abstract class KMString
{
    
    //
    // Member data
    //
    
    public static final KMLog Log = KMLog.getLog("KMCommon");
    
    //
    // Public functions
    //
    public static boolean equals(String s1, String s2)
    {
        // Null-safe: two nulls are equal, and one null is not.
        return s1 == null ? s2 == null : s1.equals(s2);
    }
    
    public static boolean equalsIgnoreCase(String s1, String s2)
    {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }
    
    public static boolean endsWithIgnoreCase(String str, String suffix)
    {
        // An empty or null suffix counts as no match, unlike String.endsWith.
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(suffix))
        {
            return false;
        }
        
        final int len1 = str.length();
        final int len2 = suffix.length();
        if (len1 < len2)
        {
            return false;
            
        }
        // Compares the tail ignoring case. For "photo.JPG" and ".jpg", 9 - 4 = 5, so characters 5
        // to 8 are matched.
        return str.regionMatches(true, len1 - len2, suffix, 0, len2);
    }
    
    public static String noNull(String str)
    {
        return str == null ? "" : str;
    }
    
    static public String format(int resId, Object ...objs)
    {
        return format(KMApplication.getContext(), resId, objs);
    }
    
    static public String format(Context context, int resId, Object ...objs)
    {
        // Any failure, such as a missing resource id or a format that does not fit the arguments,
        // is logged and gives an empty string.
        try
        {
            Resources resources = context.getResources();
            String fmt = resources.getString(resId);
            return String.format(fmt, objs);
        }
        catch (Throwable e)
        {
            Log.e("", "KMString.format(.., %d, ..) failed for %s", resId, e.toString());
        }
        
        return "";
    }
    
    public static String toUpperCase(String str)
    {
        // Null and empty input are returned unchanged; the device's default locale drives the case
        // mapping.
        return !TextUtils.isEmpty(str) ? str.toUpperCase(Locale.getDefault()) : str;
    }
    
    public static String toLowerCase(String str)
    {
        return !TextUtils.isEmpty(str) ? str.toLowerCase(Locale.getDefault()) : str;
    }
    
    public static String toKey(String str)
    {
        // The case-insensitive key that splitUnique uses to spot duplicates.
        return toUpperCase(str);
    }
    
    public static boolean isEmail(String email)
    {
        if (TextUtils.isEmpty(email)) return false;
        
        Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"); // regex
        Matcher m = p.matcher(email);
        return m.matches();
    }
    
    /**
     * 接收一段以0结尾的字节数据，生成String
     * 如果未指定charset，使用UTF-8来生成。如果charset不对，结果可能就错了。
     * 
     * @param bytes
     * @return
     */
    public static String createStringWithTailZero(byte[] bytes)
    {
        return bytes == null ? null : createStringWithTailZero(bytes, 0, bytes.length);
    }
    
    public static String createStringWithTailZero(byte[] bytes, int offset, int size)
    {
        return createStringWithTailZero(bytes, offset, size, "UTF-8");
    }
    
    public static String createStringWithTailZero(byte[] bytes, int offset, int size, String charset)
    {
        String str = null;
        
        // A null array or bounds outside the array give null rather than an exception.
        if (bytes != null && offset >= 0 && size >= 0 && offset + size <= bytes.length)
        {
            try
            {
                // Cuts the length at the first zero byte. For bytes 41 42 00 43 with size 4, size
                // becomes 2 and the text is "AB".
                for (int i = 0; i < size; i++)
                {
                    if (bytes[offset + i] == 0)
                    {
                        size = i;
                        break;
                    }
                }
                
                str = new String(bytes, offset, size, charset);
            }
            catch (Throwable e)
            {
                // An unknown charset lands here, and the method yields null.
                e.printStackTrace();
            }
        }
        
        return str;
    }
    
    public static String[] split(String str)
    {
        // The literal holds a backslash, a pipe and a semicolon. The class built from it,
        // "[\|||;]", splits on '|' and ';'.
        return str == null ? null : split(str, "\\|;");
    }
    
    public static String[] split(String str, char sep)
    {
        // The separator sits inside a regex character class; as with any String.split, trailing
        // empty parts are dropped.
        return str == null ? null : str.split("[" + sep + "]");
    }
    
    public static String[] split(String str, CharSequence seps)
    {
        if (str == null) return null;
        
        if (TextUtils.isEmpty(seps))
        {
            return new String[] { str };
        }
        
        String pattern = "";
        for (int i = 0; i < seps.length(); i++)
        {
            // Joins each separator with a leading '|'; substring(1) then drops the first one
            // before everything is wrapped in brackets.
            pattern += "|" + seps.charAt(i);
        }
        
        return str.split("[" + pattern.substring(1) + "]");
    }
    
    public static ArrayList<String> splitUnique(String str)
    {
        ArrayList<String> unique = new ArrayList<String>();
        
        // No string:
        if (str == null) return unique;
        
        // Split into array:
        String[] strs = split(str);
        
        // No array:
        if (strs == null || strs.length <= 0) return unique;
        
        // Remove duplicated strings:
        HashMap<String, String> filter = new HashMap<String, String>();
        
        // Each part is trimmed, empties are skipped, and only the first spelling of a
        // case-insensitive duplicate is kept, so "a; B|A ;b" gives [a, B].
        for (String s : strs)
        {
            // Remove surrounding spaces:
            s = s.trim();
            
            // Ignore empty string:
            if (TextUtils.isEmpty(s)) continue;
            
            // Ignore duplicated string:
            String key = KMString.toKey(s);
            if (filter.containsKey(key)) continue;
            
            filter.put(key, s);
            unique.add(s);
        }
        
        return unique;
    }
    
    public static boolean isHex36(char c)
    {
        // Accepts ASCII digits and letters in either case, the 36 symbols of base 36.
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
    
    public static boolean isHex36(String str)
    {
        boolean isHex36 = false;
        
        // A null or empty string does not count as base 36.
        if (!TextUtils.isEmpty(str))
        {
            isHex36 = true;
            for (int i = 0; i < str.length(); i++)
            {
                if (!KMString.isHex36(str.charAt(i)))
                {
                    isHex36 = false;
                    break;
                }
            }
        }
        
        return isHex36;
    }
    
    public static String toHex36(int value)
    {
        String str = "";
        
        // Emits base-36 digits from the least significant upward, using 0-9 then A-Z. For 100 the
        // steps give 28 ('S') then 2, so the result is "2S". The do-while makes 0 yield "0".
        do
        {
            int i = value % 36;
            if (i < 10)
            {
                str = (char) ('0' + i) + str;
            }
            else
            {
                str = (char) ('A' + i - 10) + str;
            }
            
            value /= 36;
        }
        while (value > 0);
        
        return str;
    }
    

    //
    // Members the kmcommon callers use (kmcommon points at this class)
    //

    /**
     * Comma-separated hex bytes ("41,4F") decoded in the charset; null when the charset is unknown.
     */
    public static String byteStringToString(String byteStr, String charset)
    {
        if (byteStr == null)
            return null;
        // Spaces and newlines are removed first, so "41, 4F" and multi-line input parse the same.
        byteStr = byteStr.replaceAll("\n", "").replaceAll(" ", "");
        if (byteStr.isEmpty())
            return "";
        String[] arr = byteStr.split(",");
        byte[] buffer = new byte[arr.length];
        for (int i = 0; i < arr.length; i++)
            buffer[i] = (byte) Integer.parseInt(arr[i], 16);
        try
        {
            return new String(buffer, charset);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * The text's bytes in the charset as comma-separated hex ("41,4F"), read back by byteStringToString.
     */
    public static String stringToByteString(String str, String charset)
    {
        if (str == null)
            return null;
        try
        {
            byte[] bytes = str.getBytes(charset);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++)
            {
                if (i > 0)
                    sb.append(',');
                // Masking with 0xFF turns a negative byte such as -28 into 228, printed as "E4"
                // with two digits.
                sb.append(String.format("%02X", bytes[i] & 0xFF));
            }
            return sb.toString();
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return null;
        }
    }

    public static String bytesToHexStr(byte[] bytes)
    {
        return bytes == null ? "" : bytesToHexStr(bytes, bytes.length);
    }

    /**
     * The first len bytes as hex pairs separated by spaces ("1E 02 00").
     */
    public static String bytesToHexStr(byte[] bytes, int len)
    {
        StringBuilder sb = new StringBuilder();
        // Stops at whichever of len and the array length is smaller; a null array yields an empty
        // string.
        for (int i = 0; bytes != null && i < len && i < bytes.length; i++)
        {
            if (i > 0)
                sb.append(' ');
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String getNormalTime(long time)
    {
        // Uses a new formatter per call, in the default time zone, since SimpleDateFormat
        // instances are not safe to share across threads.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new java.util.Date(time));
    }

    /** HH:mm:ss.SSS of now, followed by a space */
    public static String getShortTime()
    {
        return new java.text.SimpleDateFormat("HH:mm:ss.SSS ", Locale.getDefault()).format(new java.util.Date());
    }

    /** "1,2,3" to [1, 2, 3]; an empty or null text gives an empty list */
    public static java.util.List<Integer> StrToIntList(String str)
    {
        java.util.List<Integer> list = new ArrayList<Integer>();
        for (String s : StrToStrList(str))
            list.add(Integer.parseInt(s.trim()));
        return list;
    }

    public static java.util.List<Float> StrToFloatList(String str)
    {
        java.util.List<Float> list = new ArrayList<Float>();
        for (String s : StrToStrList(str))
            list.add(Float.parseFloat(s.trim()));
        return list;
    }

    public static java.util.List<String> StrToStrList(String str)
    {
        java.util.List<String> list = new ArrayList<String>();
        if (str != null && !str.isEmpty())
            for (String s : str.split(","))
                list.add(s);
        return list;
    }

    public static String ListIntToStr(java.util.List<Integer> list)
    {
        // Joins with commas using each element's toString, the form StrToIntList reads back; null
        // gives an empty string.
        return list == null ? "" : TextUtils.join(",", list);
    }

    public static String ListFloatToStr(java.util.List<Float> list)
    {
        return list == null ? "" : TextUtils.join(",", list);
    }

    public static String ListStrToStr(java.util.List<String> list)
    {
        return list == null ? "" : TextUtils.join(",", list);
    }
}
