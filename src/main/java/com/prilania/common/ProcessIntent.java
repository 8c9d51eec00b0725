/*
 * Keeps a list of Handlers and fans each broadcast Message out to all of them, so every registrant
 * receives it on its own Handler's thread. All methods that touch the list are synchronized on the
 * instance, so registering or removing during a broadcast waits until delivery has been queued.
 */
package com.prilania.common;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class ProcessIntent {
	protected ArrayList<Handler> mHandlers = new ArrayList<Handler> ();

	/**
	  * 注册一个消息接收者
	  * @param handler 注册的消息处理函数
	  */
	public synchronized void registerReceiver(Handler handler) {
		if (handler != null) {
			// Duplicates are not checked, so a handler registered twice receives each broadcast
			// twice, and one unregisterReceiver call removes only one entry.
			mHandlers.add(handler);
		}
	}
	/**
	  * 如果已经注册，就删除这个消息接收者
	  * @param handler 注册的消息处理函数
	  */
	public synchronized void unregisterReceiver(Handler handler) {
		if (handler != null) {
			mHandlers.remove(handler);
		}
	}
	
	/**
	 * 删除所有注册过的handler
	 */
	public synchronized void unregisterAllReceiver() {
		mHandlers.clear();
	}


	/**
	 * 发送一条广播消息：<br>
	 * -为每个注册的handler复制一份msg并发送<br>
	 * -消息会发送到注册者处理函数所在的线程<br>
	 * @param msg 要广播的消息
	 * @return true表示成功投递，false表示没有注册的接收者
	 */
	public synchronized boolean sendBroadcast(Message msg) {
		if (mHandlers.size() > 0) {
			for (Handler h : mHandlers) {
				// Each handler gets its own Message from KMMessage.obtain(msg), because a single
				// Message can be queued to only one target.
				h.sendMessage(KMMessage.obtain(msg));
			}
			return true;//Message was sent
		} else {
			return false;//Message was NOT send OK
		}
	}
	public boolean sendBroadcast(int what) {
		// The message is built with a null target, since delivery goes through each registered
		// handler rather than msg's own target.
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
