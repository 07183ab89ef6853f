package com.SolsaZa.HatemEraqi;

/**
 * Replaces dialog 3 with dialog 2 showing the stream's info, then refreshes the playlist row keyed
 * by the item's URL.
 */
final class AltPlayerTrackLoadRunnable implements Runnable {
   final Audio136651 owner;
   final AudioItem item;
   final StreamInfo callback;

   AltPlayerTrackLoadRunnable(Audio136651 owner, AudioItem item, StreamInfo callback) {
      this.owner = owner;
      this.item = item;
      this.callback = callback;
   }

   public final void run() {
      this.owner.removeDialog(3);
      this.owner.setStreamTrackInfo(this.item, this.callback);
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      String key = this.item.getUri();
      this.owner.isNewHtml(key);
   }
}
