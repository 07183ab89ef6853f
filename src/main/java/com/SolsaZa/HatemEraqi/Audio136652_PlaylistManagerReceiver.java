/*
 * Installs the playlist manager's current playlist into Audio136652 after a load or an expansion.
 * The preference modes are applied to it, the list and mode icons are refreshed, and it is handed
 * to the audio service when the service holds no playlist or the same one. A failed load asks the
 * activity to expand, and the result later arrives here as PLAYLIST_EXPANDED. Only the load path
 * saves the playlist and restarts the paused time blink.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists the manager has loaded or expanded, and hides the refresh progress when
 * expansion ends or fails.
 */
public class Audio136652_PlaylistManagerReceiver extends BroadcastReceiver {

	/**
	 * Set once by the constructor. Both the playlist and the service are reached through it.
	 */
	final Audio136652 activity;

	public Audio136652_PlaylistManagerReceiver(Audio136652 activityDest) {
		this.activity = activityDest;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Shared by both install branches. Each branch may clear it before using it.
		boolean updateService = true;
		String action = intent.getAction();

		if ("com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

			// Decided before activity.playlist is replaced, so it compares the service's list with
			// the old local one. It is false when there is no service, which keeps the later
			// audioService calls from running.
			if (activity.audioService == null
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				updateService = false;
			}

			// Modes come from preferences, so the user's saved choices override those stored with
			// the playlist.
			RepeatMode repeatMode = activity.getRepeatMode();

			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist loadedPlaylist = Audio136652_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// Runs after the modes are set, so the playlist passed on already carries them.
				Audio136652.syncServicePlaylist(activity, activity.playlist);
				Audio136652.refreshList(activity, activity.getListView());
				Audio136652.updateModeIcons(activity);
				activity.savePlaylist();
				// updateService is true only when audioService was non-null at the test, so no
				// second null check is made.
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.refreshSeekBar();
				// Restarts the blinking time when the service is already paused on this playlist.
				if (activity.audioService != null
						&& activity.isPlayingThisPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					Audio136652.startTimeBlinking(activity);
				}
			}
		}

		else if ("com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// If no saved playlist could be loaded, it is rebuilt by expanding the resources.
			activity.expandPlaylist();
		}

		else if ("com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// && binds tighter than ||, so this reads as: no service, or a service playlist that
			// differs from the current one.
			if (activity.audioService == null
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				updateService = false;
			}

			RepeatMode repeatMode = activity.getRepeatMode();

			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist loadedPlaylist = Audio136652_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Audio136652.syncServicePlaylist(activity, activity.playlist);
				Audio136652.refreshList(activity, activity.getListView());
				Audio136652.updateModeIcons(activity);
				// Unlike the load branch, this path neither saves the playlist nor checks for a
				// paused player.
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}

			// Progress is hidden even when no playlist arrived.
			activity.hideExpandingProgress();
		}

		else if ("com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			// No action.

		}

		else if ("com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.broadcast.ERROR".equals(action)) {

			String status = intent
					.getStringExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.STATUS");
			// Stays null for a missing or unrecognised status, and the switch below is then
			// skipped.
			PlaylistStatus playlistStatus = null;
			if (status != null) {
				try {
					playlistStatus = PlaylistStatus.valueOf(status);
				} catch (IllegalArgumentException e) {
					playlistStatus = null;
				}
			}
			// Only ERROR_EXPANDING hides the progress. Other statuses, including unknown ones, are
			// ignored.
			if (playlistStatus != null) {
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideExpandingProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
