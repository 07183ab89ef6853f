package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive takes no action for any broadcast it receives.
 */
public class Audio136651$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio136651 activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

  };
