/*
 * Receives the ringtone service's two result broadcasts for Audio136650 and accepts both without
 * changing the activity.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for RINGTONE_SET and ERROR broadcasts from SetRingtoneService. Both
 * branches leave the activity unchanged.
 */
public class Audio136650_SetRingtoneReceiver extends BroadcastReceiver
{
    /**
     * Stored by the constructor. Neither branch of onReceive reads it.
     */
    final Audio136650 activity;
    
    public Audio136650_SetRingtoneReceiver(Audio136650 anActivity)
    {
      super();
      activity = anActivity;
    }

    // Handle broadcasts from the ringtone service
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Any other action falls through with no effect.
      if ("com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.SolsaZa.HatemEraqi.SetRingtoneService.ERROR".equals(action))
      {
      }
    }

  }
