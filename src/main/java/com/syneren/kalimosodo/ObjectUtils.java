package com.syneren.kalimosodo;

/**
 * Helpers for plain objects.
 */
public final class ObjectUtils {

	private ObjectUtils() {}

	/**
	 * Returns true if both are null or a equals b.
	 */
	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
