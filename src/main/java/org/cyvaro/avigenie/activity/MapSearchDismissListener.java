/*
 * On cancellation, dismisses the dialog first and then notifies the search activity through its
 * static onOptionsCancelled.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class MapSearchDismissListener implements DialogInterface.OnCancelListener 
{
	final MapSearchActivity searchActivity;

	MapSearchDismissListener(MapSearchActivity activity) 
	{
		searchActivity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) 
	{
		dialog.dismiss();
		MapSearchActivity.onOptionsCancelled(searchActivity);
	}
}
