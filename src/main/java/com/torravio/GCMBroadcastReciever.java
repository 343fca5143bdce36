package com.torravio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Does no work itself; every broadcast is passed on to GCMIntentService.
 */
public class GCMBroadcastReciever extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// Explicitly specify that GCMIntentService will handle the intent.
		GCMIntentService.runIntentInService(context, intent);
		// Set the result code to Activity.RESULT_OK to tell the receiver that
		// we handled the message successfully.
		this.setResult(Activity.RESULT_OK, null, null);
	}
	
}
