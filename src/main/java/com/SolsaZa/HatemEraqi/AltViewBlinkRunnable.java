package com.SolsaZa.HatemEraqi;

import android.view.View;

final class AltViewBlinkRunnable implements Runnable {
   final Audio136651 owner;

   AltViewBlinkRunnable(Audio136651 owner) {
      this.owner = owner;
   }

   /**
    * Each run flips blinkVisible; the view is shown (VISIBLE) when it was true and hidden
    * (INVISIBLE, layout kept) otherwise.
    */
   public final void run() {
      if(this.owner.currentTimeView != null) {
         if(this.owner.blinkVisible) {
            this.owner.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.owner.currentTimeView.setVisibility(View.INVISIBLE);
         }

         this.owner.blinkVisible = !this.owner.blinkVisible;
      }

   }
}
