/*
 * trackInfoScrollY is read when run() executes, not at construction, so the scroll goes to
 * whatever value the activity holds then; x is always 0.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.ScrollView;

/**
 * Scrolls Audio136653's track info back to where it was.
 */
final class ScrollRestorePoster implements Runnable {
    final Audio136653 activity;
    final ScrollView scrollView;

    ScrollRestorePoster(Audio136653 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
