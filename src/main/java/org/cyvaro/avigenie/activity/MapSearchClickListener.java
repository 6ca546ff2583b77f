/*
 * Calls the search activity's static showCategories helper, passing the activity, whenever the
 * attached view is clicked.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

final class MapSearchClickListener implements View.OnClickListener 
{
	final MapSearchActivity searchActivity;

	MapSearchClickListener(MapSearchActivity activity) 
	{
		searchActivity = activity;
	}
	
	@Override
	public final void onClick(View view) 
	{
		MapSearchActivity.showCategories(searchActivity);
	}
}
