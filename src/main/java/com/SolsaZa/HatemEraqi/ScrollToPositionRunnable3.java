/*
 * Scrolls the track-info scroll view to the vertical offset saved in trackInfoScrollY, with the
 * horizontal offset kept at zero.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable {
   final Audio136650 owner;
   final ScrollView scrollView;

   ScrollToPositionRunnable3(Audio136650 owner, ScrollView scrollView) {
      this.owner = owner;
      this.scrollView = scrollView;
   }

   public final void run() {
      this.scrollView.scrollTo(0, this.owner.trackInfoScrollY);
   }
}
