package com.syneren.kalimosodo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids, such as PendingIntent request codes, that differ within a run of the app.
 */
public final class IdGenerator {

	/**
	 * The last id handed out.
	 */
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {}

	/**
	 * Returns a fresh id on each call.
	 */
	public static int next() {
		return lastId.incrementAndGet();
	}
}
