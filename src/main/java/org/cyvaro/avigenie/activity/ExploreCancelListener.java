package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Cancel of the explore dialog (1): the explore lists start empty again around the origin.
 */
final class ExploreCancelListener implements DialogInterface.OnCancelListener {
	final NearbyActivity activity;

	ExploreCancelListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		NearbyActivity.startExplore(activity, activity.exploreOrigin);
	}
}
