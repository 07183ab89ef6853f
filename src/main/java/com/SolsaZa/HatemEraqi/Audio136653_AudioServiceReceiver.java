/*
 * Keeps Audio136653's controls in step with the audio service's broadcasts, passing button, ticker
 * and seek-bar work to static helpers on Audio136653. STATE_CHANGED maps each PlayerState to those
 * helpers and then redraws the list. POSITION_CHANGED moves the bar and the time text together.
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the activity from AudioService broadcasts. Each broadcast is ignored unless the service
 * is playing this activity's playlist.
 */
public class Audio136653_AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once by the constructor and read by every branch.
     */
    final Audio136653 activity;

    public Audio136653_AudioServiceReceiver(Audio136653 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Gates every action, so broadcasts about another playlist leave the screen alone.
        if (activity.isPlayingPlaylist()) {
            if ("com.SolsaZa.HatemEraqi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.STATE");
                // valueOf throws for a missing or unknown state string.
                switch (PlayerState.valueOf(stateName)) {
                    // Preparing takes the title from the service and zeroes the bar and the time
                    // before playback.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        Audio136653.showPlayingState(activity, true);
                        Audio136653.stopProgressTicker(activity);
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        // Set even when no seek bar exists, so the text never shows a stale time.
                        activity.setCurrentTime("0:00");
                        break;
                    // Resets the bar to "0:00" and shows Play. The title is cleared unless it
                    // already shows the no_track placeholder.
                    case Stopped:
                        Audio136653.resetSeekBar(activity);
                        Audio136653.showPlayingState(activity, false);
                        Audio136653.stopProgressTicker(activity);
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the bar from the activity's own state rather than from
                        // the broadcast.
                        activity.refreshSeekBar();
                        Audio136653.showPlayingState(activity, true);
                        Audio136653.stopProgressTicker(activity);
                        break;
                    case Paused:
                        Audio136653.showPlayingState(activity, false);
                        // Paused is the only state that starts the ticker. Every other handled
                        // state stops it.
                        Audio136653.startProgressTicker(activity);
                        break;
                    // Reached only for PlayerState constants other than the four handled above.
                    default:
                        break;
                }
                // The list is redrawn after every state change, so row indicators follow the
                // player.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SolsaZa.HatemEraqi.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing position extra reads as 0. Without a seek bar, neither the bar nor
                    // the time changes.
                    int position = intent.getIntExtra("com.SolsaZa.HatemEraqi.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(Audio136653.formatTime(position));
                }
            } else if ("com.SolsaZa.HatemEraqi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // player is stopped, unless the title currently shows the placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // The stop check reads the service's state live, because this broadcast does
                    // not carry it.
                    if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(nowPlayingText);
            } else if (!"com.SolsaZa.HatemEraqi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SolsaZa.HatemEraqi.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED reaches no branch. An error message replaces the title only when
                // the extra is present.
                String errorMessage = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.ERROR_MESSAGE");
                // A present message replaces the title even if it is empty.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
