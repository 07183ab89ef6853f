/*
 * The Handler is bound to the main looper, so ticks run on the UI thread whatever thread starts
 * them.
 */
package com.SolsaZa.HatemEraqi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable every half second on the main thread, between startBlinking and
 * stopBlinking; the screens use it to blink the time while paused.
 */
final class ProgressTicker implements Runnable {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    ProgressTicker(Runnable tick) {
        this.tick = tick;
    }

    void startBlinking() {
        // Removing pending posts first means repeated starts do not stack into faster blinking.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    void stopBlinking() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        // Reposts after each tick; stopBlinking removes the pending post and so ends the loop. An
        // exception from tick also ends it.
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
