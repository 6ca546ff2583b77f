package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Asks for a confirmation of the action of the clicked button.
 */
final class DeleteFavoritesClickListener implements View.OnClickListener 
{
	final ManageSpaceActivity spaceActivity;

	DeleteFavoritesClickListener(ManageSpaceActivity activity) 
	{
		spaceActivity = activity;
	}
	
	@Override
	public final void onClick(View v) 
	{
		spaceActivity.showConfirm(v.getId());
	}
}
