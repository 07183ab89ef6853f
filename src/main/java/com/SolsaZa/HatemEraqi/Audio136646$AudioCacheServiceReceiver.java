package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio136646$AudioCacheServiceReceiver
    extends BroadcastReceiver {

    /**
     * No constructor here sets this field, so it starts null.
     */
    Audio136646         activity;

    @Override
    public void onReceive(
        Context         context,
        Intent          intent
    ) {
    }
}
