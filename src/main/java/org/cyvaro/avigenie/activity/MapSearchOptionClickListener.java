/*
 * Dismisses the clicked dialog, then passes the chosen item index to the search activity's static
 * onOptionChosen.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class MapSearchOptionClickListener implements DialogInterface.OnClickListener 
{
	final MapSearchActivity searchActivity;

	MapSearchOptionClickListener(MapSearchActivity activity) 
	{
		searchActivity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
		MapSearchActivity.onOptionChosen(searchActivity, which);
	}
}
