package com.mivorio.dev603083.app689611;

import android.os.Handler;
import android.os.Looper;

/** Runs a task again and again on the main thread, every half second, until stopped. */
public class BlinkTimer {
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
