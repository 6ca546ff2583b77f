package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

/**
 * Not confirmed: the dialog is dismissed and nothing changes.
 */
final class ConfirmNegativeListener implements DialogInterface.OnClickListener 
{
	final ManageSpaceActivity spaceActivity;

	ConfirmNegativeListener(ManageSpaceActivity activity) 
	{
		spaceActivity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
	}
}
