/*
 * Repeats a callback on the main thread through one Handler runnable that schedules itself again.
 * start clears any pending tick and schedules one 500 ms out. Each tick runs the callback, then
 * schedules the next. stop removes the pending tick.
 */
package com.zennerel.lagunatalpilihan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every 500 ms between start() and stop(), e.g. to blink the
 * current time while playback is paused.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    /** Starts ticking; a second start does not add a second tick. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes 500 ms after start, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /** Stops ticking, possibly mid-cycle; the caller restores what the runnable changed. */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
