package com.seldezo.listanywhere;

import java.util.List;

/**
 * A nearby places answer: its status and the places found.
 */
public class PlacesList {

	public String status;
	/**
	 * Never null from search; empty when nothing was found.
	 */
	public List<Place> results;
}
