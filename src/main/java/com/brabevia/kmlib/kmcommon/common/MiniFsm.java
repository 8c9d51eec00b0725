/*
 * Runs a hierarchical state machine whose state is one int holding up to four nested levels, one
 * per byte from the top byte down, so 0x01020000 is substate 0x02 inside top-level state 0x01.
 * changeState sends EXIT to the levels being left, deepest first, and then ENTRY to the levels
 * being entered, outermost first. treatEvent offers an event to the deepest active level and then
 * to each enclosing level. postEvent and the tick timers queue events on a lazily created Handler,
 * which feeds them back into treatEvent.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.os.Handler;
import android.os.Message;

public abstract class MiniFsm {

	/**
	 * treatEvent takes RESULT_NOTTREATED to mean "offer it to the enclosing level" and returns any
	 * other value unchanged to its caller.
	 */
	public static final int RESULT_NOTTREATED = 0;
	public static final int RESULT_TREATED = 1;
	public static final int RESULT_PENDING = 2;
	public static final int RESULT_SUCCESS = 3;
	public static final int RESULT_FAILED = 4;

	public static final int STATE_NONE = 0;
	
	public static final int EVENT_ENTRY = 0x7F0000F1;
	public static final int EVENT_EXIT = 0x7F0000F2;

	public static final int EVENT_TICK0 = 0x7F0000F3;
	public static final int EVENT_TICK1 = 0x7F0000F4;
	public static final int EVENT_TICK2 = 0x7F0000F5;
	public static final int EVENT_TICK3 = 0x7F0000F6;
	public static final int EVENT_TICK = EVENT_TICK0;
	
	/**
	 * activeState is masked to the one level being addressed, e.g. 0x01000000 for the parent of
	 * 0x01020000; the return value only matters to treatEvent.
	 */
	public abstract int stateEvent(int activeState, int event, int wParam, Object lParam);
	
	private int mState = STATE_NONE;
	private int mAsyncState;
	private int mAsyncwParam;
	private Object mAsynclParam;
	/**
	 * Holds 0 when idle, 1 while changeState is sending EXIT/ENTRY, and 2 once another change has
	 * been requested during that time; only the last such request is kept.
	 */
	private byte mAsyncStateChange = 0;
	
	public int mFlag = 0;
	
	
	
	public int getActiveState() {
		return mState;
	}
	
	public void changeState(int activeState) {
		changeState(activeState, 0, null);
	}
	public void changeState(int activeState, int wParam) {
		changeState(activeState, wParam, null);
	}
	
	public void changeState(int activeState, int wParam, Object lParam) {
		// While EXIT handlers run, mState still holds the old state, so a request for that old
		// state ends here instead of being deferred.
		if (activeState == mState) {
			return;
		}
		// A state change requested from inside an EXIT/ENTRY handler is deferred
		if (mAsyncStateChange != 0) {
			mAsyncStateChange = 2;
			mAsyncState = activeState;
			mAsyncwParam = wParam;
			mAsynclParam = lParam;
			return;
		}

		int aMaskOldState = getStateMask(mState);
		int aMaskNewState = getStateMask(activeState);
		// Find the mask of the deepest level shared by the old and new states
		int aMaskShared = -1;
		// Starts with all four levels and drops the lowest each pass; 0x01020000 to 0x01030000
		// stops at 0xFF000000, and differing top bytes end at 0 so every old level is exited.
		while (aMaskShared != 0) {
			if ((mState&aMaskShared) == (activeState&aMaskShared))
				break;
			aMaskShared = (aMaskShared << 8);
		}
		
		mAsyncStateChange = 1;
		int i = aMaskOldState;
		// No EXIT is sent when the old state is STATE_NONE (mask 0) or an ancestor of the new one.
		while (i != aMaskShared) {
			stateEvent(mState&i, EVENT_EXIT, wParam, lParam);
			i = i << 8;
		}
		
		// Runs after every exit and before mState changes, so getActiveState still returns the old
		// state here.
		onStateChange(mState, activeState);

		mState = activeState;
		int aNewState = activeState;
		
		// Starts one level below the shared mask. Masks are negative ints, so the sign bit is
		// cleared before comparing, and a deeper mask then compares larger. From 0x01020000 to
		// 0x01000000, 0x7FFF0000 > 0x7F000000, so nothing is entered, because that level never
		// stopped being active.
		i = 0xFF000000 | (aMaskShared >>> 8);
		if ((i&0x7FFFFFFF) <= (aMaskNewState&0x7FFFFFFF)) {
			while (true) {
				stateEvent(aNewState&i, EVENT_ENTRY, wParam, lParam);
				if (i == aMaskNewState)
					break;
				// Adds the next lower byte, e.g. 0xFF000000 becomes 0xFFFF0000.
				i = i | (i >>> 8);
			}
		}
		
		// The deferred change starts only after this one has finished, with the flag back at 0 so
		// it is carried out and not deferred again.
		if (mAsyncStateChange == 2) {
			mAsyncStateChange = 0;
			
			Object aLParam = mAsynclParam;
			mAsynclParam = null;
			changeState(mAsyncState, mAsyncwParam, aLParam);
		} else {
			mAsyncStateChange = 0;
		}
		
		return;
	}
	
	protected void onStateChange(int oldState, int newState) {
	}

	public int treatEvent(int event) {
		return treatEvent(event, 0, null);
	}
	public int treatEvent(int event, int wParam) {
		return treatEvent(event, wParam, null);
	}
	public int treatEvent(int event, int wParam, Object lParam) {
		int aStateMask = getStateMask(mState);
		int aState = mState;

		int aResult;
		// Ends once the mask shifts to 0, after the top level was tried.
		while ((mState&aStateMask) != 0) {
			aResult = stateEvent(mState&aStateMask, event, wParam, lParam);
			if (aResult != RESULT_NOTTREATED)
				return aResult;
			// A handler that changed state stops dispatch, so the outer levels of the old state
			// are never asked.
			if (aState != mState)
				return RESULT_TREATED;
			// Drops the deepest byte, e.g. 0xFFFF0000 to 0xFF000000, moving to the enclosing
			// level.
			aStateMask = (aStateMask << 8);
		}
		return RESULT_NOTTREATED;
	}
	
	public boolean postEvent(int event) {
		return postEvent(event, 0, null);
	}
	public boolean postEvent(int event, int wParam) {
		return postEvent(event, wParam, null);
	}
	public boolean postEvent(int event, Object lParam) {
		return postEvent(event, 0, lParam);
	}
	/**
	 * wParam travels as arg1 and lParam as obj; returns false only when no Message was obtained.
	 */
	public boolean postEvent(int event, int wParam, Object lParam) {
		createHandler();
		Message msg = mThisHandler.obtainMessage(event, wParam, 0, lParam);
		if (msg != null) {
			msg.sendToTarget();
			return true;
		}
		return false;
	}

	public boolean isStateActive(int activeStates) {
		// True when the given state is a prefix of the active one: with 0x01020000 active,
		// 0x01000000 and 0x01020000 match but 0x01030000 does not.
		return (activeStates == (getStateMask(activeStates)&mState));
	}

	
	/**
	 * Covers every level down to the deepest nonzero byte: 0x01020000 gives 0xFFFF0000 and
	 * STATE_NONE gives 0.
	 */
	protected static int getStateMask(int activeStates) {
		int aMask = 0xFF000000;
		if ((activeStates&0x000000FF) != 0)
			aMask = 0xFFFFFFFF;
		else if ((activeStates&0x0000FF00) != 0)
			aMask = 0xFFFFFF00;
		else if ((activeStates&0x00FF0000) != 0)
			aMask = 0xFFFF0000;
		else if ((activeStates&0xFF000000) == 0)
			aMask = 0x00000000;
		return aMask;
	}
	
	
	public void startTick0(long millisecondes) {
		startTick(EVENT_TICK0, millisecondes);
	}
	public void startTick1(long millisecondes) {
		startTick(EVENT_TICK1, millisecondes);
	}
	public void startTick2(long millisecondes) {
		startTick(EVENT_TICK2, millisecondes);
	}
	public void startTick3(long millisecondes) {
		startTick(EVENT_TICK3, millisecondes);
	}
	
	public void startTick(int tick, long millisecondes) {
		// Ticks are one-shot, and restarting replaces the pending one, so at most one is queued
		// per tick id.
		stopTick(tick);
		createHandler();
		int e = getTickEvent(tick);
		mThisHandler.sendEmptyMessageDelayed(e, millisecondes);
	}

	public void stopTick0() {
		stopTick(EVENT_TICK0);
	}
	public void stopTick1() {
		stopTick(EVENT_TICK1);
	}
	public void stopTick2() {
		stopTick(EVENT_TICK2);
	}
	public void stopTick3() {
		stopTick(EVENT_TICK3);
	}
	
	public void stopTick(int tick) {
		if (mThisHandler != null) {
			int e = getTickEvent(tick);
			mThisHandler.removeMessages(e);
		}
	}

	public boolean isTickStarted0() {
		return isTickStarted(EVENT_TICK0);
	}
	public boolean isTickStarted1() {
		return isTickStarted(EVENT_TICK1);
	}
	public boolean isTickStarted2() {
		return isTickStarted(EVENT_TICK2);
	}
	public boolean isTickStarted3() {
		return isTickStarted(EVENT_TICK3);
	}

	public boolean isTickStarted(int tick) {
		if (mThisHandler == null)
			return false;
		int e = getTickEvent(tick);
		return mThisHandler.hasMessages(e);
	}

	protected static int getTickEvent(int tick) {
		// Values 0 to 9 are offsets from EVENT_TICK0, so startTick(1, ms) and
		// startTick(EVENT_TICK1, ms) queue the same event; any other value is used as the message
		// code itself.
		return (tick < 0 || tick >= 10) ? tick : (tick + EVENT_TICK0);
	}

    private Handler mThisHandler;
    
    /**
     * The Handler binds to the Looper of the calling thread, so the first postEvent or startTick
     * must come from a thread that has one, and every later event runs there.
     */
    protected void createHandler() {
		if (mThisHandler == null)
			mThisHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg)
				{
					// Tick messages arrive here with arg1 0 and obj null.
					treatEvent(msg.what, msg.arg1, msg.obj);
					return true;
				}
			});
    }
    

}
