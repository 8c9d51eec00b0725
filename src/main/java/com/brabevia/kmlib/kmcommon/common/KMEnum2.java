/*
 * Turns loose input (an enum, a name or a numeric string) into an enum constant, with a default
 * when nothing fits. toEnum resolves by Class and exact name only. findEnum works on a values
 * array and also accepts numbers, matched through IValue codes or by position, and
 * case-insensitive names.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

public class KMEnum2 {
    public static <T extends Enum<T>> T toEnum(Class<T> type, Object otext) {
        return toEnum(type, otext, null);
    }

    /**
     * Text is trimmed first, so " RED " resolves to RED. Digit-only text such as "2" is not looked
     * up and returns defval.
     */
    public static <T extends Enum<T>> T toEnum(Class<T> type, Object otext, T defval) {
        T rt = defval;
        if (otext != null) { // 值不为空
            // Because of type erasure this cast is not checked at runtime, so the given enum
            // object is returned as is.
            if (otext instanceof Enum) { // 已经是枚举类型
                try {
                    rt = (T) otext;
                } catch (Throwable e) {
                }
            } else {
                String svalue = otext.toString().trim();
                if (!TextUtils.isEmpty(svalue) && !TextUtils.isDigitsOnly(svalue) && type != null) { // 不是以数字出现
                    try {
                        rt = Enum.valueOf(type, svalue);
                    } catch (Exception e) {
                        rt = defval;
                    }
                }
            }
        }

        return rt;
    }

    public static <T extends Enum<T>> T findEnum(T[] enumvalues, Object otext) {
        return findEnum(enumvalues, otext, null);
    }

    public static <T extends Enum<T>> T findEnum(T[] enumvalues, Object otext, T defval) {
        T rt = defval;
        if (otext != null && enumvalues != null && enumvalues.length > 0) {
            if (otext instanceof Enum) {
                rt = (T) otext;
            } else {
                try {
                    String svalue = otext.toString().trim();
                    if (!TextUtils.isEmpty(svalue)) {
                        // isDigitsOnly rejects "-1", so negative text falls through to the name
                        // search. A digit string too large for an int makes parseInt throw, and
                        // the catch returns defval.
                        if (TextUtils.isDigitsOnly(svalue)) {
                            /* 数字方式比较值 */
                            int ival = Integer.parseInt(svalue);
                            // Only the first element is tested for IValue. With codes 10 and 20,
                            // the text "20" picks the second constant, and an unknown code keeps
                            // defval.
                            if (enumvalues[0] instanceof IValue) {
                                /* 通过值比较 */
                                for (T value : enumvalues) {
                                    if (ival == ((IValue) value).getvalue()) {
                                        rt = value;
                                        break;
                                    }
                                }
                            } else {
                                /* 顺序方式 */
                                if (ival >= 0 && ival < enumvalues.length) {
                                    rt = enumvalues[ival];
                                }
                            }
                        } else {
                            /* 名称方式比较值 */
                            for (T value : enumvalues) {
                                if (value.name().compareToIgnoreCase(svalue) == 0) {
                                    rt = value;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    rt = defval;
                }
            }
        }

        return rt;
    }

    /**
     * Lets enum constants carry their own numeric code, which findEnum matches instead of the
     * array position.
     */
    public interface IValue {
        int getvalue();
    }
}
