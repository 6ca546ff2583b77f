package org.cyvaro.avigenie.poi;

import android.database.Cursor;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.activity.FavoritesStore;
import org.cyvaro.avigenie.util.GeoUtils;

/**
 * The nearby favorites: adds the saved favorites within the search radius to a list of places.
 */
public final class FavoritesLookup {
	private FavoritesStore store = null;

	public final void start(AVIGenieApplication app) {
		store = new FavoritesStore(app);
		store.open();
	}

	/**
	 * Returns a new list, nearest first: the given places and the favorites within radius metres
	 * of the location, with their distance and bearing from it. The given list is not changed.
	 */
	public final ArrayList withNearbyFavorites(Location location, ArrayList places, int radius) {
		ArrayList favorites = new ArrayList();
		Cursor cursor = store.query();
		while (cursor.moveToNext()) {
			Landmark landmark = store.get(cursor.getLong(0));
			if (landmark != null) {
				favorites.add(landmark);
			}
		}
		cursor.close();
		GeoUtils.setDistances(location, favorites);
		ArrayList result = new ArrayList(places);
		for (Object favorite : favorites) {
			if (((Place) favorite).getDistance() <= radius) {
				result.add(favorite);
			}
		}
		Collections.sort(result, DistanceComparator.BY_DISTANCE);
		return result;
	}

	public final void stop() {
		store.close();
		store = null;
	}
}
