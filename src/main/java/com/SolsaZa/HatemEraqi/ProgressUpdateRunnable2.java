/*
 * Reads the playback position from the audio service and moves the seek bar and current-time text
 * to it. It re-posts positionUpdater one second later only while playing, so polling stops once
 * playback stops.
 */
package com.SolsaZa.HatemEraqi;

final class ProgressUpdateRunnable2 implements Runnable {
    final Audio136648 activity;
    
    ProgressUpdateRunnable2(Audio136648 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the time text shows 0:00
                // instead of a formatted value.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
                }
            }
        }
    }
}
