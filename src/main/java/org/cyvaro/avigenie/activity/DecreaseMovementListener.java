/*
 * Forwards each joystick button click to its NearbyActivity.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Joystick button: the next shorter movement distance.
 */
final class DecreaseMovementListener implements View.OnClickListener {
	final NearbyActivity activity;

	DecreaseMovementListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Passing false selects the downward step; the click does nothing else.
		activity.stepWalkerIndex(false);
	}
}
