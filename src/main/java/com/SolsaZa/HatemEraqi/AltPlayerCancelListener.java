/*
 * Keeps the owning screen and, when the dialog is cancelled, resets its showingTrackInfo flag. It
 * pairs with AltPlayerClickListener, so cancelling and clicking end in the same state.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class AltPlayerCancelListener implements DialogInterface.OnCancelListener {
   final Audio136651 owner;

   AltPlayerCancelListener(Audio136651 owner) {
      this.owner = owner;
   }

   /**
    * Cancelling the dialog clears showingTrackInfo, as a button click does.
    */
   public final void onCancel(DialogInterface dialog) {
      this.owner.showingTrackInfo = false;
   }
}
