/*
 * Clears the activity's showingTrackInfo flag whenever the dialog it is attached to is cancelled,
 * such as by Back.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio136648 activity;
    
    DialogCancelListener2(Audio136648 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
