/*
 * Receiver tied to an Audio136646 activity that matches SetRingtoneService's RINGTONE_SET and
 * ERROR actions by exact name. Both branches hold no statements, so neither the activity nor the
 * intent extras are touched.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for ringtone results from SetRingtoneService. The activity registers it in onStart and
 * unregisters it in onStop.
 */
public class Audio136646_SetRingtoneReceiver
    extends BroadcastReceiver {

    final Audio136646     activity;
    
    public Audio136646_SetRingtoneReceiver(
        Audio136646     activity
    ) {
        this.activity = activity;
    }

    @Override
    public void onReceive(
        Context             context,
        Intent              intent
    ) {
        String              action;
        
        // Any other action falls past both comparisons with no effect.
        action = intent.getAction();

        if ("com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.SolsaZa.HatemEraqi.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
