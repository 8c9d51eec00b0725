/*
 * Formats Date values to text and parses text back. It uses either a fixed set of patterns, from
 * year down to milliseconds, or a pattern the caller supplies. Each TimeFormat constant owns one
 * SimpleDateFormat for the life of the process, so every use of it is wrapped in synchronized on
 * that formatter. The string-pattern overloads build a fresh formatter and need no lock. Null or
 * empty input and any formatting or parsing error give null, errors are logged, and the overloads
 * default to the seconds pattern.
 */
package com.prilania.common;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class KMTime
{
    public static final KMLog Log = KMLog.getLog("KMCommon");
    
    public enum TimeFormat
    {
        Year("yyyy"), Month("yyyy-MM"), Day("yyyy-MM-dd"), Minute("yyyy-MM-dd HH:mm"), Second("yyyy-MM-dd HH:mm:ss"), MilliSecond(
            "yyyy-MM-dd HH:mm:ss.SSS");
        
        /**
         * Shared by all callers of this constant; SimpleDateFormat is not thread-safe, hence the
         * locks below.
         */
        public final SimpleDateFormat timeFormat;
        
        private TimeFormat(String format)
        {
            timeFormat = new SimpleDateFormat(format);
        }
        
        private TimeFormat(SimpleDateFormat format)
        {
            timeFormat = format;
        }
        
        @Override
        public String toString()
        {
            // Returns the pattern text, which the error logs print.
            return timeFormat.toPattern();
        }
    }
    
    // Get/valueOf current time
    public static String getShownNowTime()
    {
        return getShownTime(new Date());
    }
    
    public static String getShownNowTime(TimeFormat timeFormat)
    {
        return getShownTime(new Date(), timeFormat);
    }
    
    public static String getShownTime(Date time)
    {
        return getShownTime(time, TimeFormat.Second);
    }
    
    public static String getShownTime(Date time, TimeFormat timeFormat)
    {
        String timespan = null;
        
        if (time != null)
        {
            try
            {
                SimpleDateFormat sdf = timeFormat.timeFormat;
                
                // Locks the shared formatter so that concurrent calls cannot corrupt its internal
                // calendar.
                synchronized (sdf)
                {
                    timespan = sdf.format(time);
                }
            }
            catch (Exception e)
            {
                // The error is logged together with the pattern, and the result becomes null.
                Log.e("", "KMTime.getShownTime(%s, %s) failed for %s", time, timeFormat.toString(), e.toString());
                timespan = null;
            }
        }
        
        return timespan;
    }
    
    public static String getShownTime(long time)
    {
        return getShownTime(time, TimeFormat.Second);
    }
    
    public static String getShownTime(long time, TimeFormat timeFormat)
    {
        return getShownTime(new Date(time), timeFormat);
    }
    
    public static String getShownTime(Date time, String timeFormat)
    {
        String timespan = null;
        
        if (time != null)
        {
            try
            {
                // An invalid pattern throws IllegalArgumentException here, and the catch below
                // turns it into null.
                SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
                
                timespan = sdf.format(time);
            }
            catch (Exception e)
            {
                Log.e("", "KMTime.getShownTime(%s, %s) failed for %s", time, timeFormat, e.toString());
                timespan = null;
            }
        }
        
        return timespan;
    }
    
    public static Date valueOf(String timespan)
    {
        return valueOf(timespan, TimeFormat.Second);
    }
    
    public static Date valueOf(String timespan, TimeFormat timeFormat)
    {
        Date time = null;
        
        if (!TextUtils.isEmpty(timespan))
        {
            try
            {
                SimpleDateFormat sdf = timeFormat.timeFormat;
                
                synchronized (sdf)
                {
                    // The formatter is lenient by default, so a month of 13 rolls into the next
                    // year instead of failing. Text that does not match the pattern at all fails
                    // and gives null.
                    time = sdf.parse(timespan);
                }
            }
            catch (Exception e)
            {
                Log.e("", "KMTime.valueOf(%s, %s) failed for %s", timespan, timeFormat.toString(), e.toString());
                time = null;
            }
        }
        
        return time;
    }
    
    public static Date valueOf(String timespan, String timeFormat)
    {
        Date time = null;
        
        if (!TextUtils.isEmpty(timespan))
        {
            try
            {
                // Built per call, so no lock is needed; it uses the device locale and time zone.
                SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
                
                time = sdf.parse(timespan);
            }
            catch (Exception e)
            {
                Log.e("", "KMTime.valueOf(%s, %s) failed for %s", timespan, timeFormat, e.toString());
                time = null;
            }
        }
        
        return time;
    }
}
