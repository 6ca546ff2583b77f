package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Confirmed: the pending action of the space manager is applied.
 */
final class ConfirmPositiveListener implements DialogInterface.OnClickListener 
{
	final ManageSpaceActivity spaceActivity;

	ConfirmPositiveListener(ManageSpaceActivity activity) 
	{
		spaceActivity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		spaceActivity.applyPendingAction();
	}
}
