/*
 * When the dialog it is attached to is cancelled, clears Audio136653's showingTrackInfo so the
 * info dialog no longer counts as showing.
 */
package com.SolsaZa.HatemEraqi;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio136653 activity;

    TrackInfoCancelListener(Audio136653 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
