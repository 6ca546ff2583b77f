/*
 * Talks to the places web service over HTTP and turns its JSON answers into Place, PlaceDetails
 * and SearchResult objects. Every call goes through request, which joins getBaseUrl and a path,
 * sends a GET or a form POST, and throws LookupException unless the answer's status is OK or
 * ZERO_RESULTS. The two searches are instance methods because they add the types filter held by
 * the object; the other calls are static and use a fixed 5000 ms timeout. getDetails, publish and
 * delete turn failures into null or false, while the searches pass LookupException on to their
 * caller.
 */
package org.cyvaro.avigenie.web;

import android.content.Context;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.avigenie.errors.LookupException;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.avigenie.poi.PlaceDetails;
import org.cyvaro.avigenie.search.SearchResult;
import org.cyvaro.nearbyonline.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the places web service: nearby and keyword searches, details, adding and deleting a
 * place. The service address is the setting settings_key_places_url (default places_url).
 */
public final class PlacesClient {
	/** '|'-separated place types that narrow the searches, null = all */
	private String types = null;

	/**
	 * Takes effect on the next searchNearby or searchKeyword; passing null removes the filter
	 * again.
	 */
	public final void setTypes(String types) {
		this.types = types;
	}

	/** Places within radius metres of location, nearest first. */
	public final SearchResult searchNearby(Location location, int radius, int timeout) throws LookupException {
		// Coordinates go in as Java's double text, e.g. lat=47.3769&lon=8.5417&radius=500; only
		// the types are URL-encoded, so a '|' travels as %7C.
		String query = "lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&radius=" + radius;
		if (types != null)
			query += "&type=" + encode(types);
		// false: nearby results become plain Place objects without an address.
		return parseResults(request("places/nearby?" + query, null, timeout), false);
	}

	/** Places whose name contains keyword within radius metres of location, with their addresses. */
	public final SearchResult searchKeyword(String keyword, Location location, int radius, int timeout) throws LookupException {
		String query = "query=" + encode(keyword) + "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&radius=" + radius;
		if (types != null)
			query += "&type=" + encode(types);
		// true makes toPlace build PlaceDetails with formatted_address set, or null when the
		// result has none.
		return parseResults(request("places/search?" + query, null, timeout), true);
	}

