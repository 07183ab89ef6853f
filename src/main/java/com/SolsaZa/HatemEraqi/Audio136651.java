/*
 * Runs one audio playlist screen. It shows the tracks of a playlist that is either built directly
 * from resource arrays or loaded and expanded through a playlist manager service. Playback is
 * controlled by binding an audio service and a cache service in onStart and sending them
 * start-service intents. The playlist, the bound services, the shuffle and repeat modes in a
 * shared preference file and the list position in the activity's own preferences are shared state
 * that receivers, menus and transport buttons all update. Load, expand and save only start work,
 * and the answers arrive later through broadcast receivers registered in onStart. Track info takes
 * two dialogs: a progress dialog starts a metadata task, and its result fills fields that the
 * track info dialog then shows.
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
import android.text.format.DateUtils;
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
 * Lists the tracks of one playlist and drives the bound AudioService through start-service
 * intents. It also keeps the track info dialog, the refresh action and the list position across
 * configuration changes and restarts. The transport buttons and the shuffle and repeat boxes all
 * route through onClick.
 */
public class Audio136651 extends SherlockListActivity implements View.OnClickListener
{
  // Dialog constants
  private static final int ABOUT_DIALOG = 0;

  /**
   * Dialog ids passed to showDialog. onCreateDialog and onPrepareDialog switch on the same values.
   */
  private static final int TRACK_INFO_DIALOG = 2;

  /**
   * Shown while metadata for pendingItem is being fetched. Cancelling it goes to
   * AltTaskCancelListener.
   */
  private static final int PROGRESS_DIALOG = 3;

  // Context menu groups
  private static final int MENU_GROUP_RINGTONE = 1;

  /**
   * Group ids tell the context menu actions apart. The item id of every entry carries the raw row
   * position, so the group alone says what to do.
   */
  private static final int MENU_GROUP_NOTIFICATION = 2;

  private static final int MENU_GROUP_ALARM = 3;

  private static final int MENU_GROUP_SHARE = 4;

  private static final int MENU_GROUP_TRACK_INFO = 6;

  /**
   * These are used as group ids in the same switch as the MENU_GROUP constants, so every value
   * must differ from the others or the switch will not compile.
   */
  private static final int QUEUE_FOR_DOWNLOAD = 11;

  private static final int QUEUE_FOR_CACHE = 12;

  private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;

  private static final int MENU_ITEM_PLAY_NOW = 14;

  private static final int MENU_ITEM_PLAY = 15;

  private static final int MENU_ITEM_PAUSE = 16;

  private static final int MENU_ITEM_STOP = 17;

  private static final int MENU_ITEM_MARK_UNPLAYED = 18;

  private static final int MENU_ITEM_DELETE = 19;

  /**
   * The playlist manager loads and saves this activity's playlist under this file name.
   * loadPlaylist, savePlaylist and expandPlaylist must all pass the same name, or the saved copy
   * is not found again.
   */
  private static final String PLAYLIST_NAME = "Audio136651_playlist.json";

  /**
   * Static, so it is shared by all instances. onCreate asks it for the theme named classic when
   * setting up the action bar.
   */
  private static ThemeProvider themeHelper = new ThemeProvider();

  /**
   * Cached from onCreate. onDestroy clears both its image and its background drawable, then drops
   * the reference.
   */
  private ImageView backgroundImage;

  /**
   * Set to true in onRetainNonConfigurationInstance and reset to false in every onPause.
   */
  private boolean retainedConfig;

  /**
   * List view state read in onRestoreInstanceState and applied once in onResume. It is then
   * cleared so a later resume does not jump back to it.
   */
  private Parcelable listState;

  /**
   * Added to a list row position to get the playlist index. With an offset of 0 the two are equal.
   * Context menu items carry the raw row position as their id, so the offset is added again when
   * an item is chosen.
   */
  private int listOffset;

  /**
   * URI of a live stream whose metadata is not fetched again. isNewHtml returns false for it, and
   * the info dialog then shows empty stream info. It survives recreation under the key
   * "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * Set by startCacheSync and cancelled and cleared in onStop.
   */
  AltCacheStateSyncTask cacheSyncTask;

  /**
   * -1 means not yet resolved. onCreate asks ActivityHelper for the theme only while it is still
   * -1.
   */
  int themeIndex = -1;

  /**
   * Refreshed from PodcastPreferences at every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Looked up lazily by setCurrentTime and then kept. Unlike the title view, onStop does not clear
   * it.
   */
  TextView currentTimeView;

  /**
   * Looked up lazily by setTotalTime and then reused.
   */
  private TextView totalTimeView;

  /**
   * Looked up lazily by setTrackTitle. onStop and playTrack set it back to null, which makes
   * updateSeekBar fetch the title from the service again.
   */
  private TextView trackTitleView;

  /**
   * A Handler allows you to send and process Runnable and Message objects
   * associated with a thread's MessageQueue. Each Handler instance is
   * associated with a single thread and that thread's message queue. When you
   * create a new Handler, it is bound to the thread / message queue of the
   * thread that is creating it -- from that point on, it will deliver messages
   * and runnables to that message queue and execute them as they come out of
   * the message queue.
   * 
   * There are two main uses for a Handler: (1) to schedule messages and
   * runnables to be executed as some point in the future; and (2) to enqueue an
   * action to be performed on a different thread than your own.
   */
  final private Handler handler = new Handler();

  /**
   * Inflated once by onCreateDialog for TRACK_INFO_DIALOG. It stays null until that dialog has
   * been created, which is why onPrepareDialog and onSaveInstanceState check it.
   */
  private View trackInfoView;

  /**
   * The trackInfo strings hold what the track info dialog shows. All of them are saved and
   * restored with the instance state, so the dialog can be refilled after recreation.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  /**
   * The multi-line stream status built by setStreamTrackInfo. An empty value hides the stream
   * section of the dialog.
   */
  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Scroll offset of the track info description. It is saved only while the dialog is showing and
   * reapplied after the description text is set.
   */
  int trackInfoScrollY;

  /**
   * Like the other receivers, this one is created and registered in onStart and unregistered and
   * set to null in onStop.
   */
  private Audio136651_AudioServiceReceiver audioReceiver;

  private Audio136651_SetRingtoneReceiver ringtoneReceiver;

  /**
   * Created by the first showToast call and reused after that.
   */
  private Toast toast = null;

  /**
   * Null until onCreate builds it or the playlist manager delivers it, so most methods check it
   * before use.
   */
  Playlist playlist;

  /**
   * When true, the next updateList call with a bound service and a playlist may start track 0, and
   * then clears the flag. onCreate always resets it to false.
   */
  boolean needsRefresh;
  boolean needsRebind;
  boolean blinkVisible;

  /**
   * Whether the options menu keeps its refresh item. It is true only for an expandable playlist.
   */
  private boolean needRefreshAction;

  /**
   * Set by onCreateOptionsMenu when the refresh action is kept, and null otherwise.
   * showRefreshProgress and hideRefreshProgress swap its action view.
   */
  private MenuItem refreshMenuItem;

  /**
   * When false, onCreateOptionsMenu removes the share item from the menu.
   */
  private boolean shareActionEnabled = true;

  /**
   * Item whose details the progress dialog is fetching. Non-null means a fetch is pending. It is
   * saved in the instance state so onCreate can tell that a fetch was interrupted.
   */
  AudioItem pendingItem;

  /**
   * The running metadata task. onDestroy cancels it, and postTrackInfo or a failed asset open set
   * it back to null.
   */
  TrackInfoTask infoTask;

  // Boolean to track whether the dialog is showing
  boolean showingTrackInfo;

  /**
   * The last title passed to setTrackTitle, kept so it can be saved in the instance state and
   * shown again on recreation.
   */
  String statusText;

  /**
   * Play and pause are looked up once and cached. updatePlayPauseButtons keeps exactly one of them
   * visible.
   */
  private ImageButton playButton;

