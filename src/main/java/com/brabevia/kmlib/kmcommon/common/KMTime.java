/*
 * Converts between Date or epoch-millisecond values and strings, using fixed patterns from year
 * down to millisecond, with Second as the default. Each TimeFormat holds one shared
 * SimpleDateFormat, so every use locks that instance. Overloads that take a pattern string build a
 * new formatter on each call instead. A null date, an empty string or a failed parse or format is
 * logged and gives null.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间显示辅助类
 *
 */
@SuppressLint({ "SimpleDateFormat" })
public class KMTime {
	////Log
	public static final KMLog Log = KMLog.getLog("KMCommon");
	
	public static enum TimeFormat {
		Year(new SimpleDateFormat("yyyy")),
		Month(new SimpleDateFormat("yyyy-MM")),
		Day(new SimpleDateFormat("yyyy-MM-dd")),
		Minute(new SimpleDateFormat("yyyy-MM-dd HH:mm")),
		Second(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")),
		MilliSecond(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")),
		;
		
		TimeFormat(String format) {
			timeFormat = new SimpleDateFormat(format);
		}

		TimeFormat(SimpleDateFormat timeFormat) {
			this.timeFormat = timeFormat;
		}
		
		/**
		 * Returns the pattern text, for example "yyyy-MM-dd HH:mm" for Minute; the error logs show
		 * this text.
		 */
		@Override
		public String toString() {
			return timeFormat.toPattern();
		}
		
		public final SimpleDateFormat timeFormat;
	};
	
    /// 获取当前时间的显示字串
    public static String getShownNowTime() {
		return getShownTime(new Date());
    }

    /// 按指定格式获取当前时间的显示字串
    public static String getShownNowTime(TimeFormat formatMode) {
		return getShownTime(new Date(), formatMode);
    }
    
	/// 时间转字串
	public static String getShownTime(Date date) {
		return getShownTime(date, TimeFormat.Second);
	}
	
	/// 时间转字串
	public static String getShownTime(Date date, TimeFormat formatMode) {
		String rc = null;
		if (date != null)
			try {
				// SimpleDateFormat keeps mutable calendar state, so concurrent use of a shared
				// instance has to be serialized.
				synchronized (formatMode.timeFormat) { rc = formatMode.timeFormat.format(date); }
			} catch (Exception e) {
				Log.e("", "KMTime.getShownTime(%s, %s) failed for %s", date, formatMode.toString(), e.toString());
			}
		return rc;
	}

	public static String getShownTime(long ms) {
		return getShownTime(ms, TimeFormat.Second);
	}
	
	public static String getShownTime(long ms, TimeFormat formatMode) {
		// The millisecond value is taken as epoch time and formatted in the formatter's default
		// time zone.
		return getShownTime(new Date(ms), formatMode);
	}
	
	public static String getShownTime(Date date, String format) {
		String rc = null;
		if (date != null)
			try {
				// A malformed pattern throws IllegalArgumentException here, which is caught and
				// logged, and the method returns null.
				SimpleDateFormat formater = new SimpleDateFormat(format);
				rc = formater.format(date);
			} catch (Exception e) {
				Log.e("", "KMTime.getShownTime(%s, %s) failed for %s", date, format, e.toString());
			}
		return rc;
	}

	/// 字串转Date
	public static Date valueOf(String str) {
		return valueOf(str, TimeFormat.Second);
	}
	
	/// 字串转Date
	public static Date valueOf(String str, TimeFormat formatMode) {
		Date rc = null;
        if (!TextUtils.isEmpty(str)) {
            try {
          	  // parse reads from the start of the text and ignores anything after a full match;
          	  // text shorter than the pattern throws ParseException, which is logged and gives
          	  // null.
          	  synchronized (formatMode.timeFormat) { rc = formatMode.timeFormat.parse(str); }
            } catch (Exception e) {
            	Log.e("", "KMTime.valueOf(%s, %s) failed for %s", str, formatMode.toString(), e.toString());
            }
        }

        return rc;
	}
	
	public static Date valueOf(String str, String format) {
		Date rc = null;
        if (!TextUtils.isEmpty(str)) {
            try {
          	  SimpleDateFormat formater = new SimpleDateFormat(format);
          	  rc = formater.parse(str);
            } catch (Exception e) {
            	Log.e("", "KMTime.valueOf(%s, %s) failed for %s", str, format, e.toString());
            }
        }

        return rc;
	}
}
