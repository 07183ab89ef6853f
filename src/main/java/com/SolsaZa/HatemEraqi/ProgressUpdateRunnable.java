/*
 * Copies the service's playback position to the seek bar and the time text. While the service is
 * playing, it posts the activity's progressUpdater again one second later, so the display
 * refreshes about once a second until playback stops.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.SeekBar;

final class ProgressUpdateRunnable implements Runnable {

    ProgressUpdateRunnable(Audio136646 activity) {
        super();
        this.audio = activity;
    }

    final Audio136646 audio;

    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            SeekBar seekBar = this.audio.seekBar;
            if (seekBar != null) {
                int position = this.audio.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the text shows 0:00
                // instead of a formatted -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    this.audio.setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    this.audio.setTimeCurrent("0:00");
                }

                if (this.audio.audioService.isPlaying()) {
                    // Reposts the activity's shared progressUpdater, not necessarily this object.
                    // Once playback stops, no further post is made and the loop ends.
                    seekBar.postDelayed(this.audio.progressUpdater, 1000L);
                }
            }
        }
    }
}
