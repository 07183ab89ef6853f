/*
 * Carries a scroll view and its owning screen so the saved trackInfoScrollY can be applied later.
 * The offset is read when run, not when constructed.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.ScrollView;

final class AltScrollToPositionRunnable implements Runnable {
   final Audio136651 owner;
   final ScrollView scrollView;

   AltScrollToPositionRunnable(Audio136651 owner, ScrollView scrollView) {
      this.owner = owner;
      this.scrollView = scrollView;
   }

   /**
    * Restores the saved vertical scroll of the track info view; x stays 0.
    */
   public final void run() {
      this.scrollView.scrollTo(0, this.owner.trackInfoScrollY);
   }
}
