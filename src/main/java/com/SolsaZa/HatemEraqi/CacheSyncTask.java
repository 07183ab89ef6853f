/*
 * Runs a background pass over the activity's playlist that brings each track's cache entry in line
 * with network state and the audio service. It clears stale downloaded flags, starts queued
 * downloads on unmetered networks, stops tracks still marked playing or streaming that are no
 * longer current, and writes the live state of the current track. doInBackground returns whether
 * it changed any entry. onPostExecute, on the UI thread, then tells the list adapter to redraw.
 */
package com.SolsaZa.HatemEraqi;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground dereferences it without a null
     * check.
     */
    Audio136646 activity;
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean online;
        boolean unmetered;
        boolean isInPlaylist;
        AudioItem currentTrack;
        int count;
        boolean selectionChanged = false;
        
        // Without a playlist or a cache service the task does nothing and returns false, so no
        // refresh follows.
        if (activity.playlist != null && activity.cacheService != null) {
            online = NetworkChecker.isOnline();
            unmetered = NetworkChecker.isUnmetered();
            // Play-state updates need the audio service. When it is absent, only the
            // downloaded-flag check in the else branch runs.
            if (activity.audioService != null) {
                // States are tracked only when the service holds this same playlist. Otherwise
                // currentTrack is an empty item and isInPlaylist is false, so no track here gets a
                // live state.
                isInPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (isInPlaylist) {
                    currentTrack = activity.audioService.getCurrentItem();
                } else {
                    currentTrack = AudioItem.empty();
                }
                count = activity.playlist.size();
                // isCancelled is checked before each track, so a cancel mid-pass leaves the
                // remaining tracks untouched for this run.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String targetKey = track.getUri();
                        boolean isCurrent = track.matches(currentTrack);
                        if (activity.cacheService.hasItem(targetKey)) {
                            CacheItem entry = activity.cacheService.getItem(targetKey);
                            if (entry.isDownloaded()) {
                                // A downloaded flag survives only online and only if the file is
                                // cached for the key. Any other combination clears it.
                                if (!online || !activity.isCached(targetKey)) {
                                    activity.cacheService.setDownloaded(targetKey, false);
                                    selectionChanged = true;
                                }
                            }
                            CacheItemStatus state = entry.getStatus();
                            // On an unmetered connection, a QUEUED entry for a cacheable, non-local
                            // track starts downloading. This does not set selectionChanged, so the list
                            // is not refreshed for it alone.
                            if (!unmetered || state != CacheItemStatus.QUEUED) {
                                if (state == CacheItemStatus.PLAYING || state == CacheItemStatus.STREAMING) {
                                    // Example: the service plays track 5 of this playlist while
                                    // track 3 is still marked PLAYING. Track 3 has isCurrent
                                    // false, so it is set to STOPPED.
                                    if (!isInPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(targetKey, CacheItemStatus.STOPPED);
                                        selectionChanged = true;
                                    }
                                }
                            } else if (track.isCacheable() && !track.getType().isLocal()) {
                                activity.cacheService.requestDownload(track.getUri(), false, false);
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused, even if it already had that status. Each of these writes
                        // sets selectionChanged, so every run during playback refreshes the list.
                        // A stopped service writes nothing here.
                        if (isInPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(targetKey, CacheItemStatus.STREAMING);
                                    selectionChanged = true;
                                } else {
                                    activity.cacheService.setStatus(targetKey, CacheItemStatus.PLAYING);
                                    selectionChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(targetKey, CacheItemStatus.PAUSED);
                                selectionChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Play states are left as they are when no audio service is bound.
                count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String targetKey = track.getUri();
                        if (activity.cacheService.hasItem(targetKey)) {
                            CacheItem entry = activity.cacheService.getItem(targetKey);
                            if (entry.isDownloaded()) {
                                if (!online || !activity.isCached(targetKey)) {
                                    activity.cacheService.setDownloaded(targetKey, false);
                                    selectionChanged = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return selectionChanged;
    }
    
    @Override
    protected final void onPostExecute(Object param) {
        Boolean changed = (Boolean) param;
        // A cancelled task skips the refresh even when entries changed.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
