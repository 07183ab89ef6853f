/*
 * Does nothing when no task is set, so a cancel after the lookup has ended leaves the activity
 * untouched.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

/**
 * Cancelling Audio136652's progress dialog cancels the track-info lookup.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio136652 activity;

    ProgressCancelListener(Audio136652 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            // The task and pending item are cleared right after cancelling, so a later lookup
            // starts fresh and sees neither.
            Audio136652.clearTrackInfoTask(activity);
            Audio136652.clearPendingTrackInfoItem(activity);
            activity.removeDialog(3);
        }
    }
}
