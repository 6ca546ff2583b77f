/*
 * Each tap makes a single stepWalkerIndex(true) call on the stored screen. The clicked view itself
 * is not read.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Joystick button: the next longer movement distance.
 */
final class IncreaseMovementListener implements View.OnClickListener {
	final NearbyActivity activity;

	IncreaseMovementListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.stepWalkerIndex(true);
	}
}
