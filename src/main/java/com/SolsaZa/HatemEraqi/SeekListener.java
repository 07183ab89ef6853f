/*
 * Reacts only to user drags; changes made by code, such as SeekBarUpdater's, are ignored.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.SeekBar;

/**
 * Seeks Audio136653's player as the user drags; the time follows the thumb.
 */
final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio136653 activity;

    SeekListener(Audio136653 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            // Seeks only when this screen's playlist is the one playing; otherwise only the time
            // label follows the thumb.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(Audio136653.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
