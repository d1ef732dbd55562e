/*
 * Calls the places web service over HTTP GET and turns its JSON answers into PlacesList,
 * PlaceDetails and Place objects. search and getPlaceDetails each build a query URL with the key,
 * fetch the body through get and map each place through toPlace.
 */
package com.seldezo.listanywhere;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the places service: places near a point, and the details of one place by its
 * reference.
 */
public class GooglePlaces {

	// give your places API key here
	private static final String API_KEY = "YOUR_PLACES_API_KEY";

	private static final String PLACES_SEARCH_URL = "http://www.places.example/maps/api/place/nearbysearch/json?";
	private static final String PLACES_DETAILS_URL = "http://www.places.example/maps/api/place/details/json?";

	/**
	 * Searches for places within radius meters of the given point.
	 */
	public PlacesList search(double latitude, double longitude, double radius) throws Exception {
		// The doubles are appended as Java prints them, so a search at 40.1,-75.2 with radius 1000
		// sends location=40.1,-75.2&radius=1000.0.
		JSONObject json = new JSONObject(get(PLACES_SEARCH_URL + "key=" + API_KEY
				+ "&location=" + latitude + "," + longitude + "&radius=" + radius));
		PlacesList list = new PlacesList();
		// A missing status throws JSONException, while a missing results array leaves an empty
		// list.
		list.status = json.getString("status");
		list.results = new ArrayList<Place>();
		JSONArray results = json.optJSONArray("results");
		for (int i = 0; results != null && i < results.length(); i++) {
			list.results.add(toPlace(results.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * Gets the name, address, phone and location of a place.
	 */
	public PlaceDetails getPlaceDetails(String reference) throws Exception {
		JSONObject json = new JSONObject(get(PLACES_DETAILS_URL + "key=" + API_KEY
				+ "&reference=" + URLEncoder.encode(reference, "UTF-8")));
		PlaceDetails details = new PlaceDetails();
		details.status = json.getString("status");
		// Without a result entry, details.result stays null and only the status is set.
		if (json.has("result")) {
			details.result = toPlace(json.getJSONObject("result"));
		}
		return details;
	}

	private String get(String url) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		try {
			// BasicResponseHandler returns the body as a string and throws HttpResponseException
			// for a status of 300 or above. The finally block shuts the client down either way.
			return httpclient.execute(httpget, new BasicResponseHandler());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	private Place toPlace(JSONObject json) throws JSONException {
		Place place = new Place();
		// Absent text fields become null rather than empty strings.
		place.name = json.optString("name", null);
		place.reference = json.optString("reference", null);
		place.formatted_address = json.optString("formatted_address", null);
		place.formatted_phone_number = json.optString("formatted_phone_number", null);
		// geometry.location is required: a single place without it makes the whole search or
		// details call throw JSONException.
		JSONObject location = json.getJSONObject("geometry").getJSONObject("location");
		place.geometry = new Place.Geometry();
		place.geometry.location = new Place.Location();
		place.geometry.location.lat = location.getDouble("lat");
		place.geometry.location.lng = location.getDouble("lng");
		return place;
	}
}
