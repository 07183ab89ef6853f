/*
 * Takes the cache and the service from the activity once, then walks activity.playlist on a worker
 * thread, re-reading that field at each step and calling the cache's setters directly. Only
 * onPostExecute touches the list adapter, on the main thread. The result is a Boolean saying
 * whether any entry changed. Cancelling the task both ends the loop early and suppresses the
 * redraw.
 */
package com.SolsaZa.HatemEraqi;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Audio136652's cache sync, off the main thread: a downloaded flag stays only while online and
 * cached; a queued download starts on an unmetered network; a track marked playing that no longer
 * plays is stopped; the current track takes the player's state. The list is redrawn on a change.
 */
final class PlaylistCacheSyncTask extends AsyncTask {
    final Audio136652 activity;

    PlaylistCacheSyncTask(Audio136652 activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        AudioCacheService cache = activity.cacheService;
        AudioService service = activity.audioService;
        if (activity.playlist == null || cache == null) {
            // Returns a boxed false, so the Boolean cast in onPostExecute still holds on this
            // early exit.
            return changed;
        }
        boolean online = NetworkChecker.isOnline();
        boolean unmetered = NetworkChecker.isUnmetered();
        // The service's track only counts when its playlist has the same id and tracks; otherwise
        // playing is AudioItem.empty() and no row is current.
        boolean current = service != null && activity.playlist.isSamePlaylist(service.getPlaylist());
        AudioItem playing = current ? service.getCurrentItem() : AudioItem.empty();
        for (int i = 0; i < activity.playlist.size() && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            String uri = item.getUri();
            boolean isCurrent = item.matches(playing);
            if (cache.hasItem(uri)) {
                CacheItem entry = cache.getItem(uri);
                // Example: while offline, a downloaded entry always loses its flag and marks a
                // change; while online, it keeps the flag only if isCached still finds the file.
                if (entry.isDownloaded() && !(online && Audio136652.isCached(activity, uri))) {
                    cache.setDownloaded(uri, false);
                    changed = true;
                }
                CacheItemStatus status = entry.getStatus();
                // Starts a download only for cacheable, non-local tracks. This branch never sets
                // changed.
                if (unmetered && status == CacheItemStatus.QUEUED) {
                    if (item.isCacheable() && !item.getType().isLocal()) {
                        cache.requestDownload(uri, false, false);
                    }
                } else if (service != null && !isCurrent
                        && (status == CacheItemStatus.PLAYING || status == CacheItemStatus.STREAMING)) {
                    cache.setStatus(uri, CacheItemStatus.STOPPED);
                    changed = true;
                }
            }
            // Paused takes precedence over streaming. changed is set on every pass while a track
            // plays or pauses, so the list redraws on each sync even when the status is unchanged.
            if (current && isCurrent && (service.isPlaying() || service.isPaused())) {
                cache.setStatus(uri, service.isPaused() ? CacheItemStatus.PAUSED
                    : service.isStreaming() ? CacheItemStatus.STREAMING : CacheItemStatus.PLAYING);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    protected final void onPostExecute(Object changed) {
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        // changed is always the Boolean that doInBackground returned.
        if (!isCancelled() && (Boolean)changed && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
