/*
 * Runs a list screen for a fixed set of audio tracks described by array resources. It plays them
 * through a bound AudioService and manages downloads through a bound AudioCacheService. The
 * playlist is either built directly from those arrays in onCreate or, when they are expandable,
 * loaded, expanded and saved by Audio136648_PlaylistManager, whose broadcasts come back through a
 * receiver. onStart binds both services and registers four receivers, and onStop unbinds and
 * unregisters them again. Row taps, transport buttons, context items and options items all end in
 * startService intents, while shuffle and repeat choices are stored in one preferences file and
 * applied to both this screen's playlist and the service's. A track-info dialog is filled by
 * background metadata tasks whose results are posted back on a handler, and its text and scroll
 * offset are kept across rotation in the saved instance state.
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
 * The activity is its own click listener, so onCreate hands `this` to the play, pause, prev, next,
 * shuffle and repeat views, and onClick tells them apart by view id.
 */
public class Audio136648 extends SherlockListActivity implements View.OnClickListener {
    // Dialog IDs
    private static final int ABOUT_DIALOG = 0;
    /**
     * TRACK_INFO_DIALOG shows the collected trackInfo strings. GETTING_TRACK_INFO_DIALOG is the
     * spinner shown while they are fetched, and preparing that spinner in onPrepareDialog is what
     * starts the fetch.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Context menu groups
    private static final int MENU_RINGTONE_CATEGORY = 1;
    /**
     * Group ids for context items. onCreateContextMenu adds the ringtone, notification, alarm,
     * share and track-info groups itself, with the row position as each item id.
     * onContextItemSelected also switches on the download, cancel, play, pause, stop, reset and
     * delete groups, so any code that adds such items must use these same values. The values must
     * stay distinct.
     */
    private static final int MENU_NOTIFICATION_CATEGORY = 2;
    private static final int MENU_ALARM_CATEGORY = 3;
    private static final int MENU_SHARE_CATEGORY = 4;
    private static final int MENU_VIEW_TRACK_INFO_CATEGORY = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_CATEGORY = 11;
    private static final int MENU_DOWNLOAD_ONLY_CATEGORY = 12;
    private static final int MENU_CANCEL_CATEGORY = 13;
    private static final int MENU_PLAY_TRACK_CATEGORY = 14;
    private static final int MENU_RESUME_TRACK_CATEGORY = 15;
    private static final int MENU_PAUSE_TRACK_CATEGORY = 16;
    private static final int MENU_STOP_TRACK_CATEGORY = 17;
    private static final int MENU_RESET_TRACK_POSITION_CATEGORY = 18;
    private static final int MENU_DELETE_CATEGORY = 19;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so rapid shuffle or repeat toggles replace the
     * text of one toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * onStart binds only when neither flag is set, so a bind still in flight is not repeated.
     * onStop unbinds when either flag is set and clears both. playTrack binds again whenever
     * serviceBound is false.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    private Audio136648_PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track arrays need expanding by the playlist manager. In that case the playlist
     * comes from the manager instead of being built in onCreate, onStop saves it, and onRestart
     * reloads or re-expands it. The value is kept in the saved state across rotation.
     */
    private boolean playlistIsExpandable;
    /**
     * Compared by isNewMetadata. A live-stream info request starts a new metadata fetch only when
     * the stream URI differs from this value. The field is saved to and restored from the instance
     * state.
     */
    volatile String lastBad7Html;
    /**
     * Each of these flags gates both adding its context item and acting on it when chosen. The
     * ringtone item also needs hasCellRadio to be true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of wiring a
     * ShareActionProvider to it.
     */
    private boolean shareMenuEnabled = true;
    boolean blinkVisible = false;

