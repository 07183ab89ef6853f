/*
 * When run, removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using
 * the owner as its context.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.Toast;

final class AltUnableInfoToastRunnable implements Runnable {
   final Audio136651 owner;

   AltUnableInfoToastRunnable(Audio136651 owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
