/*
 * A product as Gson reads it from the products responses: id, name, category, the venues listed
 * with it, and a rating.
 */
package com.alderex.beans;

import java.util.ArrayList;

public class Product {

	private int id;
	private String name;
	private Category category;
	private ArrayList<Venue> venues;
	/**
	 * ProductsActivity shows exactly 0.0 as no rating.
	 */
	private double rating;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Category getCategory() {
		return category;
	}

	public ArrayList<Venue> getVenues() {
		return venues;
	}

	public double getRating() {
		return rating;
	}
}
