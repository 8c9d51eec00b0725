/*
 * Runs an Android Looper on a dedicated thread and hands each message it receives to the
 * subclass's handleMessage. start launches the thread and blocks on LOCK until init has run there,
 * then reports whether a handler exists. mThisHandler is the shared state: it is null before init,
 * after a failed init, after quit and after fini. Every send, obtain or remove call checks it
 * under LOCK and returns false or null, or does nothing, when it is null.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class WorkThread implements Runnable {

	public final static KMLog Log = KMLog.getLog("KMWorkThread");
	
	protected Handler mThisHandler = null;
	/**
	 * Serves both as the startup signal and as the monitor guarding mThisHandler.
	 */
	protected final WaitEvent LOCK = new WaitEvent();
	
    public boolean start() {
    	return start(Thread.NORM_PRIORITY);
    }
    public boolean start(int aThreadPriority) {
    	Thread aThd = new Thread(this);
    	aThd.setPriority(aThreadPriority);
    	aThd.start();
    	// Returns once run signals LOCK, whether init succeeded or failed, so isValid sees the
    	// final outcome.
    	waitInit();
    	
    	return isValid();
    }
    
    @Override
    public void run() {
    	
    	// Must come before init so the Handler built there binds to this thread's queue.
    	Looper.prepare();
    	
        if (init()) {
        	// init2 runs after the signal, so it may still be running when start returns.
        	LOCK.wakeupAll();
 	   		init2();
        	
	    	Looper.loop();
	    	
	    	fini();
	    	
	    } else {
    		// Quits the looper of any handler init had already created, then clears the field so
    		// start returns false.
    		quit(false);
        	synchronized (LOCK) {
        		mThisHandler = null;
			}
        	LOCK.wakeupAll();
    	}
    }

    protected abstract boolean handleMessage(Message aMsg);
    
    /**
     * An override must create mThisHandler or call super, since isValid and every send depend on
     * it; returning false makes start return false.
     */
    protected boolean init() {
    	
    	Log.v("WorkThread.do_init()");
    	
    	mThisHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message aMsg) {
				return WorkThread.this.handleMessage(aMsg);
			}
		});
    	
        return true;
    }
    
    protected void init2() {
    	Log.v("WorkThread.init2()");
	}
    
    /**
     * Runs on the worker thread after Looper.loop returns.
     */
    protected void fini() {
    	synchronized (LOCK) {
    		mThisHandler = null;
		}
	   	
    	Log.v("WorkThread.fini()");

    }
    
    
    /**
     * start already consumes the single count set by run, so another call waits for a further
     * wakeup on LOCK.
     */
    public void waitInit() {
    	LOCK.waitUntil();
    }
    
    public boolean isValid() {
    	synchronized (LOCK) {
        	return (mThisHandler != null);
		}
    }
    
    public Message obtainMessage() {
    	synchronized (LOCK) {
        	return (mThisHandler == null) ? null : mThisHandler.obtainMessage();
		}
    }
    
    public Message obtainMessage(int aWhat) {
    	synchronized (LOCK) {
        	return (mThisHandler == null) ? null : mThisHandler.obtainMessage(aWhat);
		}
    }
    
    public Message obtainMessage(int aWhat, int aArg1) {
    	synchronized (LOCK) {
        	return (mThisHandler == null) ? null : mThisHandler.obtainMessage(aWhat, aArg1, 0);
		}
    }
    
    public Message obtainMessage(int aWhat, Object aObj) {
    	synchronized (LOCK) {
        	return (mThisHandler == null) ? null : mThisHandler.obtainMessage(aWhat, aObj);
		}
    }
    
    public Message obtainMessage(int aWhat, int aArg1, Object aObj) {
    	synchronized (LOCK) {
        	return (mThisHandler == null) ? null : mThisHandler.obtainMessage(aWhat, aArg1, 0, aObj);
		}
    }
    
    
    /**
     * Holding LOCK stops quit from clearing the handler between the null check and the send; the
     * lock is reentrant, so the int overloads can call this while already holding it.
     */
    public boolean sendMessage(Message aMsg) {
    	if (aMsg != null) {
			synchronized (LOCK) {
	        	if (mThisHandler != null)
	            	return mThisHandler.sendMessage(aMsg);
			}
		}
    	return false;
    }

    public boolean sendMessageAtFrontOfQueue(Message aMsg) {
    	if (aMsg != null) {
			synchronized (LOCK) {
	        	if (mThisHandler != null && mThisHandler.sendMessageAtFrontOfQueue(aMsg))
	            	return true;
			}
		}
    	return false;
    }
    
	public boolean sendMessage(int aMsgWhat) {
    	synchronized (LOCK) {
        	return (mThisHandler == null) ? false : sendMessage(mThisHandler.obtainMessage(aMsgWhat));
		}
    }
    
    public boolean sendMessage(int aMsgWhat, int aMsgArg1) {
    	synchronized (LOCK) {
        	if (mThisHandler != null && sendMessage(mThisHandler.obtainMessage(aMsgWhat, aMsgArg1, 0)))
            	return true;
		}
    	return false;
    }
    
    public boolean sendMessage(int aMsgWhat, Object aMsgObj) {
    	synchronized (LOCK) {
        	return (mThisHandler != null && sendMessage(mThisHandler.obtainMessage(aMsgWhat, aMsgObj)));
		}
    }

    public boolean sendMessage(int aMsgWhat, int aMsgArg1, Object aMsgObj) {
    	synchronized (LOCK) {
        	if (mThisHandler != null && sendMessage(mThisHandler.obtainMessage(aMsgWhat, aMsgArg1, 0, aMsgObj)))
            	return true;
		}
    	return false;
    }
    
    public boolean sendMessageDelayed(Message aMsg, long aDelayMillis) {
    	if (aMsg != null) {
			synchronized (LOCK) {
	        	if (mThisHandler != null && mThisHandler.sendMessageDelayed(aMsg, aDelayMillis))
	            	return true;
			}
		}
    	return false;
    }
    
    public boolean sendMessageDelayed(int aMsgWhat, long aDelayMillis) {
    	synchronized (LOCK) {
        	return (mThisHandler != null && sendMessageDelayed(mThisHandler.obtainMessage(aMsgWhat), aDelayMillis));
		}
    }
    
    public boolean sendMessageDelayed(int aMsgWhat, int aMsgArg1, long aDelayMillis) {
    	synchronized (LOCK) {
        	if (mThisHandler != null && sendMessageDelayed(mThisHandler.obtainMessage(aMsgWhat, aMsgArg1, 0), aDelayMillis))
            	return true;
		}
    	return false;
    }

    public boolean sendMessageDelayed(int aMsgWhat, Object aMsgObj, long aDelayMillis) {
    	synchronized (LOCK) {
        	return (mThisHandler != null && sendMessageDelayed(mThisHandler.obtainMessage(aMsgWhat, aMsgObj), aDelayMillis));
		}
    }
    
    public boolean sendMessageDelayed(int aMsgWhat, int aMsgArg1, Object aMsgObj, long aDelayMillis) {
    	synchronized (LOCK) {
        	if (mThisHandler != null && sendMessageDelayed(mThisHandler.obtainMessage(aMsgWhat, aMsgArg1, 0, aMsgObj), aDelayMillis))
            	return true;
		}
    	return false;
    }

    
    /**
     * The Runnable executes on the worker thread.
     */
    public boolean postRunnable(Runnable aRunnable) {
    	synchronized (LOCK) {
    		return (mThisHandler != null && mThisHandler.post(aRunnable));
		}
    }
    
    
    public boolean postRunnableDelayed(Runnable aRunnable, long aDelayMillis) {
    	synchronized (LOCK) {
    		return (mThisHandler != null && mThisHandler.postDelayed(aRunnable, aDelayMillis));
		}
    }
    
    public Handler getThisHandler() {
    	synchronized (LOCK) {
    		return mThisHandler;
		}
    }
    
    
    public void removeMessages(int aMsgWhat) {
    	synchronized (LOCK) {
			if (mThisHandler != null)
				mThisHandler.removeMessages(aMsgWhat);
		}
    }

    /**
     * With a null token, as removeAllMessages passes, every pending message and Runnable is
     * removed.
     */
    public void removeMessages(Object aMsgToken) {
    	synchronized (LOCK) {
			if (mThisHandler != null)
				mThisHandler.removeCallbacksAndMessages(aMsgToken);
		}
    }
    
    public void removeMessages(int aMsgWhat, Object aMsgToken) {
    	synchronized (LOCK) {
			if (mThisHandler != null)
				mThisHandler.removeMessages(aMsgWhat, aMsgToken);
		}
    }
    
    public void removeAllMessages() {
    	removeMessages((Object)null);
    }
    
    
    public void quit() {
    	quit(true);
    }
    
    /**
     * The safe mode posts the quit behind messages already queued so they are handled first;
     * otherwise the looper stops at once and pending messages are dropped. Either way the field is
     * cleared immediately, so later sends return false.
     */
    public void quit(boolean aSafely) {
    	synchronized (LOCK) {
			if (mThisHandler != null) {
				if (aSafely) { 
					// Kept in a local because the field is nulled before the posted Runnable runs.
					final Looper aThdLooper = mThisHandler.getLooper();
			    	mThisHandler.post(new Runnable() {
						@Override
						public void run() {
							aThdLooper.quit();						
						}
					});
				} else {
					mThisHandler.getLooper().quit();
				}
		    	
				mThisHandler = null;
			}
		}
    }
    
    
    
}
