/*
 * Keeps the Audio136648 activity's play/pause buttons, seek bar, elapsed time, blinking time
 * indicator, track title and list rows in step with AudioService broadcasts. It reads and writes
 * the activity's audioService, seekBar, progressIndicator, currentTimeView and statusText fields
 * directly and calls its update helpers. STATE_CHANGED drives the largest branch. Position,
 * now-playing text and error broadcasts each update one or two controls.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Applies AudioService broadcasts to the activity's controls, but only while the service plays the
 * activity's own playlist; otherwise every broadcast is ignored.
 */
public class Audio136648_AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor and called into on every broadcast with no null check.
     */
    final Audio136648 activity;

    public Audio136648_AudioServiceReceiver(Audio136648 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Checked per broadcast, so once the service switches to another playlist this screen
        // stops changing from the next broadcast on.
        if (activity.isPlayingPlaylist()) {
            if ("com.SolsaZa.HatemEraqi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.STATE");
                // The state extra must be a PlayerState name. valueOf throws NullPointerException
                // for a missing extra and IllegalArgumentException for an unknown name.
                PlayerState state = PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and resets the time and seek bar to
                    // zero before playback begins.
                    case Preparing:
                        if (activity.audioService != null) {
                            // With no service reference the title keeps its previous text.
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressIndicator != null
                                && activity.currentTimeView != null) {
                            activity.progressIndicator.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (activity.seekBar == null) {
                            // Only Stopped retries the view lookup when seekBar is unset, and the
                            // result is stored for later broadcasts. The other states just skip
                            // the bar.
                            activity.seekBar = (SeekBar) activity
                                    .findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressIndicator != null
                                && activity.currentTimeView != null) {
                            activity.progressIndicator.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // When stopped, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (activity.statusText != null
                                && !activity.statusText
                                        .equals(activity.getString(
                                                R.string.no_track))) {
                            // Compared against the localized no_track string. For example, a title
                            // showing a track name becomes empty, while one already showing
                            // no_track is kept.
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing keeps the current position and lets updateSeekBar bring the bar
                        // up to date, unlike Preparing and Stopped, which reset it to zero.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressIndicator != null
                                && activity.currentTimeView != null) {
                            activity.progressIndicator.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        // Paused leaves the seek bar and time text alone, so the last position
                        // stays shown while the indicator blinks.
                        if (activity.progressIndicator != null) {
                            activity.progressIndicator.startBlinking();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so per-track state in the list
                // stays current.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.SolsaZa.HatemEraqi.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The same int drives both the seek bar progress and TimeFormatter, so both
                    // share one unit. A missing extra reads as 0. Nothing happens while seekBar is
                    // null.
                    int position = intent.getIntExtra("com.SolsaZa.HatemEraqi.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.SolsaZa.HatemEraqi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped, other
                // text is blanked unless the title already shows that placeholder.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null
                        && activity.audioService.getState() == PlayerState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    newStatus = "";
                }
                // Always reached, so the title gets the given text, the placeholder or an empty
                // string.
                activity.setTrackTitle(newStatus);
            }
            else if ("com.SolsaZa.HatemEraqi.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.SolsaZa.HatemEraqi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.SolsaZa.HatemEraqi.extra.ERROR_MESSAGE");
                // A null message keeps the current title, while an empty one clears it.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
