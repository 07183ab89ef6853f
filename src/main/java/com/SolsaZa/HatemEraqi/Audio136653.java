/*
 * Shows a playlist of audio tracks as a list, with transport buttons, a seek bar, shuffle and
 * repeat indicators, and per-track context actions for ringtones, sharing, track info and the
 * download cache. Playback goes to AudioService and caching to AudioCacheService, which onStart
 * binds together. The activity calls them directly for playlist and mode changes and sends them
 * play, pause, stop, next and previous as startService intents. Loading, expanding and saving the
 * playlist run in Audio136653_PlaylistManager, whose results come back as broadcasts to receivers
 * that onStart registers and onStop removes. Shuffle and repeat modes persist in shared
 * preferences, and list scroll position and player state persist in the activity's own
 * preferences. Track info is fetched by async tasks started when progress dialog 3 is prepared,
 * then posted through the handler into dialog 2.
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

public class Audio136653 extends SherlockListActivity implements
        View.OnClickListener {
    /**
     * Theme index; -1 means not yet resolved, and onCreate replaces it with
     * ActivityHelper.getThemeIndex before the action bar is themed.
     */
    int themeStyle = -1;
    /**
     * Last text shown as the track title; saved under "StatusText" so onCreate can put the same
     * text back after recreation.
     */
    String statusText;

    /**
     * The list's own playlist, shown by the adapter; it stays null until onCreate builds it or the
     * playlist manager delivers one, so most methods check it first.
     */
    Playlist playlist;

    private static boolean initialized = true;
    boolean serviceReady;
    /**
     * Created with the activity, so runnables posted here (track info, errors) run on the thread
     * that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Cached seek bar; refreshSeekBar looks it up again each time and onStop clears it.
     */
    SeekBar seekBar;
    /**
     * Bound player service; onDestroy clears it, and callers test it for null before use.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    private static ThemeProvider themeHelper = new ThemeProvider();
    TextView currentTimeView;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private Audio136653_PlaylistManagerReceiver playlistReceiver;

    /**
     * A single reused Toast, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound and serviceBindRequested together keep onStart and playTrackAt from binding
     * twice; onStop unbinds when either is set and then clears both.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private BackgroundTask backgroundTask;
    private Audio136653_AudioServiceReceiver audioServiceReceiver;

    private Audio136653_AudioCacheServiceReceiver cacheReceiver;
    private int lastRotation = -1;
    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageView backgroundImage;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Feature switches checked both when the context menu is built and when an entry is chosen;
     * all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Offset added to each list position to form a playlist index; it is not assigned in this
     * class, so list positions and playlist indices match here.
     */
    private int baseIndex;

    /**
     * Set when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows it once the item is found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Whether the track info dialog is meant to be filled in; saved and restored across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps its refresh action; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and cleared.
     */
    private Parcelable listState;
    private boolean retainingConfig;
    private boolean playlistExpandable;
    /**
     * Cache sync task started by startCacheSync; clearPendingCacheSyncTask resets it.
     */
    BackgroundTask pendingCacheSyncTask;

    /**
     * When true, the next refreshList starts track 0 if the player is idle, then resets it to
     * false.
     */
    boolean needsRefresh;

    /**
     * Text for the five sections of the track info dialog; onPrepareDialog hides each section
     * whose text is null or empty, and all five survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running track info fetch, kept so it can be cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; while it is set the progress dialog stays meaningful, and
     * onCreate treats a restored non-null value as showing track info.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Compared against a stream URI by isNewTrack; volatile so a value written on another thread
     * is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private Audio136653_SetRingtoneReceiver ringtoneReceiver;

    boolean blinkVisible = false;

    /**
     * Both connections are handed to bindService in onStart and to unbindService in onStop, so the
     * same instances must be used for both calls.
     */
    private ServiceConnection playerConnection = new AudioPlayerConnection(this);
    private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);
    ProgressTicker progressTicker = new ProgressTicker(new TickerListener(
            this));
    Runnable seekBarUpdater = new SeekBarUpdater(this);

    /**
     * Bridge to TimeFormatter for helper classes; refreshSeekBar calls TimeFormatter directly.
     */
    static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Builds the share text for one item, wrapped in R.string.listening_to. Example: title "T",
     * artist "A", empty album, year "Y" gives "T (A, Y)". A named track also gets " " plus its
     * URI. An empty title uses the URI alone, and a null item or empty title and URI give "".
     */
    private String buildNowPlayingText(AudioItem item) {

        String msg = "", text;

        if (item != null) {
            text = item.getTitle();

            if (text != null && text.length() > 0) {
                msg = text;
                String arg1, arg2, arg3;

                arg1 = item.getArtist();
                arg2 = item.getAlbum();
                arg3 = item.getYear();

                // The three flags decide which parts go inside the parentheses, and a comma is put
                // only between parts that are present; for example, no artist, album "B" and year
                // "Y" give "T (B, Y)".
                boolean displayArg1 = (arg1 != null && arg1.length() > 0), displayArg2 = (arg2 != null && arg2
                        .length() > 0), displayArg3 = (arg3 != null && arg3
                        .length() > 0);

                if (displayArg1 || displayArg2 || displayArg3) {
                    msg += " (";

                    if (displayArg1) {
                        msg += arg1;

                        if (displayArg2) {
                            msg += ", " + arg2;
                        }
                        if (displayArg3) {
                            msg += ", " + arg3;
                        }
                    } else if (displayArg2) {
                        msg += arg2;

                        if (displayArg3) {
                            msg += ", " + arg3;
                        }
                    } else if (displayArg3) {
                        msg += arg3;
                    }

                    msg += ")";
                }

                // append the URI for named tracks
                if (item.showsUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }

                    msg += item.getUri();
                }
            } else {
                // Untitled items fall back to the URI as the whole message, and no artist, album
                // or year is added.
                text = item.getUri();

                if (text != null && text.length() > 0) {
                    msg = item.getUri();
                } else {
                    msg = "";
                }
            }
        } else {
            msg = "";
        }

        // An empty message stays empty so callers can substitute their own fallback text.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    /**
     * Checks run in order (external storage mounted, playlist present, valid index, not a live
     * stream, ringtone only on a phone) and the first failure shows a long toast. When all pass,
     * the item, playlist folder and ringtone type go to SetRingtoneService, and its outcome comes
     * back as a RINGTONE_SET or ERROR broadcast to ringtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            // ringtoneTypeLabel throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, so only those three may be passed in.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.getType().isLiveStream()) {

                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra("com.SolsaZa.HatemEraqi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.SolsaZa.HatemEraqi.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }

    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the largest age in
     * milliseconds that a saved copy may have; onCreate passes 0 while track info is showing and
     * 86,400,000 (24 * 60 * 60 * 1000, one day) otherwise.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.action.LOAD", null, this,
                Audio136653_PlaylistManager.class);

        intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the new playlist into the existing
     * one, then restores the scroll position written by savePlaybackState. Cache sync starts at
     * the end even when listView is null, because startCacheSync checks its own preconditions.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio136653));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);

                // listIndex is the first visible row and listTop its pixel offset, so a row
                // scrolled 30 px above the top is restored as setSelectionFromTop(index, -30).
                getListView().setSelectionFromTop(index, top);
            }

            if (needsRefresh && playlist != null && audioService != null) {
                // needsRefresh starts the first track only when the player is stopped, or paused
                // on a different playlist, so a paused track of this same playlist is not
                // restarted.
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playing)) {

                    // start the first track
                    playTrackAt(0);
                }

                needsRefresh = false;
            }
        }
        startCacheSync();
    }

    /**
     * Starts the cache sync pass once the screen has both its playlist and its cache service.
     */
    void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            // Stored in both fields: onStop cancels backgroundTask, while pendingCacheSyncTask is
            // cleared separately through clearPendingCacheSyncTask.
            pendingCacheSyncTask = backgroundTask = new BackgroundTask(this);
            backgroundTask.execute();
        }
    }

    /**
     * Static bridges like this one let helper classes in the package reach private members of the
     * activity.
     */
    static void showList(Audio136653 audio, ListView listView) {
        audio.refreshList(listView);
    }

    /**
     * Fills the track info fields for a stream; the title gains the current song after a blank
     * line. For example, title "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
     * The stats text has five lines: online or offline status (online when getStatus is non-zero),
     * current and unique listeners, peak, maximum and bitrate.
     */
    static void applyStreamInfo(Audio136653 audio, AudioItem item, StreamInfo info) {
        // Reference comparison, so only the shared StreamInfo.empty() instance is treated as
        // having no stats.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            audio.trackInfoShoutcast = new StringBuilder()
                    .append(info.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
                            : audio.getString(R.string.metadata_status_offline)).append(separator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                            info.getCurrentListeners(), info.getUniqueListeners())).append(separator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                            info.getPeakListeners())).append(separator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                            info.getMaxListeners())).append(separator)
                    .append(audio.getString(R.string.metadata_bitrate,
                            info.getBitrate())).toString();
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        // Streams carry no artist, album or year here, so these are blanked and the dialog hides
        // those sections; the description always comes from the item.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
    }

    private final static String PLAYLIST_FILENAME = "Audio136653_playlist.json";

    /**
     * Clears the pending task and item first so a cancel or save arriving later does not treat the
     * fetch as still running, then posts the display to the handler.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info) {
        // task is no longer pending
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // show track info
        if (handler != null) {
            handler.post(new TrackInfoPoster(this, item, info));
        }
    }

    private void updateShuffleIcon(PlaylistMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the list's playlist, shuffling it when SHUFFLE, and then to the
     * service's playlist. The mode is stored under "PLAYLIST_MODE", which getPlaylistMode reads
     * back, so the icon, menu check and later toggles agree.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService
                .getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                // When the service playlist already has the same order as the list's freshly
                // shuffled playlist it is left alone; otherwise it gets its own shuffle.
                if (!(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
                    // full copy, shuffle it
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode or getRepeatMode called right
                // afterwards already sees the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon and stores it under
     * "REPEAT_MODE" for getRepeatMode; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * Exactly one of Play and Pause is visible. The buttons are looked up lazily because they live
     * in the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // a little extra checking to ensure stopped state shows Play button
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is present, the URI is non-empty and a file exists at the
     * path the cache service maps that URI to.
     */
    static boolean isCached(Audio136653 audio, String uri) {
        return audio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(audio.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * False for null and for the URI stored in lastBadHtml; onPrepareDialog uses it to choose
     * between fetching stream stats and showing empty info at once.
     */
    private boolean isNewTrack(String text) {
        return (text != null && !text.equals(lastBadHtml));
    }

    /**
     * Sets the current index, takes the item from the list adapter (so the adapter must already be
     * set, as refreshList does), then hands the playlist to the service with autoplay off and
     * sends a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final AudioItem item = (AudioItem) getListAdapter().getItem(index);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();

                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                intent.putExtra("com.SolsaZa.HatemEraqi.extra.TRACK_INDEX", index);

                startService(intent);

                // reset the end time display
                trackTitleView = null;

                // Binds with the same play intent if the service is not bound yet; when bound, the
                // seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshSeekBar();
                }
            }
        }
    }

    static void postTrackInfo(Audio136653 audio, AudioItem item, StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Makes a newly delivered playlist the service's playlist while keeping the track the service
     * is on. If the service's playlist differs from the list's current one and is also not the
     * same playlist as the new one, it returns early and the service keeps its own playlist. When
     * the service has no playlist, the new one is installed directly.
     */
    static void syncServicePlaylist(Audio136653 audio, Playlist playlist) {
        if (audio.audioService != null && playlist != null) {
            Playlist existing = audio.audioService.getPlaylist();

            if (existing != null) {
                Playlist.beginComparison();

                if (!existing.isIdentical(audio.playlist)) {
                    // the service playlist has to match the new playlist
                    if (!existing.isSamePlaylist(playlist)) {
                        return;
                    }

                    // find matching item index
                    int currentIndex = existing.getCurrentIndex();

                    // The old current index is trusted only if it still points to the item the
                    // service is playing; otherwise the item is looked up in the new playlist,
                    // then by URI. For example, if one track was inserted before the playing track
                    // at 4, indexOf finds it at 5.
                    if (currentIndex == -1 || !AudioItem.isSame(
                            existing.getItem(currentIndex),
                            audio.audioService.getCurrentItem())) {
                        final AudioItem currentItem = audio.audioService
                                .getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                // can we get by URI?
                                currentIndex = playlist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A lookup that fails leaves -1, which isValidIndex rejects, so the new
                    // playlist keeps its own current index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // copy current player state
                playlist.setPlayerState(audio.audioService.getState());
            }

            audio.audioService.setPlaylist(playlist);
            audio.audioService.refreshPlaylist();
        }
    }

    static void showPlayingState(Audio136653 audio, boolean playing) {
        audio.updatePlayPauseButtons(playing);
    }

    /**
     * Null or empty text is ignored; the toast is created once with empty text and reused.
     */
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
     * Label for a RingtoneManager type, used inside the "unable to set" messages.
     */
    private String ringtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Lazy lookup, so it may run before or after the controls are inflated.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Assignment bridges return the assigned value, here always 0.
     */
    static int resetTrackInfoScroll(Audio136653 audio) {
        return audio.trackInfoScrollY = 0;
    }

    final void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    static AudioItem clearGettingTrackInfo(Audio136653 audio) {
        return audio.gettingTrackInfoItem = null;
    }

    /**
     * Builds an empty playlist with the fixed id, the current modes and this class as owner, and
     * hands it to the manager through a static setter, since the intent carries only resource ids
     * and flags. The manager fills it from the track arrays, saves it, and reports through the
     * playlist broadcasts while the refresh spinner shows.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio136653_PlaylistManager.class);

        final Playlist newPlaylist = new PlaylistBuilder(this)
                .setId("Audio136653/playlist_597816_605300_136653")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName()).build();

        if (newPlaylist != null) {
            Audio136653_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio136653_track_files);
            intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio136653_track_titles);
            intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio136653_track_descriptions);
            intent.putExtra(
                    "com.SolsaZa.HatemEraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio136653_track_types);
            intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
            intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            startService(intent);

            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();

            // rebuild the list to reflect whatever we have now
            refreshList(getListView());
        }
    }

    /**
     * Also stores the text in statusText so it survives recreation.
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

    static TrackInfoTask clearTrackInfoTask(Audio136653 audio) {
        return audio.trackInfoTask = null;
    }

    /**
     * Reads the mode name stored under "REPEAT_MODE", defaulting to OFF. valueOf never returns
     * null, so the playlist, service and OFF fallbacks apply only when preferences are
     * unavailable.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());

            // Enum.valueOf throws IllegalArgumentException for a name that is not a RepeatMode
            // constant.
            mode = RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name());

            mode = PlaylistMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes the first visible row and the top offset of the first child (0 when the list has no
     * children), plus the player state and current track when a playlist exists. refreshList reads
     * listIndex and listTop back.
     */
    private void savePlaybackState() {
        final int index = getListView().getFirstVisiblePosition();
        final View list = getListView().getChildAt(0);

        final int top = list == null ? 0 : list.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState()
                            .name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist as the
     * list's; transport buttons, the seek bar and prev/next routing depend on it.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Bridge for helpers to start the ticker's blinking.
     */
    static void startProgressTicker(Audio136653 audio) {
        if (audio.progressTicker != null) {
            audio.progressTicker.startBlinking();
        }
    }

    /**
     * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The text comes from the service's now-playing text (skipped when it equals the "no track"
     * string) plus the URI for items that show it; when the service is not started, it comes from
     * the playlist's current item. When both give nothing, the activity title is shared instead.
     */
    private Intent createShareIntent() {
        String msg = "";

        if (audioService != null && audioService.isStarted()) {
            String text = audioService.getNowPlayingText();

            if (text != null && text.length() > 0
                    && !text.equals(getString(R.string.no_track))) {
                msg = getString(R.string.listening_to, text);
            }

            AudioItem item = audioService.getCurrentItem();

            // append the URI for named tracks
            if (item != null && item.showsUri()) {
                if (msg.length() > 0) {
                    msg += " ";
                }

                msg += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();

            msg = buildNowPlayingText(item);
        }

        if (msg.length() == 0) {
            msg = getString(R.string.listening_to,
                    ActivityHelper.getTitle(this, themeStyle));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);

        return intent;
    }

    /**
     * When the menu item does not exist yet, the request is remembered in progressWhenReady and
     * applied in onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Puts the bar at 0 and the time at "0:00", looking the bar up first if it has been cleared.
     */
    static void resetSeekBar(Audio136653 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }

        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }

        audio.setCurrentTime("0:00");
    }

    /**
     * Also drops any remembered request, so a later menu creation does not bring the spinner back.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressWhenReady = false;
    }

    /**
     * The bar is enabled only while the service plays this playlist. Its maximum is the track
     * duration, and a position or duration of -1 shows "0:00".
     */
    final void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isStarted()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    pos = audioService.getDuration();

                    if (pos != -1) {
                        setTotalTime(TimeFormatter.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The updater is scheduled once, one second ahead, and only while the
                        // service is playing.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh because the bar is looked up again
                // each time.
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent, since the
     * intent carries only the file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.action.SAVE", null, this,
                Audio136653_PlaylistManager.class);

        intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // set current playlist copy to save
        Audio136653_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Ends blinking and makes sure the time is left visible rather than caught in a hidden phase;
     * nothing happens before the time view exists.
     */
    static void stopProgressTicker(Audio136653 audio) {
        if (audio.progressTicker != null && audio.currentTimeView != null) {
            audio.progressTicker.stopBlinking();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs both indicators with the stored modes.
     */
    static void refreshModeIcons(Audio136653 audio) {
        audio.updateShuffleIcon(audio.getPlaylistMode());
        audio.updateRepeatIcon(audio.getRepeatMode());
    }

    static void playFirstTrack(Audio136653 audio) {
        audio.playTrackAt(0);
    }

    static boolean clearNeedsRefresh(Audio136653 audio) {
        return audio.needsRefresh = false;
    }

    static BackgroundTask clearPendingCacheSyncTask(Audio136653 audio) {
        return audio.pendingCacheSyncTask = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // LifecycleHelper runs before super, while the activity is still in front.
        LifecycleHelper.onActivityBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play and pause go to the service as intents; prev and next go to the service only when it
     * plays this playlist, otherwise they move this playlist's position and redraw the list so the
     * marked row follows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent so the index in
                    // TRACK_INDEX (0 without a playlist) refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra(
                            "com.SolsaZa.HatemEraqi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.SolsaZa.HatemEraqi.extra.PLAYER_TYPE",
                            0);

                    startService(intent);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());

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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());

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
                final PlaylistMode mode = getPlaylistMode();

                // The shuffle box toggles between the two playlist modes, each with its own toast.
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat_box) {
                final RepeatMode mode = getRepeatMode();

                // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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

    /**
     * The menu item id carries the list position and the group id picks the action; baseIndex
     * turns the position back into a playlist index. Any listed group returns true even when its
     * feature flag blocks it, and unlisted groups, or an id of -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        final int listIndex = item.getItemId();

        if (listIndex != -1) {
            int index = listIndex + baseIndex;

            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }

                    break;

                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    break;

                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }

                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem sel = playlist.getItem(index);

                            if (sel != null) {
                                String msg = buildNowPlayingText(sel);

                                // Falls back to the activity title when the item yields no text.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            ActivityHelper.getTitle(this,
                                                    themeStyle));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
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

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem sel = playlist
                                .getItem(index);

                        if (sel != null) {
                            sel.getType().isLiveStream();

                            // show progress in a cancelable dialog
                            gettingTrackInfoItem = sel;
                            // onPrepareDialog for dialog 3 reads gettingTrackInfoItem to start the
                            // fetch, so it has to be set before showDialog.
                            showDialog(3);
                        }
                    }

                    break;

                case 11:
                    // play (download and play)
                    if (playlist != null) {
                        AudioItem sel = playlist.getItem(index);

                        // Only cacheable items that are not live streams are downloaded. The
                        // direct call and the intent fallback carry the same autoplay choice, true
                        // here and false for group 12.
                        if ((sel != null) && (sel.isCacheable())
                                && (!sel.getType().isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(sel.getUri(),
                                        false, true);
                            } else {
                                // send them the hard way
                                Intent intent = new Intent(
                                        "com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI",
                                        sel.getUri());
                                intent.putExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY",
                                        true);

                                startService(intent);
                            }
                        }
                    }

                    break;

                case 12:
                    // download
                    if (playlist != null) {
                        AudioItem sel = playlist.getItem(index);

                        if ((sel != null) && (sel.isCacheable())
                                && (!sel.getType().isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(sel.getUri(),
                                        false, false);
                            } else {
                                // send them the hard way
                                Intent intent = new Intent(
                                        "com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI",
                                        sel.getUri());
                                intent.putExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                        }
                    }

                    break;

                case 13:
                    // cancel
                    if (playlist != null && audioCacheService != null) {
                        AudioItem sel = playlist
                                .getItem(index);

                        if (sel != null) {
                            audioCacheService.cancelDownload(sel.getUri());
                        }
                    }

                    break;

                case 14:
                    // play
                    playTrackAt(index);

                    break;

                case 15:
                    // start
                    playTrackAt(index);
                    break;

                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row that is the current track of the
                        // playlist the service is playing; other rows are ignored.
                        boolean playing = playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (playing) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (playing) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                case 18:
                    // reset: stop and go to beginning
                    if (audioService != null && playlist != null) {
                        // Reset seeks the player to 0 when the row is playing, and either way sets
                        // the cache's saved position for that track to 0. The list is redrawn only
                        // if something changed.
                        boolean changedPosition = false;
                        boolean playing = playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (playing) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getTrack(index), 0);
                            }

                            changedPosition = true;
                        } else if (audioCacheService != null) {
                            // not the currently playing item, just set
                            // save-state position to zero
                            audioCacheService.setProgress(
                                    playlist.getTrack(index), 0);
                            changedPosition = true;
                        }

                        if (changedPosition) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    // delete
                    if (playlist != null) {
                        AudioItem sel = playlist.getItem(index);

                        if (sel != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(sel.getUri());
                            } else {
                                // send them the hard way
                                Intent intent = new Intent(
                                        "com.SolsaZa.HatemEraqi.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI",
                                        sel.getUri());

                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires the buttons, themes the action bar, and restores track info and
     * menu state from a saved bundle. The playlist is then built directly, loaded through the
     * manager, or left to arrive by broadcast when a load or expand is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controls.setInflatedId(-1);

            View inflatedControls = controls.inflate();

            if (inflatedControls == null) {
                controls.setVisibility(View.GONE);
            } else {
                final TextView text = (TextView) inflatedControls
                        .findViewById(R.id.track_title);

                if (text != null) {
                    try {
                        // If ColorParser rejects the color, the title keeps its layout color.
                        text.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // ignore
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        if (themeStyle == -1) {
            themeStyle = ActivityHelper.getThemeIndex(this);
        }

        final ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            ActivityHelper.setupActionBar(actionbar, false,
                    themeHelper.getTheme(this, "classic"));
            ActivityHelper.applyTheme(this, actionbar, themeStyle);
        }

        final ListView listView = getListView();

        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader
                    .setImage(backgroundImage,
                            getResources(),
                            R.drawable.audio136653_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB color: alpha 0x7f (about half opacity) over dark gray, dimming the background
            // image.
            frostingView.setBackgroundColor(0x7f333333);
        }

        boolean showTrackInfo;

        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // if we're getting track info here, we are always showing it
            showTrackInfo = gettingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        needsRefresh = false;

        // When the manager is idle, an expandable playlist is loaded in the background and a plain
        // one is built at once from the resource arrays and shown. When it is busy, for example
        // after a rotation during a load, the playlist arrives through the playlist broadcast
        // instead.
        if (!Audio136653_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio136653_track_types,
                    R.array.Audio136653_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // load playlist in the background
                long maxAge = (showingTrackInfo || showTrackInfo) ? 0
                        : 24 * 60 * 60 * 1000;

                startPlaylistLoad(maxAge);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setId("Audio136653/playlist_597816_605300_136653")
                        .setTracks(this,
                                R.array.Audio136653_track_files,
                                R.array.Audio136653_track_titles, R.array.Audio136653_track_descriptions,
                                R.array.Audio136653_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();

                refreshList(listView);

            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio136653_track_types,
                        R.array.Audio136653_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio136653_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LifecycleHelper.onActivityCreate(this,
                (LinearLayout) findViewById(R.id.contentLayout));

        // track app
        ActivityTracker.track(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Item ids are list positions, not playlist indices; onContextItemSelected adds baseIndex
     * back. Ringtone is offered only on phones, and the cache entries are added even when the item
     * is null.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo contextMenu = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The cast assumes the menu was opened from the list, the only view registered for a
        // context menu.
        final int index = contextMenu.position + baseIndex;

        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem sel = playlist.getItem(index);

            if (sel != null) {
                menu.setHeaderTitle(sel.getTitle());

                // track info
                menu.add(6, contextMenu.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, contextMenu.position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, contextMenu.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, contextMenu.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, contextMenu.position, 0,
                        R.string.audio_context_menu_share);
            }
            ActivityHelper.addCacheEntries(this, menu, sel, contextMenu.position);
        }
    }

    /**
     * Ids used: 0 about, 2 track info, 3 fetch progress. Managed dialogs are created once and
     * prepared again before each display, so content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // track info dialog

                // inflate the view without a parent view
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(
                        trackInfoView);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogOkListener(this));
                builder.setOnCancelListener(new TrackInfoCancelListener(this));
                dialog = builder.create();
                break;

            case 0:
                dialog = AboutDialogHelper.createAboutDialog(this);
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new InfoProgressCancelListener(
                        this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share provider gets its intent when the menu is built, so the shared text reflects the
     * state at that moment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) item
                        .getActionProvider();

                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");

                    Intent intent = createShareIntent();

                    shareProvider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when the playlist can be expanded, and a progress request
        // made before the menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            // no need to refresh, so remove the action
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any track info fetch and releases the background image drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onActivityDestroy(this);

        super.onDestroy();

        // in case onStop() doesn't get called
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Negative indices are ignored; super still runs.
     */
    @Override
    protected void onListItemClick(ListView parent, View v, int position, long id) {
        // position in service playlist
        int index = position + baseIndex;

        // position valid?
        if (index >= 0) {
            // select the current item
            playTrackAt(index);
        }

        super.onListItemClick(parent, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;

        // Stop goes to the service as an intent, like the stop button.
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }

            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            savePlaybackState();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.share) {
            final Intent intent = createShareIntent();

            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle entries leave handled false, so the item is still offered to
            // ActivityHelper and then to super.
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat entries apply only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            boolean showMessage = true;

            if (showMessage) {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }

            handled = true;
        }

        if (!handled) {
            handled = ActivityHelper.handleOptionsItem(this, item);

            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // The scroll position and player state are written on every pause, so the next refreshList
        // can restore them.
        LifecycleHelper.onActivityPause(this);
        super.onPause();

        savePlaybackState();

        // Reset here; onRetainNonConfigurationInstance sets it when a configuration change is
        // under way.
        retainingConfig = false;
    }

    /**
     * Dialog 2 fills each section from the track info fields, hiding heading, divider and text
     * together when the text is empty. Dialog 3 starts the fetch that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty title shows the "track has no title" text instead of a blank
                        // line.
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText
                                    .setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the
                                // description text has been laid out.
                                scrollView.post(new ScrollRestorePoster(this,
                                        scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                AudioItem item = gettingTrackInfoItem;

                if (item != null) {
                    // Live streams fetch stream stats unless their URI matches lastBadHtml, in
                    // which case empty info is shown at once. Other items read tags from a
                    // packaged asset or from the URI.
                    if (item.getType().isLiveStream()) {
                        if (isNewTrack(item.getUri())) {
                            // get info now
                            gettingTrackInfoItem = item;

                            final StreamStatsCallback callback = new StreamStatsCallback(
                                    this, item);
                            final StreamMetadataTask streamTask = new StreamMetadataTask(
                                    callback);

                            // capture task so it can be canceled if desired
                            trackInfoTask = streamTask;
                            streamTask.execute(item.getUri());
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // get info now
                        gettingTrackInfoItem = item;

                        final TrackInfoLoader loaderCallback = new TrackInfoLoader(
                                this, item);

                        if (item.isAsset()) {
                            MetadataLoadTask metadataTask = new MetadataLoadTask(
                                    loaderCallback);

                            // capture task so it can be canceled if desired
                            trackInfoTask = metadataTask;

                            try {
                                String assetPath = item.getUri();
                                // An asset path is prefixed with the playlist folder when there is
                                // one; for example folder "audio" and URI "a.mp3" open
                                // "audio/a.mp3".
                                String folder = playlist != null ? playlist.getFolder() : null;

                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                // openFd runs here on the calling thread, so a missing asset fails
                                // before the task starts and lands in the catch below.
                                metadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // could not access file
                                e.printStackTrace();

                                // nothing left pending
                                trackInfoTask = null;
                                // Clearing both fields keeps the activity from treating the failed
                                // fetch as still running.
                                gettingTrackInfoItem = null;

                                // post error message
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorPoster(this,
                                            item));
                                }
                            }
                        } else {
                            // start task to retrieve track info
                            FileMetadataTask fileTask = new FileMetadataTask(
                                    loaderCallback);

                            // capture task so it can be canceled if desired
                            trackInfoTask = fileTask;

                            fileTask.execute(item.getUri());
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so an error is posted instead.
                    if (handler != null) {
                        handler.post(new NoItemPoster(this));
                    }
                }

                break;
        }
    }

    /**
     * Check marks are set each time the menu opens, from the stored modes, so they agree with the
     * indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem modeItem = menu
                .findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            final SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                final MenuItem sel = subMenu
                        .findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                if (sel != null) {
                    sel.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu
                .findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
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

                final MenuItem sel = subMenu.findItem(id);

                if (sel != null) {
                    sel.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded: an expanded one is expanded again, a saved one
        // is reloaded.
        if (playlistExpandable) {
            LifecycleHelper.onActivityRestart();

            PlaylistStatus status = Audio136653_PlaylistManager
                    .readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load again, but use cached version if less than a day old
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept until onResume, when the list view exists to receive it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onActivityResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // onPause clears this flag again.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate and onRestoreInstanceState. The track info scroll
     * offset is taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once, registers the four receivers (each only if not already
     * registered), then refreshes the seek bar for whatever the service is doing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onActivityStart(this);

        ActivityHelper.updateActionBar(getSupportActionBar(), themeStyle);

        playbackSource = PodcastPreferences.getPlayerType(this);

        // The player and cache services are bound together here; onStop unbinds both.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.SolsaZa.HatemEraqi.audio.action.START", null,
                    this, AudioService.class);

            // The player type extra is fixed at 0 here, as on the play button.
            intent.putExtra("com.SolsaZa.HatemEraqi.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.SolsaZa.HatemEraqi.broadcast.STATE_CHANGED");

            filter.addAction("com.SolsaZa.HatemEraqi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolsaZa.HatemEraqi.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolsaZa.HatemEraqi.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolsaZa.HatemEraqi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio136653_AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.SolsaZa.HatemEraqi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio136653_SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio136653_PlaylistManagerReceiver(this);

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolsaZa.HatemEraqi.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // This receiver gets its activity through a field instead of a constructor argument.
            cacheReceiver = new Audio136653_AudioCacheServiceReceiver();
            cacheReceiver.activity = this;
            registerReceiver(cacheReceiver, filter);
        }

        // Runs last, so the bar reflects the service's state as it stands after binding is
        // requested.
        refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and removes all four receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio136653_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel pending task
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so they are looked up again; a null trackTitleView also lets
        // the next refreshSeekBar reset the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        LifecycleHelper.onActivityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
