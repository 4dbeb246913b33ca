/*
 * Holds one user's record: a numeric id, a uid string, a name, a level, follower, followee and
 * check-in counts, and whether the user is followed. Level and the three counts have only getters
 * here.
 */
package com.alderex.beans;

public class User {

	private int id;
	private String uid;
	private String name;
	private int level;
	private int followers_count;
	private int followees_count;
	private int check_ins_count;
	/**
	 * The only field besides id, uid and name that has a setter, so it can change after the record
	 * is built.
	 */
	private boolean following;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public int getFollowers_count() {
		return followers_count;
	}

	public int getFollowees_count() {
		return followees_count;
	}

	public int getCheck_ins_count() {
		return check_ins_count;
	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}
}
