package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive takes no action for any broadcast it receives.
 */
public class Audio136650$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio136650 activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

  };
