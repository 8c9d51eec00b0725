/*
 * Keeps one named logger per module that forwards to android.util.Log, filtering messages by a
 * per-logger threshold. Every logger is pushed onto a static singly linked list through mHead and
 * mNext, and is also stored in a map under its upper-cased name. This lets getLog reuse an
 * existing logger and lets initDefaultLogLevel walk all of them. Loggers created before
 * initDefaultLogLevel runs carry the starting threshold of 1.
 */
package com.prilania.common;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class KMLog
{
    
    protected static KMLog mHead;
    
    /**
     * Keyed by the upper-cased module name, so "KMCommon" and "kmcommon" get one logger.
     */
    protected static Map<String, KMLog> mLogs = new HashMap<String, KMLog>();
    
    // Default log level
    protected static int mDefaultLogLevel = 1;
    
    // Name of the module logger.
    public final String mModule;
    
    /**
     * Compared with the android.util.Log priorities VERBOSE 2 to ERROR 6. A level is written when
     * this value is at or below its priority, so 1 writes everything and 5 writes only warnings
     * and errors.
     */
    public int mLogLevel;
    
    protected KMLog mNext;
    
    public static KMLog getLog(String module)
    {
        return getLog(module, mDefaultLogLevel);
    }
    
    public static KMLog getLog(String module, int logLevel)
    {
        String key = module.toUpperCase();
        // An existing logger is returned as is, and the logLevel argument is then ignored.
        if (mLogs.containsKey(key))
        {
            return mLogs.get(key);
        }
        else
        {
            return new KMLog(module, logLevel);
        }
    }
    
    public KMLog(String module)
    {
        this(module, mDefaultLogLevel);
    }
    
    public KMLog(String module, int logLevel)
    {
        mModule = module;
        mLogLevel = logLevel;
        // A second logger with the same name replaces the map entry but stays on the list.
        mNext = mHead;
        mHead = this;
        mLogs.put(module.toUpperCase(), this);
    }
    
    public boolean vEnabled()
    {
        return mLogLevel <= Log.VERBOSE;
    }
    
    public void v(String msg)
    {
        if (vEnabled()) android.util.Log.v(mModule, msg);
    }
    
    public void v(String tag, String format, Object ...objs)
    {
        if (vEnabled()) android.util.Log.v(mModule, String.format(format, objs));
    }
    
    public boolean dEnabled()
    {
        return mLogLevel <= Log.DEBUG;
    }
    
    public void d(String msg)
    {
        if (dEnabled()) android.util.Log.d(mModule, msg);
    }
    
    public void d(String tag, String format, Object ...objs)
    {
        if (dEnabled()) android.util.Log.d(mModule, String.format(format, objs));
    }
    
    public boolean iEnabled()
    {
        return mLogLevel <= Log.INFO;
    }
    
    public void i(String msg)
    {
        if (iEnabled()) android.util.Log.i(mModule, msg);
    }
    
    public void i(String tag, String format, Object ...objs)
    {
        if (iEnabled()) android.util.Log.i(mModule, String.format(format, objs));
    }
    
    public boolean wEnabled()
    {
        return mLogLevel <= Log.WARN;
    }
    
    public void w(String msg)
    {
        if (wEnabled()) android.util.Log.w(mModule, msg);
    }
    
    public void w(String tag, String format, Object ...objs)
    {
        if (wEnabled()) android.util.Log.w(mModule, String.format(format, objs));
    }
    
    public boolean eEnabled()
    {
        return mLogLevel <= Log.ERROR;
    }
    
    public void e(String msg)
    {
        if (eEnabled()) android.util.Log.e(mModule, msg);
    }
    
    public void e(String tag, String format, Object ...objs)
    {
        if (eEnabled()) android.util.Log.e(mModule, String.format(format, objs));
    }
    
    /**
     * Writes at error priority with no threshold check.
     */
    public void f(String msg)
    {
        android.util.Log.e(mModule, msg);
    }
    
    public void f(String tag, String format, Object ...objs)
    {
        android.util.Log.e(mModule, String.format(format, objs));
    }
    
    public KMLog getNext()
    {
        return mNext;
    }
    
    public static void initDefaultLogLevel()
    {
        mDefaultLogLevel = KMApplication.isDebuggable() ? Log.VERBOSE : Log.INFO;
        KMLog log = mHead;
        while (log != null)
        {
            // Only loggers below VERBOSE are moved, which covers those made with the starting
            // default of 1; a logger set to 4 keeps 4. A logger at 1 becomes 2 on a debuggable
            // build and 4 otherwise.
            if (log.mLogLevel < Log.VERBOSE)
            {
                log.mLogLevel = mDefaultLogLevel;
            }
            log = log.mNext;
        }
    }
    
    public static KMLog getHead()
    {
        return mHead;
    }
    
}
