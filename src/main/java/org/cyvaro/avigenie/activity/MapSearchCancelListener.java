/*
 * On dialog cancellation, removes the search activity's dialog 11 and clears its landmark choices
 * through the activity's static helper.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class MapSearchCancelListener implements DialogInterface.OnCancelListener 
{
	final MapSearchActivity searchActivity;

	MapSearchCancelListener(MapSearchActivity activity) 
	{
		searchActivity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) 
	{
		searchActivity.removeDialog(11);
		MapSearchActivity.clearLandmarkChoices(searchActivity);
	}
}
