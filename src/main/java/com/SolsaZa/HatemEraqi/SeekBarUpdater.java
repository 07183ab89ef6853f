/*
 * Reads the service and seek bar from the activity on each run, so it stops as soon as either is
 * null.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Moves Audio136653's seek bar and time to the player's position, again every second while it
 * plays.
 */
final class SeekBarUpdater implements Runnable {
    final Audio136653 activity;

    SeekBarUpdater(Audio136653 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                activity.seekBar.setProgress(position);
                // A position of -1 shows as 0:00.
                activity.setCurrentTime(position != -1 ? Audio136653.formatTime(position) : "0:00");
                if (activity.audioService.isPlaying()) {
                    // Reposts activity.seekBarUpdater, not this, so it only keeps looping when
                    // this object is that field.
                    activity.seekBar.postDelayed(activity.seekBarUpdater, 1000L);
                }
            }
        }
    }
}
