/*
 * Re-centres the explore dialog on the tapped item. The item's location becomes the new origin and
 * the lists are rebuilt around it. The dialog's title, entries, selection and go-there button are
 * then updated in place rather than recreated.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;
import android.widget.AdapterView;

import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.dialog.ExploreDialog;
import org.cyvaro.avigenie.poi.GeoPoint;
import org.cyvaro.nearbyonline.R;

/**
 * An explore item re-centres the explore list on that point.
 */
final class ExploreItemClickListener implements AdapterView.OnItemClickListener {
	final NearbyActivity activity;
	final ExploreDialog dialog;

	ExploreItemClickListener(NearbyActivity activity, ExploreDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		activity.exploreOrigin = ((GeoPoint) activity.exploreItems.get(position)).getLocation();
		activity.explorePosition = position;
		boolean enableButton = NearbyActivity.refreshExplore(activity, activity.exploreOrigin);
		dialog.setTitle(AppHelper.applyPrefix(AppHelper.getNamePrefix(), AppHelper.formatPlaceName(activity.exploreTitle)));
		dialog.setEntries(activity.exploreLabels);
		// The index is clamped because the rebuilt list may be shorter than the old position: with
		// 3 labels and position 5, row 2 is selected.
		dialog.setSelectedIndex(Math.min(activity.exploreLabels.size() - 1, activity.explorePosition));
		dialog.findViewById(R.id.btn_explore_goto).setEnabled(enableButton);
	}
}
