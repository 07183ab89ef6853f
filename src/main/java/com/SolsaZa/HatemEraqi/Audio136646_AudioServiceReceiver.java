/*
 * Maps playback broadcasts onto the activity's widgets. State changes drive the play/pause
 * buttons, seek bar, elapsed time, blinking and track title; position updates move the seek bar
 * and time; text and error broadcasts set the title. The receiver reads and writes the activity's
 * fields directly, null-checking each widget. Every state change ends with an adapter refresh.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Follows playback broadcasts from AudioService. It is registered in onStart and unregistered in
 * onStop of the activity.
 */
public class Audio136646_AudioServiceReceiver
	extends BroadcastReceiver {

    /**
     * Fixed at construction; every handler goes through it.
     */
    final Audio136646     activity;

    public Audio136646_AudioServiceReceiver(
        Audio136646     activity
    ) {
        this.activity = activity;
    }

    @Override
    public void onReceive(
        Context             context,
        Intent              intent
    ) {
        String              action;
        
        // A null action matches no branch, because each comparison calls equals on the constant
        // string.
        action = intent.getAction();
        
        // Broadcasts are ignored unless the service plays this activity's playlist.
        if (activity.isPlayingPlaylist()) {
            // Actions are matched as literal strings, so senders must use exactly these values.
            if ("com.SolsaZa.HatemEraqi.broadcast.STATE_CHANGED".equals(action)) {
                String		nextStateName;
                PlayerState	nextState;
                nextStateName = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.STATE");
                // valueOf throws when the state extra is missing or is not a PlayerState name.
                nextState = PlayerState.valueOf(nextStateName);
                switch (nextState) {
                    case Playing:
                        // Playing refreshes the seek bar, shows the playing button state and stops
                        // any blinking left over from Paused, then sets the time visible so it
                        // shows steadily.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressHelper != null && activity.timeCurrent != null) {
                            activity.progressHelper.stopBlinking();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // On Stopped, the seek bar is looked up if it was dropped, and the bar and
                        // time reset to the start.
                        if (activity.seekBar == null) {
                            // The lookup runs only when the field is null, and a found view is
                            // kept in the field for later broadcasts.
                            activity.seekBar = (SeekBar)activity.findViewById(
                                R.id.seekbar
                            );
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        // Stopped leaves the buttons in the not-playing state and steadies the
                        // time, as Playing does.
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressHelper != null && activity.timeCurrent != null) {
                            activity.progressHelper.stopBlinking();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track placeholder.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused leaves the seek bar and time where they are.
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressHelper != null) {
                            // The time blinks until a Playing, Stopped or Preparing state stops
                            // it.
                            activity.progressHelper.startBlinking();
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text before the track starts
                        // and resets progress to 0:00; with no service the title is left alone.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressHelper != null && activity.timeCurrent != null) {
                            activity.progressHelper.stopBlinking();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;
                    // Any other state only gets the adapter refresh below.
                    default:
                        break;
                }
                // Row indicators are redrawn after every state change.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SolsaZa.HatemEraqi.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position is dropped entirely, time text included, since
                // both updates sit inside this check.
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION reads as 0. The same value feeds the bar and the
                    // formatted time, so the bar's units are the ones TimeFormatter.format takes.
                    int progress = intent.getIntExtra("com.SolsaZa.HatemEraqi.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(progress);
                    activity.setTimeCurrent(TimeFormatter.format(progress));
                }
            } else if ("com.SolsaZa.HatemEraqi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: with the service stopped and statusText not equal to no_track, a text
                // of "Song A" sets the title to an empty string. When statusText equals no_track,
                // "Song A" is shown.
                String extra = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Real text while the service is stopped blanks the
                // title instead, unless the title already shows no_track.
                if (extra == null || extra.length() == 0) {
                    extra = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null) {
                        if (activity.audioService.getState() == PlayerState.Stopped) {
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                extra = "";
                            }
                        }
                    }
                }
                activity.setTrackTitle(extra);
            } else if ("com.SolsaZa.HatemEraqi.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else if ("com.SolsaZa.HatemEraqi.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title unchanged.
                String extra = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.ERROR_MESSAGE");
                if (extra != null) {
                    activity.setTrackTitle(extra);
                }
            }
        }
    }
}
