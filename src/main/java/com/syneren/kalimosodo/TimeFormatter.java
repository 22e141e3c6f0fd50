package com.syneren.kalimosodo;

import java.util.Locale;

/**
 * Formats track times for the screen.
 */
final class TimeFormatter {

	private TimeFormatter() {}

	/**
	 * Formats a time as minutes and two-digit seconds, for example 75000 as "1:15".
	 *
	 * @param ms The time in milliseconds.
	 * @return The time as "m:ss".
	 */
	static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}
}
