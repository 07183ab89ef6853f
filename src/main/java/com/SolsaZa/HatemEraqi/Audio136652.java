/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound audio playback service and a bound cache service from it. In
 * onCreate the playlist is either built at once from resource arrays or, when it can be expanded,
 * requested from the playlist manager service, whose answers arrive as broadcasts and re-enter
 * through the static helpers such as refreshList and syncServicePlaylist. onStart binds both
 * services and registers four broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Shuffle and repeat modes are stored in shared preferences and pushed to both
 * the activity's playlist and the service's. Track details are fetched by background tasks started
 * when the progress dialog is prepared, posted back through the UI handler, kept in the trackInfo
 * fields and shown in the track info dialog.
 */
package com.SolsaZa.HatemEraqi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener: onCreate registers it on the play, pause, previous,
 * next, shuffle and repeat controls, and onClick dispatches on the view id.
 */
public class Audio136652 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Context menu group ids. onCreateContextMenu adds each entry with one of these as its group
	 * and the visible row position as its item id, and onContextItemSelected switches on the group
	 * and adds listOffset to the item id to get the playlist index.
	 */
	private final static int MENU_ID_RINGTONE = 1;
	private final static int MENU_ID_NOTIFICATION = 2;
	private final static int MENU_ID_ALARM = 3;
	private final static int MENU_ID_SHARE = 4;
	private final static int MENU_ID_INFORMATION = 6;
	private final static int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_ID_DOWNLOAD = 12;
	private final static int MENU_ID_CANCEL_DOWNLOAD = 13;
	private final static int MENU_ID_PLAY = 14;
	private final static int MENU_ID_PLAY_TRACK = 15;
	private final static int MENU_ID_PAUSE = 16;
	private final static int MENU_ID_STOP = 17;
	private final static int MENU_ID_RESET = 18;
	private final static int MENU_ID_DELETE = 19;

	/**
	 * Dialog ids for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog
	 * refills it every time it is shown.
	 */
	private final static int DIALOG_ABOUT = 0;
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GET_INFO_PROGRESS = 3;

	/**
	 * Static, so every instance of this activity shares one theme provider.
	 */
	private static ThemeProvider sThemeResolver = new ThemeProvider();
	private static boolean sDefaultFlag = true;
	/**
	 * -1 means the theme index has not been read yet; onCreate reads it from ActivityHelper only
	 * in that case.
	 */
	int themeId = -1;

	private ImageView backgroundImage;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists, saved as
	 * "StatusText" and put back on screen in onCreate.
	 */
	String statusText;

	/**
	 * Null until a connection callback supplies it and again after onDestroy, so every use in this
	 * class checks for null first.
	 */
	AudioService audioService;
	Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * The cache sync task currently running; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	private ImageButton playButton, pauseButton;
	/**
	 * Together with connectionStarted this keeps binding to one pass per start: onStart binds only
	 * when both are false, and onStop unbinds when either is true and then clears both.
	 */
	boolean isServiceConnected = false;
	boolean serviceBound;
	private boolean connectionStarted = false;

	/**
	 * Switches for the context menu entries; each is checked both when the menu is built and again
	 * when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of giving it a share
	 * intent.
	 */
	private boolean shareInMenu = true;

	boolean blinkVisible = false;

	/**
	 * The refresh action of the options menu; non-null only when refreshNeeded was true when the
	 * menu was created, and the expanding progress spinner is set as its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Created on the thread that builds the activity, which is the main thread, and used to post
	 * results of background metadata work back to it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Whether the track info dialog is up; it controls whether onPrepareDialog fills that dialog
	 * and whether onSaveInstanceState reads its scroll position, and it survives recreation as
	 * "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated content of the track info dialog, kept so onPrepareDialog and
	 * onSaveInstanceState can find its child views.
	 */
	private View trackInfoView;
	AudioCacheService cacheService;

	/**
	 * Added to list positions to turn them into playlist indexes in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private int listOffset;

	/**
	 * True when the track resource arrays can be expanded; this selects the load path in onCreate
	 * and makes onStop save and onRestart reload the playlist.
	 */
	private boolean playlistExpandable;

	private ServiceConnection audioConnection = new AudioConnection(this);

	private ServiceConnection cacheConnection = new CacheConnection(this);

	// Set when progress was requested before the refresh action existed.
	private boolean progressPending;

	/**
	 * Whether the options menu keeps the refresh action; saved as "NeedRefreshAction".
	 */
	private boolean refreshNeeded;

	/**
	 * Each receiver is created and registered in onStart only when its field is null, and
	 * unregistered and nulled in onStop, so none is registered twice.
	 */
	private Audio136652_SetRingtoneReceiver ringtoneReceiver;
	private Audio136652_PlaylistManagerReceiver playlistManagerReceiver;
	private Audio136652_AudioServiceReceiver audioServiceReceiver;
	private Audio136652_AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Views looked up lazily on first use; onStop nulls seekBar and trackTitleView so they are
	 * found again after the next start.
	 */
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;

	private TextView trackTitleView;

	/**
	 * The ticker makes the elapsed time blink through TickListener; progressRunnable is posted on
	 * the seek bar one second ahead while playback runs.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new TickListener(this));

	Runnable progressRunnable = new ProgressRunnable(this);

	/**
	 * Contents of the track info dialog, filled before it is shown and saved one key each in
	 * onSaveInstanceState so they survive recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Alias of cacheSyncTask set in startCacheSync and cleared only through
	 * clearPendingCacheSyncTask.
	 */
	PlaylistCacheSyncTask pendingCacheSyncTask;
	/**
	 * The item whose details are being fetched; saved as "GettingTrackInfo" so a recreated
	 * activity knows a request was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a write made on one thread is seen by the next read on another. onPrepareDialog
	 * passes a stream's URI to hasTrackChanged, which compares it with this value.
	 */
	volatile String lastTrackInfoHtml;

	/**
	 * When true, the next updateList call with a playlist and a service starts the first track; it
	 * is cleared after that one check.
	 */
	boolean pendingRestore;

	/**
	 * Package-level access to TimeFormatter for other classes.
	 */
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Builds the "listening to" line for an item. Subtitles are joined with ", " inside
	 * parentheses, and empty ones are skipped. For example, title "Song" with subtitles "A", "",
	 * "C" gives "Song (A, C)". When the title is empty, the URI is used instead, and with no URI
	 * either the result is "".
	 */
	private String buildTrackTitle(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				String subtitle1 = item.getAlbum();
				String subtitle2 = item.getArtist();
				String subtitle3 = item.getYear();
				boolean hasSubtitle1 = subtitle1 != null
						&& subtitle1.length() > 0;
				boolean hasSubtitle2 = subtitle2 != null
						&& subtitle2.length() > 0;
				boolean hasSubtitle3 = subtitle3 != null
						&& subtitle3.length() > 0;
				if (hasSubtitle1 || hasSubtitle2 || hasSubtitle3) {
					StringBuilder titleBuilder = new StringBuilder(trackTitle);
					titleBuilder.append(" (");
					if (hasSubtitle1) {
						titleBuilder.append(subtitle1);
						if (hasSubtitle2) {
							titleBuilder.append(", ");
							titleBuilder.append(subtitle2);
						}
						if (hasSubtitle3) {
							titleBuilder.append(", ");
							titleBuilder.append(subtitle3);
						}
					} else if (hasSubtitle2) {
						titleBuilder.append(subtitle2);
						if (hasSubtitle3) {
							titleBuilder.append(", ");
							titleBuilder.append(subtitle3);
						}
					} else if (hasSubtitle3) {
						titleBuilder.append(subtitle3);
					}
					titleBuilder.append(")");
					trackTitle = titleBuilder.toString();
				}
				// The URI is added after the built title, separated by a space, only when the item
				// asks for it.
				if (item.showsUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.getUri();
				}
			} else {
				// Without a title the URI alone is used and showsUri is not consulted.
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					trackTitle = item.getUri();
				} else {
					trackTitle = "";
				}
			}
		}
		// An empty title stays empty rather than being wrapped in the listening_to text, so
		// callers can test length 0 and pick their own fallback.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, the item not a live stream, and for ringtones a phone radio; the first failure shows a
	 * toast. On success SetRingtoneService gets the item, the playlist folder and the type, and
	 * its answer arrives through ringtoneReceiver. type must be one of the three RingtoneManager
	 * types, because getRingtoneLabel throws for any other value when building a message.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.SolsaZa.HatemEraqi.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.SolsaZa.HatemEraqi.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the playlist manager service to load the saved JSON playlist, passing staleInterval
	 * in milliseconds as the maximum age extra; the outcome comes back as a PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or ERROR broadcast to playlistManagerReceiver.
	 */
	private void startPlaylistLoad(long staleInterval) {
		Intent intent = new Intent(
				"com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.action.LOAD",
				null,
				Audio136652.this, Audio136652_PlaylistManager.class);
		intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
				"Audio136652_playlist.json");
		intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.MAX_AGE_MILLISECS",
				staleInterval);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist into it, then
	 * restores the scroll position saved by saveListPosition. For example listIndex 12 and listTop
	 * -30 put row 12 at the top with 30 pixels scrolled out of view. The cache sync starts even
	 * when listView is null.
	 */
	private void updateList(ListView listView) {
		if (listView != null) {
			ListAdapter currentAdapter = getListAdapter();
			if (currentAdapter == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						Audio136652.this, playlist,
						R.layout.audio_list_row_audio136652);
				setListAdapter(adapter);
			} else {
				// This method is the one place in the class that sets the list adapter, so an
				// existing adapter is a PlaylistAdapter.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listPosition = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listPosition, listTop);
			}
			if (pendingRestore && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback is started at track 0 only when the service is stopped, or paused on a
				// different playlist; a paused track of this same playlist is left as it is.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				// Cleared after the check so the automatic start happens at most once.
				pendingRestore = false;
			}
		}
		startCacheSync();
	}

	/**
	 * Starts the cache sync pass once the screen has both its playlist and its cache service.
	 */
	void startCacheSync() {
		if (playlist != null && cacheService != null) {
			// Needs both a playlist and the cache service, so it can be called from whichever of
			// the two arrives last; both fields point at the same task.
			pendingCacheSyncTask = cacheSyncTask = new PlaylistCacheSyncTask(this);
			cacheSyncTask.execute();
		}
	}

	/**
	 * Static wrapper that lets other classes in the package reach the private updateList.
	 */
	static void refreshList(Audio136652 activity, ListView listView) {
		activity.updateList(listView);
	}

	/**
	 * Fills the dialog fields for a live stream. A null stream info, or the same object as
	 * StreamInfo.empty(), gives only the item title and no stream block; otherwise a non-empty
	 * song title is added after a blank line, so "Radio" and "Tune" give "Radio", an empty line,
	 * then "Tune". Artist, album and year are set to empty strings so onPrepareDialog hides those
	 * rows.
	 */
	static void fillStreamTrackInfo(Audio136652 activity, AudioItem item, StreamInfo streamInfo) {
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		} else {
			String nl = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + nl + nl + streamInfo.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			StringBuilder sb = new StringBuilder();
			// Any non-zero status counts as online.
			if (streamInfo.getStatus() != 0) {
				sb.append(activity.getString(R.string.metadata_status_online));
			} else {
				sb.append(activity.getString(R.string.metadata_status_offline));
			}
			sb.append(nl);
			sb.append(activity.getString(R.string.metadata_current_listeners,
					streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()));
			sb.append(nl);
			sb.append(activity.getString(R.string.metadata_peak_listeners,
					streamInfo.getPeakListeners()));
			sb.append(nl);
			sb.append(activity.getString(R.string.metadata_max_listeners,
					streamInfo.getMaxListeners()));
			sb.append(nl);
			sb.append(activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate()));
			activity.trackInfoShoutcast = sb.toString();
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the task and pending item first so the request counts as finished, then moves the
	 * result onto the UI thread.
	 */
	private void postTrackInfo(AudioItem item, StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new StreamInfoRunnable(this, item, streamInfo));
		}
	}

	private void updatePlaylistModeIcon(PlaylistMode mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Anything other than SHUFFLE shows the shuffle-off icon.
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, then to the service's
	 * playlist. The service list is shuffled only when its order differs from the activity's list,
	 * or when there is no activity list, so a list already in the same order is not reshuffled.
	 * The mode is then shown, stored and announced.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		Playlist serviceList = null;
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.setPlaylistMode(mode);
			boolean needToShuffle = false;
			if (mode == PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					if (!serviceList.hasSameOrder(playlist)) {
						needToShuffle = true;
					}
				} else {
					needToShuffle = true;
				}
				if (needToShuffle) {
					serviceList.shuffle();
				}
			}
		}
		updatePlaylistModeIcon(mode);
		// Stored under PLAYLIST_MODE in the shared "AudioActivity" preferences file that
		// getPlaylistMode reads; commit writes synchronously before returning.
		SharedPreferences settings = getSharedPreferences(
				"com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		// Options menu callers pass null, so changes made there show no toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Same pattern as setPlaylistMode: the service and the playlist each get the mode when
	 * present, then the icon, the REPEAT_MODE preference and the optional toast follow.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getSharedPreferences(
				"com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause appears only when playback runs and the
	 * service is playing this activity's playlist, so playback of another playlist shows play
	 * here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isRunning = false;
		if (isPlaying && isPlayingThisPlaylist()) {
			isRunning = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isRunning) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isRunning) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the service gives for that URI.
	 */
	static boolean isCached(Audio136652 activity, String uri) {
		return activity.cacheService != null && uri != null && uri.length() > 0
				&& new File(activity.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null value counts as unchanged.
	 */
	private boolean hasTrackChanged(String trackInfoHtml) {
		return trackInfoHtml != null && !trackInfoHtml.equals(lastTrackInfoHtml);
	}

	/**
	 * Sets the current index first and reads the item from the adapter, so the adapter must
	 * already exist. With a service it hands over this playlist, turns auto-play off and sends the
	 * play action with TRACK_INDEX; without a service only the index moves.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio136652.this, audioService.getClass());
				intent.putExtra("com.SolsaZa.HatemEraqi.extra.TRACK_INDEX", position);
				startService(intent);
				// Nulling the title view makes refreshSeekBar fetch the now playing text again,
				// since it sets the title only when this view is null.
				trackTitleView = null;
				// Binding when not yet connected lets the connection callback update the screen;
				// an existing connection is refreshed at once.
				if (!isServiceConnected) {
					connectionStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	/**
	 * Static wrapper over the private postTrackInfo for package classes.
	 */
	static void postTrackInfoFor(Audio136652 activity, AudioItem item, StreamInfo streamInfo) {
		activity.postTrackInfo(item, streamInfo);
	}

	/**
	 * Reconciles the service with a freshly loaded playlist. If the service's list is the
	 * activity's own list, only the player state is copied; if it is a different playlist
	 * altogether the method returns and leaves the service alone. Otherwise the current track is
	 * carried over: the service's index is kept when it still points at the service's current
	 * item, else that item is looked up in the loaded list by item and then by URI. For example
	 * index 3 pointing at item X while the service plays Y, with Y at index 5 in the loaded list,
	 * gives index 5.
	 */
	static void syncServicePlaylist(Audio136652 activity, Playlist loadedPlaylist) {
		if (activity.audioService != null && loadedPlaylist != null) {
			Playlist serviceList = activity.audioService.getPlaylist();
			if (serviceList != null) {
				// Called before the isIdentical and isSamePlaylist checks below.
				Playlist.beginComparison();
				if (!serviceList.isIdentical(activity.playlist)) {
					if (!serviceList.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int currentTrack = serviceList.getCurrentIndex();
					if (currentTrack == -1
							|| !AudioItem.isSame(serviceList.getItem(currentTrack),
									activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = loadedPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = loadedPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							// No current item leaves -1, which isValidIndex rejects, so the loaded
							// list keeps its own index.
							currentTrack = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentTrack)) {
						loadedPlaylist.setCurrentIndex(currentTrack);
					}
				}
				loadedPlaylist.setPlayerState(activity.audioService.getState());
			}
			// Runs even when the service had no playlist, so the service always ends up holding
			// the loaded list.
			activity.audioService.setPlaylist(loadedPlaylist);
			activity.audioService.refreshPlaylist();
		}
	}

	static void setPlayPauseState(Audio136652 activity, boolean isPlaying) {
		activity.updatePlayPauseButtons(isPlaying);
	}

	/**
	 * Null or empty messages are ignored; otherwise the one shared toast gets the new text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneLabel(int type) {
		String label;
		if (type == RingtoneManager.TYPE_RINGTONE) {
			label = getString(R.string.ringtone);
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			label = getString(R.string.notification_sound);
		} else if (type == RingtoneManager.TYPE_ALARM) {
			label = getString(R.string.alarm_sound);
		} else {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private void setTimeTotal(String value) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(value);
		}
	}

	/**
	 * Zeroes the stored scroll offset of the track info text and returns the new value.
	 */
	static int resetTrackInfoScroll(Audio136652 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	final void setTimeCurrent(String value) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(value);
		}
	}

	/**
	 * Clears the pending item and returns the new value, null.
	 */
	static AudioItem clearPendingTrackInfoItem(Audio136652 activity) {
		activity.pendingTrackInfoItem = null;
		return null;
	}

	/**
	 * Builds a playlist with the fixed id, automatic source, current modes and this class as owner
	 * but no tracks, registers it as the manager's current playlist, and asks the manager service
	 * to fill it from the four resource arrays and then save it to the JSON file. The spinner
	 * shows until a broadcast arrives; when building fails the list is refreshed with the existing
	 * playlist instead.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(), Audio136652_PlaylistManager.class);
		Playlist expandedPlaylist;
		expandedPlaylist = new PlaylistBuilder(this)
						.setId("Audio136652/playlist_597816_605300_136652")
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setOwner(Audio136652.this.getClass().getName()).build();
		if (expandedPlaylist != null) {
			Audio136652_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio136652_track_files);
			intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio136652_track_titles);
			intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio136652_track_descriptions);
			intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio136652_track_types);
			intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
					"Audio136652_playlist.json");
			intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showExpandingProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text still survives
	 * recreation.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Clears the task reference and returns the new value, null.
	 */
	static TrackInfoTask clearTrackInfoTask(Audio136652 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; a stored name that is not a RepeatMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatMode = RepeatMode
					.valueOf(settings.getString(
							"REPEAT_MODE",
							RepeatMode.OFF.name()));
		}
		// Used only when the preferences object is null: the playlist, then the service, then OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default at each step.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			playlistMode = PlaylistMode
					.valueOf(settings.getString(
							"PLAYLIST_MODE",
							PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first visible row and the pixel top of its view, which is zero or negative when
	 * scrolled part way, so updateList can restore the exact position. The player state and
	 * current index are stored too when a playlist exists.
	 */
	private void saveListPosition() {
		int position = getListView().getFirstVisiblePosition();
		View listView = getListView().getChildAt(0);
		int offset = listView == null ? 0 : listView.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", offset);
				if (playlist != null) {
					editor.putString("playerState",
							playlist.getPlayerState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist is the same playlist as this
	 * activity's.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Makes the time visible after stopping, so a stop during the hidden phase of a blink does not
	 * leave it hidden.
	 */
	static void stopTimeBlinking(Audio136652 activity) {
		if (activity.progressTicker != null && activity.timeCurrent != null) {
			activity.progressTicker.stopBlinking();
			activity.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing telephony manager counts as voice capable; only PHONE_TYPE_NONE returns false.
	 */
	private boolean isVoiceCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Chooses share text in order: while the service is started, its now playing text unless empty
	 * or the no_track text, plus the current URI when shown; otherwise the playlist's current item
	 * through buildTrackTitle; and when that is still empty, the activity title wrapped in
	 * listening_to.
	 */
	private Intent createShareIntent() {
		boolean isPlaying = audioService != null && audioService.isStarted();
		String trackTitle = "";
		Intent shareIntent;
		if (isPlaying) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
				trackTitle = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
				if (currentItem.showsUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += currentItem.getUri();
				}
			}
		} else if (playlist != null) {
			int current = playlist.getCurrentIndex();
			if (current != -1) {
				AudioItem item = playlist.getCurrentItem();
				trackTitle = buildTrackTitle(item);
			}
		}
		if (trackTitle.length() == 0) {
			trackTitle = getString(R.string.listening_to,
					ActivityHelper.getTitle(this, themeId));
		}
		shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
		return shareIntent;
	}

	/**
	 * The refresh item exists only after the options menu is created, so a request made earlier is
	 * remembered in progressPending and carried out by onCreateOptionsMenu.
	 */
	private void showExpandingProgress() {
		if (refreshItem != null) {
			refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Puts the seek bar at 0 and the elapsed time at "0:00".
	 */
	static void resetSeekBar(Audio136652 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setTimeCurrent("0:00");
	}

	/**
	 * Also clears a remembered request so a later menu creation does not start the spinner.
	 */
	final void hideExpandingProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is enabled only while the service plays this playlist. A position or duration
	 * of -1 is shown as 0 and "0:00", and the progress runnable is scheduled one second ahead only
	 * while actually playing, so a paused track shows a still bar.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isStarted()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new TrackSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed over through a static on the manager before the SAVE intent is sent.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.action.SAVE",
				null,
				Audio136652.this, Audio136652_PlaylistManager.class);
		intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
				"Audio136652_playlist.json");
		Audio136652_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	static void startTimeBlinking(Audio136652 activity) {
		if (activity.progressTicker != null) {
			activity.progressTicker.startBlinking();
		}
	}

	/**
	 * Sets both indicators from the stored modes.
	 */
	static void updateModeIcons(Audio136652 activity) {
		activity.updatePlaylistModeIcon(activity.getPlaylistMode());
		activity.updateRepeatIcon(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio136652 activity) {
		activity.playTrack(0);
	}

	/**
	 * Clears the flag and returns the new value, false.
	 */
	static boolean clearPendingRestore(Audio136652 activity) {
		activity.pendingRestore = false;
		return false;
	}

	static PlaylistCacheSyncTask clearPendingCacheSyncTask(Audio136652 activity) {
		activity.pendingCacheSyncTask = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The helper is told before the default back handling runs.
		LifecycleHelper.onActivityBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(
							audioService.getPlayAction(), null,
							Audio136652.this, audioService.getClass());
					// Plays from the playlist's current index, or 0 when there is no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.SolsaZa.HatemEraqi.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.SolsaZa.HatemEraqi.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							Audio136652.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							Audio136652.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next are its job; otherwise
				// only the local index moves and the list redraws to mark the new current row.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio136652.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio136652.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between the two modes; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
				// each step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		int target = item.getItemId();
		// Item id -1 is not a row entry and goes to the superclass; a known group always reports
		// the item as handled.
		if (target != -1) {
			int position = listOffset + target;
			switch (item.getGroupId()) {
			case MENU_ID_RINGTONE:
				if (ringtoneMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_ID_NOTIFICATION:
				if (notificationMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ID_ALARM:
				if (alarmMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case MENU_ID_SHARE:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String trackTitle = buildTrackTitle(audioItem);
							if (trackTitle.length() == 0) {
								trackTitle = getString(
										R.string.listening_to,
										ActivityHelper.getTitle(this,
												themeId));
							}
							shareIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									trackTitle);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case MENU_ID_INFORMATION:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GET_INFO_PROGRESS);
					}
				}
				break;
			case MENU_ID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable items that are not live streams can be downloaded. A bound
					// cache service takes the request directly and the break leaves the switch;
					// otherwise a DOWNLOAD intent starts the cache service with the URI and the
					// AUTOPLAY flag.
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(audioItem.getUri(), false, true);
							break;
						}
						Intent cacheIntent = new Intent(
								"com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.SolsaZa.HatemEraqi.extra.FROM_URI",
								audioItem.getUri());
						cacheIntent.putExtra(
								"com.SolsaZa.HatemEraqi.extra.AUTOPLAY",
								true);
						startService(cacheIntent);
					}
				}
				break;
			case MENU_ID_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(audioItem.getUri(), false, false);
							break;
						}
						Intent cacheIntent = new Intent(
								"com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.SolsaZa.HatemEraqi.extra.FROM_URI",
								audioItem.getUri());
						cacheIntent.putExtra(
								"com.SolsaZa.HatemEraqi.extra.AUTOPLAY",
								false);
						startService(cacheIntent);
					}
				}
				break;
			case MENU_ID_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Both play entries start the chosen row.
			case MENU_ID_PLAY:
				playTrack(position);
				break;
			case MENU_ID_PLAY_TRACK:
				playTrack(position);
				break;
			case MENU_ID_PAUSE:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							Audio136652.this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_ID_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							Audio136652.this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_ID_RESET:
				// For the playing track the service seeks to 0 and any stored progress is cleared;
				// for another track only the stored progress is cleared, which needs the cache
				// service. The list redraws only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrack(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrack(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_ID_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Same pattern as downloads: a direct call when the cache service is
						// bound, otherwise a DELETE intent with the URI.
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.getUri());
							break;
						}
						Intent deleteIntent = new Intent(
								"com.SolsaZa.HatemEraqi.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.SolsaZa.HatemEraqi.extra.FROM_URI",
								audioItem.getUri());
						startService(deleteIntent);
					}
				}
				break;
			default:
				// Unknown groups return the superclass result at once.
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the screen, wires the controls, applies the theme, restores saved state and then
	 * obtains the playlist in one of three ways: load from the manager, build from resources, or
	 * wait for a load or expansion already under way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		View controls = null;
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			vs.setInflatedId(-1);
			controls = vs.inflate();
			if (controls == null) {
				vs.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) controls
						.findViewById(R.id.track_title);
				if (textView != null) {
					// An unparsable colour throws IllegalArgumentException, which is caught so the
					// layout's colour stays.
					try {
						int color = ColorParser.parse("#bebebe");
						textView.setTextColor(color);
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = ((ImageButton) findViewById(R.id.prev));
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = ((ImageButton) findViewById(R.id.next));
		if (button != null) {
			button.setOnClickListener(this);
		}
		View indicatorBox;
		indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		indicatorBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		if (themeId == -1) {
			themeId = ActivityHelper.getThemeIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false,
					sThemeResolver.getTheme(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, getResources(),
					R.drawable.audio136652_background_image);
		}
		View view = findViewById(R.id.background_frosting);
		if (view != null) {
			int frosting = 0x7F333333;
			view.setBackgroundColor(frosting);
		}
		boolean wasInTrackInfo = false;
		// Restores the track info dialog state, the status text and the menu flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			boolean foundPendingInfo = pendingTrackInfoItem != null;
			// True when the dialog was showing or a fetch was in progress at save time.
			wasInTrackInfo = showingTrackInfo || foundPendingInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Automatic start of the first track is off by default.
		pendingRestore = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file and a
		// fixed one is built from the resource arrays and shown at once.
		if (!Audio136652_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio136652_track_types,
							R.array.Audio136652_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, one day; returning to track info
				// passes 0 instead.
				long staleInterval = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || wasInTrackInfo) {
					staleInterval = 0;
				}
				startPlaylistLoad(staleInterval);
			} else {
				playlist = new PlaylistBuilder(this)
						.setId("Audio136652/playlist_597816_605300_136652")
						.setTracks(this, R.array.Audio136652_track_files,
								R.array.Audio136652_track_titles,
								R.array.Audio136652_track_descriptions,
								R.array.Audio136652_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setOwner(Audio136652.this.getClass().getName()).build();
				updateList(listView);
			}
		} else {
			// The manager is busy, so the playlist stays null until its broadcast arrives; only a
			// fresh start recomputes the flags, and a recreated activity keeps the values restored
			// above.
			if (savedInstanceState == null) {
				playlistExpandable = refreshNeeded = Playlist
						.isExpandable(this, R.array.Audio136652_track_types,
								R.array.Audio136652_track_files);
			}
			if (Audio136652_PlaylistManager.isExpanding(this)) {
				showExpandingProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onActivityCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		ActivityTracker.track(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * The header and the info entry need an item; the other entries appear for any valid index.
	 * Entries carry info.position as item id without listOffset, because onContextItemSelected
	 * adds it. The cast holds because only the list view is registered for context menus here.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(MENU_ID_INFORMATION, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in setRingtone.
			if (ringtoneMenuEnabled && isVoiceCapable()) {
				menu.add(MENU_ID_RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_ID_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_ID_ALARM, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_ID_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}
			ActivityHelper.addCacheEntries(this, menu, item, info.position);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new OkClickListener(this))
					.setOnCancelListener(new CancelListener((this)))
					.create();
			break;
		case DIALOG_GET_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to ProgressCancelListener.
			progressDialog
					.setOnCancelListener(new ProgressCancelListener((this)));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is computed once, when the menu is created.
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// A spinner requested before the menu existed is applied now that the refresh item does.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showExpandingProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled so it cannot deliver into a destroyed activity, and
		// the background image is released.
		LifecycleHelper.onActivityDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative positions, such as those of header rows, are ignored.
		int offsetPosition = position + listOffset;
		if (offsetPosition >= 0) {
			playTrack(offsetPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Stop, refresh, share and goto are always marked handled; the shuffle cases leave handled
		// false, so the item also goes on to ActivityHelper.handleOptionsItem and the superclass.
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						Audio136652.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so updateList can restore it after the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat choices are applied and marked handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = ActivityHelper.handleOptionsItem(this, item);
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onActivityPause(this);
		super.onPause();
		// Saving on every pause keeps the scroll position and player state current for the next
		// updateList.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Fills the dialog only while showingTrackInfo is set. Artist, album, year, stream and
			// description each show their heading, divider and text only when the value is
			// non-empty and are hidden otherwise; an empty title becomes track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView valueView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted so the saved scroll offset is applied after the new text has
							// been laid out.
							sv.post(new ScrollRestoreRunnable(this, sv));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GET_INFO_PROGRESS:
			// Runs each time the progress dialog is shown. A live stream is queried only when its
			// URI differs from lastTrackInfoHtml, otherwise empty stream info is posted at once;
			// other items are read from assets or from their URI by background tasks, and a
			// missing item posts the no-track result.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					boolean trackChanged = hasTrackChanged(item.getUri());
					if (trackChanged) {
						pendingTrackInfoItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(
								this, item);
						StreamMetadataTask task = new StreamMetadataTask(
								callback);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					} else {
						postTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener(
							this, item);
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(
								listener);
						trackInfoTask = task;
						try {
							String track = item.getUri();
							String folderPath = playlist != null ? playlist.getFolder() : null;
							String path;
							// The asset path is the playlist folder and the track joined by "/",
							// so folder "audio" and track "a.mp3" give "audio/a.mp3"; with no
							// folder the track name is used alone.
							if (folderPath != null && !"".equals(folderPath)) {
								path = folderPath + "/" + track;
							} else {
								path = track;
							}
							AssetFileDescriptor awd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { awd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoTitleRunnable(
										this, item));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new NoTrackRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleOnOff = null;
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					shuffleOnOff = shuffleMenu
							.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleOnOff = shuffleMenu
							.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleOnOff != null) {
					shuffleOnOff.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int repeatId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = repeatMenu.findItem(repeatId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed: EXPANDED status repeats the expansion, SAVED
		// reloads the file with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onActivityRestart();
			PlaylistStatus status = Audio136652_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Only stored here; onResume applies it to the list.
		listState = state.getParcelable(LIST_STATE_KEY);
	}
	private Parcelable listState;

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then dropped, so a later resume does not reset the scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onActivityResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks the configuration-change path; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	private static final String LIST_STATE_KEY = "listState";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list's own state goes under listState; the pending item is written only when a fetch
		// is under way.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE_KEY, listState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html",
				lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		View sv;
		// The scroll offset is read from the dialog only while it is showing; otherwise no value
		// is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the audio service with a START intent and the cache service on the first start
		// after stop, registers the four receivers, then brings the seek bar up to date.
		super.onStart();
		LifecycleHelper.onActivityStart(this);
		ActivityHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!isServiceConnected && !connectionStarted) {
			connectionStarted = true;
			Intent intent = new Intent(
					"com.SolsaZa.HatemEraqi.audio.action.START",
					null,
					this, AudioService.class);
			intent.putExtra("com.SolsaZa.HatemEraqi.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.SolsaZa.HatemEraqi.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.SolsaZa.HatemEraqi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.SolsaZa.HatemEraqi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.SolsaZa.HatemEraqi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.SolsaZa.HatemEraqi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio136652_AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter (
					"com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.SolsaZa.HatemEraqi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio136652_SetRingtoneReceiver(
					this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.SolsaZa.HatemEraqi.Audio136652.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio136652_PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver,
						intentFilter);
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SolsaZa.HatemEraqi.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// This receiver gets the activity through its field instead of a constructor argument.
			cacheReceiver = new Audio136652_AudioCacheServiceReceiver();
			cacheReceiver.activity = this;
			registerReceiver(cacheReceiver, intentFilter);
		}
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio136652_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both connections are unbound together, so binding and unbinding stay paired per start.
		if (isServiceConnected || connectionStarted) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			isServiceConnected = false;
			connectionStarted = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again, and the spinner is
		// hidden.
		trackTitleView = null;
		seekBar = null;
		hideExpandingProgress();
		LifecycleHelper.onActivityStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
