/*
 * Keeps Audio136652's player controls in step with the audio service's broadcasts, passing button,
 * timer and seek-bar work to static helpers on Audio136652. Player states are parsed leniently, so
 * a bad STATE extra only skips the control updates, while the list is still redrawn. Position,
 * now-playing text and error broadcasts update the seek bar, the elapsed time and the title
 * through the activity's fields and setters.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the controls from service broadcasts. Every action is ignored unless the service plays
 * this activity's track list.
 */
public class Audio136652_AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Set once by the constructor and shared by every branch.
	 */
	final Audio136652 activity;

	public Audio136652_AudioServiceReceiver(Audio136652 activatiyDest) {
		this.activity = activatiyDest;
	}

	/**
	 * Returns null for a missing or unknown name instead of throwing, so an unexpected extra skips
	 * the state switch.
	 */
	private static PlayerState parsePlayerState(String name) {
		// Example: "Playing" gives Playing, while null or "playing" gives null, since enum names
		// must match exactly.
		if (name == null) {
			return null;
		}
		try {
			return PlayerState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Gates every action, so broadcasts about another playlist leave the screen alone.
		if (activity.isPlayingThisPlaylist()) {

			if ("com.SolsaZa.HatemEraqi.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent
						.getStringExtra("com.SolsaZa.HatemEraqi.extra.STATE");
				PlayerState state = parsePlayerState(playerState);
				if (state != null) {
					switch (state) {
					// Preparing takes the title from the service and zeroes the bar and the time
					// before playback.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						Audio136652.setPlayPauseState(activity, true);
						Audio136652.stopTimeBlinking(activity);
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						break;
					case Playing:
						activity.refreshSeekBar();
						Audio136652.setPlayPauseState(activity, true);
						Audio136652.stopTimeBlinking(activity);
						break;
					case Paused:
						Audio136652.setPlayPauseState(activity, false);
						// The elapsed time blinks only while paused. All other states stop the
						// blinking.
						Audio136652.startTimeBlinking(activity);
						break;
					// Stopped resets the bar, shows the paused button form and stops blinking, the
					// same as the other non-paused states.
					case Stopped:
						Audio136652.resetSeekBar(activity);
						Audio136652.setPlayPauseState(activity, false);
						Audio136652.stopTimeBlinking(activity);
						// The title is cleared on stop unless it already shows the no-track text.
						if (activity.statusText != null
								&& !activity.statusText.equals(activity
										.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					// Reached only for PlayerState constants other than the four handled above.
					default:
						break;
					}
				}

				// The list is redrawn for every state broadcast, including unknown states.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.SolsaZa.HatemEraqi.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar neither the bar nor the time changes. A missing position
				// extra reads as 0.
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.SolsaZa.HatemEraqi.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					String formatted = Audio136652.formatTime(seekPosition);
					activity.setTimeCurrent(formatted);
				}
			}

			else if ("com.SolsaZa.HatemEraqi.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.SolsaZa.HatemEraqi.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped, unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null
							&& activity.audioService.getState() == PlayerState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track))) {
						text = "";
					}
				}
				activity.setTrackTitle(text);
			}

			else if ("com.SolsaZa.HatemEraqi.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here.
			}

			else if ("com.SolsaZa.HatemEraqi.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title as it was. A present one replaces it, even if
				// it is empty.
				String message = intent
						.getStringExtra("com.SolsaZa.HatemEraqi.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}

		}

	}
}
