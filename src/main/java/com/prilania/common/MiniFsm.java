/*
 * Implements a hierarchical state machine whose state is an int of up to four byte-wide levels,
 * with the top byte as the outermost state and each lower nonzero byte as a nested substate.
 * Subclasses supply stateEvent. treatEvent offers an event to the current state and then to each
 * enclosing state. changeState sends EVENT_EXIT to the levels being left and EVENT_ENTRY to the
 * levels being entered. postEvent and the tick timers queue events on a Handler created by the
 * first thread that posts or starts a tick, and its callback feeds them back into treatEvent on
 * that thread. Changes requested from inside entry or exit handlers wait until the running
 * transition ends.
 */
package com.prilania.common;

import android.os.Handler;
import android.os.Message;

public abstract class MiniFsm {
	/**
	 * 状态事件的处理结果
	 * <ul>
	 * <li>{@link #RESULT_NOTTREATED}: 没有处理;</li>
	 * <li>{@link #RESULT_TREATED}: 已处理;</li>
	 * <li>{@link #RESULT_FAILED}: 处理失败;</li>
	 * <li>{@link #RESULT_SUCCESS}: 处理成功;</li>
	 * <li>{@link #RESULT_PENDING}: 延时状态;</li>
	 * </ul>
	 */
	public static final int  RESULT_NOTTREATED = 0;
	public static final int  RESULT_TREATED    = 1;
	public static final int  RESULT_PENDING    = 2;
	public static final int  RESULT_SUCCESS    = 3;
	public static final int  RESULT_FAILED     = 4;

	/**
	 * 内部定义的事件
	 */
	public static final int EVENT_ENTRY = 0x7F0000F1;
	public static final int EVENT_EXIT  = 0x7F0000F2;
	public static final int EVENT_TICK  = 0x7F0000F3;
	/**
	 * EVENT_TICK and EVENT_TICK0 share one value, so either name starts, stops and delivers the
	 * same timer.
	 */
	public static final int EVENT_TICK0 = 0x7F0000F3;
	public static final int EVENT_TICK1 = 0x7F0000F4;
	public static final int EVENT_TICK2 = 0x7F0000F5;
	public static final int EVENT_TICK3 = 0x7F0000F6;

	/**
	 * 内部状态，初始状态
	 */
	public static final int STATE_NONE = 0;
	

	/**
	 * 状态转换的标记：<br>
	 * <ul>
	 * <li>0: 没有进行状态转换</li>
	 * <li>1: 正在进行状态转换</li>
	 * <li>2: 状态转换中又请求了新的状态改变，转换完成后再执行</li>
	 * </ul>
	 */
	protected byte mAsyncStateChange;
	/** 异步处理中，状态改变的目标状态，即新状态 */
	protected int mAsyncState;
	/** 异步处理中，状态改变的参数1，即新状态的整数参数 */
	protected int mAsyncwParam;
	/** 异步处理中，状态改变的参数2，即新状态的附加参数 */
	protected Object      mAsynclParam;

	/** 当前状态，初始状态为STATE_NONE */
	protected int mState;
	/** 事件处理的handler */
	protected Handler mThisHandler;
	/**
	 * 用户标记数据，用于用户临时保存一些整数数据，不作其他用途
	 */
	public int   mFlag = 0;

	public MiniFsm() {
		this.mState = STATE_NONE;
		this.mAsyncStateChange = 0;
	}

	/**
	 * 返回当前状态
	 */
	public int getActiveState() { return mState; }

