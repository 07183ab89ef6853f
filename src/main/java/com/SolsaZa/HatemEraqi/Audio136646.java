/*
 * Runs a playlist screen for one album. It builds the track list, shows it through
 * PlaylistAdapter, and turns button taps, list clicks, context menu picks and options menu picks
 * into intents or direct calls on AudioService and AudioCacheService. onStart binds both services
 * and registers four broadcast receivers. onStop saves an expandable playlist, unbinds and
 * unregisters, so calls here check audioService and cacheService for null before use. The local
 * playlist field and the service's own playlist are kept in step through setPlaylist,
 * refreshPlaylist and syncWithService, while shuffle and repeat choices go to shared preferences
 * and are read back by getPlaylistMode and getRepeatMode. Track details are fetched by background
 * tasks started from onPrepareDialog and shown in a managed dialog whose fields survive recreation
 * through the instance state bundle.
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
 * Playlist screen for this album: a track list with transport controls that drive AudioService.
 * The playlist is built straight from resource arrays, or, when Playlist.isExpandable says so, it
 * comes from Audio136646_PlaylistManager, which answers with broadcasts handled by
 * Audio136646_PlaylistManagerReceiver.
 */
public class Audio136646 extends SherlockListActivity
    implements View.OnClickListener {

    //
    //  Constants.
    //
    
    private static final int FILES_RESOURCE_ID = R.array.Audio136646_track_files;
    /**
     * The four track resource arrays are read together by PlaylistBuilder.setTracks when the
     * playlist is built here. Their ids also travel in the EXPAND intent, so the playlist manager
     * reads the same arrays. Playlist.isExpandable looks only at the types and files arrays.
     */
    private static final int DESCRIPTIONS_RESOURCE_ID = R.array.Audio136646_track_descriptions;
    private static final int TITLES_RESOURCE_ID = R.array.Audio136646_track_titles;
    private static final int TYPES_RESOURCE_ID = R.array.Audio136646_track_types;
    /**
     * Dialog ids used by showDialog, onCreateDialog and onPrepareDialog. AboutDialogHelper builds
     * the about dialog, and the other two are built in onCreateDialog.
     */
    private static final int DIALOG_SHOW_ABOUT_ID = 0;
    private static final int DIALOG_SHOW_TRACK_INFO_ID = 2;
    private static final int DIALOG_EXTRACTING_TRACK_INFO_ID = 3;
    
    /**
     * The same file name goes to the playlist manager in load, save and expand requests, so all
     * three act on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio136646_playlist.json";
    
    //
    //  Custom Intent constants.
    //
    
    private static final String BROADCAST_RINGTONE_SET =
        "com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_SET";
    /**
     * Registered with the action above in onStart, for Audio136646_SetRingtoneReceiver. The
     * strings must match the broadcast actions exactly for the filter to match.
     */
    private static final String BROADCAST_RINGTONE_SET_ERROR =
        "com.SolsaZa.HatemEraqi.SetRingtoneService.ERROR";
    
    //
    //  Other static fields.
    //
    
    private static boolean enabledFlag = true;
    /**
     * Static, so one ThemeProvider is shared by every instance of this screen. onCreate asks it
     * for the "classic" theme while setting up the action bar.
     */
    private static ThemeProvider themeHelper = new ThemeProvider();

    //
    //  Member fields, ephemeral.
    //

    private Parcelable listState;

    /**
     * Inflated in onCreateDialog for the track info dialog and filled again on each
     * onPrepareDialog. It stays null until that dialog is first created, which is why both
     * onPrepareDialog and onSaveInstanceState check it.
     */
    private View trackInfoView;
    /**
     * The metadata task that onPrepareDialog started last. showTrackInfo and the asset failure
     * path clear it; onDestroy cancels it before clearing it.
     */
    TrackInfoTask infoLoader;
    /**
     * Holds only the most recent task from startCacheSync; onStop cancels that one and drops it.
     */
    CacheSyncTask cacheSyncTask;
    BackgroundTask backgroundTask;
    /**
     * Declared volatile so any thread reads the latest value written. It is saved and restored
     * through the bundle, and isNewHtml compares a stream URI against it to decide whether stream
     * metadata is fetched again.
     */
    volatile String lastHtml;

    /**
     * The screen's own playlist. onCreate builds it directly when the playlist is not expandable.
     * Methods here treat null as "no playlist" and either do nothing or show error_no_playlist.
     */
    Playlist playlist;
    /**
     * The bound playback service, cleared in onDestroy. It holds its own playlist, which need not
     * be this one; isPlayingPlaylist compares the two before the screen controls playback.
     */
    AudioService audioService;
    /**
     * The bound cache service. When it is null, download and delete picks fall back to intents
     * that start AudioCacheService, while cancel and progress reset do nothing.
     */
    AudioCacheService cacheService;

    /**
     * These views are looked up lazily and cached. trackTitleView is set back to null by playTrack
     * and onStop, so the next updateSeekBar looks it up again and writes the service's now-playing
     * text into it.
     */
    private TextView trackTitleView;
    /**
     * updateSeekBar looks this up again on every call, and onStop drops it.
     */
    SeekBar seekBar;
    TextView timeCurrent;
    private TextView timeTotal;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The action bar refresh entry. onCreateOptionsMenu sets it only when needRefreshAction is
     * true; while it is null, showRefreshProgress just records refreshPending.
     */
    private MenuItem refreshItem;

    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig; 
    
    //
    //  Member fields, persistent.
    //

    boolean serviceReady;
    /**
     * -1 means not read yet; onCreate then asks ActivityHelper for the index, and buildShareIntent
     * and onStart pass the index on.
     */
    int themeIndex = -1;
    /**
     * Added to list positions to get playlist indexes in onListItemClick, onCreateContextMenu and
     * onContextItemSelected. It starts at 0, so positions and indexes match unless it is changed.
     */
    private int listOffset;
    
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live view
     * and onCreate restores it, defaulting to 0.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is set before the extracting dialog shows and
     * saved in the bundle as GettingTrackInfo. showTrackInfo, a failed asset open and onDestroy
     * clear it.
     */
    AudioItem pendingItem;
    /**
     * These fields feed the track info dialog. setTrackInfo fills them, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The last text passed to setTrackTitle. onCreate puts it back into the title view after
     * recreation.
     */
    String statusText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. verifyPlaylist raises it for an
     * expandable playlist and the bundle restores it; no code in this class lowers it.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a progress request made before refreshItem existed, so that onCreateOptionsMenu
     * shows the spinner once the item is found.
     */
    private boolean refreshPending;
    /**
     * Result of Playlist.isExpandable. It decides whether onCreate loads through the manager,
     * whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int screenRotation = -1;

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it,
     * and onStop unregisters it and sets it back to null, which keeps registerReceiver and
     * unregisterReceiver paired across restarts.
     */
    private Audio136646_AudioServiceReceiver audioReceiver;
    private Audio136646_SetRingtoneReceiver ringtoneReceiver;
    private Audio136646_PlaylistManagerReceiver playlistReceiver;
    private Audio136646_AudioCacheServiceReceiver cacheReceiver;
    
    //
    //  Member variables, from preferences.
    //
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Each flag does two jobs: it decides whether onCreateContextMenu adds the entry, and it
     * blocks the action in onContextItemSelected even if the entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action with its ShareActionProvider or
     * removes it.
     */
    private boolean showShareAction = true;
    boolean blinkVisible = false;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it by
     * showTrackInfo and onPrepareDialog run on the main thread.
     */
    private final Handler handler = new Handler();
    
	/**
	 * Builds the "listening to" text for one item. Example: title "Song", album "Live", no artist
	 * and year "1999" give "Song (Live, 1999)". When showsUri() is true, a space and the URI
	 * follow. With no title the URI alone is used. A null item, or one with neither title nor URI,
	 * gives "", so that callers fall back to the screen title.
	 */
	private String describeItem(
        AudioItem		item
    ) {
		String			described = "";

		if (item != null) {
			described = item.getTitle();
			if (described != null && described.length() > 0) {
				String	album = item.getAlbum();
	            String  artist = item.getArtist();
    			String	year = item.getYear();
    			
    			// A part counts only when it is non-null and non-empty, so an empty string is
    			// treated like a missing value.
    			boolean albumPresent = album != null && album.length() > 0;
    			boolean artistPresent = artist != null && artist.length() > 0;
    			boolean yearPresent = year != null && year.length() > 0;
    			
    			// The brackets are opened only when at least one part exists, so a track with just
    			// a title stays "Song" with no empty "()".
    			if (albumPresent || artistPresent || yearPresent) {
        			described += " (";
        			// Album leads when present, with artist and year after commas. Without an
        			// album, artist leads and year follows. A year alone fills the brackets, as in
        			// "Song (1999)".
        			if (albumPresent) {
                        described += album;
                        if (artistPresent) {
                            described += ", " + artist;
                        }
                        if (yearPresent) {
                            described += ", " + year;
                        }
        			} else {
        			    if (artistPresent) {
        			        described += artist;
        			        if (yearPresent) {
        			            described += ", " + year;
        			        }
        			    } else {
        			        if (yearPresent) {
        			            described += year;
        			        }
        			    }
        			}
        			described += ")";
    			}
				if (item.showsUri()) {
                    if (described.length() > 0) {
                        described += " ";
                    }
                    described += item.getUri();
                }
			} else {
				// Without a title the URI stands alone, and album, artist and year are not added.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					described = item.getUri();
				} else {
					described = "";
				}
			}
		}
		
		// Only a non-empty description is wrapped in the listening_to format, so a caller's
		// length() == 0 test still tells it to fall back.
		return described.length() > 0 ? getString(R.string.listening_to, described) : "";
	}

    /**
     * Asks SetRingtoneService to use the item at position as a ringtone, notification or alarm
     * sound. It checks in order that external storage is mounted, a playlist exists, the index is
     * valid with a non-null item, the item is not a live stream, and for ringtones that the device
     * is a phone; any failed check shows a toast and sends nothing. type must be one of the three
     * types getSoundTypeName knows, or the storage and live stream toasts throw
     * IllegalArgumentException.
     */
    private void setAsSound(
        int             position,
        int             type
    ) {
        AudioItem       item;

        // The storage state is checked first, so without mounted storage nothing about the
        // playlist is inspected.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Ringtones are refused only when isPhoneDevice() is false. That happens
                        // when a TelephonyManager exists and reports PHONE_TYPE_NONE.
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        } else {
                            // The service gets the item, the playlist folder and the type as
                            // extras. The request is fire-and-forget; nothing here waits for the
                            // service.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra(
                                "com.SolsaZa.HatemEraqi.SetRingtoneService.AUDIO_ITEM",
                                item
                            );
                            setIntent.putExtra(
                                "com.SolsaZa.HatemEraqi.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder()
                            );
                            setIntent.putExtra(
                                "com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_TYPE",
                                type
                            );
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(
                        Audio136646.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Asks Audio136646_PlaylistManager to load the stored playlist file, passing maxAge in
     * milliseconds. onCreate passes 0 when it is restoring a lookup or an open dialog, and
     * onRestart passes the one-day limit.
     */
    private void startLoadPlaylist(
        long            maxAge
    ) {
        Intent          playlistIntent;
        
        playlistIntent = new Intent(
            "com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.action.LOAD",
            null,
            this,
            Audio136646_PlaylistManager.class
        );
        playlistIntent.putExtra(
            "com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME
        );
        playlistIntent.putExtra(
            "com.SolsaZa.HatemEraqi.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge
        );
        startService(playlistIntent);
    }
    
    /**
     * Attaches or updates the adapter, restores the saved scroll position and then, if pendingSync
     * was set, starts track 0 when the service is stopped. startCacheSync runs last even when
     * listView is null.
     */
    void refreshList(
        ListView        listView
    ) {
        SharedPreferences   prefs;
        int                 index;
        int                 top;
        
        if (listView != null) {
            // The first call creates the adapter; later calls hand the current playlist to the
            // same adapter, so the list keeps one adapter instance.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(
                    this,
                    playlist,
                    R.layout.audio_list_row_audio136646
                ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex and listTop come from saveListPosition and both default to 0, so a screen
            // with nothing saved shows the top of the list.
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                index = prefs.getInt("listIndex", 0);
                top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // pendingSync is a one-shot request. It is cleared here after use even when nothing is
            // played, so the next refresh does not start playback again.
            if (pendingSync && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service reports stopped, row 0 is played.
                if (audioService.isStopped() || (audioService.isStopped() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingSync = false;
            }
        }
        startCacheSync();
    }

    /**
     * Starts the cache sync pass once the screen has both its playlist and its cache service.
     */
    void startCacheSync() {
        if (playlist != null && cacheService != null) {
            // A new task is made on each call and overwrites the field, so onStop can only cancel
            // the latest one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    
    /**
     * Fills the dialog fields for item, which must be non-null. With stream info, the title gets
     * the current song after a blank line, and trackShoutcast gets status, listeners, peak,
     * maximum and bitrate, one per line. Without it, only the item title is used and
     * trackShoutcast is empty. Artist, album and year are always cleared, so onPrepareDialog hides
     * those rows; the description comes from the item.
     */
    void setTrackInfo(
        AudioItem       item,
        StreamInfo      info
    ) {
        // StreamInfo.empty() is compared by reference, so only that instance counts as no info.
        // For example, title "Radio" and song "Tune" give "Radio", two line separators, then
        // "Tune".
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.getTitle() + separator + separator + info.getSongTitle();
            } else {
                trackTitle = item.getTitle();
            }
            // A status of 0 reads as offline and any other value as online. The current listener
            // line carries both current and unique counts.
            trackShoutcast = new StringBuilder()
                .append(info.getStatus() != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    info.getCurrentListeners(), info.getUniqueListeners()))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    info.getPeakListeners()))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    info.getMaxListeners()))
                .append(separator)
                .append(getString(R.string.metadata_bitrate,
                    info.getBitrate()))
                .toString();
        } else {
            trackTitle = item.getTitle();
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.getDescription();
    }
    
    /**
     * True only when the cache service is bound, uri is non-empty and the file at the service's
     * path for that uri exists. A null service answers false even if the file is on disk.
     */
    boolean isCached(
        String          uri
    ) {
        return cacheService != null
                   &&
               uri != null
                   &&
               uri.length() > 0
                   &&
               new File(cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * True for a non-null value that differs from lastHtml. onPrepareDialog passes the stream URI,
     * so a null URI or one equal to lastHtml skips the metadata fetch.
     */
    boolean isNewHtml(
        String          html
    ) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Shows exactly one of play and pause. playing counts only when this screen's playlist is the
     * one the service holds, so playback started elsewhere leaves the play button showing.
     */
    void updatePlayPauseButtons(
        boolean         playing
    ) {
	    boolean	        isPlaying = playing && isPlayingPlaylist();
        int             initialVisibility;
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                initialVisibility = View.GONE;
            } else {
            	initialVisibility = View.VISIBLE;
            }
            playButton.setVisibility(initialVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                initialVisibility = View.VISIBLE;
            } else {
            	initialVisibility = View.GONE;
            }
            pauseButton.setVisibility(initialVisibility);
        }
    }
    
    /**
     * Ends a lookup and hands the result to StreamTrackInfoRunnable on the main thread. infoLoader
     * and pendingItem are cleared first, so onSaveInstanceState no longer saves the item as in
     * progress.
     */
    void showTrackInfo(
        AudioItem       item,
        StreamInfo      info
    ) {
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new StreamTrackInfoRunnable(this, item, info));
        }
    }
    
    /**
     * Every mode other than SHUFFLE shows the off icon. mode must be non-null, because a switch on
     * a null enum throws.
     */
    void updateShuffleIndicator(
        PlaylistMode    mode
    ) {
        ImageView           indicator;
        
        indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /**
     * Applies mode to the local playlist and to the service's playlist, updates the icon, stores
     * the mode name under PLAYLIST_MODE and shows toastMessage when it is non-empty. Both
     * playlists are shuffled for SHUFFLE.
     */
    private void setShuffleMode(
        PlaylistMode    mode,
        String          toastMessage
    ) {
        SharedPreferences   prefs;
        Playlist            servicePlaylist;
        SharedPreferences.Editor    editor;
        
        servicePlaylist = null;
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            // After the local shuffle, the service playlist is shuffled only if hasSameOrder
            // reports that it differs. With no local playlist it is always shuffled.
            if (mode == PlaylistMode.SHUFFLE
                              &&
                        (playlist != null
                            ?
                                !servicePlaylist.hasSameOrder(playlist)
                            :
                                true
                        )) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        
        // getPlaylistMode reads the same file and key, so the choice is still there the next time
        // this screen opens. commit writes synchronously before the toast.
        prefs = getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Any mode other than ONE_TRACK or ALL_TRACKS shows the off icon; mode must be non-null for
     * the switch.
     */
    void updateRepeatIndicator(
        RepeatMode      mode
    ) {
        ImageView           indicator;
        
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /**
     * Unlike shuffle, repeat is set on the service itself and on the local playlist, not on the
     * service's playlist. It is then stored under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(
        RepeatMode      mode,
        String          toastMessage
    ) {
        SharedPreferences   prefs;
        SharedPreferences.Editor    editor;
        
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);

        prefs = getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Makes position current, hands the local playlist to the service and sends the play action
     * with the index. An unbound service is bound with the same intent. Nothing is sent while
     * audioService is null, and an adapter must already be set for the item lookup.
     */
    void playTrack(
        int                 position
    ) {
        Intent              intent;
        AudioItem           item;
        
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter rather than the playlist, and only its null check
        // matters here.
        item = (AudioItem)getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoPlay(false);
                intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio136646.this,
                    audioService.getClass()
                );
                intent.putExtra("com.SolsaZa.HatemEraqi.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes updateSeekBar look it up again and write
                // the service's now-playing text.
                trackTitleView = null;
                // bindRequested is raised before binding, so onStart does not bind a second time
                // and onStop knows it has to unbind.
                if (!isServiceBound) {
                    bindRequested = true;
                    bindService(
                        intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE
                    );
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    
    /**
     * Hands newPlaylist to the service while keeping the track it is on. If the service playlist
     * is not identical to the local one and isSamePlaylist rejects newPlaylist, the method returns
     * and the service is left alone. Otherwise the index is taken from the service playlist, or
     * looked up in newPlaylist when it is -1 or points at a different item than the service plays.
     * Player state is copied, then the service gets newPlaylist.
     */
    void syncWithService(
        Playlist            newPlaylist
    ) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // The identity test compares against the local playlist field, not newPlaylist.
                // When they are identical, index matching is skipped and only the player state is
                // copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (
                               trackIndex == -1
                                        ||
                               !AudioItem.isSame(
                                   servicePlaylist.getItem(trackIndex),
                                   audioService.getCurrentItem()
                               )
                    ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The lookup tries the item first, then its URI. If both give -1, the
                            // index is set only if isValidIndex accepts it, so newPlaylist
                            // otherwise keeps its own current index.
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }
    
    /**
     * One Toast is created on first use and reused, with setText before each show. Null or empty
     * messages are ignored.
     */
    private void showToast(
        String              message
    ) {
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
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(
        int                 type
    ) {
        String              typeName;
        
        typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    
    /**
     * Looks up the view lazily and caches it; if the layout has no such view, the call does
     * nothing.
     */
    private void setTimeTotal(
        String          total
    ) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(total);
        }
    }

    final void setTimeCurrent(
        String          current
    ) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(current);
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A playlist built without tracks, carrying the same id, modes and owner, goes to
     * the manager through its static setPlaylist, not in the intent, and the refresh spinner is
     * shown. If build() returns null, a toast is shown and the list is refreshed with the current
     * playlist.
     */
    final void expandPlaylist() {
        Intent          expandPlaylistIntent;
        // This local variable shadows the field, so the screen's own playlist is not replaced
        // here.
        Playlist		playlist;
        
        expandPlaylistIntent = new Intent(
            "com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio136646_PlaylistManager.class
        );
        playlist = new PlaylistBuilder(this)
            .setId("Audio136646/playlist_597816_605300_136646")
            .setSource(PlaylistSource.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (playlist != null) {
            Audio136646_PlaylistManager.setPlaylist(playlist);
            expandPlaylistIntent.putExtra(
                "com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILES_RES_ID",
                FILES_RESOURCE_ID
            );
            expandPlaylistIntent.putExtra(
                "com.SolsaZa.HatemEraqi.PlaylistManager.extra.TITLES_RES_ID",
                TITLES_RESOURCE_ID
            );
            expandPlaylistIntent.putExtra(
                "com.SolsaZa.HatemEraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                DESCRIPTIONS_RESOURCE_ID
            );
            expandPlaylistIntent.putExtra(
                "com.SolsaZa.HatemEraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                TYPES_RESOURCE_ID
            );
            expandPlaylistIntent.putExtra(
                "com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
            );
            expandPlaylistIntent.putExtra(
                "com.SolsaZa.HatemEraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
            );
            startService(expandPlaylistIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(
                this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG
            ).show();
            refreshList(getListView());
        }
    }
    
    /**
     * Also records the text in statusText, so it is saved with the instance state and restored in
     * onCreate.
     */
    final void setTrackTitle(
        String          title
    ) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

	/**
	 * Prefers the stored REPEAT_MODE. A missing key gives OFF, so the playlist and service
	 * fallbacks apply only when no preferences object is returned. A stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode() {
		SharedPreferences	prefs;
		RepeatMode			mode;
		RepeatMode			prefMode;
		
		prefs = getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
		prefMode = null;
		if (prefs != null) {
			prefMode = RepeatMode.valueOf(
				prefs.getString(
					"REPEAT_MODE", 
					RepeatMode.OFF.name()
				)
			);
		}
		if (prefMode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		} else {
			mode = prefMode;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default. onClick,
	 * onPrepareOptionsMenu and the playlist builders all read the mode through here.
	 */
	final PlaylistMode getPlaylistMode() {
		SharedPreferences	prefs;
		PlaylistMode		mode;
		PlaylistMode		prefMode;
		
		prefs = getSharedPreferences(
            "com.SolsaZa.HatemEraqi.AudioActivity", 
            MODE_PRIVATE
        );
		prefMode = null;
		if (prefs != null) {
			prefMode = PlaylistMode.valueOf(
				prefs.getString(
					"PLAYLIST_MODE", 
					PlaylistMode.SEQUENTIAL.name()
				)
			);
		}
		if (prefMode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		} else {
			mode = prefMode;
		}
		return mode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset for refreshList, plus the player state and
	 * current index when a playlist exists. For example, with row 12 first and scrolled up 30
	 * pixels, listIndex is 12 and listTop is -30. These go to the activity's own preferences, not
	 * the AudioActivity file used for modes.
	 */
	private void saveListPosition() {
        int             index;
        int             top;
        View            child;
        SharedPreferences   prefs;
        SharedPreferences.Editor    editor;
        
        index = getListView().getFirstVisiblePosition();
        child = getListView().getChildAt(0);
        top = (child == null) ? 0 : child.getTop();
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                	editor.putString("playerState", playlist.getPlayerState().name());
                	editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when both exist and isSamePlaylist matches the service's playlist. It does not check
     * that anything is actually playing.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null
                       &&
               playlist != null
                       &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Used by both setAsSound and onCreateContextMenu, so the ringtone menu entry and the ringtone
     * action agree. A missing TelephonyManager counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager    telephonyManager;
        
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                   ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Builds a plain-text ACTION_SEND intent. While the service is started, the text is its
     * now-playing text wrapped in listening_to, skipped when it equals no_track, followed by the
     * current item's URI when shown. Otherwise the local playlist's current item goes through
     * describeItem. An empty result falls back to the screen title.
     */
    private Intent buildShareIntent() {
        String              text;
        String              artistName;
        AudioItem           item;

        text = "";
        if (audioService != null && audioService.isStarted()) {
            artistName = audioService.getNowPlayingText();
            if (artistName != null && artistName.length() > 0) {
                if (!artistName.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, artistName);
                }
            }
            item = audioService.getCurrentItem();
            if (item != null && item.showsUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }
        
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActivityHelper.getTitle(this, themeIndex));
        }
        
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        return shareIntent;
    }
    
    /**
     * Swaps the refresh entry for an indeterminate progress view. Before the menu exists, only
     * refreshPending is set, so onCreateOptionsMenu can repeat this call later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    
    /**
     * refreshPending is cleared in both cases, so the next menu creation does not bring back a
     * spinner that is already finished.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }
    
    /**
     * Each connection object is created once and reused for every bind and unbind, because
     * unbindService must receive the same object that was passed to bindService.
     */
    private ServiceConnection
            audioConnection = new PlaybackServiceConnection(this),
            cacheConnection = new CacheServiceConnection(this);
    
    /**
     * bindRequested marks that bindService was called. onStop unbinds when either flag is set and
     * then resets both.
     */
    boolean isServiceBound = false;
    private boolean bindRequested = false;
    
    private Toast
            toast = null;

    /**
     * Refreshes the seek bar, times and buttons from the service. The bar is enabled only while
     * the service holds this screen's playlist. With a started service, the duration becomes the
     * maximum, position and duration are shown (-1 shows 0:00), and a one-second update is
     * scheduled while playing. A new ProgressSeekListener is attached on each call.
     */
    final void updateSeekBar() {
        int             position;
        int             duration;
        
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isStarted()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                    	setTimeTotal(TimeFormatter.format(duration));
                    } else {
                    	setTimeTotal("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        // At most one tick is scheduled per call and only while playing. A paused
                        // service gets none, so the bar stays still until the next call.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    ProgressTicker
            progressHelper = new ProgressTicker(new BlinkRunnable(this));
    
    /**
     * One Runnable instance that updateSeekBar posts on the seek bar.
     */
    Runnable        progressUpdater = new ProgressUpdateRunnable(this);
    
    /**
     * Reset to false in onCreate and consumed by refreshList, which plays row 0 when the service
     * is stopped.
     */
    boolean pendingSync;
    /**
     * Whether the track info dialog should show its content. onPrepareDialog fills the dialog only
     * when it is true, and the bundle carries it across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Asks Playlist.isExpandable about the types and files arrays and turns on the refresh entry
     * when it says yes.
     */
    private void verifyPlaylist() {
        playlistExpandable = Playlist.isExpandable(
            this,
            TYPES_RESOURCE_ID,
            FILES_RESOURCE_ID
        );
        if (playlistExpandable) {
            needRefreshAction = true;
        }
    }

    /**
     * Asks the manager to save the current playlist to PLAYLIST_FILENAME. The playlist goes
     * through the static Audio136646_PlaylistManager.setPlaylist before the service is started,
     * not as an intent extra.
     */
    final void savePlaylist() {
        Intent          savePlaylistIntent;
        
        savePlaylistIntent = new Intent(
            "com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.action.SAVE",
            null,
            this,
            Audio136646_PlaylistManager.class
        );
        savePlaylistIntent.putExtra(
            "com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME
        );
        Audio136646_PlaylistManager.setPlaylist(playlist);
        startService(savePlaylistIntent);
    }
    
	//  Activity overrides.

	@Override
	protected void onActivityResult(
		int				requestCode,
		int				resultCode,
		Intent			data
	) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        // LifecycleHelper is told before the superclass handles the back press.
        LifecycleHelper.onActivityBackPressed(this);
        super.onBackPressed();
    }

	/**
	 * Routes taps on the transport buttons and the two indicator boxes. Play hands the local
	 * playlist to the service and starts from its current index. Previous and next go through the
	 * service only while it holds this playlist; otherwise they just move the local current index
	 * and redraw the list.
	 */
	@Override
	public void onClick(
        View            view
    ) {
        Intent			intent;
        int             currentTrackIndex;
        BaseAdapter     adapter;
        
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                        intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio136646.this,
                            audioService.getClass()
                        );
                        // With no playlist the index sent is 0.
                        currentTrackIndex = (playlist != null)
                            ?   playlist.getCurrentIndex()
                            :   0;
                        intent.putExtra(
                        	"com.SolsaZa.HatemEraqi.extra.TRACK_INDEX", 
                        	currentTrackIndex
                        );
        				// Player type 0 is the same value onStart puts in its bind intent.
        				intent.putExtra(
        					"com.SolsaZa.HatemEraqi.extra.PLAYER_TYPE",
        					0
        				);
                        startService(intent);
                    }
                    break;
                // Pause and stop act on whatever the service is playing and do not check that it
                // is this playlist.
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio136646.this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio136646.this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio136646.this,
                            audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        // Moving the local index without the service only changes which row the
                        // adapter marks, so the list is redrawn.
                        if (playlist != null) {
                            playlist.previous();
                            adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio136646.this,
                            audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(AdvanceReason.MANUAL);
                            adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a
                // toast naming the new state.
                case R.id.indicator_shuffle_box:
                    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(
                            PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                        );
                    } else {
                        setShuffleMode(
                            PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
                // state.
                case R.id.indicator_repeat_box:
                    RepeatMode currentMode = getRepeatMode();
                    switch (currentMode) {
                        case OFF:
                            setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                            );
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                            );
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
	}
    
    /**
     * Acts on a context menu pick. The item id carries the list position and the group id picks
     * the action; an id of -1 or an unknown group goes to the superclass. Ringtone and
     * notification reuse the RingtoneManager type constants as group ids, while alarm, share and
     * track info use 3, 4 and 6, matching onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(
        android.view.MenuItem   item
    ) {
        String          url;
        AudioItem       audioItem;
        int             position;
        BaseAdapter     adapter;
        int             currentIndex;
        boolean         isPlayingPlaylist;
        boolean         updateAdapter;
        Intent          shareIntent;
        Intent          intent;
        
        boolean         handled;
        
        handled = false;
        if (item.getItemId() != -1) {
            handled = true;
            // listOffset turns the list position back into a playlist index, as
            // onCreateContextMenu does.
            position = item.getItemId() + listOffset;
            switch (item.getGroupId()) {
                case RingtoneManager.TYPE_RINGTONE:
                    if (ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    if (notificationEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                // The menu uses group 3 for alarm, but setAsSound is given
                // RingtoneManager.TYPE_ALARM.
                case 3:    // alarm
                    if (alarmEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Builds its own share text from describeItem for the chosen row and falls back to
                // the screen title when the item has neither title nor URI. A missing playlist or
                // item shows a toast and starts nothing.
                case 4:    // share
                    if (shareEnabled) {
						shareIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String message = describeItem(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, ActivityHelper.getTitle(this, themeIndex));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
								).show();
							}
						} else {
							Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
							).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // matching metadata task for pendingItem.
                case 6:    // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_EXTRACTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                // Only cacheable, non-live items are downloaded. With the cache service bound it
                // is a direct call; otherwise a DOWNLOAD intent starts AudioCacheService with the
                // URI and autoplay set to true.
                case 11:    // download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            url = audioItem.getUri();
                            if (cacheService != null) {
                                cacheService.requestDownload(url, false, true);
                            } else {
                                intent = new Intent(
                                    "com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", url);
                                intent.putExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as the download-and-play case but with autoplay off, both in the direct
                // call and in the fallback intent.
                case 12:    // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            url = audioItem.getUri();
                            if (cacheService != null) {
                                cacheService.requestDownload(url, false, false);
                            } else {
                                intent = new Intent(
                                    "com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", url);
                                intent.putExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row through playTrack.
                case 14:    // play
                    playTrack(position);
                    break;
                case 15:    // play
                    playTrack(position);
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so picking them on another row does nothing.
                case 16:    // pause
                    currentIndex = position;
                    isPlayingPlaylist = audioService != null
                                            &&
                                        playlist != null
                                            &&
                                        playlist.isSamePlaylist(audioService.getPlaylist())
                                            &&
                                        playlist.isCurrentIndex(currentIndex);
                    if (isPlayingPlaylist) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio136646.this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                case 17:    // stop
                    currentIndex = position;
                    isPlayingPlaylist = audioService != null
                                            &&
                                        playlist != null
                                            &&
                                        playlist.isSamePlaylist(audioService.getPlaylist())
                                            &&
                                        playlist.isCurrentIndex(currentIndex);
                    if (isPlayingPlaylist) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio136646.this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                // Resets the row's cache progress to 0. If the row is the one playing, the service
                // also seeks to 0. The list is redrawn when the row is playing or the cache
                // service is bound.
                case 18:    // stop and reset cache progress
                    currentIndex = position;
                    if (audioService != null && playlist != null) {
                        updateAdapter = false;
                        isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                                &&
                                            playlist.isCurrentIndex(currentIndex);
                        if (isPlayingPlaylist) {
                            updateAdapter = true;
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
						    audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                    playlist.getTrack(currentIndex),
                                    0
                                );
                            }
                        } else if (cacheService != null) {
                            updateAdapter = true;
                            cacheService.setProgress(
                                playlist.getTrack(currentIndex),
                                0
                            );
                        }
                        if (updateAdapter) {
                            adapter = ((BaseAdapter)getListAdapter());
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Same fallback as downloads: a direct call when the cache service is bound, a
                // DELETE intent with the URI otherwise.
                case 19:    // delete cached file
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            url = audioItem.getUri();
                            if (cacheService != null) {
                                cacheService.deleteCached(url);
                            } else {
                                intent = new Intent(
                                    "com.SolsaZa.HatemEraqi.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Inflates the list and controls, wires click listeners, applies the theme and background,
     * restores dialog and progress state from savedInstanceState, and then gets a playlist. If the
     * playlist manager is idle, an expandable playlist is loaded through it and any other is built
     * from the resource arrays and shown at once. If the manager is busy, only the spinner is
     * restored while it is expanding.
     */
    @Override
    public void onCreate(
        Bundle          savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // The controls are a ViewStub replaced by music_controls. Setting NO_ID keeps the inflated
        // layout's own id, so findViewById(R.id.play) and the others still work.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View songBoxView = stub.inflate();
            if (songBoxView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView songTitleView = (TextView)songBoxView.findViewById(R.id.track_title);
                if (songTitleView != null) {
                    try {
                        // A parse failure is caught and ignored, which leaves the title in its
                        // default color.
                        int color = ColorParser.parse("#bebebe");
                        songTitleView.setTextColor(color);
                    } catch (IllegalArgumentException iae) {}
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

		// themeIndex starts at -1 in each new instance, so the index is read on every creation.
		if (themeIndex == -1) {
			themeIndex = ActivityHelper.getThemeIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, themeHelper.getTheme(this, "classic"));
			ActivityHelper.applyTheme(this, actionBar, themeIndex);
		}
		// Long presses on list rows open the menu built in onCreateContextMenu.
		ListView contextMenuListView = getListView();
        registerForContextMenu(contextMenuListView);
		
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.setImage(
                backgroundImage,
                getResources(),
                R.drawable.audio136646_background_image
            );
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }
        
        boolean startAnimations = false;
        // Restores the fields onSaveInstanceState wrote, under the same keys. When a lookup was
        // pending or the dialog was showing, startAnimations is set, and an expandable playlist is
        // then loaded with a maximum age of 0.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            startAnimations = pendingItem != null || showingTrackInfo;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		
		// pendingSync is reset before the refreshList call below, so building the playlist here
		// does not start playback.
		pendingSync = false;
        if (!Audio136646_PlaylistManager.isBusy(this)) {
            verifyPlaylist();
            if (playlistExpandable) {
                // A cached playlist may be up to one day old.
                startLoadPlaylist(startAnimations ? 0L : 86400000L);
        	} else {
                playlist = new PlaylistBuilder(this)
                .setId("Audio136646/playlist_597816_605300_136646")
                    .setTracks(this, FILES_RESOURCE_ID, TITLES_RESOURCE_ID, DESCRIPTIONS_RESOURCE_ID, TYPES_RESOURCE_ID)
                    .setSource(PlaylistSource.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
    			refreshList(contextMenuListView);
    		}
        } else {
            // A recreated activity keeps the restored playlistExpandable instead of asking again.
            if (savedInstanceState == null) {
                verifyPlaylist();
        	}
            if (Audio136646_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleHelper.onActivityCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ActivityTracker.track(this);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /**
     * Entries use the list position as item id, and onContextItemSelected adds listOffset. Nothing
     * is added for a position outside the playlist. Track info appears only for a non-null item,
     * and the ringtone entry only when isPhoneDevice() is true.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu             menu,
        View                    view,
        ContextMenu.ContextMenuInfo menuInfo
    ) {
        AdapterView.AdapterContextMenuInfo  info;
        AudioItem               item;
        int                     menuIndex;
        
        super.onCreateContextMenu(menu, view, menuInfo);
        
        // The cast relies on the menu coming from the list view registered in onCreate.
        info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        menuIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(menuIndex)) {
            item = playlist.getItem(menuIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Group 6 matches the track info case in onContextItemSelected, and the position
                // is passed unshifted as the item id.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(
                    RingtoneManager.TYPE_RINGTONE,
                    info.position,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            }
            if (notificationEnabled) {
                menu.add(
                    RingtoneManager.TYPE_NOTIFICATION,
                    info.position,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmEnabled) {
                menu.add(
                    3,
                    info.position,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareEnabled) {
                menu.add(
                    4,
                    info.position,
                    0,
                    R.string.audio_context_menu_share
                );
            }
            // item may be null here and is passed on as is, with the unshifted list position.
            ActivityHelper.addCacheEntries(this, menu, item, info.position);
        }
    }

    /**
     * Each dialog is built once per id, and later shows reuse it after onPrepareDialog runs again.
     * The track info dialog keeps trackInfoView so onPrepareDialog can fill it. The progress
     * dialog gets TaskCancelListener for cancelling.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        LayoutInflater          inflater;
        ProgressDialog          pd;
        Dialog			        dialog;
		
        switch (id) {
        case DIALOG_SHOW_ABOUT_ID:
            dialog = AboutDialogHelper.createAboutDialog(this);
            break;
        case DIALOG_SHOW_TRACK_INFO_ID:
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(
                R.layout.audio_track_info,
                null
            );
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogClickListener(this));
            builder.setOnCancelListener(new DialogCancelListener(this));
            dialog = builder.create();
            break;
        case DIALOG_EXTRACTING_TRACK_INFO_ID:
            pd = new ProgressDialog(this);

            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new TaskCancelListener(this));
            dialog = pd;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the list menu and then the default menu. The share entry gets a ShareActionProvider
     * with the current share intent, or is removed. The refresh entry is kept only when
     * needRefreshAction is set, and a spinner requested earlier is shown now that refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(
        Menu                    menu
    ) {
        com.actionbarsherlock.view.MenuInflater	menuInflater;
        MenuItem                shareItem;
		ShareActionProvider		shareActionProvider;
        
        menuInflater = getSupportMenuInflater();
        menuInflater.inflate(
			R.menu.audio_list_options_menu,
			menu
		);
		if (showShareAction) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The provider's intent is built when this method runs, so its text reflects
					// the playback state at that moment.
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(
			R.menu.default_options_menu,
			menu
		);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running metadata task, drops pendingItem and the service reference, and clears the
     * background image's drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onActivityDestroy(this);
        
		super.onDestroy();

		if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
		audioService = null;
		
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

	/**
	 * Plays the tapped row. With listOffset at 0 the index equals the position; a negative index
	 * is ignored.
	 */
	@Override
	protected void onListItemClick(
		ListView		l,
		View			v,
		int				position,
		long			id
	) {
		int index = position + listOffset;

		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Shuffle picks leave handled false, so they also reach ActivityHelper.handleOptionsItem and
	 * the superclass. Repeat picks count as handled only when a playlist exists.
	 */
	@Override
    public boolean onOptionsItemSelected(
        com.actionbarsherlock.view.MenuItem   item
    ) {
        Intent          intent;
        boolean         handled;
        
        handled = false;
        switch (item.getItemId()) {
		    case R.id.share:
				startActivity(buildShareIntent());
		        handled = true;
		        break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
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
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
				).show();
				handled = true;
                break;
            // The list position is saved before expanding, so refreshList can return to it
            // afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio136646.this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so refreshList can restore it later.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onActivityPause(this);

        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs before each show of a managed dialog. For track info it copies the track fields into
     * trackInfoView. For the extracting dialog it starts the metadata task that fits pendingItem:
     * a stream task for a live stream with a new URI, and an asset or file task otherwise. A null
     * pendingItem posts TrackInfoErrorRunnable.
     */
    @Override
    protected void onPrepareDialog(
        int             id,
        Dialog          dialog
    ) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO_ID:
                // The dialog is filled only when showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView            titleText;
                    View                heading;
                    View                line;
                    TextView            text;
                    ScrollView          scrollView;
                    
                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleText.setText(trackTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional field follows the same rule: if non-empty, heading, line and
                    // text are shown; if empty, all three are hidden. Since setTrackInfo clears
                    // artist, album and year, those rows are hidden after it runs.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, once the description
                            // has been measured.
                            scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_EXTRACTING_TRACK_INFO_ID:
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        // A URI equal to lastHtml skips the network task and shows the dialog
                        // without metadata.
                        if (isNewHtml(item.getUri())) {
                            pendingItem = item;
                            StreamMetadataTask streamTask =
                                new StreamMetadataTask(new AudioItemEventListener(this, item));
							infoLoader = streamTask;
                            streamTask.execute(new String[] {item.getUri()});
                        } else {
							// Show the dialog without stream metadata.
							showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // Assets are opened with AssetManager.openFd, with the playlist folder
                        // prepended when one exists. For example, folder "audio" and URI "a.mp3"
                        // open "audio/a.mp3".
                        if (item.isAsset()) {
                            MetadataLoadTask assetTask = new MetadataLoadTask(callback);
                            infoLoader = assetTask;
							String itemUri;
                            try {
                                itemUri = item.getUri();
                                String audioPath = playlist != null ? playlist.getFolder() : null;
                                if (audioPath != null && !"".equals(audioPath)) {
                                    itemUri = audioPath + "/" + itemUri;
                                }
                                assetTask.execute(
                                    new AssetFileDescriptor[] {getAssets().openFd(itemUri)}
                                );
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the lookup is abandoned and
                                // TitleTrackInfoRunnable is posted.
                                ioe.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TitleTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset items are read by FileMetadataTask from their URI, with
                            // the same callback as the asset case.
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            infoLoader = fileTask;
							fileTask.execute(new String[] {item.getUri()});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
	 * the current choice each time it opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(
		com.actionbarsherlock.view.Menu		menu
	) {
        com.actionbarsherlock.view.MenuItem		item;
        com.actionbarsherlock.view.SubMenu		subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
        	subMenu = item.getSubMenu();
        	if (subMenu != null) {
				item = subMenu.findItem(
					(getPlaylistMode() == PlaylistMode.SEQUENTIAL) 
								? 
                            R.id.shuffle_mode_off 
								: 
							R.id.shuffle_mode_on
				);
				if (item != null) {
					item.setChecked(true);
				}
        	}
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        	subMenu = item.getSubMenu();
        	if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
        	}
        }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, acts on the manager's last status: EXPANDED starts a new
	 * expansion, SAVED reloads with a one-day limit, and any other status does nothing.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            LifecycleHelper.onActivityRestart();
            PlaylistStatus      status;
            status = Audio136646_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }
	
	@Override
	protected void onRestoreInstanceState(
		Bundle				state
	) {
		super.onRestoreInstanceState(state);
		
		// The list's saved state is held in listState and applied once in onResume.
		listState = state.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// listState is cleared after use, so a later resume without recreation does not jump back.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

        LifecycleHelper.onActivityResume(this);
	}
	
	@Override
    public Object onRetainNonConfigurationInstance() {
		// Only sets retainingConfig; the superclass result is returned unchanged.
		retainingConfig = true;
		
        return super.onRetainNonConfigurationInstance();
    }
	
	/**
	 * Writes the keys onCreate reads back. pendingItem is written only when present, so a missing
	 * GettingTrackInfo key restores as null. The dialog's scroll is read from the live view only
	 * while it is showing; otherwise no scroll key is written and onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(
        Bundle          state
    ) {
		super.onSaveInstanceState(state);
		
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);
		
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
		state.putString("LastBad7Html", lastHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View                scrollView;
            
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        state.putString("StatusText", statusText);
    }
    
	/**
	 * Reads the player type, binds AudioService and AudioCacheService unless a bind is bound or
	 * pending, registers each of the four receivers if it is not registered yet, and then updates
	 * the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
        LifecycleHelper.onActivityStart(this);
        
        ActivityHelper.updateActionBar(getSupportActionBar(), themeIndex);

		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags guard the bind, so a bind already started by playTrack is not repeated.
		if (!isServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                "com.SolsaZa.HatemEraqi.audio.action.START",
                null,
                Audio136646.this,
                AudioService.class
            );
			intent.putExtra(
				"com.SolsaZa.HatemEraqi.extra.PLAYER_TYPE",
				0
			);
            bindService(
                intent,
                audioConnection,
                Context.BIND_AUTO_CREATE
            );
            // The cache service is bound together with the audio service under the same flags, and
            // onStop unbinds both together.
            bindService(
                new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection,
                Context.BIND_AUTO_CREATE
            );
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolsaZa.HatemEraqi.broadcast.STATE_CHANGED");
            filter.addAction("com.SolsaZa.HatemEraqi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolsaZa.HatemEraqi.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolsaZa.HatemEraqi.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolsaZa.HatemEraqi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio136646_AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_SET_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio136646_SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolsaZa.HatemEraqi.Audio136646.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio136646_PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolsaZa.HatemEraqi.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Audio136646_AudioCacheServiceReceiver();
            cacheReceiver.activity = this;
            registerReceiver(cacheReceiver, filter);
        }
        
        // With no service yet, updateSeekBar disables the bar; it is enabled once the service
        // holds this screen's playlist.
        updateSeekBar();
	}

    @Override
    protected void onStop() {
		// Saves an expandable playlist unless a save is already running, then cancels cacheSyncTask.
		// Unbinding and unregistering mirror onStart. The cached views are dropped so they are
		// looked up again after a restart, and progress is hidden.
		super.onStop();
		
		if (playlistExpandable && !Audio136646_PlaylistManager.isSaving(this)) {
		    savePlaylist();
        }
		
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (isServiceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            isServiceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        LifecycleHelper.onActivityStop(this);
    }

	@Override
	protected void onUserLeaveHint() {
	}
}
