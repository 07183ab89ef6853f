/*
 * Installs the playlist manager's current playlist into Audio136653 after a load or an expansion.
 * The preference modes are applied to it, the list and mode icons are refreshed, and it is handed
 * to the audio service when the service holds no playlist or the same one. A failed load triggers
 * expandPlaylist, whose result comes back as PLAYLIST_EXPANDED. Only the load path saves the
 * playlist and restarts the ticker for a paused player. The expand path always hides the refresh
 * progress.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the playlist manager's results to the activity.
 */
public class Audio136653_PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Set once by the constructor. Both the playlist and the service are reached through it.
         */
        final Audio136653 activity;

        public Audio136653_PlaylistManagerReceiver(Audio136653 activity) {
			super();
			this.activity = activity;
		}

		@Override
        public void onReceive(Context context, Intent intent) {
            // Shared by both install branches, each of which may clear it before use.
            boolean push = true;
            String action = intent.getAction();
            if ("com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // push stays true only when the service is bound and either has no playlist or has
                // one matching the activity's current playlist. In that case the service also gets
                // the new playlist.
                if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    push = false;
                }
                // Modes are read from the preferences and applied to the loaded playlist, so
                // stored settings override the loaded values.
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.getPlaylistMode();
                // A null result leaves the activity's playlist, list and icons untouched.
                Playlist currentPlaylist = Audio136653_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    activity.playlist = currentPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);
                    // Runs after the modes are set, so the playlist passed on already carries
                    // them.
                    Audio136653.syncServicePlaylist(activity, activity.playlist);
                    Audio136653.showList(activity, activity.getListView());
                    Audio136653.refreshModeIcons(activity);
                    // The loaded playlist is saved back right away.
                    activity.savePlaylist();
                    // push is true only when audioService was non-null at the test, so no second
                    // null check is made.
                    if (push) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }
                    activity.refreshSeekBar();
                    // Restarts the ticker when the service is already paused on this playlist.
                    if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
                        Audio136653.startProgressTicker(activity);
                    }
                }
            } else if ("com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy is usable, the playlist is rebuilt from resources.
                activity.expandPlaylist();
            } else if ("com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // && binds tighter than ||, so this reads as: no service, or a service playlist
                // that differs from the current one.
                if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    push = false;
                }
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.getPlaylistMode();
                Playlist currentPlaylist = Audio136653_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    activity.playlist = currentPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);
                    Audio136653.syncServicePlaylist(activity, activity.playlist);
                    Audio136653.showList(activity, activity.getListView());
                    Audio136653.refreshModeIcons(activity);
                    // Unlike the load branch, no save or paused-ticker check follows here.
                    if (push) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }
                }
                // Progress is hidden even when no playlist arrived.
                activity.hideRefreshProgress();
            } else if (!"com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR, since the PLAYLIST_SAVED test is always true then. A
                // PLAYLIST_SAVED broadcast matches nothing and does nothing.
                String status = intent.getStringExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING hides progress; valueOf throws for an unknown status.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
