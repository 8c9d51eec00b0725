/*
 * Gives each module a logger that writes Android log output under a fixed tag and drops messages
 * below the logger's level. Loggers are cached in a map keyed by the upper-cased module name. They
 * are also chained into a static linked list through mHead and mNext. Because of the list,
 * initDefaultLogLevel can later walk every logger ever constructed and give any logger still below
 * Log.VERBOSE the default for the build. The f methods skip the level check and always write at
 * error priority.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志对象类
 * 使用统一的TAG显示方式，代码简洁，可读性高，支持多日志对象显示。
 */
@SuppressLint("DefaultLocale")
public class KMLog {
	// 默认等级低于 Log.VERBOSE，表示尚未由 initDefaultLogLevel() 初始化
	private static int mDefaultLogLevel = 1;
	
	/// 日志对象列表管理
	private static Map<String, KMLog> mLogs = new HashMap<>();
	
	/// 创建日志对象
	public static KMLog getLog(String module) {
		// Uses the current default, which stays 1 until initDefaultLogLevel runs; that method
		// upgrades such loggers afterwards.
		return getLog(module, mDefaultLogLevel);
	}

	/// 创建日志对象
	public static KMLog getLog(String module, int level) {
		// The lookup ignores case, so "net" and "NET" return the same logger; when a logger
		// already exists for the key, the level argument is ignored.
		String key = module.toUpperCase();
		KMLog oLog = null;
		
		if (mLogs.containsKey(key)) {
			oLog = mLogs.get(key);
		} else {
			// The constructor registers the new logger in both the map and the list itself, so
			// nothing more is needed here.
			oLog = new KMLog(module, level);
		}
		
		return oLog;
	}
	
	/// 输出TAG
	private final String mModule;
	/// 记录日志对象链表
	private KMLog mNext;
	/**
	 * Head of the list of all constructed loggers, newest first; it keeps loggers the map has
	 * replaced under the same key.
	 */
	private static KMLog mHead;
	/// 当前日志输出等级
	private int mLogLevel;

	///创建日志对象
	public KMLog(String module) {
		this(module, mDefaultLogLevel);
	}
	///创建日志对象
	public KMLog(String module, int level) {
		mModule = module;
		mLogLevel = level;
		
		// 加入日志对象链表头
		mNext = mHead;
		mHead = this;
		// Constructing a logger directly with an existing name replaces the map entry, so later
		// getLog calls return this newer instance while the older one stays in the list.
		mLogs.put(module.toUpperCase(), this);
	}

	/// Verbose级打印接口
	public boolean vEnabled() {
		// Android priorities rise VERBOSE(2) < DEBUG(3) < INFO(4) < WARN(5) < ERROR(6); a logger
		// at INFO therefore passes i, w and e but drops v and d.
		return mLogLevel <= Log.VERBOSE;
	}
	
	/// Verbose日志输出接口
	public void v(String msg) {
		if (vEnabled())
			android.util.Log.v(mModule, msg);
	}
	/// Verbose日志输出接口
	public void v(String tag, String format, Object... args) {
		if (vEnabled())
			android.util.Log.v(mModule, String.format(format, args));
	}

	/// Debug级打印接口
	public boolean dEnabled() {
		return mLogLevel <= Log.DEBUG;
	}
	
	/// Debug日志输出
	public void d(String msg) {
		if (dEnabled())
			android.util.Log.d(mModule, msg);
	}
	/// Debug日志输出
	public void d(String tag, String format, Object... args) {
		if (dEnabled())
			android.util.Log.d(mModule, String.format(format, args));
	}

	/// Info级打印接口
	public boolean iEnabled() {
		return mLogLevel <= Log.INFO;
	}
	
	/// Info日志输出接口
	public void i(String msg) {
		if (iEnabled())
			android.util.Log.i(mModule, msg);
	}
	/// Info日志输出接口
	public void i(String tag, String format, Object... args) {
		if (iEnabled())
			android.util.Log.i(mModule, String.format(format, args));
	}

	/// Warn级打印接口
	public boolean wEnabled() {
		return mLogLevel <= Log.WARN;
	}
	
	/// Warn日志输出接口
	public void w(String msg) {
		if (wEnabled())
			android.util.Log.w(mModule, msg);
	}
	/// Warn日志输出接口
	public void w(String tag, String format, Object... args) {
		if (wEnabled())
			android.util.Log.w(mModule, String.format(format, args));
	}

	/// Error级打印接口
	public boolean eEnabled() {
		return mLogLevel <= Log.ERROR;
	}
	
	/// Error日志输出接口
	public void e(String msg) {
		if (eEnabled())
			android.util.Log.e(mModule, msg);
	}
	/// Error日志输出接口
	public void e(String tag, String format, Object... args) {
		if (eEnabled())
			android.util.Log.e(mModule, String.format(format, args));
	}
	/// Error 日志强制输出接口
	public void f(String msg) {
		// 强制输出
		android.util.Log.e(mModule, msg);
	}
	/// Error日志强制输出接口
	public void f(String tag, String format, Object... args) {
		// 强制输出
		android.util.Log.e(mModule, String.format(format, args));
	}
	
	/// 初始化所有日志对象的输出等级
	public static void initDefaultLogLevel() {
		// 根据是否可调试，设置默认的输出等级
		mDefaultLogLevel = KMApplication.isDebuggable() ? Log.VERBOSE : Log.INFO;
		
		for (KMLog oLog = mHead; oLog != null; oLog = oLog.mNext) {
			// 已设置有效等级的日志对象，不重复设置
			if (oLog.mLogLevel < Log.VERBOSE) {
				// Only levels below VERBOSE, such as the initial 1, are replaced, and levels of
				// VERBOSE or above stay; in a non-debuggable build a level of 1 becomes Log.INFO
				// (4), so d() output is then dropped.
				oLog.mLogLevel = mDefaultLogLevel;
			}
		}
	}

	/// 获取下一条记录日志对象
	public KMLog getNext() {
		return mNext;
	}
	
	/// 获取日志记录链表头
	public static KMLog getHead() {
		return mHead;
	}
}
