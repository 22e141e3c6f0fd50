package com.syneren.kalimosodo;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks part of the screen. The owner starts it by posting runnable on handler once with
 * interval and setting running, and stops it by removing runnable and clearing running. While
 * running, runnable runs the given blink step and posts itself again after interval.
 */
class TitleBlinker {

	/**
	 * The handler of the main thread that runs the blink steps.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The runnable to post: one blink step, repeated every interval while running.
	 */
	final Runnable runnable;

	/**
	 * Whether the blink is going on.
	 */
	boolean running;

	/**
	 * The time between two blink steps in milliseconds.
	 */
	int interval = 500;

	/**
	 * Creates a blinker for the given blink step.
	 *
	 * @param step The blink step, run on the main thread.
	 */
	TitleBlinker(final Runnable step) {
		runnable = new Runnable() {
			@Override
			public final void run() {
				if (running) {
					step.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
