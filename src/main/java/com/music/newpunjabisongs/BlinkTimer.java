package com.music.newpunjabisongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second, from start() until stop().
 */
public class BlinkTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting from inside run() keeps the tick going every 500 ms until stop() removes
			// the pending post.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a running timer starts over rather than ticking twice as often. */
	public void start() {
		handler.removeCallbacks(repeat);
		// The first tick comes 500 ms after start(), not at once.
		handler.postDelayed(repeat, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(repeat);
	}
}
