/*
 * Reacts to Audio136648_PlaylistManager broadcasts by changing the Audio136648 activity's fields
 * and views directly. The playlist is never carried in the intent. Each success branch reads
 * getCurrentPlaylist from the manager's static state, gives it the activity's repeat and playlist
 * modes, syncs it and rebinds the list. The loaded branch also saves, refreshes the seek bar and
 * may start blinking. The expanded branch does none of these but always hides the progress action.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity: installs loaded or expanded playlists, falls
 * back to expanding when nothing could be loaded, and hides the progress action when expansion
 * ends.
 */
public class Audio136648_PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Dereferenced on every broadcast without a null check.
     */
    final Audio136648 activity;

    public Audio136648_PlaylistManagerReceiver(Audio136648 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the playlist field is replaced, since afterwards the comparison
            // would be made against the new playlist.
            boolean atCurrentTrack = (activity.audioService != null)
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio136648_PlaylistManager.getCurrentPlaylist();
            // A null from the manager skips every update in this branch, including the save and
            // the seek bar refresh.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                // The stored repeat and playlist modes override whatever the loaded playlist
                // carried.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // Sync and list rebinding come after the mode setters, so both see the stored
                // modes rather than the loaded ones.
                activity.syncServicePlaylist(activity.playlist);

                activity.bindListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // Saving runs right after a successful load, so the loaded playlist is written
                // back carrying the stored modes.
                activity.savePlaylist();

                // For example, a service that held no playlist, or the same one as the old
                // activity.playlist per isSamePlaylist, is switched to the new one and refreshed.
                // A service on an unrelated playlist keeps it.
                if (atCurrentTrack) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                activity.updateSeekBar();
                // Blinking starts only when all three hold: a service exists, it is playing this
                // playlist, and its state is Paused.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    if (activity.progressIndicator != null) {
                        activity.progressIndicator.startBlinking();
                    }
                }
            }
        }
        else if ("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Falls back to building the playlist from resources when no saved copy was accepted.
            activity.expandPlaylist();
        }
        else if ("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean atCurrentTrack = (activity.audioService != null)
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio136648_PlaylistManager.getCurrentPlaylist();
            // Unlike the loaded branch, an expanded playlist is not saved here, and the seek bar
            // and blink state are left alone.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);

                activity.bindListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (atCurrentTrack) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }

            // Hidden even when no expanded playlist was handed over, so the progress action never
            // stays spinning.
            activity.hideProgressAction();
        }
        else if ("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do at this time.
        }
        else if ("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A null status skips the switch. The key is the shared PlaylistManager one, not an
            // Audio136648-specific key.
            String statusString = intent.getStringExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for an unknown status name. Only
                // ERROR_EXPANDING changes anything.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgressAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
