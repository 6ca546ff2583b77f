package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;
import org.cyvaro.avigenie.SuperLoc;

/**
 * Choice of the recent destinations dialog (6): the destination goes on to the external
 * location dialog (8).
 */
final class RecentDestinationListener implements DialogInterface.OnClickListener {
	final NearbyActivity activity;

	RecentDestinationListener(NearbyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.externalLocation = (SuperLoc) activity.recentDestinations.get(which);
		NearbyActivity.clearRecentDestinations(activity);
		// The cached list is built at creation, so the dialog is removed to be rebuilt next time.
		activity.removeDialog(6);
		activity.showDialog(8);
	}
}
