package com.SolsaZa.HatemEraqi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on a worker thread. It records each step's
 * status in shared preferences and reports results by broadcast.
 */
public class Audio136653_PlaylistManager extends IntentService {

  public static final String EXTRA_FILENAME = "com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.SolsaZa.HatemEraqi.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.SolsaZa.HatemEraqi.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILES_RES_ID = "com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.SolsaZa.HatemEraqi.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SolsaZa.HatemEraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SolsaZa.HatemEraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SolsaZa.HatemEraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.SolsaZa.HatemEraqi.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // Status is used to persist the state of the task in case of a premature kill
  private static final String PREF_FILENAME = "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  public static final String ACTION_LOAD = "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.action.LOAD";
  public static final String ACTION_CANCEL = "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.action.CANCEL";
  public static final String ACTION_EXPAND = "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.action.SAVE";

  // Broadcast actions
  public static final String BROADCAST_PLAYLIST_LOADED =
    "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
          "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
          "com.SolsaZa.HatemEraqi.Audio136653.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // The status of the task is stored in case the service is killed before it completes its task.
  // If it is killed, the system will try to restart it, although null will be passed in the intent.
  // By using the status, the service will be able to tell what it was in the middle of doing.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Hold reference to the file store so that running task can be cancelled
  private volatile PlaylistFileStore fileStore;

  // Hold reference to the expander so that running task can be cancelled
  private volatile PlaylistBuilder expander;

  // Cancel flag
  private volatile boolean cancelled;

  // Hold reference to the current playlist so that its reference can be sent to the client
  private static Playlist currentPlaylist;

  /**
   * A constructor is required, and must call the super <code>IntentService(String)</code>
   * constructor with a name for the worker thread.
   */
  public Audio136653_PlaylistManager() {
    super("Audio136653_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null unless the file loaded and is fresh. The reason is left in status: STALE,
   * NOT_FOUND or ERROR_LOADING, or unchanged on cancel.
   */
  private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
    Playlist playlist = null;

    fileStore = new PlaylistFileStore();
    if (fileStore != null) {
      try {
        // The time is taken before the load, so the age is measured from the start of the load and
        // not its end.
        long currentTime = System.currentTimeMillis();
        fileStore.load(this, filename);
        // A cancelled load sets no status and leaves the playlist null; onHandleIntent reports the
        // cancellation. A killed load is reported as ERROR_LOADING.
        if (fileStore.isCancelled() || fileStore.hasFailed()) { // Was cancelled or killed
          // Lets the onHandleIntent method know the load was interrupted
          // The onHandleIntent method will handle the error.
          if (fileStore.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else {
          long fileAge = currentTime - fileStore.timestamp;
          // A max age of zero or less turns the staleness check off. A negative age means the
          // stored timestamp is ahead of the clock, and that also counts as stale. With a one-day
          // limit, a file 90,000,000 ms old is STALE.
          if (maxFileAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxFileAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = fileStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Static, so other components can query progress without a running service. Returns UNKNOWN when
   * no status has ever been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      // The stored string must match a PlaylistStatus constant name. valueOf throws
      // IllegalArgumentException otherwise, so renaming a constant breaks statuses already
      // persisted.
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Sets SAVING only when the inputs are valid. Any invalid input or IOException ends in
   * ERROR_SAVING plus an error broadcast, and the filename there may be null.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null  && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      fileStore = new PlaylistFileStore(playlist);
      if (fileStore == null) {
        return;
      }
      try {
        fileStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        // Broadcast playlist saved event
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);

        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit() writes synchronously, so the status is on disk before the next step runs and
        // can still be read if the process dies part way.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    // Broadcast error event
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The broadcast carries the current status, so callers must call setStatus before
    // broadcastError.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null ) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null ) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {

    // Stop the loaders from loading to prevent file lock or file In Use issues
    if (status != PlaylistStatus.SAVING) {
      if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
        // The state field is set directly, and this is skipped while saving, as checked above.
        fileStore.state = TaskState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               android.content.Context#startService(Intent)}.
   *               This may be null if the service is being restarted after
   *               its process has gone away; see
   *               {@link android.app.Service#onStartCommand}
   *               for details.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Intent broadcastIntent;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, computed in int and widened
        // to long. The int product would overflow from 25 days on (25 * 86,400,000 = 2,160,000,000
        // > 2,147,483,647), so a longer default needs a long literal.
        long maxFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  1000 * 60 * 60 * 24 * 1); // 1 day

        // Validate inputs
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);

        if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
                (expander != null && expander.isCancelled())) { // Was cancelled or killed
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else {
          if (playlist != null) {
            if (playlist != null) { // successfully loaded
              // Notify client that the playlist is loaded
              broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The playlist is kept in a static field and not put in the broadcast, so it
              // outlives this service instance. Receivers fetch it with getCurrentPlaylist().
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
          else {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) { // ************ EXPAND ACTION ********************
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          // The id is captured here because playlist may be set to null below, and the error
          // broadcasts still need it.
          String errPlayListId = playlist.getId();
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
            playlist = null;
            return;
          }
          else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
              if (expander != null) {
                // All four ids must name string-array resources. getStringArray throws
                // Resources.NotFoundException for the default id 0.
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlist = expander.setDescription(playlist.getDescription()).
                        setImageUrl(playlist.getImageUrl()).
                        setTracks(playlist.getTracks()).
                        setCategory(playlist.getCategory()).
                        addTracks(filenames, titles, descriptions, trackTypes).
                        build();
              }
              else playlist = null;
            }
            else playlist = null;
          }
          else playlist = null;

          // Cancellation is checked before the null test, so a cancelled build is reported as
          // CANCELLED_EXPANDING and not as ERROR_EXPANDING.
          if (expander != null && expander.isCancelled()) { // Was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, errPlayListId);
          }
          else if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, errPlayListId);
          }
          else { // playlist is not null
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              // Notify client that playlist is expanded
              broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
              sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) { // ******** SAVE ACTION ******************
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) { // ******* CANCEL ACTION *****************
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * @param intent The Intent supplied to {@link android.content.Context#startService},
   *               as given.  This may be null if the service is being restarted after
   *               its process has gone away.
   * @param flags Additional data about this start request.  Currently either
   *              0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
   * @param startId A unique integer representing this specific request to
   *                start.  Use with {@link #stopSelfResult(int)}.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) { // ******* CANCEL ACTION *****************
        // This runs on the main thread while onHandleIntent runs on the worker thread. The
        // volatile flag makes the change visible to the worker.
        cancelled = true;

        // Stop the load or file expansion task
        if (fileStore != null) {
          fileStore.state = TaskState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // IntentService quits its worker looper in onDestroy, so requests still queued behind the
        // running one are not handled.
        stopSelf(); // immediately stop
      }
    }
    // The CANCEL intent is still passed on and queued, so it also reaches onHandleIntent, which
    // ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
