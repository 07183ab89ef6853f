/*
 * Clears the activity's showingTrackInfo flag when any button of its dialog is pressed. The which
 * argument is ignored.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio136646 activity;
    
    DialogClickListener(Audio136646 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
