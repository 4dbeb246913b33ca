// Stand-in for the Facebook SDK's FacebookException: the sign-in service cannot be had here.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
