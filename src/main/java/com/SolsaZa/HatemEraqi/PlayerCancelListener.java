/*
 * Clears showingTrackInfo on Audio136650 when its dialog is cancelled.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class PlayerCancelListener implements DialogInterface.OnCancelListener {
   final Audio136650 owner;

   PlayerCancelListener(Audio136650 owner) {
      this.owner = owner;
   }

   public final void onCancel(DialogInterface dialog) {
      this.owner.showingTrackInfo = false;
   }
}
