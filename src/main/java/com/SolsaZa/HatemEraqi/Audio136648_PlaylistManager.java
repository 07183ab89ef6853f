/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. A LOAD reads a file
 * through PlaylistFileStore and turns it down when it is older than the allowed age. An EXPAND
 * feeds the current playlist and four string-array resources into a PlaylistBuilder, and can then
 * save the result. A SAVE writes the current playlist to a named file. The loaded or expanded
 * playlist lives in a static field shared by every instance, and each step's status is stored in
 * SharedPreferences so static helpers can query progress from any context, while a CANCEL intent
 * is handled on the main thread in onStartCommand.
 */
package com.SolsaZa.HatemEraqi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio136648_PlaylistManager extends IntentService {
    /**
     * Holds the store from the latest load or save. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile PlaylistFileStore loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent on the main thread; LOAD checks it after loading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it to report the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a playlist loaded or expanded by one request stays available to later EXPAND and
     * SAVE requests and to getCurrentPlaylist callers, even across service instances, until it is
     * reassigned.
     */
    private static Playlist currentPlaylist;

    public Audio136648_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audio136648_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable, and the
     * reason is left in status. A cancelled load sets no status of its own, so status stays
     * LOADING; a failed one gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long fileExpirationOffset) {
        Playlist loadedPlaylist = null;

        // Create a playlist loader.
        loader = new PlaylistFileStore();
        if (loader != null) {
            try {
                // Basic freshness check: load the file if it hasn't gone beyond
                // its max age.
                long nowMillis = System.currentTimeMillis();
                // load or getPlaylist may throw FileNotFoundException or another IOException,
                // which the catches below map to NOT_FOUND or ERROR_LOADING; otherwise the store's
                // cancelled flag is tested before its failed flag.
                loader.load(this, filename);
                // onHandleIntent turns this outcome into CANCELLED_LOADING once it sees
                // isCancelled.
                if (loader.isCancelled()) {
                    loadedPlaylist = null;
                } else if (loader.hasFailed()) {
                    loadedPlaylist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // For example, nowMillis 100000000 and a timestamp of 10000000 give an age of
                    // 90000000 ms, which exceeds the default 86400000, so the file is STALE. A
                    // timestamp later than now gives a negative age, which is also stale, and an
                    // offset of 0 or less turns the check off.
                    long fileAge = nowMillis - loader.timestamp;
                    if (fileExpirationOffset > 0L &&
                            (fileAge < 0L || fileAge > fileExpirationOffset)) {
                        // Stale.
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Reached only for a fresh file, so no Playlist is requested from a stale
                        // one.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                loadedPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status last stored by setStatus under the same preferences name, or UNKNOWN if
     * none has been stored yet. setStatus stores enum names, so valueOf maps the string back to
     * its constant.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = ctx.getSharedPreferences(
                "com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast, which
     * carries the filename only when it is non-null. Otherwise a new PlaylistFileStore writes the
     * playlist, and PLAYLIST_SAVED is sent only if save returns without an IOException.
     */
    private void savePlaylist(Playlist itemsToSave, String filename) {
        if (itemsToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist to a file.
            loader = new PlaylistFileStore(itemsToSave);
            if (loader != null) {
                try {
                    // Because loader now points at this store, a later CANCEL or onDestroy sees
                    // it, but onDestroy leaves it alone while status is SAVING.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent_playlistSaved = new Intent();
                    broadcastIntent_playlistSaved.setAction(
                            "com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent_playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent_playlistSaved.putExtra(
                            "com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent_playlistSaved);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes the name synchronously, so the stored status already matches before any
     * broadcast that follows, and receivers calling isLoading or isSaving read the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(
                "com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Reports the current status as the reason; every caller here sets the status just before
     * calling. FILENAME and PLAYLIST_ID are added only when non-null, so receivers must handle
     * either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the stored status rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus currentStatus = readStoredStatus(ctx);
        result = (currentStatus == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isLoading(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus currentStatus = readStoredStatus(ctx);
        // EXPANDING also counts as loading.
        result = (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSaving(ContextWrapper ctx) {
        boolean result = false;

        PlaylistStatus currentStatus = readStoredStatus(ctx);
        // EXPANDING counts as saving too, since an expand can end in a save when
        // SAVE_AFTER_EXPANDING is set.
        result = (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader might be running in the background.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            // Skipped while status is SAVING, so a save in progress is not marked cancelled; only
            // a pending or running load is.
            loader.state = TaskState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancelled only if the builder has not finished.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // The platform can pass a null intent; nothing is done then.
        if (workIntent != null) {
            String action = workIntent.getAction();

            if ("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // briefly reads as loading.
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.
                        getStringExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long fileExpirationOffset = workIntent.
                        getLongExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // A null or empty filename fails without touching the file store; a null one
                // leaves the ERROR broadcast without a FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, fileExpirationOffset);

                    // A cancel overrides whatever loadPlaylist stored. Even a playlist that loaded
                    // successfully is dropped and reported as CANCELLED_LOADING, because
                    // cancelRequested can be set on the main thread at any point during the load.
                    if (cancelRequested || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent_playlistLoaded = new Intent();
                            broadcastIntent_playlistLoaded.setAction(
                                    "com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent_playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = loadedPlaylist;

                            broadcastIntent_playlistLoaded.putExtra(
                                    "com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent_playlistLoaded);
                        }
                    } else {
                        Intent broadcastIntent_playlistNotLoaded = new Intent();
                        broadcastIntent_playlistNotLoaded.setAction(
                                "com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent_playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent_playlistNotLoaded.putExtra(
                                "com.SolsaZa.HatemEraqi.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent_playlistNotLoaded.putExtra(
                                "com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent_playlistNotLoaded);
                    }
                }
            } else if ("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND starts from the shared playlist; if none is set, it ends in
                // ERROR_EXPANDING with an ERROR broadcast that has neither extra.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                Playlist itemsToExpand = currentPlaylist;
                String playlistIdToExpand = null;

                if (itemsToExpand != null) {
                    playlistIdToExpand = itemsToExpand.getId();
                    // Each resource-id extra defaults to 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException for any missing one; all
                    // four must be supplied.
                    int filesResId = workIntent.getIntExtra(
                            "com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = workIntent.getIntExtra(
                            "com.SolsaZa.HatemEraqi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = workIntent.getIntExtra(
                            "com.SolsaZa.HatemEraqi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = workIntent.getIntExtra(
                            "com.SolsaZa.HatemEraqi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFilename = workIntent.getStringExtra(
                            "com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // The save flag is read only for a name that is not empty. A null name passes
                    // this test, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(outputFilename)) {
                        saveAfterExpanding = workIntent.getBooleanExtra(
                                "com.SolsaZa.HatemEraqi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived before this point skips building and returns with
                    // CANCELLED_EXPANDING.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, itemsToExpand.getId());
                        return;
                    } else {
                        // Expand the playlist.
                        if (itemsToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistBuilder(itemsToExpand.getId(),
                                        itemsToExpand.getTitle());
                                if (expander != null) {
                                    String[] filesResources =
                                            resources.getStringArray(filesResId);
                                    String[] titlesResources =
                                            resources.getStringArray(titlesResId);
                                    String[] descriptionsResources =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypesResources =
                                            resources.getStringArray(trackTypesResId);

                                    // The builder is seeded with the source playlist's id, title,
                                    // tracks, type, description and timestamp, then given the four
                                    // resource arrays through addTracks before build produces the
                                    // result.
                                    expandedPlaylist = expander.setTracks(itemsToExpand.getTracks()).
                                            setType(itemsToExpand.getType()).
                                            setDescription(itemsToExpand.getDescription()).
                                            setTimestamp(itemsToExpand.getTimestamp()).
                                            addTracks(filesResources, titlesResources,
                                                    descriptionsResources,
                                                    trackTypesResources).build();
                                }
                            }
                        }
                    }

                    // Checked after build, so a cancel that reached the builder while it ran gives
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            // Broadcast a "playlist expanded" message only
                            // if the playlist was expanded.
                            Intent broadcastIntent_playlistExpanded =
                                    new Intent();
                            broadcastIntent_playlistExpanded.setAction(
                                    "com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent_playlistExpanded.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist before broadcasting, so a later SAVE or
                            // EXPAND works on the expanded version.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent_playlistExpanded.putExtra(
                                    "com.SolsaZa.HatemEraqi.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent_playlistExpanded);
                        }

                        // Save the expanded playlist if requested.
                        if (saveAfterExpanding) {
                            // Runs after PLAYLIST_EXPANDED has been sent, so receivers get that
                            // broadcast first and then PLAYLIST_SAVED or an ERROR broadcast.
                            savePlaylist(expandedPlaylist, outputFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist stores SAVING again on valid input; this earlier write also covers
                // rejected input, which moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        workIntent.getStringExtra("com.SolsaZa.HatemEraqi.PlaylistManager.extra.FILENAME"));
            } else if ("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.SolsaZa.HatemEraqi.Audio136648.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread as soon as an intent arrives, while
                // onHandleIntent works through queued intents one at a time on the worker thread.
                // Setting the flag here lets an operation already in progress see the cancel.
                cancelRequested = true;

                // Stop loading.
                if (loader != null) {
                    loader.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
