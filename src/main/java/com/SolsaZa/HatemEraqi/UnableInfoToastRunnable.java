/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 * showingTrackInfo and pendingItem are left untouched.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.Toast;

final class UnableInfoToastRunnable implements Runnable {
   final Audio136650 owner;

   UnableInfoToastRunnable(Audio136650 owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
