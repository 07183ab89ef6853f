package com.SolsaZa.HatemEraqi;

import android.view.View;

final class AltViewBlinkRunnable implements Runnable {
   final Audio136651 owner;

   AltViewBlinkRunnable(Audio136651 owner) {
      this.owner = owner;
   }

   /**
    * Each run flips pendingRefresh; the view is shown (VISIBLE) when it was true and hidden
    * (INVISIBLE, layout kept) otherwise.
    */
   public final void run() {
      boolean off = false;
      if(this.owner.currentTimeView != null) {
         if(this.owner.pendingRefresh) {
            this.owner.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.owner.currentTimeView.setVisibility(View.INVISIBLE);
         }

         Audio136651 owner = this.owner;
         boolean toggled;
         if(!this.owner.pendingRefresh) {
            toggled = true;
         } else {
            toggled = off;
         }

         owner.pendingRefresh = toggled;
      }

   }
}
