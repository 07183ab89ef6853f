/*
 * Clears showingTrackInfo on Audio136650 when a dialog button is pressed, whatever the button
 * index.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class PlayerClickListener implements DialogInterface.OnClickListener {
   final Audio136650 owner;

   PlayerClickListener(Audio136650 owner) {
      this.owner = owner;
   }

   public final void onClick(DialogInterface dialog, int which) {
      this.owner.showingTrackInfo = false;
   }
}
