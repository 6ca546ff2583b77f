package org.cyvaro.avigenie.activity;

import android.location.Location;
import android.view.View;

import org.cyvaro.avigenie.dialog.ExploreDialog;
import org.cyvaro.nearbyonline.R;

/**
 * The go-there button of the explore dialog: moves the virtual position to the explore centre.
 */
final class ExploreGotoListener implements View.OnClickListener {
	final NearbyActivity activity;
	final ExploreDialog dialog;

	ExploreGotoListener(NearbyActivity activity, ExploreDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		Location l = activity.exploreTarget.getLocation();
		l.setProvider(activity.getString(R.string.fake_provider_virtual));
		dialog.dismiss();
		NearbyActivity.gotoLocation(activity, l);
	}
}
