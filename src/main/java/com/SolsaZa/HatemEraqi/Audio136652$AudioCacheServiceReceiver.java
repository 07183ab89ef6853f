package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive reads the activity field and calls only cacheFlag, which returns false.
 */
public class Audio136652$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio136652 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio136652 activity = this.activity;
		Audio136652.cacheFlag();
	}
}
