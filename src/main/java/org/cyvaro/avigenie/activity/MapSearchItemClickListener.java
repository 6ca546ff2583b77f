/*
 * Handles a pick in dialog 11: removes it, stores the chosen landmarkChoices entry as
 * selectedLandmark, then shows dialog 12.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

import org.cyvaro.avigenie.poi.Landmark;

final class MapSearchItemClickListener implements DialogInterface.OnClickListener 
{
	final MapSearchActivity searchActivity;

	MapSearchItemClickListener(MapSearchActivity activity) 
	{
		searchActivity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialogInterface, int which) 
	{
		searchActivity.removeDialog(11);
		// which indexes landmarkChoices directly, so that list must hold the dialog's items in
		// order.
		searchActivity.selectedLandmark = (Landmark)searchActivity.landmarkChoices.get(which);
		searchActivity.showDialog(12);
	}
}
