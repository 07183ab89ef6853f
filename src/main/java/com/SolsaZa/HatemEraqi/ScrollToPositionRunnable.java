/*
 * Scrolls the given view vertically to the activity's trackInfoScrollY, with x at 0. The offset is
 * read when run, not when built.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio136646 activity;
    final ScrollView scrollView;
    
    ScrollToPositionRunnable(Audio136646 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