  private ImageButton pauseButton;

  // The audio cache service
  AudioCacheService audioCacheService;

  /**
   * Worked out in onCreate from the track type and file arrays and saved across recreation. It
   * decides whether the playlist goes through the manager, whether onStop saves it and whether
   * onRestart reloads it.
   */
  private boolean playlistExpandable;

  // Members for controlling service
  boolean serviceBound = false;

  /**
   * True from bindService until onStop. It keeps onStart from binding a second time before the
   * connection has arrived.
   */
  private boolean bindPending = false;

  /**
   * Cleared in onDestroy. Nearly every use checks it for null first.
   */
  AudioService audioService;

  /**
   * Set when refresh progress is requested before the refresh menu item exists.
   * onCreateOptionsMenu starts the progress once it finds the item, and the flag is saved across
   * recreation.
   */
  private boolean refreshInProgress;

  // Listener object for the PlaylistManagerService
  private Audio136651_PlaylistManagerReceiver playlistReceiver;

  /**
   * Unlike the other receivers, this one gets the activity through a field assigned after
   * construction.
   */
  private Audio136651_AudioCacheServiceReceiver cacheReceiver;
 
  /**
   * Started while the player is paused. It is stopped, with the current time view made visible
   * again, when the player prepares, plays or stops.
   */
  ProgressTicker indicatorTimer = new ProgressTicker(new AltViewBlinkRunnable(this));

  /**
   * Looked up again on every updateSeekBar call and set to null in onStop.
   */
  SeekBar seekBar;

  /**
   * Posted one second after updateSeekBar, and only while the service is playing.
   */
  Runnable progressRunnable = new AltProgressUpdateRunnable(this);

  /**
   * These flags gate the context menu entries. onContextItemSelected checks them again before
   * acting.
   */
  private boolean ringtoneMenuEnabled = true;

  private boolean notificationMenuEnabled = true;

  private boolean alarmMenuEnabled = true;

  private boolean shareMenuEnabled = true;

  /**
   * -1 until onCreate reads the rotation of the default display.
   */
  private int displayRotationValue = -1;
  
  /**
   * Both connection objects go to bindService in onStart and to unbindService in onStop. Android
   * needs the same object for both calls, so these fields must not be replaced while bound.
   */
  private ServiceConnection audioConnection = new AltAudioServiceConnection(this);

  private ServiceConnection cacheConnection = new AltCacheServiceConnection(this);

  /**
   * Builds the share text for one item, formatted through R.string.listening_to. A titled
   * item reads "Title (Artist, Album, Year)", skipping missing parts. For example, title "Song",
   * no artist, album "Live" and year "1999" give "Song (Live, 1999)". If the item shows its URI,
   * the URI follows after a space. Without a title the URI alone is used. A null item, or one
   * with neither title nor URI, gives "" unformatted.
   */
  private String buildTitle(AudioItem item)
  {
    String title = "";
    if (item != null)
    {
      title = item.getTitle();

      if (title != null && title.length() > 0)
      {
        String artist = item.getArtist();
        String album = item.getAlbum();
        String year = item.getYear();
        
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);

        // The parenthesised part is added only when at least one of artist, album or year is
        // present. A bare title therefore stays as it is, for example "Song" with nothing else
        // gives "Song".
        if (haveArtist || haveAlbum || haveYear)
        {
          title = title + " (";

          if (haveArtist)
          {
            title = title + artist;
            if (haveAlbum)
            {
              title = title + ", " + album;
            }
            if (haveYear)
            {
              title = title + ", " + year;
            }
          }
          else if (haveAlbum)
          {
            title = title + album;
            if (haveYear)
            {
              title = title + ", " + year;
            }
          }
          else if (haveYear)
          {
            title = title + year;
          }

          title = title + ")";
        }

        // This is reached only for a titled item. An untitled item uses its URI alone, whether or
        // not it shows its URI.
        if (item.showsUri())
        {
          if (title.length() > 0)
          {
            title = title + " ";
          }

          title = title + item.getUri();
        }
      }
      else
      {
        title = item.getUri();
        if (title == null || title.length() <= 0)
        {
          title = "";
        }
        else
        {
          title = item.getUri();
        }
      }
    }

