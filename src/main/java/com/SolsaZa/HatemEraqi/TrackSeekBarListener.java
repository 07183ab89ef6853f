/*
 * Acts on user drags only. The player seeks only when this screen's playlist is the one playing,
 * but the time label follows the thumb either way.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.SeekBar;

/**
 * Seeks Audio136652's player as the user drags; the time follows the thumb.
 */
final class TrackSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio136652 activity;

    TrackSeekBarListener(Audio136652 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by code are ignored, so setting the bar's progress never triggers a seek.
        // Without a bound service the label is not updated either.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingThisPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            // Progress is treated as milliseconds: a progress of 2000 shows "0:02".
            activity.setTimeCurrent(Audio136652.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
