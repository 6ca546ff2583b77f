package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Choice of the places per location dialog (13). The dialog is removed so that it shows the
 * current count next time.
 */
final class NumPoisListener implements DialogInterface.OnClickListener {
	final NearbyActivity activity;

	NumPoisListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.service.setNumPoisPerLocation(which + 1);
		activity.removeDialog(13);
	}
}
