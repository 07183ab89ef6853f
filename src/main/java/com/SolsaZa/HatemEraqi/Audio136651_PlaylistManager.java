package com.SolsaZa.HatemEraqi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the lifecycle of a global Playlist object and persistent storage
 * of Playlist objects in files.
 *
 * <p>
 * The global Playlist object represents the media data currently being
 * processed.  Only one global Playlist object can exist at a time.  You can
 * get a reference to the global Playlist object through {@link #getCurrentPlaylist}
 * and a hint about its status (fresh vs. stale) via
 * {@link #readStatus}.  Note: the status must be considered volatile
 * (i.e., it may change a split-second after it is read).  Each
 * PlaylistManager service type has its own distinct global Playlist object
 * and status.
 *
 * <p>
 * Results of loading, expanding and saving are announced to the rest of the
 * application via broadcast Intents.
 *
 * <p>
 * Handles the following Intent actions:
 * <ul>
 * <li> <code>com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.action.LOAD</code>
 * <li> <code>com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.action.EXPAND</code>
 * <li> <code>com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.action.SAVE</code>
 * <li> <code>com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.action.CANCEL</code>
 * </ul>
 * @see IntentService
 * @see IntentService#onHandleIntent
 */
public class Audio136651_PlaylistManager extends IntentService {

  /**
   * Global Playlist object.  May be <code>null</code>.
   */
  private static Playlist currentPlaylist = null;

  /**
   * The status of the current global Playlist object, mirrored in the
   * persistent SharedPreferences object and updated
   * whenever the current status changes.
   *
   * @see #readStatus
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Helper object for storing Playlist objects in a file.
   */
  private volatile PlaylistFileStore storage = null;

  /**
   * Helper object for expanding Playlist objects with tracks taken from
   * string array resources.
   */
  private volatile PlaylistBuilder expander = null;

  /**
   * Set when a cancel request is received.  Checked after loading and
   * before expanding to cancel the operation.
   */
  private volatile boolean cancelled = false;


  /**
   * Called when the service is created.
   */
  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Called when the service is destroyed.
   */
  @Override
  public void onDestroy() {
    // A store is left running while the status is SAVING, so destroying the service does not cut a
    // write short. Reads and expansions are cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (storage != null && (storage.isPending() || storage.isRunning())) {
        storage.state = TaskState.CANCELLED;
      }
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Called when the service is started (or restarted).
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents one
    // at a time on a single worker thread. There it would only be seen after the current load or
    // expand had finished. The intent is still passed to super and queued, but onHandleIntent has
    // no branch for it.
    if (intent != null) {
      String action = intent.getAction();
      if ( "com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.action.CANCEL".equals(action) ) {
        handleActionCancel();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

    /**
     * Handle CANCEL action.
     */
    private void handleActionCancel() {
        // Setting the flag covers a cancel that arrives before any helper exists. onHandleIntent
        // checks it after loading and before building the expanded playlist.
        cancelled = true;

        if (storage != null) {
            storage.state = TaskState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }

        stopSelf();
    }

  /**
   * Gets the global Playlist object.
   *
   * @return a reference to the global Playlist object, or <code>null</code> if one does not exist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Load a stored Playlist object from the application's storage.
   *
   * @param filename name of the stored Playlist file
   * @param maxAgeMillisecs maximum age of the Playlist object, in milliseconds (stale if older)
   *
   * @return the Playlist object from the storage, or <code>null</code> if can't load
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    Playlist localPlaylist = null;

    // Kept in the field rather than a local so handleActionCancel and onDestroy, running on the
    // main thread, can cancel this read.
    storage = new PlaylistFileStore();

    if (storage != null) {

      try {

        // Current date and time for checking the Playlist's age

        long currentTimeInMillisecs = System.currentTimeMillis();

        // The clock was read before this call, so time spent reading does not add to the
        // playlist's age.
        storage.load(this, filename);   // Read the data into memory

        // A cancel returns without setting a status; the caller tells it apart by checking the
        // flags. A failed read is reported as ERROR_LOADING.
        if (storage.isCancelled() || storage.hasFailed()) {
          if (storage.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }

        // With the default maximum of 86400000 ms (24 hours), a file written 90000000 ms ago is
        // STALE and one written 3600000 ms ago is FRESH. A maximum of 0 or less turns the check
        // off. When the check is on, a timestamp later than now (negative age) is always stale.
        long ageInMillisecs = (currentTimeInMillisecs - storage.timestamp);

        // Don't load if it's too old; exceeds the maximum acceptable lifetime

        if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
          localPlaylist = null;
          setStatus(PlaylistStatus.STALE);

        } else {
          localPlaylist = storage.getPlaylist(this);    // Create the Playlist
          setStatus(PlaylistStatus.FRESH);
        }

      } catch (FileNotFoundException fnfException) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
        localPlaylist = null;

      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        localPlaylist = null;
      }
    }

    return localPlaylist;
  }

  /**
   * Reads the status of this service type's Playlist object.
   *
   * @param context an enclosing context
   *
   * @return PlaylistStatus of this service type's Playlist object
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Each service type uses its own preferences file name, which keeps the statuses of the
    // service types apart.
    SharedPreferences preferences = context.getSharedPreferences("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        // setStatus writes the value from name(), so valueOf maps it back. A string naming no
        // PlaylistStatus constant would make valueOf throw IllegalArgumentException.
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * Sets the global Playlist object.
   *
   * <p>
   * The Playlist object can be <code>null</code>, which effectively removes the current global Playlist object.
   *
   * @param newPlaylist new global Playlist object
   */
  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  /**
   * Saves a Playlist to a file in storage.
   *
   * @param playlist Playlist object to save
   * @param filename name of the file to write
   */
  private void savePlaylist(Playlist playlist, String filename) {

    // A null playlist, or a null or empty filename, fails with ERROR_SAVING before any file is
    // touched.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING is set before the store is created so onDestroy leaves the write running.
    setStatus(PlaylistStatus.SAVING);

    storage = new PlaylistFileStore(playlist);

    if (storage == null) {
      return;
    }

    try {
      storage.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent actionIntent = new Intent();
      actionIntent.setAction("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.broadcast.PLAYLIST_SAVED");
      actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
      actionIntent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(actionIntent);
      return;                                       // <<< exit point

    } catch (IOException ioException) {
      ioException.printStackTrace();
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the status of the service type's Playlist object.
   *
   * @param newStatus a PlaylistStatus value
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The field is updated first because broadcastError reads it for the STATUS extra. commit()
    // writes before returning, so readStatus sees the new value afterwards.
    status = newStatus;

    SharedPreferences preferences = getSharedPreferences("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Handles broadcasting errors.
   *
   * @param filename name of file being operated upon
   * @param playlistId Playlist ID value
   */
  private void broadcastError(String filename, String playlistId) {
    // The STATUS extra comes from the current status field, so callers set the failing status
    // first. FILENAME and PLAYLIST_ID are added only when not null.
    Intent actionIntent = new Intent();
    actionIntent.setAction("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.broadcast.ERROR");
    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
    actionIntent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      actionIntent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      actionIntent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(actionIntent);
  }


  /**
   * Returns whether the global playlist is currently being expanded.
   *
   * @param context an enclosing context
   *
   * @return true if playlist is being expanded, else false
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns whether the global playlist is currently being loaded from
   * storage, or currently being expanded.
   *
   * @param context an enclosing context
   *
   * @return true if playlist is being loaded or expanded, else false
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns whether the global playlist is currently being saved to
   * storage, or currently being expanded.
   *
   * @param context an enclosing context
   *
   * @return true if playlist is being saved or expanded, else false
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }


  /**
   * Creates the service with its worker thread name.
   */
  public Audio136651_PlaylistManager() {
    super("Audio136651_PlaylistManager");
  }
  /**
   * Loads, expands or saves the global Playlist object, depending on the
   * Intent's action, and broadcasts the result.
   *
   * @see IntentService
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {

      String action = intent.getAction();

      if ( "com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME");
        // The default maximum age is 86400000 ms, 24 hours. A value of 0 or less accepts a file of
        // any age.
        long maxAgeMillisecs = intent.getLongExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;                               // <<< exit point
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Checked after loading, so a cancel that arrived during the read ends in
        // CANCELLED_LOADING rather than a result broadcast.
        if (cancelled || (storage != null && storage.isCancelled()) ||
                         (expander != null && expander.isCancelled()) ) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;                               // <<< exit point
        }

        // The STATUS extra carries the status loadPlaylist left, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        if (playlist == null) {
          Intent actionIntent = new Intent();
          actionIntent.setAction("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
          actionIntent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.STATUS", status.name());
          actionIntent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(actionIntent);   // Broadcast PLAYLIST_NOT_LOADED
          return;                               // <<< exit point
        }

        if (playlist != null) {
          Intent actionIntent = new Intent();
          actionIntent.setAction("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.broadcast.PLAYLIST_LOADED");
          actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The global playlist is replaced before the broadcast so receivers calling
          // getCurrentPlaylist see the loaded one. It is left unchanged on every other path.
          currentPlaylist = playlist;
          actionIntent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(actionIntent);
        }

      } else if ( "com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist original = currentPlaylist;

        if (original == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;                               // <<< exit point
        }

        // Kept so error broadcasts after the build can still name the original playlist.
        String originalId = original.getId();
        Playlist destination = null;    // Expanded version of incoming PL
        // All four resource ID extras are needed. A missing one defaults to 0, and
        // Resources.getStringArray throws Resources.NotFoundException for it.
        int filesResId = intent.getIntExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResResId = intent.getIntExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesResId = intent.getIntExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME");
        boolean saveResult = false;
        // A null filename passes this check. If saving was requested, savePlaylist then reports
        // ERROR_SAVING after the expansion has succeeded.
        if (!"".equals(filename)) {
          saveResult = intent.getBooleanExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, original.getId());
          destination = null;
          return;                               // <<< exit point

        } else if (original != null) {
          Resources resources = getResources();
          if (resources != null) {
            expander = new PlaylistBuilder(original.getId(), original.getTitle());
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResResId);
              String[] types = resources.getStringArray(typesResId);
              // The expanded playlist keeps the original's ID, title, description, image URL, link
              // and author, and takes its tracks from the four string arrays.
              destination = expander
                      .setDescription(original.getDescription())
                      .setImageUrl(original.getImageUrl())
                      .setLink(original.getLink())
                      .setAuthor(original.getAuthor())
                      .addTracks(files, titles, descriptions, types)
                      .build();
            }
          }
        }

        // Checked after the build, so a cancel that reached the builder during it ends in
        // CANCELLED_EXPANDING and the result is discarded.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalId);

        } else if (destination != null) {
          setStatus(PlaylistStatus.EXPANDED);

          if (destination != null) {
            Intent actionIntent = new Intent();
            actionIntent.setAction("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast, as in LOAD, so receivers see the expanded playlist.
            currentPlaylist = destination;
            actionIntent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.PLAYLIST_ID", destination.getId());
            sendBroadcast(actionIntent);
          }

          // Saving starts only after the EXPANDED broadcast. Its outcome is announced separately
          // as PLAYLIST_SAVED or an error.
          if (saveResult) {
            savePlaylist(destination, filename);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalId);
        }

      } else if ("com.SolsaZa.HatemEraqi.Audio136651.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // The global playlist is read when this intent is handled, so a queued SAVE writes
        // whatever an earlier LOAD or EXPAND left. A null playlist ends in ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME");

        savePlaylist(playlist, filename);
      }
    }
  }
}
