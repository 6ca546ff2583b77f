package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Joystick button: one movement step north, as the D-pad does while navigating.
 */
final class NorthButtonListener implements View.OnClickListener {
	final NearbyActivity activity;

	NorthButtonListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		NearbyActivity.moveInDirection(activity, true, 14);
	}
}
