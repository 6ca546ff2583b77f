/*
 * The row index goes unchanged to NearbyActivity.applyPrecision, and the dialog is dismissed only
 * afterwards, so the precision is applied first.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Choice of the coordinate precision dialog (2).
 */
final class PrecisionChoiceListener implements DialogInterface.OnClickListener {
	final NearbyActivity activity;

	PrecisionChoiceListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NearbyActivity.applyPrecision(activity, which);
		dialog.dismiss();
	}
}