	/**
	 * 改变当前状态到新的状态：<br>
	 * - 在状态转换的事件处理过程中请求的状态改变，会在本次转换完成后执行
	 */
	public void changeState(int newState) {
		changeState(newState, 0, null);
	}
	public void changeState(int newState, int wparam) {
		changeState(newState, wparam, null);
	}
	public void changeState(int newState, int wparam, Object lparam) {
		// A request for the state already in mState is dropped before the deferral check, so a
		// request for the target state itself is ignored while entry handlers run.
		if (newState == mState) {
			return;
		}

		//当前正在状态转换中，延后到本次转换完成后再改变状态
		if (mAsyncStateChange != 0) {
			// Only the latest request made during a transition is kept; each new one overwrites
			// the stored target and parameters.
			mAsyncStateChange = 2;
			mAsyncState = newState;
			mAsyncwParam = wparam;
			mAsynclParam   = lparam;
			return;
		}

		int hstate;
		int from_mask = getStateMask(mState);
		int to_mask   = getStateMask(newState);
		// Starting from all ones, the mask shifts left a byte at a time until the old and new
		// states agree under it. For example, going from 0x01020000 to 0x01030000 stops at
		// 0xFF000000, and states with different top bytes end at 0.
		int sharedmask = -1;
		// Set before any handler runs, so changeState calls from EXIT or ENTRY handlers take the
		// deferred branch instead of nesting.
		mAsyncStateChange = 1;  /* set async state change flag to 1 */
		/* Find the shared state between from and to */
		while (sharedmask != 0) {
			if ((mState & sharedmask) == (sharedmask & newState)) {
				break;
			}
			sharedmask <<= 8;
		}
		//调用from中直到共同父状态为止的退出函数，但是忽略exit时的返回
		while (from_mask != sharedmask) {
			// Exits run innermost first, from the old state's own level outward to just below the
			// shared level; in the example above only 0x01020000 receives EVENT_EXIT.
			hstate = mState & from_mask;
			stateEvent(hstate, EVENT_EXIT, wparam, lparam);
			from_mask <<= 8;
		}
		onStateChange(mState, newState);
		// mState switches only after every exit handler and onStateChange have run, so exit
		// handlers still see the old state.
		mState = newState;

		// The first level to enter is one byte below the shared mask. The sign bit is cleared so
		// the masks compare by depth. When the new state is an ancestor, e.g. 0x01000000 from
		// 0x01020000, the entry mask 0xFFFF0000 is deeper than to_mask 0xFF000000, so no ENTRY is
		// sent.
		int mask = (0xFF000000 | (sharedmask >>> 8));
		if ((mask & 0x7FFFFFFF) <= (to_mask & 0x7FFFFFFF)) {
			while (true) {
				//状态转换，调用EVENT_ENTRY函数，忽略任何返回值
				stateEvent(newState & mask, EVENT_ENTRY, wparam, lparam);
				if (mask == to_mask) {
					break;
				}
				// Widens the mask by one byte per pass, so entries run outermost first down to the
				// new state's own level.
				mask |= (mask >>> 8);
			}
		}
		/* IF High async state change was requested, act upon it now */
		if (mAsyncStateChange == 2) {
			mAsyncStateChange = 0;
			Object lparam_temp = mAsynclParam;
			mAsynclParam       = null;
			changeState(mAsyncState, mAsyncwParam, lparam_temp);
		} else {
			mAsyncStateChange = 0;
		}
	}
	/**
	 * 当状态转换时从oldState转换到newState时，调用本函数。可以重载本函数通知状态转换
	 * @param oldState 当前状态
	 * @param newState 新状态
	 */
	protected void onStateChange(int oldState, int newState) {
		/* Override this function */
	}

	/**
	 * 状态的事件处理函数，从最内层状态处理到最外层的状态:
	 * @param curstate 当前状态
	 * @param event 事件ID，参见{@link MiniFsm}: EVENT_ENTRY, EVENT_EXIT...
	 * @param wparam 整数参数wParam
	 * @param lparam 指针参数lParam
	 */
	abstract public int stateEvent(int curstate, int event, int wparam, Object lparam);

	/**
	 * 状态事件处理
	 * @see MiniFsm#treatEvent
	 */
	public int treatEvent(int event) {
		return treatEvent(event, 0, null);
	}
	public int treatEvent(int event, int wparam) {
		return treatEvent(event, wparam, null);
	}

	/**
	 * 自定义状态事件ID, 参数, 并立即处理，从最内层状态处理到最外层的状态
	 * @param event 事件ID，参见{@link MiniFsm}: EVENT_ENTRY, EVENT_EXIT...
	 * @param wparam 整数参数wParam
	 * @param lparam 指针参数lParam
	 */
	public int treatEvent(int event, int wparam, Object lparam) {
		int hstate;
		int to_mask = getStateMask(mState);
		int old_state = mState;
		// Walks from the state's deepest level outward. For example, 0x01020300 is offered as
		// 0x01020300, then 0x01020000, then 0x01000000, and the loop ends once the mask shifts to
		// 0.
		while ((mState & to_mask) != 0) {
			hstate = mState & to_mask;
			int ret = stateEvent(hstate, event, wparam, lparam);
			// The first handler that returns anything but RESULT_NOTTREATED ends the walk, and its
			// result is returned.
			if (ret != RESULT_NOTTREATED) {
				return ret;
			}
			// A handler that changed state while returning RESULT_NOTTREATED stops the walk, so
			// the enclosing levels of the old state are not offered the event.
			if (old_state != mState) {/* State changed */
				return RESULT_TREATED;
			}
			to_mask <<= 8;
		}
		return RESULT_NOTTREATED;
	}



