/*
 * When the service binds, this stores its reference on the screen, marks it ready, asks it to load
 * the screen's own cache file and then starts the screen's cache sync. On disconnect it clears the
 * flag and drops any pending sync task.
 */
package com.SolsaZa.HatemEraqi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio136653's handle on AudioCacheService; it loads the screen's own cache file.
 */
final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio136653 activity;

    AudioCacheServiceConnection(Audio136653 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.serviceReady = true;
        activity.audioCacheService.requestLoad("Audio136653_cache.dat");
        activity.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceReady = false;
        Audio136653.clearPendingCacheSyncTask(activity);
    }
}
