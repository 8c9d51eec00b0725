package com.prilania.common;

import android.os.Handler;
import android.os.Message;

/**
 * As a Handler it posts to the Looper of the thread that created it, so the task runs on that
 * thread.
 */
public class KMTimer extends Handler {
	private Runnable mTask;
	private long mDelayMillis = 0L;

	/**
	 * Construct.
	 * 
	 * @param task
	 *            The task to run for the timer.
	 */
	public KMTimer(Runnable task) {
		mTask = task;
	}

	/**
	 * Construct.
	 * 
	 * @param task
	 *            The task to run for the timer.
	 * @param delayMillis
	 *            The delay. Unit: milliseconds.
	 */
	public KMTimer(Runnable task, long delayMillis) {
		mTask = task;
		mDelayMillis = delayMillis;
	}

	/**
	 * Start the timer.
	 * 
	 * @param delayMillis
	 *            The delay in milliseconds.
	 */
	public void start(long delayMillis) {
		// With a null task, start and cancel do nothing.
		if (mTask != null) {
			// Removing the pending run first keeps at most one run of the task queued.
			cancel();

			// Stored so restart() reuses the last delay. It is 0 when only the one-argument
			// constructor was used and start was never called.
			mDelayMillis = delayMillis;
			postDelayed(mTask, delayMillis);
		}
	}

	/**
	 * Cancel the timer.
	 */
	public void cancel() {
		if (mTask != null) {
			removeCallbacks(mTask);
		}
	}

	/**
	 * Restart the timer.
	 */
	public void restart() {
		start(mDelayMillis);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {

	}
}
