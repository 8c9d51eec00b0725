/*
 * Runs a dedicated thread with its own Looper and routes its messages to the subclass's
 * handleMessage. start() launches the thread and blocks on LOCK until run() has prepared the
 * Looper and init() has built mThisHandler. run() then calls init2, loops until quit, and clears
 * the handler in fini. Methods that send, remove or obtain messages synchronize on LOCK, and they
 * do nothing, returning false or null, while mThisHandler is null. That covers the time before
 * init, after quit and after a failed init.
 */
package com.prilania.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 具有独立线程的类，所有函数可以跨线程调用，多数调用是异步执行:
 * - 子类必须实现 handleMessage 函数
 * - 根据msg.what处理自己的消息
 */
public abstract class WorkThread implements Runnable {
	/**
	 * 启动这个线程（会等待线程初始化完成），线程优先级为Thread.NORM_PRIORITY<br>
	 * @return 线程已经创建或启动了吗
	 */
	public boolean start() { return start(Thread.NORM_PRIORITY); }

	/**
	 * 启动这个线程（会等待线程初始化完成）
	 * @param priority 新的线程的优先级，取值Thread.MIN_PRIORITY到Thread.MAX_PRIORITY
	 * @return 线程已经创建或启动了吗
	 */
	public boolean start(int priority) {
		Thread thread = new Thread(this);
		thread.setPriority(priority);
		thread.start();
		// run() calls LOCK.wakeupAll on both the success and failure paths, so this wait ends
		// either way and isValid then reports which happened.
		waitInit();
		return isValid();
	}

	/**
	 * 等待线程的init()函数执行完成
	 * <ul>
	 * <li>大多数子类覆盖了init进行了一些初始化。调用这个函数就是等待这些初始化完成</li>
	 * <li>如果子类覆盖的init中有阻塞，这个函数会一直等待</li>
	 * </ul>
	 * @see #isValid()
	 */
	public void waitInit() { LOCK.waitUntil(); }
	/**
	 * 检查线程是否准备好了，相当于检查mThisHandler是否为null
	 * @return 返回true表示线程已经准备好，可以向线程发送消息<br>
	 *         返回false表示线程没有初始化或已经结束<br>
	 */
	public boolean isValid() {
		// Reads under LOCK, the same monitor that quit and fini hold when clearing the handler.
		synchronized (LOCK) {
			return mThisHandler != null;
		}
	}
	/**
	 * 如果线程没准备好，就返回null，否则从本线程的handler获取一个消息
	 * @return 消息体
	 */
	public Message obtainMessage() {
		synchronized (LOCK) {
			// Returns null while the thread is not running; sendMessage(Message) turns a null
			// message into false, so the result can be passed straight to it.
			return (mThisHandler == null) ? null : mThisHandler.obtainMessage();
		}
	}

	/**
	 * 如果线程没准备好，就返回null，否则从本线程的handler获取一个消息
	 * @param what 自定义的消息号
	 * @return 消息体
	 */
	public Message obtainMessage(int what) {
		synchronized (LOCK) {
			return (mThisHandler == null) ? null : mThisHandler.obtainMessage(what);
		}
	}

	/**
	 * 如果线程没准备好，就返回null，否则从本线程的handler获取一个消息
	 * @param what 自定义的消息号
	 * @param arg1 自定义的参数，可以作为消息参数使用
	 * @return 消息体
	 */
	public Message obtainMessage(int what, int arg1) {
		// These overloads always leave arg2 at 0; obj carries any further parameter.
		synchronized (LOCK) {
			return (mThisHandler == null) ? null : mThisHandler.obtainMessage(what, arg1, 0);
		}
	}

	/**
	 * 如果线程没准备好，就返回null，否则从本线程的handler获取一个消息
	 * @param what 自定义的消息号
	 * @param obj 自定义的指针，可用来存指针参数，或者存第一个参数不够的情况
	 * @return 消息体
	 */
	public Message obtainMessage(int what, Object obj) {
		synchronized (LOCK) {
			return (mThisHandler == null) ? null : mThisHandler.obtainMessage(what, obj);
		}
	}

	/**
	 * 如果线程没准备好，就返回null，否则从本线程的handler获取一个消息
	 * @param what 自定义的消息号
	 * @param arg1 自定义的参数，可以作为消息参数使用
	 * @param obj 自定义的指针，可用来存指针参数，或者存第一个参数不够的情况
	 * @return 消息体
	 */
	public Message obtainMessage(int what, int arg1, Object obj) {
		synchronized (LOCK) {
			return (mThisHandler == null) ? null : mThisHandler.obtainMessage(what, arg1, 0, obj);
		}
	}

