/*
 * Turns clicks and long presses on a view into onRepeatClick calls that carry a repeat count, by
 * replacing the view's listeners in observeView. A plain click gives count 0. A long press gives
 * count 1 and schedules a RepeatCheckerRunnable on the main handler, which calls again with a
 * rising count while the view stays pressed, spacing the calls by getRepeatDelayMillis. By default
 * each callback reaches the owner's onClick, and subclasses can override either onRepeatClick.
 */
package com.prilania.view;

import android.view.View;
import android.view.View.OnClickListener;

import com.brabevia.kmlib.kmcommon.view.KMHandler;

/**
 * 长按重复点击监听器：
 * 0).点击时，回调一次，重复次数参数为零；
 * 1).长按时，先回调一次(重复次数为1)，200ms后若仍按下则再次回调(重复次数累加)，以此类推直到松手；
 * 2).判断是否松手：用isPressed在间隔时长后进行判断；
 * 3).重复点击间隔时长：重复次数不超过5时200ms，6-19之间线性递减，20及以后50ms不变。
 */
public class KMRepeatClickListener {
	// --------------------------------------------------------------------------------------------
	public final static long	Repeat_Phase1_Counter		= 5;
	/**
	 * Number of steps over which the interval falls from 200 to 50 ms; phase 1 ends at count 5, so
	 * 50 ms starts at count 20.
	 */
	public final static long	Repeat_Phase1_To_2_Counter	= 15;
	public final static long	Repeat_Phase1_DelayMillis	= 200;											// 毫秒：重复点击时间间隔
	public final static long	Repeat_Phase2_DelayMillis	= 50;											// 毫秒：重复点击时间间隔

	/**
	 * Receives the callbacks through onRepeatClick(View); while it is null, the callbacks do
	 * nothing.
	 */
	private OnClickListener		owner						= null;

	// --------------------------------------------------------------------------------------------
	public KMRepeatClickListener() {
	}

	public KMRepeatClickListener(OnClickListener owner) {
		this(owner, null);
	}

	public KMRepeatClickListener(OnClickListener owner, View observedView) {
		setOwner(owner);
		if (observedView != null) {
			observeView(observedView);
		}
	}

	// --------------------------------------------------------------------------------------------
	/**
	 * 设置使用者
	 * 
	 * @param owner
	 *            - 使用者
	 */
	public void setOwner(OnClickListener owner) {
		this.owner = owner;
	}

	/**
	 * 观察视图
	 * 
	 * @param observedView
	 *            - 要观察的视图
	 */
	public void observeView(View observedView) {
		// Replaces any click and long-click listeners the view already had.
		if (observedView != null) {
			observedView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRepeatClick(v, 0);
				}
			});
			observedView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onRepeatClick(v, 1);
					// The first check runs 200 ms after the long press, and the count it passes on
					// will be 2.
					KMHandler.getMainHandler().postDelayed(new RepeatCheckerRunnable(v), Repeat_Phase1_DelayMillis);
					// Returning true consumes the long press, so releasing it fires no extra
					// click.
					return true;
				}
			});
		}
	}

	/**
	 * 视图点击回调：需要按重复次数处理时重载此方法，默认调用onRepeatClick(View)。
	 * 
	 * @param v
	 *            - 被点击的视图。
	 * @param repeatCounter
	 *            - 重复点击次数：单击时为零，长按时从1开始累加。
	 */
	public void onRepeatClick(View v, long repeatCounter) {
		onRepeatClick(v);
	}

	/**
	 * 视图点击回调：默认转交给使用者处理。
	 * 
	 * @param v
	 *            - 被点击的视图。
	 */
	public void onRepeatClick(View v) {
		if (owner != null) {
			owner.onClick(v);
		}
	}

	/**
	 * Interval before the next repeat: 200 ms up to count 5, then 200 - 150 × (count - 5) / 15,
	 * i.e. 10 ms less per step (count 6 → 190, count 10 → 150, count 19 → 60), and 50 ms from
	 * count 20 on.
	 */
	public static long getRepeatDelayMillis(long repeatCounter) {
		final long repeatDelayMillis;
		if (repeatCounter >= Repeat_Phase1_To_2_Counter + Repeat_Phase1_Counter) {
			repeatDelayMillis = Repeat_Phase2_DelayMillis;
		} else if (repeatCounter > Repeat_Phase1_Counter) {
			repeatDelayMillis = Repeat_Phase1_DelayMillis - (Repeat_Phase1_DelayMillis - Repeat_Phase2_DelayMillis) * (repeatCounter - Repeat_Phase1_Counter) / Repeat_Phase1_To_2_Counter;
		} else {
			repeatDelayMillis = Repeat_Phase1_DelayMillis;
		}
		return repeatDelayMillis;
	}

	// --------------------------------------------------------------------------------------------
	private class RepeatCheckerRunnable implements Runnable {
		// --------------------------------------------------------------------------------------------
		long repeatCounter = 1;
		View clickedView;

		/**
		 * Each long press gets a new runnable, so its count starts again at 1.
		 */
		public RepeatCheckerRunnable(View clickedView) {
			this.clickedView = clickedView;
		}

		@Override
		public void run() {
			// 仍处于按下状态时继续重复点击
			if (clickedView.isPressed()) {
				// Once the view is no longer pressed, the runnable is not reposted and the repeats
				// stop; the press is checked only at each interval, so a release is noticed up to
				// one interval late.
				repeatCounter++;
				onRepeatClick(clickedView, repeatCounter);
				KMHandler.getMainHandler().postDelayed(this, getRepeatDelayMillis(repeatCounter));
			}
		}
	}
}
