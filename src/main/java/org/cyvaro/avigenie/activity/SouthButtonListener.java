package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Joystick button: one movement step south, as the D-pad does while navigating.
 */
final class SouthButtonListener implements View.OnClickListener {
	final NearbyActivity activity;

	SouthButtonListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		NearbyActivity.moveInDirection(activity, false, 14);
	}
}
