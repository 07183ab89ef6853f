/*
 * Reads activity.trackInfoScrollY at run time rather than keeping a copy, and always scrolls to x
 * 0.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.ScrollView;

/**
 * Scrolls Audio136652's track info back to where it was.
 */
final class ScrollRestoreRunnable implements Runnable {
    final Audio136652 activity;
    final ScrollView scrollView;

    ScrollRestoreRunnable(Audio136652 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
