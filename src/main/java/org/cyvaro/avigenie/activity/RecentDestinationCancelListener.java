/*
 * Cancel calls clearRecentDestinations on the screen, then removes dialog 6, so the next
 * showDialog(6) builds a new dialog rather than reusing the cached one.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Cancel of the recent destinations dialog (6).
 */
final class RecentDestinationCancelListener implements DialogInterface.OnCancelListener {
	final NearbyActivity activity;

	RecentDestinationCancelListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		NearbyActivity.clearRecentDestinations(activity);
		activity.removeDialog(6);
	}
}
