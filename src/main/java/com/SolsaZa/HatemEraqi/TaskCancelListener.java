/*
 * On cancel of its dialog, if a track info loader is running, cancels it with interruption,
 * forgets it and its pending item, and removes managed dialog 3.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio136646 activity;
    
    TaskCancelListener(Audio136646 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.infoLoader != null) {
            activity.infoLoader.cancel(true);
            activity.infoLoader = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
