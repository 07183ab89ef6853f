/*
 * Receives stream events for one item on behalf of the owning screen. Stream info goes to
 * postTrackInfo together with that item, and selected error codes leave the failing URL in the
 * owner's lastBadHtml.
 */
package com.SolsaZa.HatemEraqi;

final class AltStreamInfoListener implements AudioEventListener {
   final Audio136651 owner;
   final AudioItem item;

   AltStreamInfoListener(Audio136651 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      this.owner.postTrackInfo(this.item, streamInfo);
   }

   @Override
   public final void onError(String url, int error_code) {
      // Codes -3 and -1 record the URL in lastBadHtml; every other code is ignored.
      switch(error_code) {
      case -3:
      case -1:
         this.owner.lastBadHtml = url;
      default:
      }
   }
}
