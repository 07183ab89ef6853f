/*
 * Mirrors the audio service's broadcasts onto Audio136651's screen: play/pause buttons, seek bar,
 * elapsed-time text and its blinking, track title and list rows. onReceive checks
 * isPlayingPlaylist first and then branches on the action string. STATE_CHANGED maps each
 * PlayerState to button, timer and seek-bar updates and then redraws the list adapter. The
 * receiver reads and writes the activity's fields directly (seekBar, indicatorTimer,
 * currentTimeView, statusText, audioService), and most of them are null-checked before use.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Registered in onStart for the service's state, position, text, track and error broadcasts. Each
 * is ignored unless the service is playing this activity's playlist.
 */
public class Audio136651_AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Set once by the constructor. Every UI change goes through this activity.
     */
    final Audio136651 activity;
    
    public Audio136651_AudioServiceReceiver(Audio136651 anActivity)
    {
      super();
      activity = anActivity;
    }

    // Handle broadcasts from the audio service, to keep the UI in sync with the player
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Checked for every broadcast, so broadcasts about another playlist change nothing, errors
      // included.
      if (this.activity.isPlayingPlaylist())
      {
        if ("com.SolsaZa.HatemEraqi.broadcast.STATE_CHANGED".equals(action))
        {
          String type = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.STATE");

          // valueOf throws for a missing or unknown state name.
          PlayerState state = PlayerState.valueOf(type);

          switch (state)
          {
            // Preparing, Playing and Stopped stop the blinking time, and Paused starts it.
            case Preparing :
            {
              // With no service reference the title is left as it was.
              if (activity.audioService != null)
              {
                String name = activity.audioService.getNowPlayingText();
                activity.setTrackTitle(name);
              }

              // Preparing shows the same button form as Playing.
              activity.updatePlayPauseButtons(true);

              // Both the timer and the time view must exist. The view is forced visible so the
              // time stays shown after blinking stops.
              if (activity.indicatorTimer != null && activity.currentTimeView != null)
              {
                activity.indicatorTimer.stopBlinking();
                activity.currentTimeView.setVisibility(View.VISIBLE);
              }

              if (activity.seekBar != null)
              {
                activity.seekBar.setProgress(0);
              }
              // Show `0:00` in the current time text view
              activity.setCurrentTime("0:00");
              break;
            }

            case Stopped :
            {
              // Unlike the other cases, a missing seek bar is looked up from the layout here
              // before it is reset.
              if (activity.seekBar == null)
              {
                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
              }
              if (activity.seekBar != null)
              {
                activity.seekBar.setProgress(0);
              }

              // Show `0:00` in the current time text view
              activity.setCurrentTime("0:00");

              activity.updatePlayPauseButtons(false);

              if (activity.indicatorTimer != null && activity.currentTimeView != null)
              {
                activity.indicatorTimer.stopBlinking();
                activity.currentTimeView.setVisibility(View.VISIBLE);
              }

              // Reset the track title unless it is already set to `no track`
              if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
              {
                activity.setTrackTitle("");
              }
              break;
            }

            case Playing :
            {
              activity.updateSeekBar();
              activity.updatePlayPauseButtons(true);

              // The adapter is redrawn after every state change so the list can reflect the new
              // state.
              if (activity.indicatorTimer != null && activity.currentTimeView != null)
              {
                activity.indicatorTimer.stopBlinking();
                activity.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }

            case Paused :
            {
              // Paused is the only state that starts blinking, and it leaves the time view's
              // visibility to the timer.
              activity.updatePlayPauseButtons(false);

              if (activity.indicatorTimer != null)
              {
                activity.indicatorTimer.startBlinking();
              }
              break;
            }

            // Any other state changes no controls, but the list is still redrawn below.
            default :
              break;
          }

          // Refresh the list and download progress
          BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
          // With no adapter set yet there is nothing to redraw.
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.SolsaZa.HatemEraqi.broadcast.POSITION_CHANGED".equals(action))
        {
          // Without a seek bar the time text is not updated either.
          if (this.activity.seekBar != null)
          {
            // A missing position reads as 0.
            int position = intent.getIntExtra("com.SolsaZa.HatemEraqi.extra.SEEK_POSITION", 0);
            // The same value drives both the bar and the formatted time text, so the two always
            // agree.
            activity.seekBar.setProgress(position);

            String time = TimeFormatter.format(position);
            activity.setCurrentTime(time);
          }
        }
        else if ("com.SolsaZa.HatemEraqi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          // A missing or empty text shows no_track. A non-empty text is blanked while the service
          // is stopped, unless the title already reads no_track.
          String text = this.activity.getString(R.string.no_track);
          // Starts as no_track and keeps that only when the extra is missing or empty.
          String value = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.NOW_PLAYING_TEXT");
          if (value != null && value.length() != 0) {
            text = value;

            // A stopped player only clears the title unless it already shows `no track`
            if (this.activity.audioService != null)
            {
              // The state is read live from the service, because this broadcast does not carry it.
              PlayerState state = this.activity.audioService.getState();
              if (state == PlayerState.Stopped)
              {
                if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                {
                  text = "";
                }
              }
            }
          }

          this.activity.setTrackTitle(text);
        }
        else if ("com.SolsaZa.HatemEraqi.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.SolsaZa.HatemEraqi.broadcast.ERROR".equals(action))
        {
          // A present message replaces the title even if it is empty.
          String message = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.ERROR_MESSAGE");
          // A missing message leaves the current title in place.
          if (message != null)
          {
            this.activity.setTrackTitle(message); 
          }
        }
      }
    }

  }
