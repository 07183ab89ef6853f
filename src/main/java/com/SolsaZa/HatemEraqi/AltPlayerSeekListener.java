/*
 * Turns user drags on the Audio136651 seek bar into playback seeks; progress changes made by code
 * are ignored.
 */
package com.SolsaZa.HatemEraqi;

import android.widget.SeekBar;

final class AltPlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
   final Audio136651 owner;

   AltPlayerSeekListener(Audio136651 owner) {
      this.owner = owner;
   }

   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if(fromUser && this.owner.audioService != null) {
         // A seek is sent only while the screen's playlist is playing, but the time label follows
         // the drag either way.
         if(this.owner.isPlayingPlaylist()) {
            this.owner.audioService.seekTo(progress);
         }

         this.owner.setCurrentTime(TimeFormatter.format(progress));
      }

   }

   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
