package com.brabevia.kmlib.kmcommon.common;

import android.os.Handler;
import android.os.Message;

/**
 * 定时器，一次性定时，用于启动定时任务
 *
 */
public class KMTimer extends Handler {
	/// 任务执行体
	private Runnable mTask;
	/// 任务延迟毫秒数
	private long mDelayMillis = 0;
	
	/**
	 * 构造定时器，设定要执行的任务
	 * @param task 要执行的任务Runnable对象
	 */
	public KMTimer(Runnable task) {
		// The Handler is bound to the Looper of the creating thread, so the task runs on that
		// thread.
		mTask = task;
	}
	
	/**
	 * 构造定时器对象，设定要执行的任务以及默认延迟毫秒数
	 * @param task 规定要执行的任务Runnable对象
	 * @param delayMillis 缺省的任务延迟执行毫秒数
	 */
	public KMTimer(Runnable task, long delayMillis) {
		mTask = task;
		mDelayMillis = delayMillis;
	}
	
	/**
	 * 启动定时任务
	 * @param delayMillis 任务延迟毫秒数
	 */
	public void start(long delayMillis) {
		// A timer built with a null task does nothing on start or cancel.
		if (mTask != null) {
			// 开启任务后，会先清除上次任务
			cancel();
			// 设置新的延迟毫秒数
			mDelayMillis = delayMillis;
			// 启动被延迟的任务
			postDelayed(mTask, delayMillis);
		}
	}
	
	/**
	 * 取消任务执行
	 */
	public void cancel() {
		// Removes only pending posts of this task; a run already in progress is not affected.
		if (mTask != null)
			removeCallbacks(mTask);
	}
	
	/**
	 * 以构造定时器的默认延迟毫秒数启动定时器
	 * @see KMTimer#KMTimer(Runnable, long)
	 */
	public void restart() {
		// Uses the delay from the last start(), or the constructor's delay if start() has not been
		// called.
		start(mDelayMillis);
	}

	/// 不处理定时器回调
	@Override
	public void handleMessage(Message msg) {
		// KMTimer的回调不使用Handler的handleMessage()方法
	}
}
