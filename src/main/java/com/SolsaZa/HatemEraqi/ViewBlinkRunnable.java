package com.SolsaZa.HatemEraqi;

final class ViewBlinkRunnable implements Runnable {
   final Audio136650 owner;

   ViewBlinkRunnable(Audio136650 owner) {
      this.owner = owner;
   }

   /**
    * Each run flips pendingRefresh; the view is shown (0, VISIBLE) when it was true and hidden (4,
    * INVISIBLE, layout kept) otherwise.
    */
   public final void run() {
      boolean off = false;
      if(this.owner.currentTimeView != null) {
         if(this.owner.pendingRefresh) {
            this.owner.currentTimeView.setVisibility(0);
         } else {
            this.owner.currentTimeView.setVisibility(4);
         }

         Audio136650 owner = this.owner;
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
