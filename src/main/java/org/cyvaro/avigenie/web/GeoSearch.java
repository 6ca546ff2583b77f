package org.cyvaro.avigenie.web;

import java.util.ArrayList;

import org.cyvaro.avigenie.errors.LookupException;
import org.cyvaro.avigenie.poi.GeoPoint;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geocoding by name (a country or a place) through the places service.
 */
public final class GeoSearch {
	/** @return the points whose names match name (possibly none), or null on failure */
	public static ArrayList<GeoPoint> search(String name) {
		try {
			JSONArray results = PlacesClient.request("geocode?name=" + PlacesClient.encode(name), null, 5000).getJSONArray("results");
			ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
			for (int i = 0; i < results.length(); i++) {
				JSONObject r = results.getJSONObject(i);
				points.add(new GeoPoint(r.getString("name"), r.getDouble("lat"), r.getDouble("lon")));
			}
			return points;
		} catch (LookupException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}
}
