package com.brabevia.kmlib.kmcommon.common;

/**
 * Un objet synchronise (comme l'objet Object associe par defaut 
 * a tout classe Java), mais avec un compteur de nesting.
 */
public class WaitEvent {
	protected int counter;
	private int generation;
	
	public WaitEvent() {
	}
	
	public WaitEvent(int initCounter) {
		counter = initCounter;
	}
	
	/**
	 * Attend que le compteur soit superieur a zero, 
	 * puis decremente le compteur de 1 (et ne fait
	 * pas 'super.wait()' si le compteur est positif) 
	 */
	public synchronized boolean waitUntil() {
		// A spurious wakeup waits again. It returns false if woken by wakeupAll or reset with no
		// count left for it (another waiter took it), or if interrupted.
		try {
			int gen = generation;
			while (counter <= 0 && gen == generation)
				super.wait();
			if (counter > 0) {
				counter--;
				return true;
			}
			
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Identique a 'waitUntil', mais parametre
	 * avec un delai d'attente maximum 
	 */
	public synchronized boolean waitUntil(long timeOutMillis) {
		try {
			// Also returns false when the timeout elapses with the counter still at zero or below.
			if (counter <= 0)
				super.wait(timeOutMillis);
			if (counter > 0) {
				counter--;
				return true;
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/** 
	 * Incremente le compteur de 1, et s'il n'etait pas
	 * deja superieur a zero, fait un simple 'notify'
	 */
	public synchronized void wakeupOne() {
		if (counter > 0)
			counter++;
		else {
			// A negative counter jumps straight to 1 rather than being incremented.
			counter = 1;
			super.notify();
		}
	}
	
	/** 
	 * Incremente le compteur de 1, et s'il n'etait pas
	 * deja superieur a zero, fait un 'notifyAll'.
	 */
	public synchronized void wakeupAll() {
		if (counter > 0)
			counter++;
		else {
			// notifyAll wakes every waiter, but the counter is only 1, so one waiter returns true
			// and the rest return false.
			counter = 1;
			generation++;
			super.notifyAll();
		}
	}
	
	/** 
	 * Positionne le compteur a 1, si pas deja superieur a zero,
	 * et fait un 'notifyAll()'
	 */
	public synchronized void wakeupAllIf() {
		if (counter <= 0) {
			counter = 1;
			generation++;
			super.notifyAll();
		}
	}
	
	/** 
	 * Positionne le compteur a zero, et dans le cas
	 * ou il n'etait pas deja superieur a zero, il est
	 * notifie 'notifyAll()'
	 */
	public synchronized void reset() {
		// Waiters wake, find the counter at zero and return false.
		if (counter <= 0) {
			generation++;
			super.notifyAll();
		}
		counter = 0;
	}
	
	
}
