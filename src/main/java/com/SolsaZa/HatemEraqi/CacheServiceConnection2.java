/*
 * Binds the audio activity to its cache service. On connect it stores the service, marks it bound,
 * asks it to load the activity's cache file and then starts a cache sync. On disconnect it clears
 * the bound flag and drops the sync task reference.
 */
package com.SolsaZa.HatemEraqi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio136648 activity;
    
    CacheServiceConnection2(Audio136648 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.requestLoad("Audio136648_cache.dat");
        activity.startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.cacheServiceBound = false;
        activity.cacheSyncTask = null;
    }
}
