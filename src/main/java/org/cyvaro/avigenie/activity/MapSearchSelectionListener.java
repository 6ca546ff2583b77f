/*
 * Stores the chosen indices on the search activity before calling startSearch, so the search sees
 * the new selectedItems.
 */
package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.dialog.SelectionListener;

final class MapSearchSelectionListener implements SelectionListener 
{
	final MapSearchActivity searchActivity;

	MapSearchSelectionListener(MapSearchActivity activity) 
	{
		searchActivity = activity;
	}
	
	@Override
	public final void onSelected(int[] selection) 
	{	
		searchActivity.selectedItems = selection;
		searchActivity.startSearch();
	}
}
