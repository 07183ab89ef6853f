/*
 * Removes managed dialog 3 and then shows the unable_to_get_track_info string as a long toast.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio136646 activity;
    
    TrackInfoErrorRunnable(Audio136646 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
