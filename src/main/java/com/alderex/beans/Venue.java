/*
 * Read-only venue record holding an external id, a name and a rating, with getters and no setters.
 */
package com.alderex.beans;

public class Venue {

	private String foursquare_id;
	private String name;
	private double rating;

	public String getFoursquare_id() {
		return foursquare_id;
	}

	public String getName() {
		return name;
	}

	public double getRating() {
		return rating;
	}
}
