/*
 * Calls a caller-supplied Runnable on the main thread at a fixed half-second pace. A main-looper
 * Handler drives it through a Runnable that posts itself again. The running flag gates both each
 * tick and each repost, so stop() ends the chain even when a post is already pending.
 */
package cloud.torviria.tunaijitahfid;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_INTERVAL_MS from start() until stop(). The screens use
 * it to blink the current time view.
 */
public class BlinkTimer {
	private static final long BLINK_INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				// The repost comes after the tick, so at most one callback is pending while
				// running.
				handler.postDelayed(this, BLINK_INTERVAL_MS);
			}
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * A second start while running changes nothing. The first tick comes one interval later.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(repeater, BLINK_INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeater);
	}
}
