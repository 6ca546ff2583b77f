package org.cyvaro.avigenie.activity;

import android.view.View;
import android.widget.Button;

import org.cyvaro.avigenie.dialog.ExploreDialog;

/**
 * The zoom level button of the explore dialog: moves to the next level, and the button then names
 * the one after it.
 */
final class ExploreModeListener implements View.OnClickListener {
	final NearbyActivity activity;
	final Button button;
	final ExploreDialog dialog;

	ExploreModeListener(NearbyActivity activity, Button button, ExploreDialog dialog) {
		this.activity = activity;
		this.button = button;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		int levels = activity.exploreZoomLevels.length;
		activity.exploreMode = (activity.exploreMode + 1) % levels;
		button.setText(activity.exploreZoomLevels[(activity.exploreMode + 1) % levels]);
		NearbyActivity.refreshExplore(activity, activity.exploreOrigin);
		dialog.setEntries(activity.exploreLabels);
	}
}
