/*
 * Tied to an Audio136648 activity through a final field. onReceive compares the action with
 * RINGTONE_SET and ERROR, and both branches hold no statements, so no broadcast changes the
 * screen.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart and unregistered in onStop for SetRingtoneService's success and error
 * broadcasts, matching each action by name.
 */
public class Audio136648_SetRingtoneReceiver extends BroadcastReceiver {
    final Audio136648 activity;

    public Audio136648_SetRingtoneReceiver(Audio136648 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches neither literal, because equals is called on the constant.
        String action = intent.getAction();
        if ("com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.SolsaZa.HatemEraqi.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