    // An empty result is returned without formatting, so callers can test for length 0 and choose
    // their own fallback, as the share menu does.
    return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }

  /**
   * Helper method to set the selected file as an Android ringtone
   * 
   * @param position
   *          of selected item in list
   * @param ringtoneType
   *          which sound to set (ringtone, notification...)
   */
  private void setRingtone(int position, int ringtoneType)
  {
    // Each refusal shows a long toast. Only the last branch starts SetRingtoneService, and its
    // outcome comes back as a RINGTONE_SET or ERROR broadcast. A live stream is always refused. A
    // plain ringtone, but not a notification or alarm sound, is also refused when isPhoneDevice is
    // false.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        // An invalid index leaves item null, which leads to the could-not-get-item toast below.
        if (playlist.isValidIndex(position))
        {
          item = playlist.getItem(position);
        }
        if (item != null)
        {
          if (item.getType().isLiveStream())
          {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
          }
          else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.SolsaZa.HatemEraqi.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.SolsaZa.HatemEraqi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      // getTypeName throws for any type other than the three RingtoneManager ones. The only
      // callers, in onContextItemSelected, pass exactly those.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
   * through. onCreate passes 0 when track info must be restored and one day otherwise. The answer
   * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
   * PLAYLIST_NOT_LOADED triggers an expansion.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    // The intent names the manager class explicitly, so the LOAD action string alone selects the
    // operation, and no other receiver can handle it.
    Intent intent = new Intent("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.action.LOAD", null, this,
            Audio136651_PlaylistManager.class);
    intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
    intent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps the playlist into it. It then
   * restores the scroll position that saveListPosition stored, defaulting to row 0 at offset 0.
   * When needsRefresh is set, it starts track 0 if the service is idle, or if the service is
   * active on a different playlist.
   */
  void updateList(ListView listView)
  {
    if (listView != null)
    {
      // The first call creates the adapter. Later calls keep the same adapter and only swap in the
      // playlist, which matters because playTrack reads items through getListAdapter.
      if (getListAdapter() == null)
      {
          PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio136650);
          setListAdapter(adapter);
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }

      // getPreferences is private to this activity, and saveListPosition writes the same two keys.
      SharedPreferences playerPrefs = getPreferences(MODE_PRIVATE);
      if (playerPrefs != null)
      {
        int index = playerPrefs.getInt("listIndex", 0);
        int top = playerPrefs.getInt("listTop", 0);
        // Applied on every call, so a load or expansion brings the user back to the position that
        // saveListPosition stored in onPause or before a refresh.
        getListView().setSelectionFromTop(index, top);
      }

      if (needsRefresh && playlist != null && audioService != null)
      {
        boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

        // Worked cases: a stopped service starts track 0, a service paused on some other playlist
        // starts track 0, a service paused on this playlist stays paused, and a playing service is
        // never interrupted.
        if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
        {
          playTrack(0);
        }

        // Cleared whether or not playback was started, so a later list update never restarts track
        // 0.
        needsRefresh = false;
      }
    }
    // This runs even when listView is null, because the cache sync needs only the playlist and the
    // cache service.
    startCacheSync();
  }

  /**
   * Starts the cache sync pass once the screen has both its playlist and its cache service.
   */
  void startCacheSync()
  {
    if (playlist != null && audioCacheService != null)
    {
      // A new task object is made for each pass. Its owner is assigned before execute, since the
      // task is created without arguments.
      cacheSyncTask = new AltCacheStateSyncTask();
      cacheSyncTask.owner = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Fills the track info fields for a live stream. With stream info, the title gains the current
   * song after a blank line. The stream block lists status, current and unique listeners, peak,
   * maximum and bitrate, one per line. Artist, album and year are always emptied so the dialog
   * hides those sections.
   */
  void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo)
  {
    // The comparison with StreamInfo.empty() is by reference, not by content.
    if (streamInfo != null && streamInfo != StreamInfo.empty())
    {
      // The platform line separator joins the lines. For example, item title "Radio" with song
      // "Tune" gives "Radio", a blank line, then "Tune".
      String separator = System.getProperty("line.separator");
      if (streamInfo.getSongTitle().length() > 0)
      {
        trackInfoTitle = item.getTitle() + separator + separator + streamInfo.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.getTitle();
      }

      // A status of 0 reads as offline, and any other value reads as online.
      trackInfoShoutcast = new StringBuilder()
              .append(streamInfo.getStatus() != 0 ? getString(R.string.metadata_status_online)
                      : getString(R.string.metadata_status_offline)).append(separator)
              .append(getString(R.string.metadata_current_listeners,
                      streamInfo.getCurrentListeners(),
                      streamInfo.getUniqueListeners())).append(separator)
              .append(getString(R.string.metadata_peak_listeners,
                      streamInfo.getPeakListeners())).append(separator)
              .append(getString(R.string.metadata_max_listeners,
                      streamInfo.getMaxListeners())).append(separator)
              .append(getString(R.string.metadata_bitrate,
                      streamInfo.getBitrate())).toString();
    }
    else
    {
      trackInfoTitle = item.getTitle();
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // Unlike artist, album and year, the description is kept, so a stream's own description still
    // shows in the dialog.
    trackInfoDescription = item.getDescription();
  }

  /**
   * Clears the pending fetch before posting the update. After this, onSaveInstanceState no longer
   * records the item, and onCreate will not restart the fetch.
   */
  void postTrackInfo(AudioItem item, StreamInfo streamInfo)
  {
    // Job's all done
    infoTask = null;
    pendingItem = null;

    if (handler != null)
    {
      // The runnable goes through the handler created on the thread that built this activity, so
      // callers on a worker thread can call this method and the update still runs on that thread.
      handler.post(new AltStreamTrackInfoRunnable(this, item, streamInfo));
    }
  }

  /**
   * Any mode other than SHUFFLE shows the "off" icon.
   */
  void updateShuffleIndicator(PlaylistMode mode)
  {
    // Does nothing when the layout has no shuffle indicator.
    ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (icon != null)
    {
      switch (mode)
      {
        case SEQUENTIAL :
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
        case SHUFFLE :
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
          break;
        default :
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
      }
    }
  }

  /**
   * Applies the mode to both the local playlist and the service's playlist, then updates the icon.
   * It stores the mode name under PLAYLIST_MODE, which getPlaylistMode reads back. It shows a
   * toast only for a non-empty message.
   */
  private void setPlaylistMode(PlaylistMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.setPlaylistMode(mode);
      if (mode == PlaylistMode.SHUFFLE)
      {
        // Only entering SHUFFLE reshuffles the local playlist. Switching to SEQUENTIAL just sets
        // the mode.
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null)
    {
      servicePlaylist.setPlaylistMode(mode);
      if (mode == PlaylistMode.SHUFFLE)
      {
        if (playlist != null)
        {
          // On SHUFFLE, the service playlist is reshuffled only when it does not hold the same
          // items as the local one, or when there is no local playlist.
          if (!servicePlaylist.hasSameOrder(playlist))
          {
            servicePlaylist.shuffle();
          }
        }
        else
        {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    // getRepeatMode, getPlaylistMode and setRepeatMode share this named preference file. A mode
    // stored here takes precedence over the playlist's own mode.
    SharedPreferences playerPrefs = getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
    if (playerPrefs != null)
    {
      SharedPreferences.Editor editor = playerPrefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());

        // commit writes synchronously, so the stored mode is already on disk when getPlaylistMode
        // next reads it.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Picks the icon for each RepeatMode and falls back to the off icon. Nothing happens when the
   * indicator view is absent.
   */
  void updateRepeatIndicator(RepeatMode mode)
  {
    ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (icon != null)
    {
      switch (mode)
      {
        case OFF :
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;
        case ONE_TRACK :
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
          break;
        case ALL_TRACKS :
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
          break;
        default :
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;
      }
    }
  }

  /**
   * False when the cache service is not bound or the URI is null or empty. Otherwise the result is
   * whether the cached file exists on disk.
   */
  boolean isCached(String uri)
  {
    // Short-circuit evaluation makes the file check run only after the null and length checks, so
    // getFilePath never receives a null or empty URI.
    return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Hands newPlaylist to the service while keeping the service's current track. If the service
   * holds a playlist other than this activity's and it does not match newPlaylist, the method
   * returns with nothing changed. Otherwise the player state is copied across, and the new
   * playlist is set on the service and refreshed.
   */
  void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null)
      {
        Playlist.beginComparison();
        // When isIdentical reports this activity's own playlist, the index search is skipped and
        // only the player state is copied.
        if (!oldPlaylist.isIdentical(playlist))
        {
          if (!oldPlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }

          // -1 means the service's playlist has no current index.
          int currentIndex = oldPlaylist.getCurrentIndex();

          // Try to find the service's current track in the new playlist
          if (currentIndex == -1
                  || !AudioItem.isSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            // The service's current item is looked up by item first and by URI second. For
            // example, if it sits at index 3 in newPlaylist, index 3 becomes current. If neither
            // search finds it, currentIndex stays -1 and newPlaylist keeps its own index.
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              currentIndex = newPlaylist.indexOf(item);
              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUri(item.getUri());
              }
            }
            else
            {
              currentIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // The state is copied whenever the service had a playlist, including the identical case.
        newPlaylist.setPlayerState(audioService.getState());
      }

      // This also runs when the service had no playlist at all. newPlaylist is then handed over
      // without any index or player state copied.
      audioService.setPlaylist(newPlaylist);
      audioService.refreshPlaylist();
    }
  }

  /**
   * Play hands the local playlist to the service and starts at its current index, or at 0 without
   * a playlist. Prev and next go through the service only while it plays this playlist. Otherwise
   * they just move the local cursor and redraw the list. Shuffle toggles between two modes, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          Intent intent = null;

          // Make sure the media player has the playlist
          audioService.setPlaylist(playlist);

          // Every setPlaylist in this class is followed by refreshPlaylist, so the service is
          // refreshed before the play intent arrives.
          audioService.refreshPlaylist();

          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          // The playlist is handed to the service even when it is null, and the track index then
          // falls back to 0.
          intent.putExtra("com.SolsaZa.HatemEraqi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          // PLAYER_TYPE is always 0 here and in onStart, whatever the playerType field holds.
          intent.putExtra("com.SolsaZa.HatemEraqi.extra.PLAYER_TYPE", 0);

          startService(intent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // If there is a playlist running, get it to do the work,
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

          startService(intent);
        }
        else if (playlist != null)
        {
          // Without the service on this playlist, prev and next only move the local current index
          // and redraw the rows. Nothing plays until play is pressed.
          playlist.previous();

          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        // If there is a playlist running, get it to do the work,
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.next(AdvanceReason.MANUAL);

          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle_box)
      {
        // Shuffle works as a toggle: SEQUENTIAL goes to SHUFFLE, and any other mode goes to
        // SEQUENTIAL.
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
        {
          setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat_box)
      {
        RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case OFF :
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK :
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS :
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default :
            break;
        }
      }
    }
  }

  /**
   * The menu item id is the row position, and adding listOffset makes it a playlist index. An id
   * of -1 and unknown groups go to the superclass. Every handled case returns true, even when a
   * disabled flag or a null check skipped the action.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem aItem)
  {
    boolean value = false;

    int itemId = aItem.getItemId();
    if (itemId != -1)
    {
      // For example, row 2 with listOffset 0 acts on playlist index 2. An id of -1 never reaches
      // this line.
      itemId += listOffset;
      switch (aItem.getGroupId())
      {
        case MENU_GROUP_RINGTONE :
        {
          // Handle ringtones
          if (ringtoneMenuEnabled)
          {
            setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }
        case MENU_GROUP_NOTIFICATION :
        {
          // Handle notifications
          if (notificationMenuEnabled)
          {
            setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }
        case MENU_GROUP_ALARM :
        {
          // Handle alarms
          if (alarmMenuEnabled)
          {
            setRingtone(itemId, RingtoneManager.TYPE_ALARM);
          }
          break;
        }
        // PLAY_NOW and PLAY both just play the chosen index through playTrack.
        case MENU_ITEM_PLAY_NOW :
        {
          // Play this episode
          playTrack(itemId);
          break;
        }
        case MENU_ITEM_PLAY :
        {
          // Play this episode
          playTrack(itemId);
          break;
        }
        // Pause and stop act only when the item is the current track of the playlist the service
        // is playing.
        case MENU_ITEM_PAUSE :
        {
          // Pause this episode
          if (audioService != null && playlist != null)
          {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              // The service playlist is refreshed and autoplay turned off before the pause intent
              // is sent. The stop case below follows the same order.
              audioService.refreshPlaylist();

              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

              startService(intent);
            }
          }
          break;
        }
        case MENU_ITEM_STOP :
        {
          // Stop this episode
          if (audioService != null && playlist != null)
          {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.refreshPlaylist();

              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

              startService(intent);
            }
          }
          break;
        }
        case MENU_ITEM_MARK_UNPLAYED :
        {
          // Mark this episode unplayed
          if (audioService != null && playlist != null)
          {
            boolean changed = false;

            // For the current track of the playing playlist, the player is also rewound to 0. For
            // any other item, only the stored progress is reset, which needs the bound cache
            // service.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.refreshPlaylist();

              audioService.setAutoPlay(false);
              // seekTo(0) rewinds the live player, while setProgress clears the stored progress
              // for that track when the cache service is bound.
              audioService.seekTo(0);

              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getTrack(itemId), 0);
              }
              changed = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getTrack(itemId), 0);
              changed = true;
            }

            // The rows are redrawn only when a progress was actually reset. With no cache service
            // and a non-current item, nothing changes.
            if (changed)
            {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          
          break;
        }
        // Live streams and items that are not downloadable are ignored. Without a bound cache
        // service, the request goes out as a DOWNLOAD intent with AUTOPLAY false.
        // QUEUE_FOR_DOWNLOAD below differs only in asking for autoplay.
        case QUEUE_FOR_CACHE :
        {
          // Download this episode
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(itemId);
            if (item != null && item.isCacheable() && !item.getType().isLiveStream())
            {
              if (audioCacheService != null)
              {
                // The third argument is the only difference from QUEUE_FOR_DOWNLOAD, and it
                // matches the AUTOPLAY extra sent on the intent path.
                audioCacheService.requestDownload(item.getUri(), false, false);
              }
              else
              {
                // Without a bound cache service, the request goes out as a start intent, which
                // starts the service if it is not running.
                Intent intent = new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", item.getUri());
                intent.putExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case QUEUE_FOR_DOWNLOAD :
        {
          // Download this episode and play it
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(itemId);
            if (item != null && item.isCacheable() && !item.getType().isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.requestDownload(item.getUri(), false, true);
              }
              else
              {
                Intent intent = new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", item.getUri());
                intent.putExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;
        }
        case MENU_ITEM_CANCEL_DOWNLOAD :
        {
          // Stop downloading this episode
          if (playlist != null && audioCacheService != null)
          {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
              // Cancelling needs a bound cache service. Unlike download and delete, it has no
              // intent fallback.
              audioCacheService.cancelDownload(item.getUri());
            }
          }

          break;
        }
        case MENU_ITEM_DELETE :
        {
          // Delete the download for this episode
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteCached(item.getUri());
              }
              else
              {
                // Delete has the same intent fallback as the downloads, but uses the DELETE
                // action.
                Intent intent = new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", item.getUri());
                startService(intent);
              }
            }
          }
          break;
        }
        // Only records the item and opens the progress dialog. onPrepareDialog starts the actual
        // fetch from pendingItem.
        case MENU_GROUP_TRACK_INFO :
        {
          // Get details for this episode
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
              item.getType().isLiveStream();
              pendingItem = item;
              showDialog(PROGRESS_DIALOG);
            }
          }
          break;
        }
        case MENU_GROUP_SHARE :
        {
          if (shareMenuEnabled)
          {
            Intent intent = null;
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if (item != null)
              {
                String listening = buildTitle(item);
                // An empty text falls back to the app title for this theme, as createShareIntent
                // also does.
                if (listening.length() == 0)
                {
                  CharSequence station = ActivityHelper.getTitle(this, themeIndex);
                  listening = getString(R.string.listening_to, station);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
            }
          }
          break;
        }
        // Unknown groups return the superclass result here, skipping the value = true below.
        default :
          return super.onContextItemSelected(aItem);
      }
      // Reached by every handled group after its break, whether or not that group did anything.
      value = true;
    }
    else
    {
      value = super.onContextItemSelected(aItem);
    }

    return value;
  }

  @Override
  public void onCreate(Bundle aSavedInstanceState)
  {
    super.onCreate(aSavedInstanceState);

    // setContentView comes first because every findViewById below depends on the inflated layout.
    setContentView(R.layout.audio_list);

    // Inflate the music controls into their stub
    ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
    if (vs != null)
    {
      vs.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id it has in its own layout.
      vs.setInflatedId(ViewStub.NO_ID);
      // inflate replaces the stub with the music controls layout. A stub can be inflated only
      // once, which holds because onCreate runs once per instance.
      View view = vs.inflate();
      if (view == null)
      {
        // There was a problem inflating the view, so hide the view stub
        vs.setVisibility(View.GONE);
      }
      else
      {
        TextView text = (TextView) view.findViewById(R.id.track_title);
        if (text != null)
        {
          try
          {
            // If the colour cannot be parsed, the layout's own text colour stays.
            int color = ColorParser.parse("#bebebe");
            text.setTextColor(color);
          }
          catch (IllegalArgumentException e)
          {
            // Do nothing
          }
        }
      }
    }

    // The play and pause fields are looked up only while still null. updatePlayPauseButtons uses
    // the same lazy lookup.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    View shuffle = findViewById(R.id.indicator_shuffle_box);
    if (shuffle != null)
    {
      shuffle.setOnClickListener(this);
    }

    View repeat = findViewById(R.id.indicator_repeat_box);
    if (repeat != null)
    {
      repeat.setOnClickListener(this);
    }

    // themeIndex starts at -1 in a new instance, so this lookup runs once per instance.
    if (themeIndex == -1)
    {
      themeIndex = ActivityHelper.getThemeIndex(this);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      ActivityHelper.setupActionBar(actionBar, false, themeHelper.getTheme(this, "classic"));
      ActivityHelper.applyTheme(this, actionBar, themeIndex);
    }

    ListView listView = getListView();
    // Only the list view is registered, which is what lets onCreateContextMenu cast the menu info
    // to AdapterContextMenuInfo.
    registerForContextMenu(listView);

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null)
    {
      ImageLoader.setImage(backgroundImage, getResources(), R.drawable.audio136650_background_image);
    }

    View frosting = findViewById(R.id.background_frosting);
    if (frosting != null)
    {
      // An ARGB value: alpha 0x7f, about half opacity, over dark grey 0x333333.
      frosting.setBackgroundColor(0x7f333333);
    }

    boolean fetchInfo = false;
    // Restores the dialog and refresh state. A saved pendingItem means a metadata fetch was
    // interrupted.
    if (aSavedInstanceState != null)
    {
      // showingTrackInfo is restored before the playlist load below, because it chooses that
      // load's maximum age.
      showingTrackInfo = aSavedInstanceState.getBoolean("ShowingTrackInfo", false);

      // Get the last bad html string from saved status
      lastBadHtml = aSavedInstanceState.getString("LastBad7Html");

      // A non-null item means the activity was recreated mid-fetch. fetchInfo then makes the load
      // below pass a maximum age of 0.
      pendingItem = aSavedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
      {
        fetchInfo = true;
      }

      trackInfoTitle = aSavedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = aSavedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = aSavedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = aSavedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = aSavedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = aSavedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = aSavedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = aSavedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        // The restored title is shown at once, before any service has bound.
        setTrackTitle(statusText);
      }

      // If there was a refresh in progress, start it when the
      // menu item is available
      refreshInProgress = aSavedInstanceState.getBoolean("StartProgressWhenActionReady", false);

      needRefreshAction = aSavedInstanceState.getBoolean("NeedRefreshAction", false);

      // Enable playlist auto-refresh?
      playlistExpandable = aSavedInstanceState.getBoolean("PlaylistIsExpandable", false);
    }

    // Reset here, so the updateList call below for a fixed playlist does not start track 0.
    needsRefresh = false;

    // If the playlist manager is not already loading, an expandable playlist is loaded from its
    // saved file and gets the refresh action. A fixed playlist is built straight from the resource
    // arrays. If the manager is loading, its broadcast will deliver the playlist, so only the
    // refresh flags and progress are set up here.
    if (!Audio136651_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio136651_track_types, R.array.Audio136651_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Go load what was last downloaded
        long maxAge = (showingTrackInfo | fetchInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
        // Example: after recreation with the info dialog showing, maxAge is 0. On a plain start it
        // is DateUtils.DAY_IN_MILLIS, one day in milliseconds.
        loadPlaylist(maxAge);
      }
      else
      {
        // This id must stay equal to the one in expandPlaylist, since both build this activity's
        // playlist.
        playlist = new PlaylistBuilder(this).setId("Audio136651/playlist_597816_605300_136650")
                .setTracks(this, R.array.Audio136651_track_files, R.array.Audio136651_track_titles,
                        R.array.Audio136651_track_descriptions, R.array.Audio136651_track_types)
                .setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName()).build();

        // Go set up the list
        updateList(listView);
      }
    }
    else
    {
      // A restored instance keeps its saved refresh flags. Only a fresh start recomputes them
      // while the manager is busy.
      if (aSavedInstanceState == null)
      {
        // Enable playlist auto-refresh?
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio136651_track_types, R.array.Audio136651_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Only an expansion in progress shows refresh progress. A plain load in progress does not.
      if (Audio136651_PlaylistManager.isExpanding(this))
      {
        // Show the user that there is a refresh going on
        showRefreshProgress();
      }
    }

    // Want media volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LifecycleHelper.onActivityCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

    ActivityTracker.track(this);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      // Read once per instance from the default display.
      displayRotationValue = display.getRotation();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo)
  {
    // Entries use the row position without listOffset as their id, and onContextItemSelected adds
    // the offset. Nothing is added for a row outside the playlist. The ringtone entry also needs
    // isPhoneDevice to be true.
    super.onCreateContextMenu(aMenu, aView, aMenuInfo);

    // The cast holds because onCreate registers only the list view for context menus.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
    // For example, row 5 with listOffset 0 maps to playlist index 5, while the entries still carry
    // 5 as their id.
    int itemId = info.position + listOffset;

    if (playlist != null && playlist.isValidIndex(itemId))
    {
      AudioItem item = playlist.getItem(itemId);

      if (item != null)
      {
        aMenu.setHeaderTitle(item.getTitle());

        // Track info is offered only when the item exists. The other entries are added for any
        // valid index, even with a null item.
        aMenu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        aMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && isPhoneDevice())
      {
        aMenu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled)
      {
        aMenu.add(MENU_GROUP_NOTIFICATION, info.position, 0,
                R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled)
      {
        aMenu.add(MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled)
      {
        aMenu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
      }
      // Cache entries are left to ActivityHelper. It gets the item, which may be null here, and
      // the raw row position.
      ActivityHelper.addCacheEntries(this, aMenu, item, info.position);
    }
  }

  @Override
  protected Dialog onCreateDialog(int aID)
  {
    // showDialog creates each dialog once and then reuses it, and onPrepareDialog refills it on
    // every show. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
    // dialog's views.
    Dialog dialog = null;
    switch (aID)
    {
      case ABOUT_DIALOG :
      {
        dialog = AboutDialogHelper.createAboutDialog(this);
        break;
      }
      case TRACK_INFO_DIALOG :
      {
        LayoutInflater i = LayoutInflater.from(this);
        // Inflated without a parent, because the builder attaches it through setView.
        trackInfoView = i.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new AltPlayerClickListener(this))
                .setOnCancelListener(new AltPlayerCancelListener(this));

        dialog = builder.create();
        break;
      }
      case PROGRESS_DIALOG :
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog goes to AltTaskCancelListener, which receives this
        // activity.
        progressDialog.setOnCancelListener(new AltTaskCancelListener(this));

        break;
      }
      default :
        // Ids not handled here get the superclass's result.
        dialog = super.onCreateDialog(aID);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu aMenu)
  {
    // Create menu items
    MenuInflater mi = getSupportMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, aMenu);

    // The share item is wired only when sharing is enabled and is otherwise removed from the menu.
    if (shareActionEnabled)
    {
      MenuItem shareItem = aMenu.findItem(R.id.share);
      if (shareItem != null)
      {
        ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();
        if (sap != null)
        {
          sap.setShareHistoryFileName("share_history.xml");
          // The share intent is built once per menu creation, so the provider's text reflects the
          // track playing at that moment.
          sap.setShareIntent(createShareIntent());
        }
      }
    }
    else
    {
      aMenu.removeItem(R.id.share);
    }

    mi.inflate(R.menu.default_options_menu, aMenu);

    // Maybe disable the refresh button
    if (this.needRefreshAction)
    {
      // If the inflated menu has no refresh item, findItem gives null, and showRefreshProgress
      // then only keeps the flag.
      this.refreshMenuItem = aMenu.findItem(R.id.refresh);
      if (refreshInProgress)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      aMenu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(aMenu);
  }

  @Override
  protected void onDestroy()
  {
    LifecycleHelper.onActivityDestroy(this);

    // The superclass runs first. The cleanup below touches only this activity's own fields.
    super.onDestroy();

    // A running metadata fetch is cancelled, and its pending item dropped, so it cannot report
    // back into a destroyed activity.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;

    this.audioService = null;

    if (backgroundImage != null)
    {
      // Both the image and the background drawable are cleared, so the view drops its references
      // to them.
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView aListUnused, View aView, int aPosition, long aID)
  {
    // Plays row position plus listOffset. A negative index is ignored.
    int itemId = aPosition + listOffset;
    // With listOffset 0 the index is never negative, so this check only matters for a negative
    // offset.
    if (itemId >= 0)
    {
      playTrack(itemId);
    }

    super.onListItemClick(aListUnused, aView, aPosition, aID);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem aItem)
  {
    // The shuffle items leave success false, so ActivityHelper and then the superclass still see
    // them. The repeat items count as handled only when a playlist exists.
    boolean success = false;

    switch (aItem.getItemId())
    {
      case R.id.stop :
      {
        if (audioService != null)
        {
          // The stop item counts as handled even when no service is bound.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }
        success = true;
        break;
      }
      case R.id.refresh :
      {
        // The list position is saved first, so the updateList that follows the expansion returns
        // to it.
        saveListPosition();

        expandPlaylist();

        success = true;
        break;
      }
      case R.id.share :
      {
        // This builds a fresh intent at tap time, unlike the provider intent set when the menu was
        // created.
        startActivity(createShareIntent());
        success = true;
        break;
      }
      case R.id.shuffle_mode_on :
      {
        setPlaylistMode(PlaylistMode.SHUFFLE, null);

        success = false;
        break;
      }
      case R.id.shuffle_mode_off :
      {
        setPlaylistMode(PlaylistMode.SEQUENTIAL, null);

        success = false;
        break;
      }
      case R.id.repeat_mode_off :
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);

          success = true;
        }

        break;
      }
      case R.id.repeat_mode_single :
      {
        // If there is a current playlist, set the repeat mode
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);

          success = true;
        }

        break;
      }
      case R.id.repeat_mode_all :
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);

          success = true;
        }

        break;
      }
      case R.id.goto_current_track :
      {
        // goto_current_track only shows the no-current-track toast and always counts as handled.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        success = true;
        break;
      }
      default :
        break;
    }

    // Because || short-circuits, ActivityHelper is asked only when success is still false.
    if (success || ActivityHelper.handleOptionsItem(this, aItem))
    {
      success = true;
    }
    else
    {
      success = super.onOptionsItemSelected(aItem);
    }

    return success;
  }

  @Override
  protected void onPause()
  {
    LifecycleHelper.onActivityPause(this);

    // The list position and player state are saved on every pause, giving the next updateList a
    // position to restore.
    super.onPause();

    // Save the current list position
    saveListPosition();

    // Initialize save flag
    retainedConfig = false;
  }

  @Override
  protected void onPrepareDialog(int aDialogID, Dialog aDialog)
  {
    // For TRACK_INFO_DIALOG, each optional section shows its heading, divider and text only when
    // the text is non-empty. This covers artist, album, year, stream status and description. For
    // PROGRESS_DIALOG, the fetch for pendingItem starts here.
    super.onPrepareDialog(aDialogID, aDialog);

    if (aDialogID == TRACK_INFO_DIALOG)
    {
      // When showingTrackInfo is false, the dialog is shown with whatever text its views last
      // held.
      if (showingTrackInfo)
      {
        if (trackInfoView != null)
        {
          TextView value = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (value != null)
          {
            // A null or empty title shows the track_has_no_title text instead of hiding the field,
            // so the title section is always visible.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
              value.setText(trackInfoTitle);
            }
            else
            {
              value.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          value = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (value != null)
            {
              value.setText(trackInfoArtist);
              value.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (value != null)
            {
              value.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          value = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (value != null)
            {
              value.setText(trackInfoAlbum);
              value.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (value != null)
            {
              value.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          value = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (value != null)
            {
              value.setText(trackInfoYear);
              value.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (value != null)
            {
              value.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (value != null)
            {
              value.setText(trackInfoShoutcast);
              value.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (value != null)
            {
              value.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          value = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (value != null)
            {
              value.setText(trackInfoDescription);
              value.setVisibility(View.VISIBLE);

              // The scroll view is looked up only when a description is shown, because only that
              // section scrolls to a stored offset.
              ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The stored scroll offset is posted to the scroll view's queue rather than
                // applied at once.
                scrollView.post(new AltScrollToPositionRunnable(this, scrollView));
              }
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (value != null)
            {
              value.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (aDialogID == PROGRESS_DIALOG)
    {
      // Get the current audio item
      AudioItem item = pendingItem;
      // Make sure we got one
      if (item != null)
      {
        // Live streams and files take different fetchers. Each path either starts a task with a
        // callback or posts a result at once.
        if (item.getType().isLiveStream())
        {
          // A live stream is queried only if its URI is not lastBadHtml. Otherwise it gets empty
          // stream info straight away.
          if (isNewHtml(item.getUri()))
          {
            pendingItem = item;

            AltStreamInfoListener callback = new AltStreamInfoListener(this, item);
            StreamMetadataTask task = new StreamMetadataTask(callback);
            this.infoTask = task;
            // The task runs asynchronously, and its result comes back through
            // AltStreamInfoListener.
            task.execute(new String[] { item.getUri() });
          }
          else
          {
            // Empty stream info also goes through postTrackInfo, so the pending state is cleared
            // just as after a real fetch.
            StreamInfo streamInfo = StreamInfo.empty();

            postTrackInfo(item, streamInfo);
          }
        }
        else
        {
          pendingItem = item;
          
          AltTrackInfoCallback callback = new AltTrackInfoCallback(this, item);
          // Assets are read through MetadataLoadTask, and other files through FileMetadataTask.
          if (item.isAsset())
          {
            MetadataLoadTask asyncTask = new MetadataLoadTask(callback);
            infoTask = asyncTask;
            
            try
            {
              String filename = item.getUri();
              
              // Turn a relative filename into an absolute filename that the assets system will understand
              String dirname = playlist != null ? playlist.getFolder() : null;
              // Asset URIs are relative to the playlist folder. For example, folder "audio" and
              // URI "a.mp3" open "audio/a.mp3". With a null or empty folder, the URI is used as it
              // is.
              if (dirname != null && !"".equals(dirname))
              {
                filename = dirname + "/" + filename;
              }
              
              // openFd throws IOException for an asset that is missing or stored compressed in the
              // package, which leads to the catch below.
              AssetFileDescriptor afd = getAssets().openFd(filename);
              
              asyncTask.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e)
            {
              e.printStackTrace();
              
              // When the asset cannot be opened, the pending fetch is cleared so it is not saved
              // or restarted.
              infoTask = null;
              pendingItem = null;
              
              if (handler != null)
              {
                // The reset is posted rather than run inline, so it happens after onPrepareDialog
                // has returned.
                handler.post(new AltTrackInfoResetRunnable(this, item));
              }
            }
          }
          else
          {
            FileMetadataTask asyncTask = new FileMetadataTask(callback);
            infoTask = asyncTask;
            // A non-asset item hands its URI string straight to FileMetadataTask.
            asyncTask.execute(new String[] { item.getUri() });
          }
        }
      }
      else
      {
        // Reached when no pending item survived.
        if (handler != null)
        {
          // Posted, so the toast appears after the dialog has been prepared.
          handler.post(new AltUnableInfoToastRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Set the checked state for the current shuffle mode
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null)
    {
      SubMenu modes = shuffle.getSubMenu();
      if (modes != null)
      {
        // Any mode other than SEQUENTIAL checks the shuffle-on item.
        MenuItem item = modes
                .findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    // Set the checked state for the current repeat mode
    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null)
    {
      SubMenu modes = repeat.getSubMenu();
      if (modes != null)
      {
        int id;
        RepeatMode mode = getRepeatMode();
        // The mode is read from preferences each time the menu opens, so the checked item matches
        // the indicator icons.
        switch (mode)
        {
          case OFF :
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK :
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS :
            id = R.id.repeat_mode_all;
            break;
          default :
            id = R.id.repeat_mode_off;
            break;
        }
        MenuItem item = modes.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are reloaded. A stored EXPANDED status runs the expansion again,
    // and SAVED reloads the file with a one-day maximum age. Any other status does nothing.
    if (playlistExpandable)
    {
      // The lifecycle helper hears of a restart only when the playlist is expandable.
      LifecycleHelper.onActivityRestart();

      PlaylistStatus status = Audio136651_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // Go load what was saved
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle aSavedInstanceState)
  {
    super.onRestoreInstanceState(aSavedInstanceState);

    // Kept until onResume, when the list view is ready to take it.
    listState = aSavedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    if (listState != null)
    {
      // This runs after onCreate's updateList, when there was one, so the saved view state wins
      // over the preference position.
      getListView().onRestoreInstanceState(listState);

      listState = null;
    }

    LifecycleHelper.onActivityResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    retainedConfig = true;

    // Nothing extra is retained. Only the flag records that the instance is being kept through a
    // configuration change.
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle aSavedInstanceState) // Save UI state changes to the aSavedInstanceState.
  // This bundle will be passed to onCreate if the process is
  // killed and restarted.
  {
    // Every key written here is read back in onCreate, or for "listState" in
    // onRestoreInstanceState, so the names on both sides must match.
    super.onSaveInstanceState(aSavedInstanceState);

    // The field is updated too, so it holds the latest saved view state until onResume clears it.
    listState = getListView().onSaveInstanceState();
    aSavedInstanceState.putParcelable("listState", listState);

    if (pendingItem != null)
    {
      // Written only while a fetch is pending, so a null read in onCreate means no fetch was
      // interrupted.
      aSavedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    // lastBadHtml may be null. The bundle stores the null, and onCreate reads it back as null.
    aSavedInstanceState.putString("LastBad7Html", lastBadHtml);

    // Save the state of the track info dialog
    aSavedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is saved only while the dialog is showing. Otherwise the last stored value
    // is not written.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        aSavedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // The track info texts are always saved, even when no dialog is showing, so reopening it after
    // recreation keeps the last fetched info.
    aSavedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    aSavedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    aSavedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    aSavedInstanceState.putString("TrackInfoYear", trackInfoYear);
    aSavedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    aSavedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    // Save the state of the refresh action
    aSavedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    aSavedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

    aSavedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    aSavedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    // Receivers are registered only while null, and onStop unregisters them and sets them back to
    // null. Together these keep exactly one registration of each per start.
    super.onStart();

    LifecycleHelper.onActivityStart(this);

    ActivityHelper.updateActionBar(getSupportActionBar(), themeIndex);

    // Get the player type preferences
    playerType = PodcastPreferences.getPlayerType(this);

    // Look to see if the audio service is running
    if (!serviceBound && !bindPending)
    {
      // Set before bindService so a second onStart before the connection arrives does not bind
      // again.
      bindPending = true;
      // Both services are bound with BIND_AUTO_CREATE, which creates them if they are not running.
      // The audio service gets a START action with player type 0, and the cache service its own
      // START action.
      Intent intent = new Intent("com.SolsaZa.HatemEraqi.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.SolsaZa.HatemEraqi.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
      bindService(new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, BIND_AUTO_CREATE);
    }

    if (audioReceiver == null)
    {
      // These five audio service broadcasts drive the player UI through
      // Audio136651_AudioServiceReceiver.
      IntentFilter filter = new IntentFilter("com.SolsaZa.HatemEraqi.broadcast.STATE_CHANGED");
      filter.addAction("com.SolsaZa.HatemEraqi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.SolsaZa.HatemEraqi.broadcast.POSITION_CHANGED");
      filter.addAction("com.SolsaZa.HatemEraqi.broadcast.TRACK_CHANGED");
      filter.addAction("com.SolsaZa.HatemEraqi.broadcast.ERROR");

      // CATEGORY_DEFAULT is added to each filter. Broadcasts sent with no category still match,
      // because a filter only has to contain the categories the intent names.
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new Audio136651_AudioServiceReceiver(this);
      if (audioReceiver != null)
      {
        registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.SolsaZa.HatemEraqi.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new Audio136651_SetRingtoneReceiver(this);
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null)
    {
      // Setup the filter
      IntentFilter actions = new IntentFilter("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.broadcast.PLAYLIST_LOADED");
      actions.addAction("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      actions.addAction("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.broadcast.PLAYLIST_SAVED");
      actions.addAction("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      actions.addAction("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.broadcast.ERROR");
      actions.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new Audio136651_PlaylistManagerReceiver(this);
      if (playlistReceiver != null)
      {
        registerReceiver(playlistReceiver, actions);
      }
    }

    if (cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.SolsaZa.HatemEraqi.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // The cache receiver listens only for the LOADED broadcast.
      cacheReceiver = new Audio136651_AudioCacheServiceReceiver();
      cacheReceiver.activity = this;
      registerReceiver(cacheReceiver, filter);
    }

    // This refresh runs at the end of every start. If the service is not available yet,
    // updateSeekBar disables the bar.
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Save the current playlist if it got refreshed
    if (playlistExpandable && !Audio136651_PlaylistManager.isSavingOrExpanding(this))
    {
      // Skipped while the manager is already saving or expanding, so no second save is started
      // over that work.
      savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Both bind flags are reset so the next onStart binds again.
    if (serviceBound || bindPending)
    {
      // Unbinding also covers a bind that is still pending, since the connections were already
      // passed to bindService.
      unbindService(audioConnection);
      unbindService(cacheConnection);

      serviceBound = false;
      bindPending = false;
    }

    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    if (cacheReceiver != null)
    {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // The cached views are dropped so they are looked up again. A null trackTitleView also makes
    // updateSeekBar set the title from the service.
    trackTitleView = null;

    // Dropped as well. updateSeekBar looks it up again on every call anyway.
    seekBar = null;

    // Hide the refresh button
    hideRefreshProgress();

    LifecycleHelper.onActivityStop(this);
  }

  /**
   * This override does nothing and does not call the superclass.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * The stored preference wins, defaulting to OFF. RepeatMode.valueOf throws
   * IllegalArgumentException for a stored name that is not a constant. The playlist and service
   * are consulted only when no preferences are available.
   */
  RepeatMode getRepeatMode()
  {
    RepeatMode playlistMode = null;

    SharedPreferences playerPrefs = getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
    if (playerPrefs != null)
    {
      // Example: a stored "ALL_TRACKS" gives RepeatMode.ALL_TRACKS, and with nothing stored the
      // default name gives OFF.
      String modeString = playerPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      playlistMode = RepeatMode.valueOf(modeString);
    }

    if (playlistMode == null)
    {
      if (playlist != null)
      {
        playlistMode = playlist.getRepeatMode();
      }
      else if (audioService != null)
      {
        playlistMode = audioService.getRepeatMode();
      }
      else
      {
        playlistMode = RepeatMode.OFF;
      }
    }

    return playlistMode;
  }

  /**
   * Same rules as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  PlaylistMode getPlaylistMode()
  {
    PlaylistMode playlistMode = null;

    SharedPreferences playerPrefs = getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
    if (playerPrefs != null)
    {
      // Example: a stored "SHUFFLE" gives SHUFFLE, which updateShuffleIndicator shows as the on
      // icon.
      String modeString = playerPrefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
      playlistMode = PlaylistMode.valueOf(modeString);
    }

    if (playlistMode == null)
    {
      if (playlist != null)
      {
        playlistMode = playlist.getPlaylistMode();
      }
      else if (audioService != null)
      {
        playlistMode = audioService.getPlaylistMode();
      }
      else
      {
        playlistMode = PlaylistMode.SEQUENTIAL;
      }
    }

    return playlistMode;
  }

  /**
   * Accepts only the three RingtoneManager types. Any other value throws IllegalArgumentException.
   */
  private String getTypeName(int ringtoneType)
  {
    String value;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_NOTIFICATION :
        // The names are localized strings that setRingtone places inside its refusal toasts.
        value = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM :
        value = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE :
        value = getString(R.string.ringtone);
        break;
      default :
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return value;
  }

  /**
   * False for a null name or for the URI recorded in lastBadHtml.
   */
  boolean isNewHtml(String filename)
  {
    // Example: with lastBadHtml null, any non-null URI counts as new. equals with a null argument
    // returns false rather than throwing.
    return (filename != null && !filename.equals(lastBadHtml));
  }

  /**
   * Builds an empty playlist with the same id and publishes it as the manager's current playlist.
   * The manager then fills it from the resource arrays and saves it under PLAYLIST_NAME. The
   * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the
   * refresh progress.
   */
  void expandPlaylist()
  {
    Intent i = new Intent("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio136651_PlaylistManager.class);

    PlaylistBuilder builder = new PlaylistBuilder(this);
    // No tracks are set here. The array resource ids put on the intent below tell the manager what
    // to fill in.
    Playlist pl = builder.setId("Audio136651/playlist_597816_605300_136650")
            .setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName()).build();

    if (pl != null)
    {
      // Published before the intent is sent, so the manager works on this empty playlist.
      Audio136651_PlaylistManager.setCurrentPlaylist(pl);

      i.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio136651_track_files);

      i.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio136651_track_titles);
      i.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio136651_track_descriptions);

      i.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio136651_track_types);

      i.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
      i.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(i);

      // Progress shows at once and is hidden when the result broadcast arrives.
      showRefreshProgress();
    }
    else
    {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

      // A failed build shows the list with the current playlist instead.
      updateList(getListView());
    }
  }

  // True when the device has no phone or a phone of any type; false when it has no telephony
  private boolean isPhoneDevice()
  {
    // Defaults to true when no TelephonyManager is available, so only a confirmed PHONE_TYPE_NONE
    // counts as no phone.
    boolean phoneDevice = true;

    TelephonyManager tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tmanager != null)
    {
      int phoneType = tmanager.getPhoneType();
      switch (phoneType)
      {
        case TelephonyManager.PHONE_TYPE_NONE :
          phoneDevice = false;
          break;
        default :
          phoneDevice = true;
          break;
      }
    }

    return phoneDevice;
  }

  void setCurrentTime(String time)
  {
    // The view is found once and cached.
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  void setTrackTitle(String title)
  {
    // statusText is stored even when the view is missing, so the title is saved and restored with
    // the instance state.
    statusText = title;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // One toast is reused, so a quick second message replaces the text instead of queuing behind
      // the first.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Applies the mode to the service and the local playlist, updates the icon, and stores the name
   * under REPEAT_MODE for getRepeatMode. A toast is shown only for a non-empty message.
   */
  private void setRepeatMode(RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      // The service gets the mode directly, unlike setPlaylistMode, which changes the service's
      // playlist instead.
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.setRepeatMode(mode);
    }

    updateRepeatIndicator(mode);

    SharedPreferences playerPrefs = getSharedPreferences("com.SolsaZa.HatemEraqi.AudioActivity", MODE_PRIVATE);
    if (playerPrefs != null)
    {
      SharedPreferences.Editor editor = playerPrefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());

        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * The index is used both on the playlist and on the list adapter, so the adapter must already be
   * set. The same play intent is reused to bind when the service is not bound yet. Otherwise the
   * seek bar is refreshed at once.
   */
  void playTrack(int track)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(track);
    }

    // getListAdapter must not be null here, which holds once updateList has run.
    AudioItem item = (AudioItem) getListAdapter().getItem(track);
    if (item != null && audioService != null)
    {
      // Get the audio service to play this
      audioService.setPlaylist(playlist);
      audioService.refreshPlaylist();

      // Autoplay is turned off before the explicit play intent is sent.
      audioService.setAutoPlay(false);

      // Start the audio service
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // TRACK_INDEX carries the chosen track. Unlike onClick, no PLAYER_TYPE extra is added.
      intent.putExtra("com.SolsaZa.HatemEraqi.extra.TRACK_INDEX", track);
      startService(intent);

      // Forces the title view to be looked up again, so updateSeekBar sets the new track's title.
      trackTitleView = null;

      if (!serviceBound)
      {
        // Try to bind it
        bindPending = true;
        // bindPending keeps onStart from binding again while this bind, made with the same play
        // intent, is outstanding.
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  void savePlaylist()
  {
    Intent i = new Intent("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.action.SAVE", null, this,
            Audio136651_PlaylistManager.class);
    i.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);

    // The activity's playlist must be published as current before SAVE starts, since the manager
    // saves whatever is current.
    Audio136651_PlaylistManager.setCurrentPlaylist(playlist);

    startService(i);
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
    {
      // Found once and cached, like the current time view.
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  /**
   * True only when both the service and the local playlist exist and the service's playlist
   * matches the local one.
   */
  boolean isPlayingPlaylist()
  {
    boolean value = false;

    if (audioService != null && playlist != null)
    {
      Playlist audioPlaylist = audioService.getPlaylist();
      // audioPlaylist is passed even when it is null, which leaves that case to isSamePlaylist.
      value = playlist.isSamePlaylist(audioPlaylist);
    }

    return value;
  }

  private void saveListPosition()
  {
    // Stores the first visible row and its top offset, using 0 when no row is laid out. With a
    // playlist, the player state name and the current track are stored too.
    int position = getListView().getFirstVisiblePosition();
    View itemView = getListView().getChildAt(0);
    // Example: if the first visible row is 4 and scrolled 12 pixels up, listIndex 4 and listTop
    // -12 are stored, and updateList's setSelectionFromTop restores exactly that.
    int top = itemView == null ? 0 : itemView.getTop();

    SharedPreferences playerPrefs = getPreferences(MODE_PRIVATE);
    if (playerPrefs != null)
    {
      SharedPreferences.Editor editor = playerPrefs.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", position);
        editor.putInt("listTop", top);
        if (playlist != null)
        {
          editor.putString("playerState", playlist.getPlayerState().name());
          // The current index may be -1 when the playlist has no current track.
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }
  
  private Intent createShareIntent()
  {
    // The service's now-playing text comes first, skipping the no_track text, and the URI is added
    // for items that show it. Without a current track in the service, the local playlist's current
    // item is used. Anything empty falls back to the app title.
    String listening = "";

    // Once the service is started, the local playlist is never consulted, even when the service
    // text is empty. Only the URI or the app title fallback can then fill the text.
    if (audioService != null && audioService.isStarted())
    {
      String name = audioService.getNowPlayingText();
      if (name != null && name.length() > 0
              && !name.equals(getString(R.string.no_track)))
      {
        // Example: now-playing text "Song" is formatted through listening_to. If the current item
        // shows its URI, a space and the URI follow.
        listening = getString(R.string.listening_to, name);
      }

      AudioItem item = audioService.getCurrentItem();
      if (item != null && item.showsUri())
      {
        if (listening.length() > 0)
        {
          listening = listening + " ";
        }

        name = item.getUri();
        listening = listening + name;
      }
    }
    else if (playlist != null)
    {
      int currentTrack = playlist.getCurrentIndex();
      if (currentTrack != -1)
      {
        AudioItem item = playlist.getCurrentItem();
        listening = buildTitle(item);
      }
    }

    if (listening.length() == 0)
    {
      CharSequence station = ActivityHelper.getTitle(this, themeIndex);
      listening = getString(R.string.listening_to, station);
    }

    // populate the share intent with data
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, listening);

    return intent;
  }
  
  private void showRefreshProgress()
  {
    // Without the menu item, the request is remembered in refreshInProgress and
    // onCreateOptionsMenu applies it later.
    if (refreshMenuItem != null)
    {
      // The action view becomes an indeterminate progress layout. Clearing the flag stops
      // onCreateOptionsMenu from applying it a second time.
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      refreshInProgress = false;
    }
    else
    {
      refreshInProgress = true;
    }
  }

  void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }
    // The flag is cleared even without a menu item, which cancels any progress still waiting for
    // onCreateOptionsMenu.
    refreshInProgress = false;
  }

  void updateSeekBar()
  {
    // The seek bar is enabled only while the service plays this playlist. A position or duration
    // of -1 is shown as 0:00. The progress runnable is posted only while playing, and the listener
    // is set again on each call.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.isStarted())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when the cached view was dropped, which
          // onStop and playTrack do.
          if (trackTitleView == null)
          {
            String name = audioService.getNowPlayingText();
            setTrackTitle(name);
          }

          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            String time = TimeFormatter.format(position);
            setCurrentTime(time);
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1)
          {
            String time = TimeFormatter.format(duration);
            setTotalTime(time);
          }
          else
          {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying())
          {
            // Posted through the seek bar, so the update runs on the main thread one second later.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new AltPlayerSeekListener(this));

        // The buttons follow isPlaying, which updatePlayPauseButtons narrows further to this
        // playlist.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }
  
  void updatePlayPauseButtons(boolean isPlaying)
  {
    // The pause button shows only while this playlist is playing. Exactly one of play and pause is
    // visible.
    isPlaying = isPlaying && isPlayingPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent)
  {
    // Only passes the result on to the superclass.
    super.onActivityResult(aRequestCode, aResultCode, aIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    // The lifecycle helper is told before the superclass handles the back press.
    LifecycleHelper.onActivityBackPressed(this);

    super.onBackPressed();
  }

} // End class
