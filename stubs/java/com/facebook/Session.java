// Stand-in for the Facebook SDK's Session: the sign-in service cannot be had here. Opening shows no
// UI: it opens for the access token the system property facebook.access_token names, with the
// public_profile permission, or fails when the property is empty. Callbacks run at once.
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static Session active;

	private SessionState state = SessionState.CREATED;
	private String token;
	private final List<String> permissions = new ArrayList<String>();

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	/**
	 * allowLoginUI and the activity are ignored: a session is always returned and made active,
	 * even on failure, where the SDK with allowLoginUI false and no cached token gives null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session s = new Session();
		active = s;
		String t = System.getProperty("facebook.access_token", "");
		Exception e = null;
		if (t.isEmpty()) {
			s.state = SessionState.CLOSED_LOGIN_FAILED;
			e = new FacebookException("No access token");
		} else {
			s.token = t;
			s.permissions.add("public_profile");
			s.state = SessionState.OPENED;
		}
		if (callback != null)
			callback.call(s, s.state, e);
		return s;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return token;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/**
	 * Unlike the SDK, which shows a dialog, grants every asked permission at once, skipping ones
	 * already held, and calls back synchronously with the token unchanged.
	 */
	public void requestNewReadPermissions(NewPermissionsRequest request) {
		for (String p : request.permissions) {
			if (!permissions.contains(p))
				permissions.add(p);
		}
		state = SessionState.OPENED_TOKEN_UPDATED;
		if (request.callback != null)
			request.callback.call(this, state, null);
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {

		final List<String> permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
