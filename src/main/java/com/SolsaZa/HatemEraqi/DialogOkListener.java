/*
 * Pressing the dialog button on Audio136653 clears its showingTrackInfo flag, the same reset that
 * CancelListener does for Audio136652.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
    final Audio136653 activity;

    DialogOkListener(Audio136653 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
