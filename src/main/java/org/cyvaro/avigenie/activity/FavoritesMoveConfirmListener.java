package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

// Confirms moving a favorite to the current location if the user clicks yes
final class FavoritesMoveConfirmListener implements DialogInterface.OnClickListener {
	final FavoritesActivity activity;
	
	FavoritesMoveConfirmListener(FavoritesActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Confirms moving a favorite to the current location if the user clicks yes
	 * @see org.cyvaro.avigenie.activity.FavoritesActivity
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Moves first, then removes dialog 10 so the next showDialog builds it again instead of
		// reusing it.
		FavoritesActivity.moveToCurrentLocation(activity);
		activity.removeDialog(activity.moveDialogId);		
	}
}
