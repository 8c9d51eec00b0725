/*
 * Broadcasts a Message to every registered Handler, passing each one KMMessage.obtain of the given
 * message. The receiver list is guarded by this object's lock, so registering or unregistering
 * waits for any broadcast in progress.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class ProcessIntent {

	protected ArrayList<Handler> mHandlers = new ArrayList<>();
	
	public synchronized void registerReceiver(Handler handler) {
		if (handler != null) {
			// Duplicates are kept, so a handler registered twice receives every broadcast twice;
			// each unregisterReceiver call removes one entry.
			mHandlers.add(handler);
		}
	}
	
	public synchronized void unregisterReceiver(Handler handler) {
	    if (handler != null) {
	    	mHandlers.remove(handler);
	    }
	}
	
	public synchronized void unregisterAllReceiver() {
	    mHandlers.clear();
	}
	
	public synchronized boolean sendBroadcast(Message msg) {
		// Returns false only when nobody is registered; the results of the individual sendMessage
		// calls are ignored.
		if (mHandlers.size() <= 0)
			return false;

        for(Handler h: mHandlers) {
        	h.sendMessage(KMMessage.obtain(msg));
        }
        
        return true;
	}
	
	public boolean sendBroadcast(int what) {
		return sendBroadcast(Message.obtain((Handler)null, what));
	}
	
	public boolean sendBroadcast(Object obj) {
		return sendBroadcast(Message.obtain((Handler)null, 0, 0, 0, obj));
	}
	
	public boolean sendBroadcast(int what, Object obj) {
		return sendBroadcast(Message.obtain((Handler)null, what, 0, 0, obj));
	}
	
	public boolean sendBroadcast(int what, int arg1) {
		return sendBroadcast(Message.obtain((Handler)null, what, arg1, 0));
	}
	
	public boolean sendBroadcast(int what, int arg1, int arg2) {
		return sendBroadcast(Message.obtain((Handler)null, what, arg1, arg2));
	}
	
	public boolean sendBroadcast(int what, int arg1, int arg2, Object obj) {
		return sendBroadcast(Message.obtain((Handler)null, what, arg1, arg2, obj));
	}

	@Override
	public String toString() {
		return "ProcessIntent [mHandlers=" + mHandlers + "]";
	}
	
}
