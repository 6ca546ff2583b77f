package org.cyvaro.avigenie.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.activity.FavoritesStore;
import org.cyvaro.avigenie.location.CoordinateFormatter;
import org.cyvaro.avigenie.poi.Favorite;
import org.cyvaro.avigenie.poi.Place;

/**
 * Helpers of the main screen and the favorites: position text, saving favorites, the GPS receiver
 * count and moving a position by hand.
 */
public final class NavUtils {
	/** Mean earth radius, in metres. */
	private static final double EARTH_RADIUS = 6371008.8;

	private NavUtils() {
	}

	/** @return the position as coordinates, e.g. "N 38 15.374, W 85 42.860" */
	public static String describeLocation(Location l) {
		CoordinateFormatter lat = new CoordinateFormatter(l.getLatitude());
		lat.setHemisphere(true);
		CoordinateFormatter lon = new CoordinateFormatter(l.getLongitude());
		lon.setHemisphere(false);
		return lat.format() + ", " + lon.format();
	}

	/**
	 * Saves a position as a favorite.
	 *
	 * @param loc the position (its accuracy is kept)
	 * @param name the user's name; when empty, key is used, and without a key the coordinates
	 * @param key the name of the place at that position (the favorite's original name), or null
	 */
	public static void saveFavorite(SuperLoc loc, String name, String key) {
		if (name == null || name.trim().length() == 0)
			name = key != null && key.length() > 0 ? key : describeLocation(loc);
		Favorite favorite = new Favorite(null, name, key, loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
		FavoritesStore store = new FavoritesStore(AppHelper.getAppContext());
		store.open();
		try {
			store.add(favorite);
		} finally {
			store.close();
		}
	}

	/** Saves a place (with its places-service reference) to the favorites. */
	public static void saveFavoritePlace(Place place) {
		FavoritesStore store = new FavoritesStore(AppHelper.getAppContext());
		store.open();
		try {
			store.add(place);
		} finally {
			store.close();
		}
	}

	/** @return 1 when the device has an enabled GPS receiver, else 0 */
	public static int countGpsReceivers() {
		LocationManager lm = (LocationManager) AppHelper.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		if (lm == null || !lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
			return 0;
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0;
	}

	/**
	 * Moves l in place by the given metres along the great circle that leaves it at the bearing.
	 * The longitude is not wrapped into -180..180, so a step across the date line leaves it beyond
	 * 180 in magnitude; a step across a pole comes out on the other side of the pole, at a lower
	 * latitude.
	 */
	public static void offsetLocation(Location l, float bearing, float metres) {
		double delta = metres / EARTH_RADIUS;
		double theta = Math.toRadians(bearing);
		double phi1 = Math.toRadians(l.getLatitude());
		double lambda1 = Math.toRadians(l.getLongitude());
		double sinPhi2 = Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta);
		double phi2 = Math.asin(Math.max(-1.0, Math.min(1.0, sinPhi2)));
		double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
				Math.cos(delta) - Math.sin(phi1) * sinPhi2);
		l.setLatitude(Math.toDegrees(phi2));
		l.setLongitude(Math.toDegrees(lambda2));
	}
}
