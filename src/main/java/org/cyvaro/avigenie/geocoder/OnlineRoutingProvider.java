/*
 * Asks the places web service for the address at a point, passing 5000 to the request. An answer
 * without an address key gives null. Otherwise the matched point goes longitude first into
 * identifiedAt, and a missing or non-numeric lon or lat becomes a LookupException.
 */
package org.cyvaro.avigenie.geocoder;

import org.cyvaro.avigenie.errors.LookupException;
import org.cyvaro.avigenie.lookup.ReverseGeocoder;
import org.cyvaro.avigenie.web.PlacesClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reverse geocoding through the online service (the address of settings_key_places_url).
 */
public final class OnlineRoutingProvider implements ReverseGeocoder {
	@Override
	public final String reverseGeocode(double lon, double lat, double[] identifiedAt) throws LookupException {
		JSONObject answer = PlacesClient.request("reverse?lat=" + lat + "&lon=" + lon, null, 5000);
		if (!answer.has("address"))
			return null;
		try {
			identifiedAt[0] = answer.getDouble("lon");
			identifiedAt[1] = answer.getDouble("lat");
			return answer.getString("address");
		} catch (JSONException e) {
			throw new LookupException(e.toString(), e);
		}
	}
}
