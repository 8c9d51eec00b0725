/*
 * Turns arbitrary objects into enum constants, either by exact name against a class or, against an
 * array, by case-insensitive name, numeric EnumCode code or ordinal position. Failures fall back
 * to a default instead of throwing.
 */
package com.prilania.common;

import android.text.TextUtils;

/**
 * 枚举类型辅助工具类
 */
public class KMEnum2 {
	/**
	 * 枚举类型转换解析器
	 * 如果未能解析, 则返回null
	 */
	public static <T extends Enum<T>> T parseEnum(Class<T> enumClass, Object value){
		return parseEnum( enumClass, value, null);
	}

	/**
	 * 枚举类型转换解析器
	 * @param value 需要parse的对象, 字符串按枚举名称解析, 纯数字不解析。
	 * 						如果是enum类型, 直接返回
	 * 						其他类型则以toString()的方式转换成字符串再进行解析
	 * @return 转换失败返回defaultValue
	 */
	public static <T extends Enum<T>> T parseEnum(Class<T> enumClass, Object value, T defaultValue){
		if(value != null) {
			if(value instanceof Enum) {
				try {
					// Any Enum is returned directly without checking it against enumClass; the
					// unchecked cast cannot fail here.
					return (T)value;
				} catch (Throwable e) {
				}
			}

			String en = value.toString().trim();
			// Trimmed names are matched case-sensitively; digit strings such as "2" skip lookup
			// and return defaultValue.
			if(!TextUtils.isEmpty(en) && !TextUtils.isDigitsOnly(en) && enumClass != null) {
				try {
					defaultValue = Enum.valueOf(enumClass, en);
				} catch (Exception e) {
				}
			}
		}
		return defaultValue;
	}

	/**
	 * 枚举转换解析器<br>
	 * 如果未能解析, 则返回null
	 * @param value 枚举的名称或序号
	 */
	public static <T extends Enum<T>> T parseEnum(T[] enums, Object value){
		return parseEnum(enums, value, null);
	}

	/**
	 * 枚举转换解析器<br>
	 * @param value 枚举的名称或序号
	 */
	public static <T extends Enum<T>> T parseEnum(T[] enums, Object value, T defaultValue){
		T nValue = null;
		if(value != null && enums != null && enums.length > 0) {
			if(value instanceof Enum) {
				nValue = (T)value;
			} else {
				try {
					String en = value.toString().trim();
					//判断是否为空
					if(!TextUtils.isEmpty(en)) {
						if (!TextUtils.isDigitsOnly(en)) {
							//按名字找
							for (Enum ex : enums) {
								// Case-insensitive, so " red " trims to "red" and matches RED.
								if (ex.name().compareToIgnoreCase(en) == 0) {
									nValue = (T) ex;
									break;
								}
							}
						} else {
							// A digit string too long for int throws NumberFormatException, which
							// is caught, so the default is used.
							int ival = Integer.parseInt(en);
							//判断枚举是否实现了EnumCode接口
							if(enums[0] instanceof EnumCode){
								for (Enum item : enums) {
									if (ival == ((EnumCode) item).getCode()) {
										nValue = (T) item;
										break;
									}
								}
							} else if(ival >= 0 && ival < enums.length) {
								nValue = enums[ival];
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
		if (nValue == null) nValue = defaultValue;
		return nValue;
	}

	/**
	 * Lets numeric input map to a constant's own code instead of its position.
	 */
	public interface EnumCode{
		int getCode();
	}
}
