/*
 * A pik as Gson builds it from API responses: author, product, tagged users, rate, counters, venue
 * and image url. Only liked and the two counters have setters, so they are the parts changed
 * locally, and CommentsActivity returns them to the list that opened it.
 */
package com.alderex.beans;

import java.util.ArrayList;

public class Pik {

	private int id;
	private User user;
	private Product product;
	private ArrayList<User> mentions;
	/**
	 * 1 to 3, as picked on the upload screen.
	 */
	private int rate;
	private boolean liked;
	private int likes_counter;
	/**
	 * Comment count; CommentsActivity returns it as the comments counter.
	 */
	private int notes_counter;
	private String image_url;
	private String time_ago;
	private String venue_name;
	private String foursquare_id;
	private String content;

	public int getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public Product getProduct() {
		return product;
	}

	public ArrayList<User> getMentions() {
		return mentions;
	}

	public int getRate() {
		return rate;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public int getLikes_counter() {
		return likes_counter;
	}

	public void setLikes_counter(int likes_counter) {
		this.likes_counter = likes_counter;
	}

	public int getNotes_counter() {
		return notes_counter;
	}

	public void setNotes_counter(int notes_counter) {
		this.notes_counter = notes_counter;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getTime_ago() {
		return time_ago;
	}

	public String getVenue_name() {
		return venue_name;
	}

	public String getFoursquare_id() {
		return foursquare_id;
	}

	public String getContent() {
		return content;
	}
}
