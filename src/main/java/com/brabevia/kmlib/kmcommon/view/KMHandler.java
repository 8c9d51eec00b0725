/*
 * Lazily creates one Handler on the main looper and returns that same instance on every call.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程Handler
 */
public class KMHandler {
	private static Handler sMainHandler;

	/**
	 * 获取主线程的Handler, 用于把任务投递到UI线程执行
	 * @return 绑定主线程Looper的Handler
	 */
	public static synchronized Handler getMainHandler() {
		// The synchronized method ensures concurrent first calls create only one Handler.
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}
}
