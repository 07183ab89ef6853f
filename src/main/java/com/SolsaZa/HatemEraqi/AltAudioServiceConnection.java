/*
 * Stores the bound audio service in Audio136651, updates the seek bar and the shuffle and repeat
 * indicators, and reconciles the screen's playlist with the service's. On disconnect only
 * serviceBound is cleared; audioService keeps its last reference.
 */
package com.SolsaZa.HatemEraqi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltAudioServiceConnection implements ServiceConnection {
   final Audio136651 owner;

   AltAudioServiceConnection(Audio136651 owner) {
      this.owner = owner;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.owner.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.owner.serviceBound = true;
      this.owner.updateSeekBar();
      // When playback is paused, the indicator starts blinking.
      if(this.owner.audioService.getState() == PlayerState.Paused) {
         this.owner.indicatorTimer.startBlinking();
      }

      if(this.owner.playlist != null && this.owner.audioService != null) {
         Playlist sp = this.owner.audioService.getPlaylist();
         // An absent or empty service playlist is replaced by the screen's. A non-empty one is
         // adopted, and pushed to the adapter, only if isSamePlaylist matches.
         if(sp != null && sp.size() != 0) {
            if(this.owner.playlist.isSamePlaylist(sp)) {
               this.owner.playlist = sp;
               this.owner.audioService.refreshPlaylist();
               PlaylistAdapter tag1 = (PlaylistAdapter)this.owner.getListAdapter();
               if(tag1 != null) {
                  tag1.setPlaylist(sp);
               }
            }
         } else {
            this.owner.audioService.setPlaylist(this.owner.playlist);
            this.owner.audioService.refreshPlaylist();
         }

         // Track 0 is played once and the flag is then cleared, so a later reconnect does not
         // restart it.
         if(this.owner.needsRefresh) {
            this.owner.playTrack(0);
            this.owner.needsRefresh = false;
         }
      }

      this.owner.updateShuffleIndicator(this.owner.getPlaylistMode());
      this.owner.updateRepeatIndicator(this.owner.getRepeatMode());
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.owner.serviceBound = false;
   }
}
