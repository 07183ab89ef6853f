/*
 * Holds the Audio136653 screen it was built for and receives ringtone broadcasts. onReceive reads
 * the intent's action and compares it with the RINGTONE_SET and ERROR actions of
 * SetRingtoneService.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio136653_SetRingtoneReceiver extends BroadcastReceiver {
    final Audio136653 activity;

    public Audio136653_SetRingtoneReceiver(Audio136653 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Registered for RINGTONE_SET and ERROR; the action is compared, but neither branch changes
     * the activity.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.SolsaZa.HatemEraqi.SetRingtoneService.ERROR".equals(action);
        }
    }
}
