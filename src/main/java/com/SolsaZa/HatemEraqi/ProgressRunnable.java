/*
 * Reads the service and seek bar from the activity on every run, so it stops as soon as either is
 * null.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Moves Audio136652's seek bar and time to the player's position, again every second while it
 * plays.
 */
final class ProgressRunnable implements Runnable {
    final Audio136652 activity;

    ProgressRunnable(Audio136652 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                activity.seekBar.setProgress(position);
                // A position of -1 shows as 0:00.
                activity.setTimeCurrent(position != -1 ? Audio136652.formatTime(position) : "0:00");
                if (activity.audioService.isPlaying()) {
                    // Reposts activity.progressRunnable, not this, so the loop only continues when
                    // this object is that field; it ends once playback is no longer playing.
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                }
            }
        }
    }
}
