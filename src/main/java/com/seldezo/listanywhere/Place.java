package com.seldezo.listanywhere;

/**
 * One place of a places search or details answer.
 */
public class Place {

	public String name;
	public String reference;
	public String formatted_address;
	public String formatted_phone_number;
	public Geometry geometry;

	/**
	 * Nested as in the service's JSON: geometry.location.lat and lng.
	 */
	public static class Geometry {
		public Location location;
	}

	public static class Location {
		public double lat;
		public double lng;
	}
}
