/*
 * Turns Audio136646_PlaylistManager broadcasts into changes on the Audio136646 activity it was
 * built with, reading and writing that activity's playlist, audioService and progressHelper fields
 * and calling its view helpers directly. A loaded or expanded result is read from the manager's
 * static getPlaylist and given the activity's current repeat and playlist modes. It is then synced
 * and shown, and handed to the service when the service had no playlist or was on the one being
 * replaced. A not-loaded result starts expansion instead. Errors only matter when they name
 * ERROR_EXPANDING.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles playlist manager results: loaded, not loaded, expanded, saved, and errors.
 */
public class Audio136646_PlaylistManagerReceiver
	extends BroadcastReceiver {

    /**
     * Held for the receiver's whole lifetime and dereferenced on every broadcast without a null
     * check.
     */
    final Audio136646     activity;

    public Audio136646_PlaylistManagerReceiver(
        Audio136646     activity
    ) {
        this.activity = activity;
    }

    @Override
    public void onReceive(
        Context             context,
        Intent              intent
    ) {
        String              status;
        String              action;
        boolean             syncServicePlaylist;
        RepeatMode			repeatMode;
        PlaylistMode        playlistMode;
        Playlist            loadedPlaylist;
        
        // Actions are compared by exact string, so an unmatched or null action falls through every
        // branch and does nothing.
        action = intent.getAction();
        if ("com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced. It is true when the service has no
            // playlist or holds the same playlist as the one being replaced.
            syncServicePlaylist = activity.audioService != null
                                      &&
                                  (
								          activity.audioService.getPlaylist() == null
											||
										  activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)
								      );

            // Modes come from preferences and override whatever the loaded playlist carries.
            repeatMode = activity.getRepeatMode();
			playlistMode = activity.getPlaylistMode();
            // The broadcast carries no playlist. The result is read from the manager's static
            // state, and a null there skips the whole refresh, including the save.
            loadedPlaylist = Audio136646_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

                // Syncing and redrawing run after the mode setters, so both see the preference
                // modes.
                activity.syncWithService(activity.playlist);

                activity.refreshList(activity.getListView());

				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

                // The loaded playlist is saved again straight away.
                activity.savePlaylist();
                
                // Uses the flag taken before the swap. For example, a service that held the same
                // playlist (per isSamePlaylist) as the old activity.playlist, or none, gets the
                // new one and is refreshed. A service on some other playlist keeps it.
                if (syncServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                activity.updateSeekBar();
                
                // The time blinks when the service is paused on this playlist.
                if (!(activity.audioService == null
                                               ||
                      !activity.isPlayingPlaylist()
                                               ||
                      activity.audioService.getState() != PlayerState.Paused)) {
                    // With no progressHelper the blink is skipped.
                    if (activity.progressHelper != null) {
                        activity.progressHelper.startBlinking();
                    }
                }
            }
        } else if ("com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that could not be loaded is expanded from the resource arrays instead.
            activity.expandPlaylist();
        } else if ("com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same pre-swap check as the loaded branch, but an expanded playlist is not saved and
            // no seek bar or blink update follows.
            syncServicePlaylist = activity.audioService != null
                                          &&
                                 (
								          activity.audioService.getPlaylist() == null
											||
										  activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)
								     );
            repeatMode = activity.getRepeatMode();
            playlistMode = activity.getPlaylistMode();
            loadedPlaylist = Audio136646_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

                activity.syncWithService(activity.playlist);

                activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
                if (syncServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
			// Progress is hidden even when no playlist came back.
			activity.hideRefreshProgress();
        } else if ("com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing status extra skips the switch entirely. The key is the shared
            // PlaylistManager one, not an Audio136646-specific key.
            status = intent.getStringExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the
                // screen.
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
