/*
 * Receives the ringtone service's outcomes for Audio136652 and changes nothing for either action.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts. onReceive only compares
 * the action and changes nothing.
 */
public class Audio136652_SetRingtoneReceiver extends BroadcastReceiver {

	final Audio136652 activity;

	public Audio136652_SetRingtoneReceiver(Audio136652 activityDest) {
		this.activity = activityDest;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The nested ERROR comparison's result is discarded, so every action ends with no effect.
		if (!"com.SolsaZa.HatemEraqi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.SolsaZa.HatemEraqi.SetRingtoneService.ERROR".equals(action);
		}
	}
}
