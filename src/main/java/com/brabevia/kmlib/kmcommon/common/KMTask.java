/*
 * Static helpers that sleep the current thread, relaunch the app's launcher activity carrying an
 * NFC intent's action, data and extras, and bring a task to the front.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

/**
 * 任务与线程帮助类
 */
public class KMTask {
	/**
	 * Shared logger tagged KMCommon.
	 */
	public static final KMLog Log = KMLog.getLog("KMCommon");

	/**
	 * 当前线程休眠, 被中断时提前返回
	 * @param millis 毫秒数
	 */
	public static void Sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared, so callers further
			// up can still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 用NFC意图启动应用的启动界面
	 * @param context 上下文
	 * @param nfcIntent NFC意图, 其动作、数据和附加内容转给启动界面
	 * @return 是否启动成功
	 */
	public static boolean startActivityWithNFCIntent(Context context, Intent nfcIntent) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The package manager returns null when the app declares no launcher activity.
		if (intent == null) {
			Log.w("", "KMTask.startActivityWithNFCIntent() failed: no launch activity");
			return false;
		}
		intent.setAction(nfcIntent.getAction());
		intent.setDataAndType(nfcIntent.getData(), nfcIntent.getType());
		if (nfcIntent.getExtras() != null) {
			intent.putExtras(nfcIntent.getExtras());
		}
		// NEW_TASK is needed because the context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}

	/**
	 * 把指定的任务移到前台
	 * @param context 上下文
	 * @param taskId 任务ID
	 */
	public static void moveTaskToFront(Context context, int taskId) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Does nothing when the system service is unavailable.
		if (am != null) {
			am.moveTaskToFront(taskId, 0);
		}
	}
}
