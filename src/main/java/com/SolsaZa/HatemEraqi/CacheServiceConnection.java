/*
 * Connects the activity to its AudioCacheService. On connect it stores the service, marks it
 * ready, asks it to load the cache file and starts the sync. On disconnect it clears the ready
 * flag and the sync task.
 */
package com.SolsaZa.HatemEraqi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

    CacheServiceConnection(Audio136646 activity) {
        super();
        this.audio = activity;
    }

    final Audio136646 audio;

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.audio.cacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
        this.audio.serviceReady = true;
        // cacheService must be assigned before this call and startCacheSync below.
        this.audio.cacheService.requestLoad("Audio136646_cache.dat");
        this.audio.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.audio.serviceReady = false;
        this.audio.cacheSyncTask = null;
    }
}
