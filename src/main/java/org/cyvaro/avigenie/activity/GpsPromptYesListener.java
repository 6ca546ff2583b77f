package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Yes in the GPS receiver prompt (3): opens the location source settings. Request 1 rebinds
 * the service on return.
 */
final class GpsPromptYesListener implements DialogInterface.OnClickListener {
	final NearbyActivity activity;

	GpsPromptYesListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
	}
}
