// Stand-in for the Facebook SDK's FacebookOperationCanceledException: the sign-in service cannot be
// had here.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