	/**
	 * 发送一个状态事件到状态机的handler所在线程，立即返回
	 * @param event 事件ID，参见{@link MiniFsm}
	 */
	public boolean postEvent(int event) {
		return postEvent(event, 0, null);
	}
	public boolean postEvent(int event, int wparam) {
		return postEvent(event, wparam, null);
	}
	public boolean postEvent(int event, Object lparam) {
		return postEvent(event, 0, lparam);
	}
	public boolean postEvent(int event, int wparam, Object lparam) {
		// The event travels as what, with wparam in arg1 and lparam in obj, matching what the
		// handler callback passes back to treatEvent.
		createHandler();

		Message msg = mThisHandler.obtainMessage(event, wparam, 0, lparam);
		if (msg != null) {
			msg.sendToTarget();
			return true;
		}
		return false;
	}

	/** 检查指定的状态是否已经处于active状态 */
	public boolean isStateActive(int hstate) {
		// Masks mState at hstate's own depth, so any ancestor of the current state counts as
		// active; for STATE_NONE the mask is 0 and the result is always true.
		return hstate == (getStateMask(hstate) & mState);
	}




	//----------------------------------------------------------------------------
	//
	//tick的开始/停止
	//
	//----------------------------------------------------------------------------
	public void  startTick (int tickID, long timeoutMS) {
		// Removing the pending message first keeps at most one outstanding timeout per tick id, so
		// restarting a tick pushes its deadline back.
		stopTick(tickID);
		createHandler();

		// Ids 0 to 9 map onto EVENT_TICK0 and upward; the EVENT_TICKn constants are far larger and
		// pass through unchanged.
		tickID = getTickEvent(tickID);
		// The tick arrives through treatEvent as an event with wparam 0 and lparam null.
		mThisHandler.sendEmptyMessageDelayed(tickID, timeoutMS);
	}
	public void  startTick0(long toms) { startTick(EVENT_TICK0, toms); }
	public void  startTick1(long toms) { startTick(EVENT_TICK1, toms); }
	public void  startTick2(long toms) { startTick(EVENT_TICK2, toms); }
	public void  startTick3(long toms) { startTick(EVENT_TICK3, toms); }

	public void  stopTick (int tickID) {
		if (mThisHandler != null) {
			tickID = getTickEvent(tickID);
			mThisHandler.removeMessages(tickID);
		}
	}
	public void  stopTick0() { stopTick(EVENT_TICK0); }
	public void  stopTick1() { stopTick(EVENT_TICK1); }
	public void  stopTick2() { stopTick(EVENT_TICK2); }
	public void  stopTick3() { stopTick(EVENT_TICK3); }

	/** Tick是否已经启动 */
	public boolean isTickStarted (int tickID) {
		if (mThisHandler == null) {
			return false;
		}
		tickID = getTickEvent(tickID);
		return mThisHandler.hasMessages(tickID);
	}
	public boolean isTickStarted0() { return isTickStarted(EVENT_TICK0); }
	public boolean isTickStarted1() { return isTickStarted(EVENT_TICK1); }
	public boolean isTickStarted2() { return isTickStarted(EVENT_TICK2); }
	public boolean isTickStarted3() { return isTickStarted(EVENT_TICK3); }



	//----------------------------------------------------------------------------
	//
	//辅助函数
	//
	//----------------------------------------------------------------------------
	/**
	 * 计算状态的掩码:<br>
	 * - 最低字节非0的状态返回0xFFFFFFFF
	 * - 否则第二字节非0的状态返回0xFFFFFF00
	 * - 否则第三字节非0的状态返回0xFFFF0000
	 * - 仅最高字节非0的状态返回0xFF000000
	 * - 状态为0返回0
	 **/
	protected static int getStateMask(int hstate) {
		// The lowest nonzero byte decides the depth; for example, 0x01020000 gives 0xFFFF0000.
		if ((0x000000FF & hstate) != 0) {
			return 0xFFFFFFFF;
		} else if ((0x0000FF00 & hstate) != 0) {
			return 0xFFFFFF00;
		} else if ((0x00FF0000 & hstate) != 0) {
			return 0xFFFF0000;
		} else if ((0xFF000000 & hstate) != 0) {
			return 0xFF000000;
		} else {
			return 0;
		}
	}
	/** 0-9的tick编号转换为对应的tick事件，其他值原样返回 */
	protected static int getTickEvent(int tickID) {
		if (tickID >= 0 && tickID < 10) {
			return EVENT_TICK0 + tickID;
		} else {
			return tickID;
		}
	}

	protected void createHandler() {
		if (mThisHandler == null) {
			// new Handler(Callback) binds to the calling thread's Looper, so every posted event
			// and tick is handled on the thread that first created it, and that thread needs a
			// Looper.
			mThisHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					//调用状态处理函数
					treatEvent(msg.what, msg.arg1, msg.obj);
					return true;
				}
			});
		}
	}
}
