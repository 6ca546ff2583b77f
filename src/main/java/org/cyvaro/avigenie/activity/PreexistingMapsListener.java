/*
 * OK only calls NearbyActivity.ignoreSelection, as the No of the GPS prompt does. The stored
 * screen and the button index go unread.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * OK of the preexisting maps notice (10).
 */
final class PreexistingMapsListener implements DialogInterface.OnClickListener {
	final NearbyActivity activity;

	PreexistingMapsListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NearbyActivity.ignoreSelection();
	}
}
