/*
 * Each run alternates Audio136652's timeCurrent between visible and invisible through the shared
 * blinkVisible flag; repeated runs make it blink.
 */
package com.SolsaZa.HatemEraqi;

import android.view.View;

/**
 * Blinks Audio136652's current time: each run shows it when blinkVisible is set and hides it
 * otherwise, then flips blinkVisible.
 */
final class TickListener implements Runnable {
    final Audio136652 activity;

    TickListener(Audio136652 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // While the view is absent nothing happens, not even the flip, so the phase resumes
        // unchanged once the view exists.
        if (activity.timeCurrent != null) {
            activity.timeCurrent.setVisibility(activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
