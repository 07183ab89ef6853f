/*
 * When the dialog it is attached to is cancelled, stops Audio136650's running info lookup and
 * drops its progress dialog.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class TaskCancelListener3 implements DialogInterface.OnCancelListener {
   final Audio136650 owner;

   TaskCancelListener3(Audio136650 owner) {
      this.owner = owner;
   }

   public final void onCancel(DialogInterface dialog) {
      // Does nothing without an info task; otherwise cancels it, allowing interruption, and clears
      // the pending info state.
      if(this.owner.infoTask != null) {
         this.owner.infoTask.cancel(true);
         this.owner.infoTask = null;
         this.owner.pendingItem = null;
         // removeDialog discards the managed dialog, unlike dismiss, so the next showDialog(3)
         // builds it anew.
         this.owner.removeDialog(3);
      }

   }
}
