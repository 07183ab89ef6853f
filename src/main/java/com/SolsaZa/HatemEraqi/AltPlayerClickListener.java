/*
 * Ties a dialog's buttons to the owning screen, which is fixed at construction; only
 * showingTrackInfo is written. AltPlayerCancelListener does the same for the cancel path.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class AltPlayerClickListener implements DialogInterface.OnClickListener {
   final Audio136651 owner;

   AltPlayerClickListener(Audio136651 owner) {
      this.owner = owner;
   }

   /**
    * Any button clears showingTrackInfo; which one is ignored.
    */
   public final void onClick(DialogInterface dialog, int which) {
      this.owner.showingTrackInfo = false;
   }
}
