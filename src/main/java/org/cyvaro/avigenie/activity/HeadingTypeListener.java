/*
 * Passes the chosen row index unchanged to NearbyActivity.setHeadingType, then dismisses the
 * dialog explicitly once the choice has been applied.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Choice of the heading report type dialog (7).
 */
final class HeadingTypeListener implements DialogInterface.OnClickListener {
	final NearbyActivity activity;

	HeadingTypeListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NearbyActivity.setHeadingType(activity, which);
		dialog.dismiss();
	}
}
