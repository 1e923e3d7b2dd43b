/*
 * Posts a Runnable to the main looper that runs the tick and then re-posts itself, so ticks go on
 * every 500 ms until stop removes it.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop. The screens use it to blink
 * the elapsed time while paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Each run schedules the next only after the tick returns, so a slow tick pushes later ticks
     * back instead of letting them pile up.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            BlinkTimer.this.tick.run();
            BlinkTimer.this.handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Calling it again while running restarts the period instead of adding a second tick. */
    public void start() {
        this.handler.removeCallbacks(this.repeater);
        // The first tick comes one full period after start, not at once.
        this.handler.postDelayed(this.repeater, PERIOD_MILLIS);
    }

    /** Safe when not running. */
    public void stop() {
        this.handler.removeCallbacks(this.repeater);
    }
}
