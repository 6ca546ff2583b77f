/*
 * Forwards the system screen-on and screen-off broadcasts to the static handlers of
 * NearbyActivity, passing the activity it was built with; any other action is ignored.
 */
package org.cyvaro.avigenie.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen on and off for the main screen.
 */
final class ScreenStateReceiver extends BroadcastReceiver {
	final NearbyActivity activity;

	ScreenStateReceiver(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			NearbyActivity.onScreenOn(activity);
		}
		else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			NearbyActivity.onScreenOff(activity);
		}
	}
}
