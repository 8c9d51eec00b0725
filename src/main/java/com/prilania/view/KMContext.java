package com.prilania.view;

import android.app.Activity;
import android.content.Context;

import com.prilania.common.KMApplication;

public abstract class KMContext {
	/**
	 * 将上下文转换为Activity
	 * 
	 * @param context
	 *            - 上下文
	 * @return Activity对象，非Activity返回null
	 */
	public static Activity getActivity(Context context) {
		// Uses a plain instanceof test, so a wrapper around an Activity, or the application
		// context, gives null.
		return (context instanceof Activity) ? (Activity) context : null;
	}

	/**
	 * 返回当前活动的Activity
	 * 
	 * @return 当前活动的Activity实例
	 * @see #getMainContext
	 * @see #getApplicationContext
	 * @see #getMainOrAppContext
	 */
	public static Context getActiveContext() {
		return KMWindow.getActiveActivity();
	}

	/**
	 * 返回主Activity
	 * 
	 * @return 主Activity实例
	 * @see #getActiveContext
	 * @see #getApplicationContext
	 * @see #getMainOrAppContext
	 */
	public static Context getMainContext() {
		return KMWindow.getMainActivity();
	}

	/**
	 * 返回当前Application的上下文
	 * 
	 * @return Application上下文
	 * @see #getActiveContext
	 * @see #getMainContext
	 * @see #getMainOrAppContext
	 */
	public static Context getApplicationContext() {
		return KMApplication.getContext();
	}

	/**
	 * 返回主Activity，如果没有则返回当前Application的上下文
	 * 
	 * @return 主Activity实例或Application上下文
	 * @see #getActiveContext
	 * @see #getMainContext
	 * @see #getApplicationContext
	 */
	public static Context getMainOrAppContext() {
		// Falls back to the application context when getMainContext() returns null.
		Context context = getMainContext();
		if (context == null) {
			context = getApplicationContext();
		}
		return context;
	}
}
