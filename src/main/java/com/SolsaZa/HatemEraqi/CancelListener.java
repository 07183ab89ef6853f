/*
 * Cancelling the track-info dialog on Audio136652 clears its showingTrackInfo flag, so the screen
 * no longer treats the dialog as shown.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    final Audio136652 activity;

    CancelListener(Audio136652 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
