/*
 * When the service binds, this stores its reference on Audio136653, sets serviceBound, refreshes
 * the seek bar and mode icons, and starts the progress ticker if playback is paused. It reconciles
 * a playlist held by the screen with the service's, and needsRefresh then plays the first track.
 */
package com.SolsaZa.HatemEraqi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio136653's handle on AudioService. On bind it adopts the service's playlist when it is the
 * same, or hands its own over when the service has none.
 */
final class AudioPlayerConnection implements ServiceConnection {
    final Audio136653 activity;

    AudioPlayerConnection(Audio136653 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
        activity.refreshSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio136653.startProgressTicker(activity);
        }
        if (activity.playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A missing or empty service playlist is replaced by the screen's, and refreshPlaylist
            // then lines it up with any track still playing.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
            } else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                activity.playlist = servicePlaylist;
                activity.audioService.refreshPlaylist();
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // This is checked only when the screen has a playlist, and it runs even when the two
            // playlists differ and neither was changed.
            if (activity.needsRefresh) {
                Audio136653.playFirstTrack(activity);
                Audio136653.clearNeedsRefresh(activity);
            }
        }
        Audio136653.refreshModeIcons(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
