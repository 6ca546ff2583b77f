/*
 * Dismisses a dialog when it is cancelled; it keeps the manage-space activity given at
 * construction.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

final class ManageSpaceCancelListener implements DialogInterface.OnCancelListener 
{
	final ManageSpaceActivity spaceActivity;

	ManageSpaceCancelListener(ManageSpaceActivity activity) 
	{
		spaceActivity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) 
	{
		dialog.dismiss();

	}
}
