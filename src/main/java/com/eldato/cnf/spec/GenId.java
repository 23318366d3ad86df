package com.eldato.cnf.spec;

/**
 * Used to generate id values for objects
 * 
 */
public class GenId {
	
	private static int counter = 0;
	private static Object lock = new Object();
	
	/**
	 * First call returns 1; the lock keeps concurrent callers from sharing a value.
	 */
	public static int next() {
		synchronized(lock) {
			counter++;	
			return counter;
		}
	}
}
