/*
 * Answering no only calls NearbyActivity.ignoreSelection. The stored screen is never used, and the
 * button index is not read.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * No in the GPS receiver prompt (3).
 */
final class GpsPromptNoListener implements DialogInterface.OnClickListener {
	final NearbyActivity activity;

	GpsPromptNoListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NearbyActivity.ignoreSelection();
	}
}
