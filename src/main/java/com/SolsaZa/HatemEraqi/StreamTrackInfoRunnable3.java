/*
 * Audio136650's last step after a stream lookup: setStreamTrackInfo stores the fields, and the
 * scroll offset and showing flag are reset before the info dialog opens.
 */
package com.SolsaZa.HatemEraqi;

/**
 * Replaces dialog 3 with dialog 2 showing the stream's info.
 */
final class StreamTrackInfoRunnable3 implements Runnable {
   final Audio136650 owner;
   final AudioItem item;
   final StreamInfo streamInfo;

   StreamTrackInfoRunnable3(Audio136650 owner, AudioItem item, StreamInfo streamInfo) {
      this.owner = owner;
      this.item = item;
      this.streamInfo = streamInfo;
   }

   public final void run() {
      this.owner.removeDialog(3);
      this.owner.setStreamTrackInfo(this.item, this.streamInfo);
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
