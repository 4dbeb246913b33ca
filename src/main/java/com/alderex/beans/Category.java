/*
 * A product's category; its name fills the second line of product rows.
 */
package com.alderex.beans;

public class Category {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
