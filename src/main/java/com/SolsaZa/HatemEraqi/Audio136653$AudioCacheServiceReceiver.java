package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio136653$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio136653 activity;

    /**
     * Every broadcast only calls logCacheEvent; the intent contents are never read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Audio136653.logCacheEvent();
    }
}
