package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

// Removes the move favorite confirmation dialog
final class FavoritesCancelListener implements DialogInterface.OnClickListener {
	final FavoritesActivity activity;
	
	FavoritesCancelListener(FavoritesActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Removes the move favorite confirmation dialog
	 * @see org.cyvaro.avigenie.activity.FavoritesActivity
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Uses removeDialog rather than dismiss, so dialog 10 is created anew the next time it is
		// shown.
		activity.removeDialog(activity.moveDialogId);
	}
}
