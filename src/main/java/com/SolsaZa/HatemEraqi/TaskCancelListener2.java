/*
 * On cancel of its dialog, if a track info task is running, cancels it with interruption, clears
 * it and gettingTrackInfo, and removes managed dialog 3.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class TaskCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio136648 activity;
    
    TaskCancelListener2(Audio136648 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.infoTask = null;
            activity.gettingTrackInfo = null;
            activity.removeDialog(3);
        }
    }
}
