package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Cancel of the movement distance dialog (4): the distance stays.
 */
final class MovementDistanceCancelListener implements DialogInterface.OnCancelListener {
	final NearbyActivity activity;

	MovementDistanceCancelListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		NearbyActivity.ignoreSelection();
	}
}
