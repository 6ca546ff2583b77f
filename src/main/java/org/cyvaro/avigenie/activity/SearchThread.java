/*
 * Runs a place search off the UI thread and posts the outcome back. An empty query runs a nearby
 * search in PLACES mode, any other query a keyword search in PLACESKW mode, both from the
 * activity's search location and radius. The places are appended to the caller's list, with two
 * radius-change rows after them, and a SearchResultUpdater is queued through runOnUiThread.
 */
package org.cyvaro.avigenie.activity;

import java.util.ArrayList;
import java.util.Iterator;

import org.cyvaro.avigenie.errors.LookupException;
import org.cyvaro.avigenie.poi.PlaceDetails;
import org.cyvaro.avigenie.poi.PlaceHeader;
import org.cyvaro.avigenie.search.SearchResult;
import org.cyvaro.nearbyonline.R;

final class SearchThread extends Thread
{
	final MapSearchActivity searchActivity;
	private final String query;
	private final boolean keywordSearch;
	private final ArrayList results;

	SearchThread(MapSearchActivity activity, String query, boolean keywords, ArrayList resultList) 
	{
		searchActivity = activity;
		this.query = query;
		keywordSearch = keywords;
		results = resultList;
	}
	
	@Override
	public final void run() 
	{
		String error = null;
		SearchResult result = null;
		ArrayList searchResults = null;
		
		try 
		{
			if (query.length() == 0) 
			{
				// searchMode is written from this worker thread; SearchResultUpdater reads it
				// later on the UI thread to choose the title.
				searchActivity.searchMode = SearchMode.PLACES;
				result = searchActivity.searchClient.searchNearby(searchActivity.getSearchLocation(), searchActivity.radiusSetting.getRadius(), 3000);
				searchResults = result.places;
			} else 
			{
				searchActivity.searchMode = SearchMode.PLACESKW;
				result = searchActivity.searchClient.searchKeyword(query, searchActivity.getSearchLocation(), searchActivity.radiusSetting.getKeywordRadius(searchActivity.keywordRadiusMode), 3000);
				searchResults = result.places;
			}
		} catch (LookupException ex) 
		{
			// A failed lookup leaves searchResults null, so no places or radius rows are added,
			// and the message is passed on for the alert.
			error = ex.getMessage();
		}
		
		boolean noPlaceList = true;
		// noPlaceList means the search returned no place list, not that it found zero places. An empty
		// non-null list still gets the two radius rows and updates searchToken.
		if (searchResults == null) {
			searchResults = new ArrayList();
		} else 
		{
			noPlaceList = false;
			searchActivity.searchToken = result.token;
		}
		
		if (!keywordSearch) 
		{
			results.addAll(searchResults);
		} else 
		{
			for (Iterator it = searchResults.iterator(); it.hasNext();) 
			{
				// In keyword mode every element must be a PlaceDetails, or this cast fails.
				PlaceDetails details = (PlaceDetails)it.next();
				String address = details.getAddress();
				if (address != null && address.length() > 0) 
				{
					// For example, name A with address B becomes "A, B"; a null or empty address
					// leaves the name as it is.
					details.setName(details.getName() + ", " + address);
				}
				results.add(details);
			}
		}
		
		if (!noPlaceList) 
		{
			results.add(new PlaceHeader(searchActivity.getString(R.string.increase_search_radius), ""));
			results.add(new PlaceHeader(searchActivity.getString(R.string.decrease_search_radius), ""));
		}
		
		searchActivity.runOnUiThread(new SearchResultUpdater(this, results, error));
	}
}
