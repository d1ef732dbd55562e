package com.seldezo.listanywhere;

/**
 * A place details answer: its status and the place.
 */
public class PlaceDetails {

	public String status;
	/**
	 * Null when the answer had no result field.
	 */
	public Place result;
}
