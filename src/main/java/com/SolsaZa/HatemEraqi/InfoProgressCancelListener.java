/*
 * When the progress dialog is cancelled while a lookup is pending, the task is interrupted, the
 * activity's task and lookup flag are cleared, and dialog 3 is removed.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

/**
 * Cancelling Audio136653's progress dialog cancels the track-info lookup.
 */
final class InfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio136653 activity;

    InfoProgressCancelListener(Audio136653 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task pending, cancelling changes nothing.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio136653.clearTrackInfoTask(activity);
            Audio136653.clearGettingTrackInfo(activity);
            activity.removeDialog(3);
        }
    }
}
