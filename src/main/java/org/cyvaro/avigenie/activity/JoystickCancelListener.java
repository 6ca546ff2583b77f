package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Cancel of the joystick dialog (9): the joystick exists only while navigating, so navigation
 * ends.
 */
final class JoystickCancelListener implements DialogInterface.OnCancelListener {
	final NearbyActivity activity;

	JoystickCancelListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		NearbyActivity.toggleNavigationQuietly(activity);
	}
}