    /**
     * The activity is constructed on the main thread, so runnables posted here from the info
     * callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();
    
    private static boolean defaultEnabled = true;
    
    /**
     * The refresh menu item, or null before the menu exists or when the refresh action has been
     * removed. showProgressAction replaces its view with a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner is requested before the menu exists, so onCreateOptionsMenu can show it
     * once refreshItem has been found. It is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. Expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * Display rotation recorded at the end of onCreate, or -1 until then.
     */
    private int lastRotation = -1;
    /**
     * The connections are kept in fields because onStop must pass the very instances given to
     * bindService to unbindService.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);

    BackgroundTask listTask;
    boolean cacheServiceBound;

    /**
     * Builds share text such as "Song (Artist, Composer, Album)", joining only the non-empty parts
     * with ", ". With title "Song", artist "A" and album "B" the text is "Song (A, B)". Remote
     * items also get their URI after a space. An untitled item falls back to its URI alone, or to
     * "" when that is empty too. A null item also gives "". Any other result is wrapped in the
     * listening_to string resource.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.getTitle();
            if (description != null && description.length() > 0) {
                String artist = item.getArtist();
                String composer = item.getComposer();
                String album = item.getAlbum();

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveComposer = composer != null && composer.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;

                if (haveArtist || haveComposer || haveAlbum) {
                    description += " (";

                    if (haveArtist) {
                        description += artist;
                        if (haveComposer) {
                            description += ", " + composer;
                        }
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                    }
                    else if (haveComposer) {
                        description += composer;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                    }
                    else if (haveAlbum) {
                        description += album;
                    }

                    description += ")";
                }

                if (item.showsUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            }
            else {
                String filename = item.getUri();
                if (filename != null && filename.length() > 0) {
                    description = item.getUri();
                }
                else {
                    description = "";
                }
            }
        }
        // Returning a bare empty string lets callers test for length zero and substitute their own
        // fallback, as both share paths do with the screen title.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }


    /**
     * Hands the chosen track to SetRingtoneService instead of setting it here. ringtoneReceiver,
     * registered in onStart, listens for that service's RINGTONE_SET and ERROR actions. Each
     * refusal is a long toast: no mounted external storage, no playlist, an index outside the
     * playlist, or a live stream. A ringtone is also refused on a device without a phone radio,
     * while notification and alarm sounds are not. getSoundTypeName, used in two of these toasts,
     * throws for any type other than the three RingtoneManager constants.
     */
    private void setAsSound(int trackIdx, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        // Without mounted external storage nothing else is checked, and the toast names the sound
        // type that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null, which falls through to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(trackIdx)) {
                    item = playlist.getItem(trackIdx);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(Audio136648.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasCellRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // AudioItem is Parcelable (onCreate restores one with getParcelable), so
                        // the whole item travels in the intent together with the playlist folder
                        // and the RingtoneManager type.
                        intent.putExtra("com.SolsaZa.HatemEraqi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.SolsaZa.HatemEraqi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio136648.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio136648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by all instances. onCreate asks it for the "classic" theme when it sets up the action
     * bar.
     */
    private static ThemeProvider themeProvider = new ThemeProvider();
    /**
     * -1 until onCreate reads it from ActivityHelper. It also picks the screen title that share
     * text falls back to.
     */
    int themeIndex = -1;

    ProgressTicker progressIndicator = new ProgressTicker(new BlinkRunnable2(this));
    private ImageView backgroundImage;
    /**
     * updateSeekBar posts this on the seek bar with a 1000 ms delay whenever the service is
     * playing.
     */
    Runnable positionUpdater = new ProgressUpdateRunnable2(this);
    /**
     * ListView scroll state carried from onRestoreInstanceState to onResume, where it is applied
     * once and then cleared. onSaveInstanceState refreshes it before writing it out.
     */
    private Parcelable listState;

    /**
     * Asks Audio136648_PlaylistManager to load the saved JSON playlist. Nothing is returned: the
     * outcome arrives as one of the broadcasts that playlistReceiver, registered in onStart,
     * listens for. maxStaleTimeMillis is the oldest saved copy the manager is asked to accept.
     * onCreate passes 0 while track info is shown or pending and the one-day limit otherwise;
     * onRestart passes the one-day limit.
     */
    private void loadPlaylist(long maxStaleTimeMillis) {
        Intent intent = new Intent("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.action.LOAD", null,
                this, Audio136648_PlaylistManager.class);
        // expandPlaylist and savePlaylist use the same file name, so load, expand and save all
        // work on one file.
        intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
                "Audio136648_playlist.json");
        intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleTimeMillis);
        startService(intent);
    }


    
    /**
     * Called once a playlist is ready. It creates the PlaylistAdapter on first use and afterwards
     * only swaps the playlist inside it, so the list keeps a single adapter. It then restores the
     * scroll position written by savePosition. If pendingListRestore is set and both the playlist
     * and the service are present, it may restart playback. It ends by trying to start the cache
     * sync, which also needs the cache service. A null listView skips everything but the cache
     * sync.
     */
    void bindListAdapter(ListView listView) {
        if (listView != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio136648));
            }
            else {
                // Only PlaylistAdapter is ever set as the adapter in this class, so the cast
                // holds. Any other adapter type would throw ClassCastException here.
                PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
                if (plAdapter != null) {
                    plAdapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity. listIndex and listTop come from
            // savePosition, and their defaults of 0 and 0 put the list at its top when nothing was
            // saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);

                // setSelectionFromTop puts row listIndex at listTop pixels below the list's top
                // edge. Index 5 with a top of -20 shows row 5 with its first 20 pixels cut off,
                // just as it was when saved.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // The flag is consumed only when both the playlist and the service exist. If either is
            // still missing, it stays set for a later call.
            if (pendingListRestore && playlist != null && audioService != null) {
                boolean isInList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback restarts at track 0 only if the service is stopped, or is paused on a
                // different playlist. A playing service, or one paused on this playlist, is left
                // alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isInList)) {
                    playTrack(0);
                }
                pendingListRestore = false;
            }
        }
        startCacheSync();
    }

    /**
     * Starts the cache sync pass once the screen has both its playlist and its cache service.
     */
    void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            // The activity reference is assigned before execute. onStop cancels the task held in
            // cacheSyncTask and clears the field.
            cacheSyncTask = new CacheSyncTask2();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Fills the trackInfo fields shown by onPrepareDialog for a live-stream item. With metadata,
     * the title gets the current song after a blank line: station "Radio" and song "Tune" give
     * "Radio", two line separators, then "Tune". The shoutcast text lists online state, current
     * and unique listeners, peak, maximum and bitrate, one per line. With no usable metadata only
     * the item title is kept and the shoutcast text is cleared. Artist, album and year are cleared
     * in both cases, and the description comes from the item.
     */
    void fillTrackInfo(AudioItem item, StreamInfo info) {
        // StreamInfo.empty() is compared by identity, so this branch treats only that exact
        // object, or null, as "no metadata". This is the value passed when no fetch was made.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.getCurrentListeners(), info.getUniqueListeners())).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.getPeakListeners())).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.getMaxListeners())).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            info.getBitrate())).toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info text. onSaveInstanceState captures it while the dialog is
     * up, and onCreate reads it back.
     */
    int trackInfoScrollY;
    /**
     * Body view of the track-info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState read its child views.
     */
    private View trackInfoView;
    /**
     * Saved across rotation. onPrepareDialog fills the info dialog only while this is true, and
     * onCreate uses it to ask for a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched, or null when no fetch is pending. The track-info
     * context action sets it before showing the spinner. postTrackInfo and onDestroy clear it. It
     * is parceled across rotation.
     */
    AudioItem gettingTrackInfo;
    CacheSyncTask2 cacheSyncTask;
    /**
     * The running metadata fetch. onDestroy cancels it.
     */
    TrackInfoTask infoTask;
    boolean pendingListRestore;

    /**
     * Clears the pending-fetch state first, so a later request starts cleanly. The dialog update
     * is deferred to a StreamTrackInfoRunnable2 on the main-thread handler, so the view work runs
     * on the UI thread whichever thread calls this.
     */
    void postTrackInfo(AudioItem item, StreamInfo info) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new StreamTrackInfoRunnable2(this, item, info));
        }
    }

    /**
     * The default branch gives any PlaylistMode other than SHUFFLE the off icon. A layout without
     * the indicator is skipped.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a shuffle setting to both this screen's playlist and the service's. It stores the
     * mode under PLAYLIST_MODE so getPlaylistMode returns it next time, updates the indicator, and
     * toasts showMessage when it is non-empty. Turning shuffle on reshuffles the screen's playlist
     * first. The service's playlist is reshuffled only when hasSameOrder says it differs from the
     * screen's, or when the screen has no playlist.
     */
    private void setPlaylistMode(PlaylistMode mode, String showMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously. setRepeatMode, getRepeatMode and getPlaylistMode share this
        // preferences file.
        SharedPreferences prefs = getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Any RepeatMode not listed shows the off icon, and a layout without the indicator is skipped.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Repeat is set on the service itself, not on the service's playlist, and also on the screen's
     * playlist. It is stored under REPEAT_MODE so getRepeatMode returns it next time.
     */
    private void setRepeatMode(RepeatMode mode, String showMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and
     * holds this screen's playlist, so a service busy with another playlist still shows play here.
     * Each button is looked up once and then cached in its field.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A track counts as cached only when the cache service is bound and a file exists at the path
     * the service maps the URI to. An unbound service or an empty URI gives false without touching
     * the disk.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null value that differs from lastBad7Html, including when that field is
     * null. A null input is never new.
     */
    boolean isNewMetadata(String html) {
        return (html != null && !html.equals(lastBad7Html));
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Makes index the playlist's current track, then asks the service to play it. The service
     * first receives this playlist, refreshes it and has auto-play turned off, and then gets the
     * play action with TRACK_INDEX. If the adapter has no item at index, or the service is not
     * connected, nothing is sent, although the current index has already moved.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Reads the item through the list adapter, so bindListAdapter must have set one before
        // this is called.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SolsaZa.HatemEraqi.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar fetch the now-playing text
                // again on its next pass.
                trackTitleView = null;
                // When the service is not marked bound, it is bound with the play intent.
                // Otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service's playlist is not
     * identical to the screen's but is the same playlist as newPlaylist, its current index carries
     * over. If that index is -1 or points at an item other than the playing one, the playing item
     * is looked up in newPlaylist. For example, the service at index 3 plays X while its item 3 is
     * Y, and X sits at 5 in newPlaylist, so index 5 is used. A service holding a different
     * playlist is left untouched.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.beginComparison();
                if (!currentPlaylist.isIdentical(playlist)) {
                    // A service playing some other playlist keeps it. The method returns before
                    // setPlaylist, so that playback is not replaced.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist, first by item, then by URI
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null) {
                            // The lookup is first by item and then by URI, so a reloaded copy
                            // whose item objects differ can still be matched. If both fail the
                            // index stays -1, and isValidIndex rejects it.
                            index = newPlaylist.indexOf(currentAudio);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudio.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied even when its playlist is identical to the
                // screen's, so newPlaylist reflects playing, paused or stopped.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // A service with no playlist takes newPlaylist as it is, with no index or state
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Callers must pass one of the three RingtoneManager type constants. Any other value throws
     * IllegalArgumentException, even when this is called only to word an error toast.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    final void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Builds a playlist without tracks, unlike the one built in onCreate, using the shared id and
     * the stored modes. It publishes that playlist through the manager's static setCurrentPlaylist
     * and sends EXPAND with the four track resource arrays, the shared file name and
     * SAVE_AFTER_EXPANDING. playlistReceiver listens for the PLAYLIST_EXPANDED broadcast, and the
     * spinner is shown meanwhile. If the builder returns null, the user is told and the list is
     * bound to whatever playlist the screen already has.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio136648_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        // Uses the same id as the playlist onCreate builds from the arrays.
        Playlist generatedPlaylist = builder
                .setId("Audio136648/playlist_597816_605300_136648")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (generatedPlaylist != null) {
            Audio136648_PlaylistManager.setCurrentPlaylist(generatedPlaylist);
            intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio136648_track_files);
            intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio136648_track_titles);
            intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio136648_track_descriptions);
            intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio136648_track_types);
            intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
                    "Audio136648_playlist.json");
            intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showProgressAction();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    

    /**
     * statusText is recorded before the view is touched, so the text survives rotation through
     * onSaveInstanceState even when no title view exists.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing is stored. RepeatMode.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant, so renaming a constant
     * affects preferences already saved under the old name.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is stored. PlaylistMode.valueOf
     * throws IllegalArgumentException for a stored name that is not a constant, so renaming a
     * constant affects values already saved.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;

        SharedPreferences prefs = getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = PlaylistMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    

    /**
     * Stores the first visible row and the pixel offset of its top edge, for bindListAdapter to
     * restore. A row scrolled partly out of view has a negative top, such as -40, and an empty
     * list stores 0. The player state and current track are added only when a playlist exists.
     * onPause and the refresh action call this.
     */
    private void savePosition() {
        int firstVisible = getListView().getFirstVisiblePosition();

        View v = getListView().getChildAt(0);
        int top = (v == null ? 0 : v.getTop());

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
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
     * True only when the service is connected and holds the same playlist as this screen. The
     * controls use it to choose between commanding the service and moving the screen's own
     * playlist cursor.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasCellRadio() {
        TelephonyManager phoneService = (TelephonyManager) Audio136648.this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a radio, so only PHONE_TYPE_NONE gives
        // false.
        return (phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Share text comes from the first source that yields something. The first is the started
     * service's now-playing text, plus the URI of items that show it. Next is the screen
     * playlist's current item through describeItem. Last is "listening to" the screen title.
     * onCreateOptionsMenu calls this once for the ShareActionProvider, and the share item calls it
     * again when chosen.
     */
    private Intent buildShareIntent() {
        String description = "";
        if (audioService != null && audioService.isStarted()) {
            String text = audioService.getNowPlayingText();
            // Comparing against the no_track string keeps that placeholder out of the shared text.
            if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                description = getString(R.string.listening_to, text);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.showsUri()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            description = describeItem(playlist.getCurrentItem());
        }
        if (description.length() == 0) {
            String title = ActivityHelper.getTitle(this, themeIndex);
            description = getString(R.string.listening_to, title);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        return intent;
    }

    /**
     * Shows the spinner at once if the refresh item exists. Otherwise it records the request, so
     * onCreateOptionsMenu can show the spinner once the item is found. This covers an expand
     * started before the menu is built.
     */
    private void showProgressAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even when there is no item, so a later menu creation does not
     * show a stale spinner.
     */
    final void hideProgressAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call because onStop clears the field. The bar is enabled only
     * while the service holds this screen's playlist; otherwise it is only disabled. For a started
     * service it sets the maximum to the duration, shows position and total with "0:00" in place
     * of -1, and schedules positionUpdater one second later while playing. Each call attaches a
     * new SeekBarListener and updates the play and pause buttons.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isStarted()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only when the cached view was cleared,
                    // as playTrack and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted only while playing, so a paused or stopped service leaves the bar
                        // still.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    
    
    /**
     * Publishes the screen's playlist through the manager's static slot before sending SAVE for
     * the shared JSON file. onStop calls this for expandable playlists unless the manager is
     * already saving.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.action.SAVE",
                null, this, Audio136648_PlaylistManager.class);
        intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
                "Audio136648_playlist.json");
        Audio136648_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    

    

    
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // No request code is handled here, so every result goes to the superclass.
        switch (requestCode) {
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // LifecycleHelper sees the back press before the superclass handles it.
        LifecycleHelper.onActivityBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Dispatches on view id. Play gives the service this playlist and plays its current index, or
     * 0 with no playlist. Pause and stop send the matching service actions. Prev and next command
     * the service only while it holds this playlist; otherwise they move the playlist's own cursor
     * and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF. Both toggles show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.SolsaZa.HatemEraqi.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.SolsaZa.HatemEraqi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingPlaylist being true implies audioService is non-null, so the service
                // calls below are guarded.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    ListAdapter listAdapter = getListAdapter();
                    BaseAdapter adapter = (BaseAdapter) listAdapter;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio136648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    ListAdapter listAdapter = getListAdapter();
                    BaseAdapter adapter = (BaseAdapter) listAdapter;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio136648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as on, so one tap always moves between the
                // two known states.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Context items carry the adapter row position as their item id and the action as their group.
     * listOffset turns a row into a playlist index: row 2 with an offset of 1 becomes index 3. Any
     * item id other than -1 counts as handled, even when a cleared flag or a missing playlist
     * means nothing happens. An unknown group is passed straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            position += listOffset;
            int category = item.getGroupId();
            switch (category) {
                case MENU_RINGTONE_CATEGORY:
                    // The enabled flag is checked again here as well as when the menu is built.
                    if (ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_NOTIFICATION_CATEGORY:
                    if (notificationEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_ALARM_CATEGORY:
                    if (alarmEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_SHARE_CATEGORY:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                // describeItem returns an empty string for an item with no title
                                // and no URI, so the share falls back to the screen title.
                                if (description.length() == 0) {
                                    String title = ActivityHelper.getTitle(this, themeIndex);
                                    description = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(Audio136648.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio136648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_VIEW_TRACK_INFO_CATEGORY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // gettingTrackInfo must be set before showDialog, because
                            // onPrepareDialog reads it to choose and start the fetch.
                            gettingTrackInfo = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case MENU_DOWNLOAD_ONLY_CATEGORY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable items that are not live streams are downloaded. With the
                        // cache service bound, the request goes straight to it. Otherwise an
                        // intent starts AudioCacheService with the URI and AUTOPLAY false.
                        // Download-and-play below differs only in that flag.
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.getUri(), false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY_CATEGORY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getType().isLiveStream()) {
                                // The third argument is true here, matching the AUTOPLAY extra of
                                // the intent path.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.getUri(), false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_CATEGORY:
                    // Cancelling needs the bound cache service. Unlike download and delete, there
                    // is no intent path.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case MENU_DELETE_CATEGORY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Deleting goes to the bound cache service, or to a DELETE intent that
                            // starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item2.getUri());
                            }
                            else {
                                Intent intent = new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", item2.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Play and resume share playTrack, which makes the row current and sends the play
                // action.
                case MENU_PLAY_TRACK_CATEGORY:
                    playTrack(position);
                    break;
                case MENU_RESUME_TRACK_CATEGORY:
                    playTrack(position);
                    break;
                case MENU_PAUSE_TRACK_CATEGORY:
                    if (audioService != null && playlist != null) {
                        boolean atCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only on the row that is the current track of the
                        // playlist the service holds. Other rows are ignored silently.
                        if (atCurrentTrack && playlist.isCurrentIndex(position)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_STOP_TRACK_CATEGORY:
                    if (audioService != null && playlist != null) {
                        boolean atCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (atCurrentTrack && playlist.isCurrentIndex(position)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_RESET_TRACK_POSITION_CATEGORY:
                    // For the row the service is on, the service seeks to 0 and the cached
                    // progress is zeroed. Any other row only has its cached progress zeroed, and
                    // only with the cache service bound. The list is redrawn whenever something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean atCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean dataChanged = false;
                        if (atCurrentTrack && playlist.isCurrentIndex(position)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getTrack(position), 0);
                            }
                            dataChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrack(position), 0);
                            dataChanged = true;
                        }
                        if (dataChanged) {
                            ListAdapter listAdapter = getListAdapter();
                            BaseAdapter adapter = (BaseAdapter) listAdapter;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Builds the screen in order. It inflates the music controls, hooks up the buttons and
     * indicators, themes the action bar, registers the list for context menus, restores saved
     * fields, and then obtains a playlist. When the manager is idle, an expandable playlist is
     * requested through loadPlaylist and a fixed one is built and bound at once. When the manager
     * is already loading, the screen waits for its broadcast and shows a spinner if it is
     * expanding. Services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep their own root id instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView titleView = (TextView) controls.findViewById(R.id.track_title);
                if (titleView != null) {
                    // If ColorParser.parse throws, the title keeps the color from its layout.
                    try {
                        int textColor = ColorParser.parse("#bebebe");
                        titleView.setTextColor(textColor);
                    }
                    catch (IllegalArgumentException e) {
                        // Ignore
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffleBox != null) {
            indicatorShuffleBox.setOnClickListener(this);
        }
        View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeatBox != null) {
            indicatorRepeatBox.setOnClickListener(this);
        }
        // themeIndex is -1 on a new instance, so it is read once for each creation.
        if (themeIndex == -1) {
            themeIndex = ActivityHelper.getThemeIndex(this);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActivityHelper.setupActionBar(ab, false, themeProvider.getTheme(this, "classic"));
            ActivityHelper.applyTheme(this, ab, themeIndex);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.setImage(backgroundImage, getResources(), R.drawable.audio136648_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running, or a dialog that was open, at save time counts as pending
            // track info.
            trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text here fills the view before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Every creation starts with pendingListRestore false, and onCreate does not set it.
        pendingListRestore = false;

        // While the manager is already loading, a second load is not started. The playlist arrives
        // through playlistReceiver instead.
        if (!Audio136648_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio136648_track_types, R.array.Audio136648_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Accept a day-old saved playlist unless track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                playlist = new PlaylistBuilder(this)
                        .setId("Audio136648/playlist_597816_605300_136648")
                        .setTracks(this,
                                R.array.Audio136648_track_files,
                                R.array.Audio136648_track_titles,
                                R.array.Audio136648_track_descriptions,
                                R.array.Audio136648_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();

                // A fixed playlist is bound at once, because no manager round trip is needed.
                bindListAdapter(listView);
            }
        }
        else {
            // After a rotation the restored flags are kept; only a fresh start works out
            // expandability here.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio136648_track_types, R.array.Audio136648_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio136648_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onActivityCreate(this, layout);
        ActivityTracker.track(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the current rotation so it can be compared later.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for a row. Each item uses the row position, not the playlist
     * index, as its item id, so onContextItemSelected adds listOffset again. Track info is offered
     * only when the row has an item, and ringtone also needs a phone radio. ActivityHelper adds
     * the cache entries and may receive a null item. Rows outside the playlist get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast relies on the menu coming from the registered ListView, whose menu info is an
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = adapterInfo.position + listOffset;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());

                menu.add(MENU_VIEW_TRACK_INFO_CATEGORY, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellRadio()) {
                menu.add(MENU_RINGTONE_CATEGORY, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_CATEGORY, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_CATEGORY, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE_CATEGORY, adapterInfo.position, 0, R.string.audio_context_menu_share);
            }
            ActivityHelper.addCacheEntries(this, menu, audioItem, adapterInfo.position);
        }
    }

    /**
     * The managed-dialog system calls this once per id, and content that changes between showings
     * is set in onPrepareDialog. The info view is kept in trackInfoView so later methods can reach
     * its fields. Cancelling the spinner goes through TaskCancelListener2.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ABOUT_DIALOG:
                dialog = AboutDialogHelper.createAboutDialog(this);
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener2(this))
                    .setOnCancelListener(new DialogCancelListener2(this))
                    .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TaskCancelListener2(this));
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates this screen's menu and then the shared default menu into the same Menu. The share
     * provider gets its intent only here, so its text is what buildShareIntent returns when the
     * menu is created. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier is shown once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu
                    .findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // LifecycleHelper is told first, then the superclass. After that the info task is
        // cancelled with interruption allowed, and the pending item and the service reference are
        // dropped.
        LifecycleHelper.onActivityDestroy(this);

        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        
        // remove all references to bitmaps
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position plus listOffset gives the playlist index. Negative results are ignored,
        // and the superclass is still told about the click.
        int index = position + listOffset;

        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Refresh saves the scroll position and expands the playlist again. The shuffle items apply
     * their mode but leave handled false, so ActivityHelper and then the superclass still see
     * them. The repeat items count as handled only when a playlist exists. goto_current_track only
     * shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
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
            case R.id.goto_current_track: {
                Toast.makeText(Audio136648.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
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
        // Saves the list position whenever the screen loses focus, and resets retainingConfig,
        // which onRetainNonConfigurationInstance sets.
        LifecycleHelper.onActivityPause(this);

        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Runs on every showing. For the info dialog it copies the trackInfo strings into the view,
     * and an empty title shows the no-title string. For the spinner it starts the fetch. A live
     * stream gets a StreamMetadataTask unless isNewMetadata rejects its URI, in which case empty
     * info is posted. An asset gets a MetadataLoadTask on its opened descriptor, and any other
     * file gets a FileMetadataTask. With no pending item, an error runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // The view is filled only while showingTrackInfo is set. Otherwise the dialog keeps
            // what it showed last.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading;
                View ruler;
                TextView field;

                // Each section below follows the same rule: a null or empty string hides its
                // heading, ruler and text together, and a non-empty one shows all three.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                ruler = trackInfoView.findViewById(R.id.artist_line);
                field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                ruler = trackInfoView.findViewById(R.id.album_line);
                field = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                ruler = trackInfoView.findViewById(R.id.year_line);
                field = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruler = trackInfoView.findViewById(R.id.shoutcast_line);
                field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                ruler = trackInfoView.findViewById(R.id.description_line);
                field = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (field != null) {
                        field.setText(trackInfoDescription);
                        field.setVisibility(View.VISIBLE);

                        ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling before layout would act on content that has not been
                            // measured yet.
                            scroller.post(new ScrollToPositionRunnable2(this, scroller));
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    // The stream URI is what gets compared with lastBad7Html. A matching URI skips
                    // the network fetch and posts empty info instead.
                    if (isNewMetadata(item.getUri())) {
                        gettingTrackInfo = item;
                        StreamInfoListener2 listener = new StreamInfoListener2(this, item);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
                        infoTask = streamMetadataTask;
                        String uri = item.getUri();
                        streamMetadataTask.execute(uri);
                    }
                    else {
                        postTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    gettingTrackInfo = item;
                    TrackInfoCallback2 trackInfoCallback = new TrackInfoCallback2(this, item);
                    if (item.isAsset()) {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(trackInfoCallback);
                        infoTask = metadataTask;
                        try {
                            String filename = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Asset paths are prefixed with the playlist folder: folder "audio"
                            // and URI "a.mp3" open "audio/a.mp3". Before the playlist has loaded
                            // (a dialog restored after a rotation) the URI is used as it is.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd works only for assets stored uncompressed in the package. A
                            // compressed or missing asset throws an IOException, which is handled
                            // below.
                            AssetFileDescriptor assetFile = getAssets().openFd(filename);
                            metadataTask.execute(new AssetFileDescriptor[] {assetFile});
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // On failure the task reference and the pending item are dropped
                            // before TitleTrackInfoRunnable2 is posted for the item.
                            infoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new TitleTrackInfoRunnable2(this, item));
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoCallback);
                        infoTask = fileMetadataTask;
                        String filename = item.getUri();
                        fileMetadataTask.execute(filename);
                    }
                }
            }
            else {
                // With no pending item, for instance after a process restart without the parcel,
                // an error runnable is posted instead of a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable2(this));
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens, so the marks follow changes made with the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                boolean sequential = getPlaylistMode() == PlaylistMode.SEQUENTIAL;
                MenuItem item = subMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                // Defaults to the off item, so any repeat mode not listed checks "off".
                int modeId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When returning from stopped, an expandable playlist follows the status the manager stored.
     * EXPANDED runs the expansion again, and SAVED reloads the saved file with the same one-day
     * limit onCreate uses. Any other status leaves the screen as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            LifecycleHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio136648_PlaylistManager.readStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is held here and applied in onResume.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list state is applied once and cleared, so later resumes do not jump back to it.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onActivityResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending info item, the dialog flag and texts, the
     * text scroll offset while the dialog is up, the spinner and refresh flags, expandability and
     * the status text. The list's own state is written under listState for onRestoreInstanceState.
     * GettingTrackInfo is written only when set, and a missing key reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                // The offset is taken from the live view only while the dialog is showing.
                // Otherwise the key is not written and onCreate falls back to 0.
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Last text passed to setTrackTitle, kept for the saved state.
     */
    String statusText;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    /**
     * Added to every list row position to turn it into a playlist index.
     */
    private int listOffset;
    /**
     * The screen's playlist, null until it is built or loaded, which is why nearly every method
     * checks it first.
     */
    Playlist playlist;
    AudioService audioService;
    private Audio136648_AudioServiceReceiver audioServiceReceiver;
    private Audio136648_SetRingtoneReceiver ringtoneReceiver;
    private Audio136648_AudioCacheServiceReceiver cacheReceiver;
    AudioCacheService audioCacheService;

    /**
     * Binds the playback and cache services together when no bind is active. It then registers the
     * four receivers, each only when its field is null, so they are not registered twice between
     * stops. It ends by refreshing the seek bar from whatever service reference is present.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onActivityStart(this);

        ActivityHelper.updateActionBar(getSupportActionBar(), themeIndex);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.SolsaZa.HatemEraqi.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.SolsaZa.HatemEraqi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // 1. Create a new filter
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SolsaZa.HatemEraqi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SolsaZa.HatemEraqi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SolsaZa.HatemEraqi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SolsaZa.HatemEraqi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SolsaZa.HatemEraqi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // 2. Create a new BroadcastReceiver
            audioServiceReceiver = new Audio136648_AudioServiceReceiver(this);

            // 3. Register the receiver
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SolsaZa.HatemEraqi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio136648_SetRingtoneReceiver(this);

            // 3. Register the receiver
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // 2. Create a new BroadcastReceiver
            playlistReceiver = new Audio136648_PlaylistManagerReceiver(this);

            // 3. Register the receiver
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SolsaZa.HatemEraqi.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The cache receiver gets its activity through a field, so the field is assigned
            // before the receiver is registered.
            cacheReceiver = new Audio136648_AudioCacheServiceReceiver();
            cacheReceiver.activity = this;
            registerReceiver(cacheReceiver, intentFilter);
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds both services when a bind was made or is in flight, and
     * unregisters each receiver, nulling its field so onStart registers it again. The cached view
     * fields are cleared so they are looked up afresh, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio136648_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound together because onStart binds them together under the same
        // flags.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        hideProgressAction();

        LifecycleHelper.onActivityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
