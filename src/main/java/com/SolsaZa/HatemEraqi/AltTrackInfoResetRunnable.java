/*
 * A Runnable version of AltTrackInfoCallback's null-metadata path. The item is fixed at
 * construction. When run, dialog 3 is removed, the pending item and info task are cleared, and
 * dialog 2 is shown with the reset fields.
 */
package com.SolsaZa.HatemEraqi;

final class AltTrackInfoResetRunnable implements Runnable {
   final Audio136651 owner;
   final AudioItem item;

   AltTrackInfoResetRunnable(Audio136651 owner, AudioItem el) {
      this.owner = owner;
      this.item = el;
   }

   /**
    * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
    * are set to empty strings.
    */
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.pendingItem = null;
      this.owner.infoTask = null;
      this.owner.trackInfoTitle = this.item.getTitle();
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.getDescription();
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
