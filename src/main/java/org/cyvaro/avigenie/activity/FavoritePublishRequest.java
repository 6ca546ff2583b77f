package org.cyvaro.avigenie.activity;

import org.cyvaro.avigenie.poi.Landmark;

/**
 * Carries the landmark and its place type to PublishToGooglePlacesTask as one argument.
 */
final class FavoritePublishRequest {
	public Landmark place;
	public String   type;
	final FavoritesActivity activity;
	
	FavoritePublishRequest(FavoritesActivity activity) {
		this.activity = activity;
	}
}
