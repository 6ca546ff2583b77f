package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Choice of the external location dialog (8). Its title is the location's name, so it is
 * removed before the action.
 */
final class ExternalLocationListener implements DialogInterface.OnClickListener {
	final NearbyActivity activity;

	ExternalLocationListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(8);
		NearbyActivity.onExternalLocationAction(activity, which);
	}
}
