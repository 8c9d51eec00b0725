package com.prilania.common;

/**
 * 基于计数器的等待事件（信号灯），用于线程之间的同步：<br>
 * - 等待的线程调用 waitUntil 系列函数<br>
 * - 唤醒的线程调用 wakeup 系列函数<br>
 */
public class WaitEvent {
	/**
	 * 内部计数器
	 * - >0 表示有计数器，线程不等待；此时如果调用 waitUntil 将会马上退出，并减少计数器<br>
	 * - <=0 表示没有计数器，线程将进入等待状态，直到被 wakeup 系列函数唤醒</br>
	 * - 这种工作方式叫信号灯（semaphore）
	 */
	protected int counter;
	private int generation;
	/**
	 * 创建一个等待事件，初始计数器为0：<br>
	 * - 第一次使用 waitUntil 将进入等待状态<br>
	 * - 需要使用 wakeup 系列函数唤醒等待中的线程
	 */
	public WaitEvent() {
		this.counter = 0;
	}
	/**
	 * 创建一个等待事件，并设置初始计数器：
	 * - 指定的参数<=0,效果与参数缺省时一样<br>
	 * - 指定>0的值，创建后 waitUntil 会马上返回
	 * @param initCounter 初始计数器
	 */
	public WaitEvent(int initCounter) {
		this.counter = initCounter;
	}

	/**
	 * 计数器<=0时进入等待状态，被 wakeup 系列函数唤醒后返回<br>
	 * @return 计数器是否减一
	 */
	public synchronized boolean waitUntil() {
		try {
			// Waits while counter is <= 0. If woken by reset() or a wakeupAll call while counter is
			// still <= 0, it returns false; a spurious wakeup waits again.
			int gen = generation;
			while (counter <= 0 && gen == generation) {
				super.wait();
			}
			if (counter > 0) {
				--counter;
				return true;
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait and the call returns false.
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 计数器<=0时进入等待状态，被 wakeup 系列函数唤醒或超时后返回<br>
	 * @param millis 最长等待的毫秒数
	 * @return 计数器是否减一
	 */
	public synchronized boolean waitUntil(long millis) {
		try {
			if (counter <= 0) {
				// millis 0 waits with no timeout, as Object.wait(0) does. A timeout with counter
				// still <= 0 returns false.
				super.wait(millis);
			}
			if (counter > 0) {
				--counter;
				return true;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 计数器>0时计数器加1；否则计数器置为1，并唤醒一个等待中的线程
	 */
	public synchronized void wakeupOne() {
		if (counter > 0) {
			counter++;
		} else {
			// A negative counter is raised straight to 1, not incremented. notify is needed only
			// here, since threads wait only while counter <= 0.
			counter = 1;
			super.notify();
		}
	}

	/**
	 * 计数器>0时计数器加1；否则计数器置为1，并唤醒所有等待中的线程<br>
	 * - 如果此时没有线程在等待，{@link #waitUntil()} 的调用不会被阻塞 <br>
	 */
	public synchronized void wakeupAll() {
		if (counter > 0) {
			counter++;
		} else {//counter <= 0
			counter = 1;
			// All waiters wake, but counter is 1, so only the first to run decrements it and the
			// others return false.
			generation++;
			super.notifyAll();
		}
	}
	/**
	 * 仅当计数器<=0时，计数器置为1，并唤醒所有等待中的线程
	 */
	public synchronized void wakeupAllIf() {
		if (counter > 0) {
			return;
		} else {//counter <= 0
			counter = 1;
			generation++;
			super.notifyAll();
		}
	}

	/**
	 * 把内部计数器置为0，计数器<=0时先唤醒所有等待中的线程
	 */
	public synchronized void reset() {
		if (counter <= 0) {
			// Waiters woken here see counter 0 and return false.
			generation++;
			super.notifyAll();
		}
		counter = 0;
	}

}
