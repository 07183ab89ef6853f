/*
 * Clears the activity's showingTrackInfo flag whenever the dialog it is attached to is cancelled,
 * such as by Back.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio136646 activity;
    
    DialogCancelListener(Audio136646 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
