/*
 * Each run alternates Audio136653's currentTimeView between visible and invisible through the
 * shared blinkVisible flag; repeated runs make it blink.
 */
package com.SolsaZa.HatemEraqi;

import android.view.View;

/**
 * Blinks Audio136653's current time: each run shows it when blinkVisible is set and hides it
 * otherwise, then flips blinkVisible.
 */
final class TickerListener implements Runnable {
    final Audio136653 activity;

    TickerListener(Audio136653 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // While the view is absent the flag is not flipped either, so the blink phase resumes
        // unchanged later.
        if (activity.currentTimeView != null) {
            activity.currentTimeView.setVisibility(activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
