package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Joystick button: one movement step east, as the D-pad does while navigating.
 */
final class EastButtonListener implements View.OnClickListener {
	final NearbyActivity activity;

	EastButtonListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		NearbyActivity.moveInDirection(activity, true, 15);
	}
}
