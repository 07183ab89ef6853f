/*
 * Android service that keeps a map of cached audio items keyed by source URI and coordinates the
 * background services that fill and persist it. Intents reaching onStartCommand are dispatched by
 * action: save or load the map through AudioCacheSaver or AudioCacheLoader, start a
 * FileDownloader, or delete a cached file. Progress and results come back as broadcasts caught by
 * three receivers registered in onCreate and unregistered in onDestroy. The loading and saving
 * flags and file names track work in flight so a repeated request for the same file is ignored.
 * The CacheStore methods forward to cacheMap and return neutral defaults once onDestroy has nulled
 * it.
 */
package com.SolsaZa.HatemEraqi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Cache of the audio files to be played.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Starts as a fresh map. onCreate replaces it if it is null or the EMPTY sentinel, and
     * onDestroy sets it to null, after which every CacheStore method here falls back to a default.
     */
    CacheStore cacheMap = new AudioCacheMap();

	/**
	 * Set only through setCacheListener; the map's own listener is the CacheMapListener attached
	 * in onCreate.
	 */
	CacheListener cacheListener;

    /**
     * File the current map is to be saved to before another file is loaded; requestLoad and
     * onDestroy save to it, and an empty string means none.
     */
    String pendingSaveFile = "";
    /**
     * Load deferred by requestLoad until the save of pendingSaveFile is done; loadCache clears it
     * once that file's load is started.
     */
    String pendingLoadFile = "";
    /**
     * Name of the file whose load was last started; loadCache ignores a request for this same
     * name, and onCreate and onDestroy reset it to empty.
     */
    String loadingFileName = "";
    boolean loading = false;
    /**
     * Same role as loadingFileName, for saves started by saveCache.
     */
    String savingFileName = "";
    boolean saving = false;
    private final Handler handler = new Handler();
    private AudioCacheService_FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService_AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService_AudioCacheLoaderReceiver loaderReceiver;

    public AudioCacheService() {
        super();
    }

    /**
     * Starts AudioCacheLoader for the file unless the name is null or empty, the map is gone, or
     * the same name is already loading; e.g. two calls with "a.dat" start one loader, because the
     * second finds loadingFileName equal to "a.dat".
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 && cacheMap != null
                && !filename.equals(loadingFileName)) {// loading requested
            Intent mIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            mIntent.putExtra("com.SolsaZa.HatemEraqi.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(mIntent);
            // Starting the deferred file consumes it, so it is not loaded a second time.
            if(filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    // when another file is in use it is saved first, the requested one is loaded once saving ends
    public final void requestLoad(String filename) {
        if(filename != null && filename.length() > 0) {
            // Example: pendingSaveFile "a.dat" and a request for "b.dat" stores "b.dat" as pending
            // and saves "a.dat" first; a request for "a.dat" itself starts no load and drops any
            // deferred one.
            if(pendingSaveFile != null && pendingSaveFile.length() != 0) {
                if(!filename.equals(pendingSaveFile)) {
                    pendingLoadFile = filename;
                    saveCache(pendingSaveFile);
                } else {
                    pendingLoadFile = "";
                }
            } else {
                // Nothing is waiting to be saved, so the load starts at once.
                loadCache(filename);
            }
        }
    }

    /**
     * Same duplicate guard as loadCache, keyed on savingFileName.
     */
    private void saveCache(String filename) {
        if(filename != null && filename.length() > 0 && cacheMap != null
                && !filename.equals(savingFileName)) {
            Intent mIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The extra takes the concrete AudioCacheMap type, so this cast throws
            // ClassCastException if cacheMap holds another CacheStore implementation.
            mIntent.putExtra("com.SolsaZa.HatemEraqi.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
            mIntent.putExtra("com.SolsaZa.HatemEraqi.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(mIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service; onUnbind returning true lets clients
        // rebind later.
        return new ServiceBinder(this);
    }

	@Override
	public void onCreate() {
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
		// Attached on every create so the map reports its changes back to this service.
		cacheMap.setCacheListener(new CacheMapListener(this));

        // Each receiver is created and registered only while its field is null, and the saving and
        // loading state is reset because a new instance has nothing in flight.
        if(downloaderReceiver == null) {// avoid double registering
            IntentFilter mFilter = new IntentFilter("com.SolsaZa.HatemEraqi.FileDownloader.broadcast.DOWNLOADED");
            mFilter.addAction("com.SolsaZa.HatemEraqi.FileDownloader.broadcast.DOWNLOADING");
            mFilter.addAction("com.SolsaZa.HatemEraqi.FileDownloader.broadcast.CANCELLED");
            mFilter.addAction("com.SolsaZa.HatemEraqi.FileDownloader.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService_FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                // The `!= null` check right after `new` always passes; registration goes through
                // registerAppReceiver so the export flag is applied.
                registerAppReceiver(downloaderReceiver, mFilter);
            }
        }
        if(saverReceiver == null) {// avoid double registering
            IntentFilter mFilter = new IntentFilter("com.SolsaZa.HatemEraqi.AudioCacheSaver.broadcast.SAVED");
            mFilter.addAction("com.SolsaZa.HatemEraqi.AudioCacheSaver.broadcast.CANCELLED");
            mFilter.addAction("com.SolsaZa.HatemEraqi.AudioCacheSaver.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService_AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, mFilter);
                saving = false;
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {// avoid double registering
            IntentFilter mFilter = new IntentFilter("com.SolsaZa.HatemEraqi.AudioCacheLoader.broadcast.LOADED");
            mFilter.addAction("com.SolsaZa.HatemEraqi.AudioCacheLoader.broadcast.CANCELLED");
            mFilter.addAction("com.SolsaZa.HatemEraqi.AudioCacheLoader.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService_AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, mFilter);
                loading = false;
                loadingFileName = "";
            }
        }
	}

    // receivers only listen to broadcasts sent from within this application
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The flag argument exists from API 33 (TIRAMISU); older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by exact string; any action not listed falls through and only the
        // return value applies.
        String action = intent.getAction();
        if(action.equals("com.SolsaZa.HatemEraqi.AudioCache.action.START")) {
            // no processing at this moment
        } else if(action.equals("com.SolsaZa.HatemEraqi.AudioCache.action.SAVE_CACHE")) { // save cached list to a file
            String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                // Default file name used when the intent names none, shared by save and load.
                filename = "com.SolsaZa.HatemEraqi_cache.dat";
            }
            saveCache(filename);
        } else if(action.equals("com.SolsaZa.HatemEraqi.AudioCache.action.LOAD_CACHE")) { // load cached list from a file
            String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                filename = "com.SolsaZa.HatemEraqi_cache.dat";
            }
            loadCache(filename);
        } else if(action.equals("com.SolsaZa.HatemEraqi.AudioCache.action.SET_ITEM")) {
            // no processing at this moment
        } else if(action.equals("com.SolsaZa.HatemEraqi.AudioCache.action.DOWNLOAD")) {
            // request download (to cache)
            String fromURI = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI");
            // Both flags default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra("com.SolsaZa.HatemEraqi.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY", false);
            requestDownload(fromURI, overwrite, play);
        } else if(action.equals("com.SolsaZa.HatemEraqi.AudioCache.action.DELETE")) {// delete previously downloaded file
            String fromURI = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI");
            // The boolean result of deleteCached is not used here.
            deleteCached(fromURI);
        }
        return Service.START_NOT_STICKY;// service not required to be restarted if shut down
    }

    @Override
	public boolean onUnbind(Intent intent) {
		return true;// used for rebind
	}

    @Override
	public void onDestroy() {
        // Receivers are unregistered and the flags cleared before the final save; clearing
        // savingFileName first means saveCache cannot skip a save to a file whose name matches the
        // last one started.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must run before cacheMap is nulled below, since saveCache puts the map itself into the
        // intent and does nothing when it is null.
        saveCache(pendingSaveFile);
        if(cacheMap != null) {
            cacheMap.setCacheListener(null);
        }
        cacheMap = null;
    }

    /**
     * Each broadcast helper sends a default-category intent with an AudioCache action; the saved,
     * loaded and cancelled ones carry the name under the FILENAME extra, while the error ones use
     * FILE.
     */
    final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.SolsaZa.HatemEraqi.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolsaZa.HatemEraqi.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.SolsaZa.HatemEraqi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolsaZa.HatemEraqi.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.SolsaZa.HatemEraqi.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolsaZa.HatemEraqi.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

    final void broadcastErrorForFile(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.SolsaZa.HatemEraqi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Error broadcasts share one action; this variant carries only the file name, with no
        // ERROR_MESSAGE extra.
        intent.putExtra("com.SolsaZa.HatemEraqi.extra.FILE", filename);
		sendBroadcast(intent);
	}

    @Override
    public final void setCacheListener(CacheListener listener) {
		cacheListener = listener;
	}

    final void broadcastDownloading(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.SolsaZa.HatemEraqi.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", fromURI);
		intent.putExtra("com.SolsaZa.HatemEraqi.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

    final void broadcastErrorMessage(String fromURI, String error) {
		Intent intent = new Intent();
		intent.setAction("com.SolsaZa.HatemEraqi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SolsaZa.HatemEraqi.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.SolsaZa.HatemEraqi.extra.FILE", fromURI);
		sendBroadcast(intent);
	}

    final void broadcastDownloaded(String fromURI, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.SolsaZa.HatemEraqi.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", fromURI);
		intent.putExtra("com.SolsaZa.HatemEraqi.extra.TO_PATH", toPath);
        intent.putExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	/**
	 * Error with no file: FILE is sent as an empty string rather than omitted, so receivers always
	 * find the extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.SolsaZa.HatemEraqi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SolsaZa.HatemEraqi.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.SolsaZa.HatemEraqi.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", fromURI);
		intent.putExtra("com.SolsaZa.HatemEraqi.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(String fromURI, CacheItemStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.SolsaZa.HatemEraqi.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name, so a receiver can turn it back with
		// CacheItemStatus.valueOf.
		intent.putExtra("com.SolsaZa.HatemEraqi.extra.STATUS", status.name());
		intent.putExtra("com.SolsaZa.HatemEraqi.extra.FILE", fromURI);
		sendBroadcast(intent);
	}

    @Override
	public final boolean hasItem(String uri) {
		// Every getter below returns a neutral value once the map is gone (false, empty string,
		// CacheItemStatus.NONE or CacheItem.empty()), and every setter does nothing.
		return cacheMap != null ? cacheMap.hasItem(uri) : false;
	}

    @Override
	public final boolean isDownloaded(String uri) {
		return cacheMap != null ? cacheMap.isDownloaded(uri) : false;
	}

    @Override
	public final String getFilePath(String uri) {
		return cacheMap != null ? cacheMap.getFilePath(uri) : "";
	}

    @Override
    public final String getPartialPath(String uri) {
        return cacheMap != null ? cacheMap.getPartialPath(uri) : "";
    }

    @Override
    public final String createFilePath(String uri) {
        return cacheMap != null ? cacheMap.createFilePath(uri) : "";
    }

    @Override
	public final String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getCacheDirectory() : "";
	}

    @Override
	public final CacheItemStatus getStatus(String uri) {
		return cacheMap != null ? cacheMap.getStatus(uri) : CacheItemStatus.NONE;
	}

    @Override
	public final void setStatus(String uri, CacheItemStatus status) {
		if(cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

    @Override
	public final void setProgress(String uri, int progress) {
		if(cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

    @Override
	public final void setFilePath(String uri, String path) {
		if(cacheMap != null) {
			cacheMap.setFilePath(uri, path);
		}
	}

    @Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if(cacheMap != null) {
			cacheMap.setDownloaded(uri, downloaded);
		}
	}

    @Override
	public final CacheItem getItem(String uri) {
		// Returns CacheItem.empty() instead of null when the map is gone.
		return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
	}

    @Override
    public final void setProgressStatus(String uri, int progress, CacheItemStatus status) {
        if(cacheMap != null) {
            cacheMap.setProgressStatus(uri, progress, status);
        }
    }

    /**
	 * Requests caching of the file at the given URI. If it is already downloaded and is not to be
	 * overwritten, an "already in cache" broadcast is sent; otherwise a download is started.
	 * @param fromURI source audio URI
	 * @param overwrite whether the file must be downloaded again
	 * @param autoplay passed on with the download and the broadcasts
	 * @return whether the file was found in the cache or a download was started
	 */
	public final boolean requestDownload(String fromURI, boolean overwrite, boolean autoplay) {
		// A null or empty URI, or a destroyed map, returns false with no broadcast and no status
		// change.
		if(cacheMap == null || fromURI == null || fromURI.length() <= 0) {
			return false;// cannot do anything
		}
		// not overwriting and file is already downloaded
		if(!overwrite && cacheMap.isDownloaded(fromURI)) {
			String path = cacheMap.getFilePath(fromURI);
			// The downloaded flag alone is not trusted: if the file is missing on disk, control
			// falls through and the file is downloaded again.
			File file = new File(path);
			if(file.exists()) {
				// A file found on disk is marked READY before ALREADY_IN_CACHE is sent, so a
				// receiver querying the status sees it as playable.
				cacheMap.setStatus(fromURI, CacheItemStatus.READY);
				// broadcast that downloaded already and ready to be played
				Intent intent = new Intent();
				intent.setAction("com.SolsaZa.HatemEraqi.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", fromURI);
				intent.putExtra("com.SolsaZa.HatemEraqi.extra.TO_PATH", path);
				intent.putExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
        // When offline the method returns false and leaves the item's status unchanged.
        if(NetworkChecker.isOnline()) {
            // Order matters: the item is marked QUEUED, the cache directory is created, then a
            // fresh path is made and stored, and TO_PATH is read back from the map so the
            // downloader writes where the map points.
            cacheMap.setStatus(fromURI, CacheItemStatus.QUEUED);
            File cacheDir = new File(cacheMap.getCacheDirectory());
            cacheDir.mkdirs();
            String fileName = cacheMap.createFilePath(fromURI);
			cacheMap.setFilePath(fromURI, fileName);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", fromURI);
            downloaderIntent.putExtra("com.SolsaZa.HatemEraqi.extra.TO_PATH", cacheMap.getFilePath(fromURI));
            downloaderIntent.putExtra("com.SolsaZa.HatemEraqi.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.SolsaZa.HatemEraqi.extra.AUTOPLAY", autoplay);
            downloaderIntent.putExtra("com.SolsaZa.HatemEraqi.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.SolsaZa.HatemEraqi.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(downloaderIntent);
            return true;
        }
		return false;
	}

	/**
	 * Only an item in DOWNLOADING state gets a cancel intent; QUEUED items and any other status,
	 * including unknown URIs, are left untouched.
	 */
	public final void cancelDownload(String fromURI) {
		if(cacheMap == null || fromURI == null || fromURI.length() <= 0) {
			return;// cannot do anything
		}
		CacheItemStatus status = cacheMap.getStatus(fromURI);
		if(status == CacheItemStatus.QUEUED) {
			// queued items are left as they are
		} else if(status == CacheItemStatus.DOWNLOADING) {
			// ask the downloader to cancel
			Intent cancelIntent = new Intent("com.SolsaZa.HatemEraqi.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.SolsaZa.HatemEraqi.extra.FROM_URI", fromURI);
			startService(cancelIntent);
		}// might be already downloaded or, no such item
	}

	/**
	 * Returns true whenever the device is online and the item is marked downloaded, even if its
	 * path is empty and nothing is done; it returns false when offline, not downloaded, or the map
	 * or URI is missing.
	 */
	public final boolean deleteCached(String fromURI) {
		if(cacheMap == null || fromURI == null || fromURI.length() <= 0) {
			return false;
		}
		// request delete previously downloaded file
		if(NetworkChecker.isOnline() && cacheMap.isDownloaded(fromURI)) {
			String path = cacheMap.getFilePath(fromURI);
			if(path != null && path.length() > 0) {
				File file = new File(path);
				if(file.exists()) {// async delete, wait for res
					// Deletion runs asynchronously; DeleteFileCallback receives this service, the
					// URI and the path to update the entry once the task finishes.
					new DeleteFileTask(new DeleteFileCallback(this, fromURI, path)).execute(new String[] { path });
				} else {// file doesn't exist anymore
					// The file is already gone, so the entry is reset right away to not downloaded
					// with status NONE.
					cacheMap.setDownloaded(fromURI, false);
					cacheMap.setStatus(fromURI, CacheItemStatus.NONE);
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
