/*
 * Holds an Options value class that bundles an ImageSource, the text, and the reversed, cached,
 * forceReplace and locked flags, plus two static helpers. One helper duplicates an Android Message
 * together with its data Bundle, and the other turns a string, number or enum value into a
 * constant of a given enum. Each copy constructor takes an existing Options, overrides one or more
 * fields and passes everything to the six-argument constructor. Of the fields, text, forceReplace
 * and locked are public and final, while source, reversed and cached are private.
 */
package com.syrovia.barcode;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.syrovia.common.ValuedEnum;
import com.syrovia.image.ImageSource;

public final class BarcodeFormatSwitchMap {
	
	public static class Options {
		
    	/**
    	 * Detaching the data before Message.obtain keeps obtain from copying the Bundle; the copy
    	 * then receives the same srcData object, so both messages share one data Bundle. A null
    	 * source returns null.
    	 */
    	public static Message copyMessage(Message srcMsg) {
    		Message copyMsg = null;
    		if (srcMsg != null) {
    			// 获取原始的消息对象的 Data 属性
    			Bundle srcData = srcMsg.peekData();
    			// 临时清空 Data 属性，避免拷贝时复制 Data
    			srcMsg.setData(null);
    			// 拷贝出一个新的消息对象
				Message newMsg = Message.obtain(srcMsg);
				// 恢复原始的消息对象的 Data 属性
				srcMsg.setData(srcData);
				
				if (newMsg != null) {
					// 设置新的消息对象的 Data 属性
					newMsg.setData(srcData);
					
					copyMsg = newMsg;
				}
    		}
    		
    		return (copyMsg); 
    	}
    	
    	/**
    	 * 将一个字符串对象转换为指定的枚举变量；
    	 * 
    	 * @param values
    	 * 该枚举类型的所有变量列表；
    	 * @param strValue
    	 * 需要转换的字符串想；
    	 * @param defValue
    	 * 默认的枚举变量；
    	 * 
    	 * @return
    	 * 如果字符串转章失败，则返回默认的枚举变量；否则返回字符串实际指定的枚举变量；
    	 */
    	public static <T extends Enum<T>> T parseEnum(T[] values, Object strValue, T defValue) {
    		// Tries an enum instance first, then text. Trimmed text that is not all digits is
    		// matched against constant names ignoring case. All-digit text is matched against
    		// getValue() when values[0] is a ValuedEnum, and is otherwise used as an index. For
    		// example, "2" on a plain enum gives values[2]; "-1" is not digits-only and matches no
    		// name, and "99999999999" overflows parseInt, so both fall back to defValue, as do
    		// null, blank or unmatched input.
    		T typeValue = defValue;
    		if (strValue != null && values != null && values.length > 0) {
	    		if (strValue instanceof Enum<?>) {
	    			// 如果 strValue 是一个枚举变量，则直接进行转换
	    			try {
	    				typeValue = (T) strValue;
	    				return (typeValue);
	    				
	    			} catch (Throwable e) {
	    			}
	    		}
	    		
				String text = strValue.toString().trim();
				if (!TextUtils.isEmpty(text)) {
					if (!TextUtils.isDigitsOnly(text)) {
						// 如果 strValue 不是一个纯数字，则按照字符串匹配转换为枚举变量
						for (T type : values) {
							if (type.name().compareToIgnoreCase(text) == 0) {
								typeValue = type;
								break;
							}
						}
						
					} else {
						// 如果 strValue 是一个纯数字，则把数字转换为一个正整数
						try {
							int typeIdx = Integer.parseInt(text);
							if (values[0] instanceof ValuedEnum) {
								// 如果枚举类型带有数值，则尝试进行精确值匹配
								for (T type : values) {
									if (typeIdx == ((ValuedEnum) type).getValue()) {
										typeValue = type;
										break;
									}
								}
								
							} else {
								// 按照数字表示的变量序号进行转换
								if (typeIdx >= 0 && typeIdx < values.length) {
									typeValue = values[typeIdx];
								}
							}
							
						} catch (Exception e) {
						}
					}
				}
			}
			
			return (typeValue);
		}
		
        private ImageSource source;

        private boolean reversed;

        private boolean cached;

        public final boolean forceReplace;

        public final boolean locked;

		public final String text;
    	
        public Options(ImageSource source, String text) {
        	this(source, text, false, false, false, false);
        }

        public Options(ImageSource source, String text, boolean cached, boolean forceReplace, boolean locked) {
        	this(source, text, false, cached, forceReplace, locked);
        }

        public Options(ImageSource source, String text, boolean reversed, boolean cached, boolean forceReplace, boolean locked) {
        	this.source = source;
            this.text = text;
            this.reversed = reversed;
            this.cached = cached;
            this.forceReplace = forceReplace;
            this.locked = locked;
        }

        public Options(Options options, ImageSource source) {
        	this(source, options.text, options.reversed, options.cached, options.forceReplace, options.locked);
        }
        
        public Options(Options options, boolean cached) {
        	this(options.source, options.text, options.reversed, cached, options.forceReplace, options.locked);
        }

        public Options(Options options, String text, boolean cached) {
        	this(options.source, text, options.reversed, cached, options.forceReplace, options.locked);
        }

		/**
		 * Unlike the other copy constructors, this one resets cached to false rather than keeping
		 * the source's value.
		 */
		public Options(Options options, String text, boolean reversed, boolean locked) {
        	this(options.source, text, reversed, false, options.forceReplace, locked);
		}
	}
	
}
