/*
 * Repeats a caller-supplied tick on the main looper every INTERVAL_MS while started. start posts
 * the self-reposting loop once, stop removes it, and the running flag keeps a second start from
 * doubling the rate.
 */
package com.mivorio.dev28487.app291146;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); the screens flip the
 * elapsed time between visible and invisible with it while playback is paused.
 */
public class BlinkHelper {
	static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting itself keeps the loop going; removeCallbacks in stop cancels whichever
			// post is pending.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkHelper(Runnable tick) {
		this.tick = tick;
	}

	/** Starting again while running changes nothing: the screens call it on every pause broadcast. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
