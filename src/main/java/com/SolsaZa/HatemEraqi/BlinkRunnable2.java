package com.SolsaZa.HatemEraqi;

import android.view.View;

/**
 * Toggles the current-time view on each run, giving a blink. blinkVisible holds the phase.
 */
final class BlinkRunnable2 implements Runnable {
    final Audio136648 activity;
    
    BlinkRunnable2(Audio136648 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            // It shows the view when the flag is true, then flips the flag for the next run.
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
