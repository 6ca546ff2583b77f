/*
 * Cancel calls NearbyActivity.clearExternalLocation, then removes dialog 8, so the next
 * showDialog(8) builds a new dialog instead of reusing the cached one.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Cancel of the external location dialog (8).
 */
final class ExternalLocationCancelListener implements DialogInterface.OnCancelListener {
	final NearbyActivity activity;

	ExternalLocationCancelListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		NearbyActivity.clearExternalLocation(activity);
		activity.removeDialog(8);
	}
}
