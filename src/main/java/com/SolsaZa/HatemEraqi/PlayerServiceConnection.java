/*
 * Wires the activity to the bound audio service. It stores the service, marks it bound, updates
 * the seek bar, starts the progress blink if playback is paused, reconciles playlists and then
 * refreshes the shuffle and repeat indicators.
 */
package com.SolsaZa.HatemEraqi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio136648 activity;
    
    PlayerServiceConnection(Audio136648 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.progressIndicator.startBlinking();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePl = activity.audioService.getPlaylist();
            // A missing or empty service playlist takes the activity's playlist. A matching
            // playlist replaces the activity's copy and the adapter's, so all three share the
            // service's object. A different non-empty playlist is left alone.
            if (servicePl == null || servicePl.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
            } else if (activity.playlist.isSamePlaylist(servicePl)) {
                activity.playlist = servicePl;
                activity.audioService.refreshPlaylist();
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePl);
                }
            }
            // A pending restore plays track 0 only after the playlists are reconciled. The flag is
            // then cleared so the restore happens once.
            if (activity.pendingListRestore) {
                activity.playTrack(0);
                activity.pendingListRestore = false;
            }
        }
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.serviceBound = false;
    }
}
