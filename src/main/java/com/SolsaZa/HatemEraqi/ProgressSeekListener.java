/*
 * Reacts only to user drags of the seek bar; progress set by code is ignored. While the activity
 * has an audio service, each drag updates the time text to the dragged position. If a playlist is
 * playing, it also seeks the service there.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

    ProgressSeekListener(Audio136646 activity) {
        super();
        this.audio = activity;
    }

    final Audio136646 audio;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (this.audio.audioService != null) {
                // Without a playing playlist the text still follows the drag, but playback
                // position does not change.
                if (this.audio.isPlayingPlaylist()) {
                    this.audio.audioService.seekTo(progress);
                }
                this.audio.setTimeCurrent(TimeFormatter.format(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }
}
