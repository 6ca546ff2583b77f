/*
 * Applies a finished search to the activity on the UI thread: removes dialog 0, titles the screen
 * by search mode, shows the results or a message row, and alerts on error. The results and error
 * are fixed when the search thread builds this runnable.
 */
package org.cyvaro.avigenie.activity;

import android.view.View;

import java.util.ArrayList;

import org.cyvaro.nearbyonline.R;

final class SearchResultUpdater implements Runnable 
{
	final SearchThread searchThread;
	private final ArrayList results;
	private final String error;

	SearchResultUpdater(SearchThread searchThread, ArrayList results, String error) 
	{
		this.searchThread = searchThread;
		this.results = results;
		this.error = error;
	}
	
	@Override
	public final void run() 
	{
		
		searchThread.searchActivity.removeDialog(0);
		// Only the two place modes change the title and show the search panel; other modes leave
		// both as they were.
		switch (searchThread.searchActivity.searchMode)
		{
		case PLACES:
			searchThread.searchActivity.setTitle(searchThread.searchActivity.getString(R.string.mapsearch_list_title_places) + " " + 
					searchThread.searchActivity.radiusSetting.getRadiusText());
			searchThread.searchActivity.searchPanel.setVisibility(View.VISIBLE);
			break;
		case PLACESKW:
			searchThread.searchActivity.setTitle(searchThread.searchActivity.getString(R.string.mapsearch_list_title_places) + " " + 
					searchThread.searchActivity.radiusSetting.getKeywordRadiusText(searchThread.searchActivity.keywordRadiusMode));
			searchThread.searchActivity.searchPanel.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		// An empty list is replaced by a one-row message list so the list still shows something;
		// focus moves to the list in both branches.
		if (results.size() == 0) {
			searchThread.searchActivity.showResults(MapSearchActivity.createMessageList(searchThread.searchActivity.getString(R.string.mapsearch_no_results)));
			searchThread.searchActivity.findViewById(android.R.id.list).requestFocus();
		} else 
		{
			searchThread.searchActivity.showResults(results);
			searchThread.searchActivity.findViewById(android.R.id.list).requestFocus();
		}
		// The alert comes after the list is filled, so the list is already in place behind it.
		if (error != null) 
		{
			searchThread.searchActivity.showAlert(searchThread.searchActivity.getString(R.string.er_error), error);
		}
	}
}
