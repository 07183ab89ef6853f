/*
 * Receives loaded metadata for one item and fills the owner's track info fields before showing
 * dialog 2. The title and description always come from the item itself. Artist, album and year
 * come from the metadata, and the shoutcast field is always blank.
 */
package com.SolsaZa.HatemEraqi;

final class AltTrackInfoCallback implements MetadataReceiver {
   final Audio136651 owner;
   final AudioItem item;

   AltTrackInfoCallback(Audio136651 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(MediaMetadata metadata) {
      this.owner.removeDialog(3);
      this.owner.pendingItem = null;
      this.owner.trackInfoTitle = this.item.getTitle();
      // A null metadata result still shows the dialog, with artist, album and year blank.
      if(metadata != null) {
         this.owner.trackInfoArtist = metadata.getArtist();
         this.owner.trackInfoAlbum = metadata.getAlbum();
         this.owner.trackInfoYear = metadata.getYear();
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.getDescription();
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      // The info request is ended before dialog 2 is shown.
      this.owner.infoTask = null;
      this.owner.showDialog(2);
   }
}
