/*
 * Empties the search activity's text field whenever the view this listener is attached to is
 * clicked.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

final class ClearSearchListener implements View.OnClickListener 
{
	final MapSearchActivity searchActivity;

	ClearSearchListener(MapSearchActivity activity) 
	{
		searchActivity = activity;
	}
	
	@Override
	public final void onClick(View view) {
		searchActivity.searchText.setText("");
	}
}