	/** @return the place with its reviews and photos, or null on failure */
	public final PlaceDetails getDetails(String reference) {
		try {
			JSONObject result = request("places/details?reference=" + encode(reference), null, 5000).getJSONObject("result");
			// The cast holds because toPlace with true always builds a PlaceDetails.
			PlaceDetails details = (PlaceDetails) toPlace(result, true);
			JSONArray reviews = result.optJSONArray("reviews");
			// Without a reviews array the reviews field is not touched at all.
			if (reviews != null) {
				details.reviews = new ArrayList<String>();
				for (int i = 0; i < reviews.length(); i++) {
					JSONObject review = reviews.getJSONObject(i);
					// optString gives an empty string for a missing field, so a review without an
					// author reads ": text".
					details.reviews.add(review.optString("author_name") + ": " + review.optString("text"));
				}
			}
			JSONArray photos = result.optJSONArray("photos");
			if (photos != null) {
				details.photos = new ArrayList<String>();
				for (int i = 0; i < photos.length(); i++)
					details.photos.add(photos.getString(i));
			}
			return details;
		} catch (LookupException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	/** Adds a place of the given type at location; false when the service refuses it or fails. */
	public static boolean publish(String name, Location location, String type) {
		// The form body also carries the position's accuracy; a refused status or any I/O failure
		// arrives as LookupException and gives false.
		try {
			request("places/add", "name=" + encode(name) + "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
					+ "&accuracy=" + location.getAccuracy() + "&type=" + encode(type), 5000);
			return true;
		} catch (LookupException e) {
			return false;
		}
	}

	/** Deletes the place with this reference; false when it is unknown or the service fails. */
	public static boolean delete(String reference) {
		try {
			// Sent as a POST because the body is not null; nothing of the answer is used beyond
			// its status check.
			request("places/delete", "reference=" + encode(reference), 5000);
			return true;
		} catch (LookupException e) {
			return false;
		}
	}

	/** @return the address of the places and geocoding service, ending with '/' */
	private static String getBaseUrl() {
		Context context = AppHelper.getAppContext();
		AVIGenieApplication app = (AVIGenieApplication) context.getApplicationContext();
		String url = app.getPrefs().getString(app.getString(R.string.settings_key_places_url), app.getString(R.string.places_url));
		// Adds the slash only when it is missing, so a setting of "base" and one of "base/" both
		// give "base/".
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * Sends a GET (body null) or a form POST to the service.
	 * @return the answer; its status is OK or ZERO_RESULTS
	 */
	public static JSONObject request(String path, String body, int timeout) throws LookupException {
		try {
			// The path is appended as it is, so callers encode their own parameter values.
			HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
			try {
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				// A non-null body switches the request to POST; setDoOutput has to come before
				// getOutputStream.
				if (body != null) {
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
				}
				// getResponseCode sends the request and reads the status; for codes of 400 and
				// above the body is only on the error stream.
				int code = connection.getResponseCode();
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				// getErrorStream can return null when there is no body, which is then read as
				// empty text.
				String text = in == null ? "" : read(in);
				// Worked cases: 200 with {"status":"OK"} gives OK; 500 with
				// {"status":"INVALID_REQUEST"} gives INVALID_REQUEST; 404 with an HTML page gives
				// "HTTP 404". An answer without a status field gives an empty string and so fails
				// the check below.
				String status = code < 400 || text.startsWith("{") ? new JSONObject(text).optString("status") : "HTTP " + code;
				if (!status.equals("OK") && !status.equals("ZERO_RESULTS"))
					throw new LookupException(status);
				// The text is parsed again for the caller; a 2xx or 3xx answer that is not JSON
				// has already failed above with JSONException.
				return new JSONObject(text);
			} finally {
				// Runs on success and on every exception, so the connection is released before the
				// wrapped exception leaves.
				connection.disconnect();
			}
		} catch (IOException e) {
			// Timeouts and refused connections both arrive here as IOException and leave as
			// LookupException with the original as its cause.
			throw new LookupException(e.toString(), e);
		} catch (JSONException e) {
			throw new LookupException(e.toString(), e);
		}
	}

	private static SearchResult parseResults(JSONObject answer, boolean withAddress) throws LookupException {
		try {
			SearchResult result = new SearchResult();
			// Raw list, filled with Place or PlaceDetails depending on withAddress.
			result.places = new ArrayList();
			// A missing results array yields an empty list instead of an error.
			JSONArray results = answer.optJSONArray("results");
			for (int i = 0; results != null && i < results.length(); i++)
				result.places.add(toPlace(results.getJSONObject(i), withAddress));
			// The null fallback means no next_page_token, i.e. no further page.
			result.token = answer.optString("next_page_token", null);
			return result;
		} catch (JSONException e) {
			throw new LookupException(e.toString(), e);
		}
	}

	private static Place toPlace(JSONObject json, boolean details) throws JSONException {
		Place place;
		if (details) {
			// name, lat and lon are required: getString and getDouble throw JSONException when one
			// is missing, failing the whole parse.
			PlaceDetails d = new PlaceDetails(json.getString("name"), json.getDouble("lat"), json.getDouble("lon"));
			d.setAddress(json.optString("formatted_address", null));
			place = d;
		} else
			place = new Place(json.getString("name"), json.getDouble("lat"), json.getDouble("lon"));
		place.setId(json.optString("id", null));
		// The same id field is read again as a number; optInt gives -1 when it is absent or not
		// numeric, e.g. id "17" gives 17 and id "abc" gives -1.
		place.setTransitId(json.optInt("id", -1));
		place.setReference(json.optString("reference", null));
		place.setDescription(json.optString("vicinity", null));
		JSONArray types = json.optJSONArray("types");
		ArrayList<String> list = new ArrayList<String>();
		// A missing types array leaves the place with an empty list, never null.
		for (int i = 0; types != null && i < types.length(); i++)
			list.add(types.getString(i));
		place.setTypes(list);
		return place;
	}

	public static String encode(String s) {
		try {
			// null becomes an empty string; URLEncoder turns spaces into '+' and '|' into %7C.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			// UTF-8 is a charset every Java platform must support, so this branch only satisfies
			// the checked UnsupportedEncodingException.
			return "";
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		in.close();
		// Decoding the whole buffer at once keeps multi-byte UTF-8 characters intact even when a
		// 4096-byte read splits them.
		return out.toString("UTF-8");
	}
}
