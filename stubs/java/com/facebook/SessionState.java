// Stand-in for the Facebook SDK's SessionState: the sign-in service cannot be had here.
package com.facebook;

public enum SessionState {
	/**
	 * There are no OPENING or CREATED_TOKEN_LOADED states as in the SDK: a session here goes
	 * straight from CREATED to OPENED or CLOSED_LOGIN_FAILED.
	 */
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED, CLOSED_LOGIN_FAILED;

	public boolean isOpened() {
		return name().startsWith("OPENED");
	}

	public boolean isClosed() {
		return name().startsWith("CLOSED");
	}
}
