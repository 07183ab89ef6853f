/*
 * Turns playlist manager broadcasts into updates of the owning Audio136650 screen. A loaded or
 * expanded playlist becomes the activity's playlist and takes the repeat and shuffle modes the
 * activity reports. It is then synced to the bound audio service and redrawn in the list, with the
 * indicators updated. A failed load hands over to expansion, while an expansion result or an
 * ERROR_EXPANDING status hides the refresh progress. The receiver keeps no state of its own; every
 * step reads or writes the activity's fields and calls its methods.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the playlist manager's load, save, expand and error broadcasts.
 */
public class Audio136650_PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * Set once in the constructor and used by every branch, which read and write this activity's
     * fields directly.
     */
    final Audio136650 activity;
    
    public Audio136650_PlaylistManagerReceiver(Audio136650 anActivity)
    {
      super();
      activity = anActivity;
    }

    // Handle broadcasts from the playlist manager, to keep the UI in sync with the loaded playlist
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Actions are matched by exact string comparison. An action not listed in any branch falls
      // through and is ignored.
      if ("com.SolsaZa.HatemEraqi.Audio136650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the activity's playlist is replaced. Playback resumes when the service
        // has no playlist, or has one matching the activity's current playlist.
        boolean resume = (activity.audioService != null);
        if (resume)
        {
          if (activity.audioService.getPlaylist() != null)
          {
            // The comparison uses activity.playlist before it is replaced below. A service playing
            // some unrelated playlist is therefore not handed the newly loaded one.
            if (!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
            {
              resume = false;
            }
          }
        }

        // Get the playlist modes from the saved preferences or the saved playlist in the service
        RepeatMode repeatMode = activity.getRepeatMode();
        PlaylistMode playlistMode = activity.getPlaylistMode();
        
        // The playlist is read from the manager's static current playlist, not from the intent. A
        // null current playlist skips the whole update, including the save and the seek bar
        // refresh.
        Playlist current = Audio136650_PlaylistManager.getCurrentPlaylist();
        // A null current playlist leaves the activity's playlist, list and indicators untouched.
        if (current != null)
        {
          activity.playlist = current;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setPlaylistMode(playlistMode);

          // syncServicePlaylist already hands the playlist to the service when that is allowed.
          // The explicit setPlaylist further down runs only when resume was decided true before
          // the swap.
          activity.syncServicePlaylist(activity.playlist);

          // Update the list adapter to take advantage of the list position persisting from last run
          activity.updateList(activity.getListView());

          // Update the shuffle and repeat indicators
          activity.updateShuffleIndicator(activity.getPlaylistMode());
          activity.updateRepeatIndicator(activity.getRepeatMode());

          // The freshly loaded playlist is written back at once.
          activity.savePlaylist();
          
          if (resume)
          {
            // Get the audio service to play this
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refreshPlaylist();
          }
          
          activity.updateSeekBar();

          // When the service is paused on this playlist, the current time starts blinking. A null
          // indicatorTimer is skipped.
          if (activity.audioService != null && activity.isPlayingPlaylist())
          {
            PlayerState state = activity.audioService.getState();
            if (state == PlayerState.Paused)
            {
              if (activity.indicatorTimer != null)
              {
                activity.indicatorTimer.startBlinking();
              }
            }
          }
        }
      }
      else if ("com.SolsaZa.HatemEraqi.Audio136650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A playlist that could not be loaded is rebuilt by expansion.
        activity.expandPlaylist();
      }
      else if ("com.SolsaZa.HatemEraqi.Audio136650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // The resume rule is the same as for PLAYLIST_LOADED. This branch, however, neither saves
        // the playlist nor updates the seek bar.
        boolean resume = (activity.audioService != null);
        if (resume)
        {
          if (activity.audioService.getPlaylist() != null)
          {
            if (!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
            {
              resume = false;
            }
          }
        }

        // Get the playlist modes from the saved preferences or the saved playlist in the service
        RepeatMode repeatMode = activity.getRepeatMode();
        PlaylistMode playlistMode = activity.getPlaylistMode();
        
        Playlist current = Audio136650_PlaylistManager.getCurrentPlaylist();
        // Even when the current playlist is null, the refresh progress is still hidden after this
        // block.
        if (current != null)
        {
          activity.playlist = current;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setPlaylistMode(playlistMode);

          activity.syncServicePlaylist(activity.playlist);

          // Update the list adapter to take advantage of the list position persisting from last run
          activity.updateList(activity.getListView());

          // Update the shuffle and repeat indicators
          activity.updateShuffleIndicator(activity.getPlaylistMode());
          activity.updateRepeatIndicator(activity.getRepeatMode());

          if (resume)
          {
            // Get the audio service to play this
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refreshPlaylist();
          }
        }
        
        // Hide the refresh button
        activity.hideRefreshProgress();
      }
      else if ("com.SolsaZa.HatemEraqi.Audio136650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.SolsaZa.HatemEraqi.Audio136650.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status travels as an enum constant name. A missing extra leaves the activity
        // unchanged.
        String value = intent.getStringExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.STATUS");
        // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not one of its
        // constants.
        if (value != null)
        {
          // Update the progress bar on the refresh button
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status)
          {
            case ERROR_EXPANDING :
              activity.hideRefreshProgress();
              break;
            // Only ERROR_EXPANDING changes the UI. Other error statuses are ignored here.
            default :
              break;
          }
        }

      }
    }

  }
