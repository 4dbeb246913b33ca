/*
 * Holds a comment's id, author, text and time_ago text; with no setters or constructor, its fields
 * get values only through reflection such as Gson's.
 */
package com.alderex.beans;

public class Note {

	private int id;
	private User user;
	private String content;
	private String time_ago;

	public int getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public String getContent() {
		return content;
	}

	public String getTime_ago() {
		return time_ago;
	}
}
