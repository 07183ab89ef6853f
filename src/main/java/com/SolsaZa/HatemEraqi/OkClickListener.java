/*
 * Button handler for Audio136652 that clears its showingTrackInfo flag on any click, whichever
 * button which names.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {
    final Audio136652 activity;

    OkClickListener(Audio136652 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
