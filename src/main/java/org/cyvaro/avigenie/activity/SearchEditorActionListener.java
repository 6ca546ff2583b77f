/*
 * Lets the keyboard's search key run a search: it hides the soft keyboard for the search field,
 * then starts the search.
 */
package org.cyvaro.avigenie.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.nearbyonline.R;

final class SearchEditorActionListener implements TextView.OnEditorActionListener 
{
	final MapSearchActivity searchActivity;

	SearchEditorActionListener(MapSearchActivity activity) 
	{
		searchActivity = activity;
	}
	
	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
	{
		boolean actionDone = false;
		
		// Other actions return false, so default handling runs.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) 
		{
			AppHelper.hideKeyboard(searchActivity, searchActivity.findViewById(R.id.mapsearch_edittext_search));
			searchActivity.startSearch();
			// True tells the text view the action was consumed, so its default handling does not
			// also run.
			actionDone = true;
		}
		
		return actionDone;
	}
}
