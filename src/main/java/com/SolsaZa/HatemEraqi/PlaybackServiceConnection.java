/*
 * Connects the activity to its AudioService once bound. On connect it stores the service, updates
 * the seek bar, and starts blinking if the player is paused. It then reconciles the activity's
 * playlist with the service's and plays the first track if a sync was pending. Last, it redraws
 * the shuffle and repeat indicators from the current modes. On disconnect only the bound flag is
 * cleared, and the service reference stays set.
 */
package com.SolsaZa.HatemEraqi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {

    PlaybackServiceConnection(Audio136646 activity) {
        super();
        this.audio = activity;
    }

    final Audio136646 audio;

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.audio.audioService = (AudioService)((ServiceBinder)iBinder).getService();
        this.audio.isServiceBound = true;
        this.audio.updateSeekBar();
        if (this.audio.audioService.getState() == PlayerState.Paused) {
            this.audio.progressHelper.startBlinking();
        }

        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            // A service with no playlist or an empty one is given the activity's playlist. A
            // non-empty one replaces the activity's playlist, and becomes the adapter's, only when
            // isSamePlaylist says they match. Otherwise both sides keep their own.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (this.audio.playlist.isSamePlaylist(servicePlaylist)) {
                    this.audio.playlist = servicePlaylist;
                    this.audio.audioService.refreshPlaylist();
                    PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.refreshPlaylist();
            }

            // This check sits inside the playlist block, so pendingSync stays set when the
            // activity has no playlist yet.
            if (this.audio.pendingSync) {
                this.audio.playTrack(0);
                this.audio.pendingSync = false;
            }
        }

        this.audio.updateShuffleIndicator(this.audio.getPlaylistMode());
        this.audio.updateRepeatIndicator(this.audio.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.audio.isServiceBound = false;
    }
}