	/** 发送消息到线程 */
	public boolean sendMessage(Message msg) {
		boolean rs = false;
		if (msg != null) {
			synchronized (LOCK) {
				if (mThisHandler != null) {
					rs = mThisHandler.sendMessage(msg);
				}
			}
		}
		return rs;
	}
	public boolean sendMessageAtFrontOfQueue(Message msg) {
		boolean rs = false;
		if (msg != null) {
			synchronized (LOCK) {
				if (mThisHandler != null) {
					rs = mThisHandler.sendMessageAtFrontOfQueue(msg);
				}
			}
		}
		return rs;
	}
	public boolean sendMessage(int what) {
		synchronized (LOCK) {
			// Calling sendMessage(Message) while holding LOCK re-enters the same monitor, which
			// Java allows, so the handler cannot be cleared between obtaining and sending.
			return (mThisHandler == null) ? false : sendMessage(mThisHandler.obtainMessage(what));
		}
	}
	public boolean sendMessage(int what, int arg1) {
		boolean rs = false;
		synchronized (LOCK) {
			if (mThisHandler != null) {
				rs = sendMessage(mThisHandler.obtainMessage(what, arg1, 0));
			}
		}
		return rs;
	}
	public boolean sendMessage(int what, Object obj) {
		synchronized (LOCK) {
			return (mThisHandler == null) ? false : sendMessage(mThisHandler.obtainMessage(what, obj));
		}
	}
	public boolean sendMessage(int what, int arg1, Object obj) {
		boolean rs = false;
		synchronized (LOCK) {
			if (mThisHandler != null) {
				rs = sendMessage(mThisHandler.obtainMessage(what, arg1, 0, obj));
			}
		}
		return rs;
	}
	/** 延迟发送消息到线程 */
	public boolean sendMessageDelayed(Message msg, long delayMs) {
		boolean rs = false;
		if (msg != null) {
			synchronized (LOCK) {
				if (mThisHandler != null) {
					rs = mThisHandler.sendMessageDelayed(msg, delayMs);
				}
			}
		}
		return rs;
	}
	public boolean sendMessageDelayed(int what, long delayMs) {
		synchronized (LOCK) {
			return (mThisHandler == null) ? false : sendMessageDelayed(mThisHandler.obtainMessage(what), delayMs);
		}
	}
	public boolean sendMessageDelayed(int what, int arg1, long delayMs) {
		boolean rs = false;
		synchronized (LOCK) {
			if (mThisHandler != null) {
				rs = sendMessageDelayed(mThisHandler.obtainMessage(what, arg1, 0), delayMs);
			}
		}
		return rs;
	}
	public boolean sendMessageDelayed(int what, Object obj, long delayMs) {
		synchronized (LOCK) {
			return (mThisHandler == null) ? false : sendMessageDelayed(mThisHandler.obtainMessage(what, obj), delayMs);
		}
	}
	public boolean sendMessageDelayed(int what, int arg1, Object obj, long delayMs) {
		boolean rs = false;
		synchronized (LOCK) {
			if (mThisHandler != null) {
				rs = sendMessageDelayed(mThisHandler.obtainMessage(what, arg1, 0, obj), delayMs);
			}
		}
		return rs;
	}
	/**
	 * 发送一个执行过程到消息处理线程执行Runnable.run<br>
	 * @param r 消息处理线程执行这个对象的Run函数
	 * @return r是否成功投递了
	 */
	public boolean postRunnable(Runnable r) {
		synchronized (LOCK) {
			// post and postDelayed run the Runnable on the worker thread instead of passing
			// through handleMessage.
			return (mThisHandler == null) ? false : mThisHandler.post(r);
		}
	}
	/**
	 * 发送一个执行过程到消息处理线程执行Runnable.run<br>
	 * @param r 消息处理线程执行这个对象的Run函数
	 * @param delayMs 发送延迟
	 * @return r是否成功投递了
	 */
	public boolean postRunnableDelayed(Runnable r, long delayMs) {
		synchronized (LOCK) {
			return (mThisHandler == null) ? false : mThisHandler.postDelayed(r, delayMs);
		}
	}
	/**
	 * 返回这个线程中的消息处理的句柄
	 * @return 可以用来给这个线程发送消息，或者用来检查当前是不是该线程。<br>
	 *         如果线程不存在或者已经销毁，都会返回null。<br>
	 */
	public Handler getThisHandler() {
		synchronized (LOCK) {
			return mThisHandler;
		}
	}
	/**
	 * 删除消息。<br>
	 * @param what 删除所有what=what的消息。<br>
	 */
	public void removeMessages(int what) {
		synchronized (LOCK) {
			if (mThisHandler != null) {
				mThisHandler.removeMessages(what);
			}
		}
	}
	/**
	 * 删除消息和回调。<br>
	 * @param token 删除所有obj=token的消息和回调；token为null时删除所有消息和回调。<br>
	 */
	public void removeMessages(Object token) {
		synchronized (LOCK) {
			if (mThisHandler != null) {
				// removeCallbacksAndMessages also drops Runnables queued by postRunnable; with a
				// null token, as removeAllMessages passes, everything queued is removed.
				mThisHandler.removeCallbacksAndMessages(token);
			}
		}
	}
	/**
	 * 删除消息。<br>
	 * @param what 删除what=what的消息<br>
	 * @param token 只删除obj=token的消息；token为null时删除所有what=what的消息。<br>
	 */
	public void removeMessages(int what, Object token) {
		synchronized (LOCK) {
			if (mThisHandler != null) {
				mThisHandler.removeMessages(what, token);
			}
		}
	}
	public void removeAllMessages() {
		removeMessages((Object)null);
	}
	/** 安全的结束线程 */
	public void quit() {
		quit(true);
	}
	/**
	 * 结束线程
	 * @param safely true: 处理完已排队的消息后结束; false: 立即结束
	 */
	public void quit(boolean safely) {
		synchronized (LOCK) {
			if (mThisHandler != null) {
				if (safely) {
					// 安全的结束线程
					final Looper looper = mThisHandler.getLooper();
					// Posting the quit puts it behind every message already queued, so those are
					// handled first, while new sends are refused because the handler is cleared
					// just below.
					mThisHandler.post(new Runnable() {
						@Override
						public void run() {
							looper.quit();
						}
					});
				} else {
					// Looper.quit stops the loop and discards the messages still pending.
					mThisHandler.getLooper().quit();
				}
				// Clearing at once makes isValid false and every later send return false, even
				// while the looper is still draining.
				mThisHandler = null;
			}
		}
	}

