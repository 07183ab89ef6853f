/*
 * When the service binds, this keeps its reference on Audio136652, refreshes the seek bar and mode
 * icons, and starts the time blinking if playback is paused. It reconciles a playlist the screen
 * holds with the service's, and a pending restore then plays the first track.
 */
package com.SolsaZa.HatemEraqi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio136652's handle on AudioService. On bind it adopts the service's playlist when it is the
 * same, or hands its own over when the service has none.
 */
final class AudioConnection implements ServiceConnection {
    final Audio136652 activity;

    AudioConnection(Audio136652 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.isServiceConnected = true;
        // This runs after audioService is set, so the seek bar can read from the service.
        activity.refreshSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio136652.startTimeBlinking(activity);
        }
        if (activity.playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // Handover: the service takes the screen's playlist, and refreshPlaylist points it at
            // any track already playing.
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
            // This is checked only when the screen has a playlist. It runs even when the service
            // kept a different one.
            if (activity.pendingRestore) {
                Audio136652.playFirstTrack(activity);
                Audio136652.clearPendingRestore(activity);
            }
        }
        Audio136652.updateModeIcons(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.isServiceConnected = false;
    }
}
