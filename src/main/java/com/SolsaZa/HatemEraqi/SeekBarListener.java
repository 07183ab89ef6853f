/*
 * Handles user drags on the seek bar. Changes made by code, or made while no service is bound, are
 * ignored. The service seeks only while this activity's playlist is playing, but the time text
 * follows the drag either way.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio136648 activity;
    
    SeekBarListener(Audio136648 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }
}
