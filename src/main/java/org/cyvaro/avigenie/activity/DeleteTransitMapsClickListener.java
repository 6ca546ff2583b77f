package org.cyvaro.avigenie.activity;

import android.view.View;

/**
 * Asks for a confirmation of the action of the clicked button.
 */
final class DeleteTransitMapsClickListener implements View.OnClickListener 
{
	final ManageSpaceActivity spaceActivity;

	DeleteTransitMapsClickListener(ManageSpaceActivity activity) 
	{
		spaceActivity = activity;
	}
	
	@Override
	public final void onClick(View v) 
	{
		spaceActivity.showConfirm(v.getId());
	}
}
