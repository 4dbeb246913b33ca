/*
 * A notification record: its kind as an int, who caused it by uid and name, the object and venue
 * it refers to, and a time_ago text. Only active can change once it is filled, through setActive.
 */
package com.alderex.beans;

public class Notification {

	private int id;
	private int type;
	private String uid;
	private String name;
	private String venue_name;
	private int object_id;
	private String foursquare_id;
	private String time_ago;
	private boolean active;

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getVenue_name() {
		return venue_name;
	}

	public int getObject_id() {
		return object_id;
	}

	public String getFoursquare_id() {
		return foursquare_id;
	}

	public String getTime_ago() {
		return time_ago;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
