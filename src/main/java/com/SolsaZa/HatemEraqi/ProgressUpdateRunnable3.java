/*
 * Polls the service position into the Audio136650 seek bar and time label, then reposts itself
 * after 1000 ms while the service is still playing.
 */
package com.SolsaZa.HatemEraqi;

final class ProgressUpdateRunnable3 implements Runnable {
   final Audio136650 owner;

   ProgressUpdateRunnable3(Audio136650 owner) {
      this.owner = owner;
   }

   public final void run() {
      if(this.owner.audioService != null) {
         if(this.owner.seekBar != null) {
            int position = this.owner.audioService.getPosition();
            // A position of -1 is still passed to setProgress, but the label is fixed at 0:00.
            if(position != -1) {
               this.owner.seekBar.setProgress(position);
               this.owner.setCurrentTime(TimeFormatter.format(position));
            } else {
               this.owner.seekBar.setProgress(position);
               this.owner.setCurrentTime("0:00");
            }

            // When playback stops, the update chain ends because owner.progressRunnable is not
            // posted again.
            if(this.owner.audioService.isPlaying()) {
               this.owner.seekBar.postDelayed(this.owner.progressRunnable, 1000L);
            }

         }
      }
   }
}