	//------------------------------------------------------------------------------------------

	public WorkThread() {
		mThisHandler = null;
	}


	/**
	 * 处理消息进行子类的初始化 - 不管子类怎么覆盖这个函数，必须调用 WorkThread.init 完成消息处理函数的初始化。<br>
	 * 子类可以重载下面的init2进行额外的初始化<br>
	 * 如果失败了就在这个函数返回后终止线程，并且<br>
	 * - 把this.mThisHandler设为null<br>
	 * - 不会调用 init2()<br>
	 * - 不会调用 fini()<br>
	 */
	protected boolean init() {
		Log.v("WorkThread.do_init()");
		// The Handler is created on the worker thread after Looper.prepare, so it binds to that
		// thread's Looper; a subclass override must call this so that mThisHandler gets set.
		mThisHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return WorkThread.this.handleMessage(msg);
			}
		});

		return true;
	}
	/** 子类可以重载这个函数实现额外的消息循环设置 */
	protected void init2() {
		Log.v("WorkThread.init2()");
	}

	protected void fini() {
		// Runs on the worker thread after Looper.loop returns; clearing again also covers loop
		// exits that did not go through quit.
		synchronized (LOCK) {
			mThisHandler = null;
		}
		Log.v("WorkThread.fini()");
	}

	@Override
	public void run() {
		// Looper.prepare must come before init, because init's Handler needs a Looper on this
		// thread.
		Looper.prepare();/*初始化线程，使得当前线程可以使用消息循环*/

		/* 在当前线程中初始化实例 */
		if (init()) {
			// 唤醒启动线程
			LOCK.wakeupAll();
			// 初始化消息循环
			init2();
			// 进入主事件循环
			Looper.loop();
			// 事件循环退出，清理线程
			fini();
		} else {
			// On failure, any handler that init created is stopped and cleared before start() is
			// woken, so start sees isValid as false.
			quit(false);
			synchronized (LOCK) {
				mThisHandler = null;
			}
			LOCK.wakeupAll();
		}
	}

	/**
	 * 子类实现的消息处理函数，在本线程中执行<br>
	 * @param msg 消息体
	 * @return 消息是否已处理
	 */
	protected abstract boolean handleMessage(Message msg);

	/** 本线程的消息处理handler */
	protected Handler mThisHandler;
	/** 用于初始化控制的锁和事件 */
	protected final WaitEvent LOCK = new WaitEvent();
	/** 所有的WorkThread使用同一个log对象 */
	public static final KMLog Log = KMLog.getLog("KMWorkThread");
}
