package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Joystick button: one movement step west, as the D-pad does while navigating.
 */
final class WestButtonListener implements View.OnClickListener {
	final NearbyActivity activity;

	WestButtonListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		NearbyActivity.moveInDirection(activity, false, 15);
	}
}
