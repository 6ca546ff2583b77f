/*
 * Row i of the dialog sets walker index i through NearbyActivity.setWalkerIndex, with no range
 * check here; the dialog is then dismissed explicitly.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Choice of the movement distance dialog (4).
 */
final class MovementDistanceListener implements DialogInterface.OnClickListener {
	final NearbyActivity activity;

	MovementDistanceListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NearbyActivity.setWalkerIndex(activity, which);
		dialog.dismiss();
	}
}
