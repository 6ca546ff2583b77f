/*
 * Publishes the landmark with the place type at the clicked row, so the dialog labels must be in
 * the same order as typeCodes. The activity is reached through the parent listener's task.
 */
package org.cyvaro.avigenie.activity;

import android.content.DialogInterface;

import org.cyvaro.avigenie.poi.Landmark;

final class FavoritePlaceTypeClickListener implements DialogInterface.OnClickListener {
	private final Landmark place;
	private final String[] typeCodes;
	final FavoriteOptionClickListener parent;
	
	FavoritePlaceTypeClickListener(FavoriteOptionClickListener parent, Landmark place, String[] typeCodes) {
		this.parent    = parent;
		this.place     = place;
		this.typeCodes = typeCodes;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		FavoritesActivity.publishToGooglePlaces(parent.task.activity, place, typeCodes[which]);			
	}
}
