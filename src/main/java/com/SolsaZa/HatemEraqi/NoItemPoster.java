/*
 * Removes dialog 3, the same id that InfoProgressCancelListener removes, and then shows a long
 * toast saying the track info could not be found.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.Toast;

/**
 * Closes Audio136653's progress dialog and says that there is no track info.
 */
final class NoItemPoster implements Runnable {
    final Audio136653 activity;

    NoItemPoster(Audio136653 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
