// Stand-in for the Facebook SDK's WebDialog: the sign-in service cannot be had here. show() opens
// nothing and answers the listener as if the request was sent: "request" (an id) and "to".
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	private static int requests;

	private final Bundle params;
	private final OnCompleteListener listener;

	WebDialog(Bundle params, OnCompleteListener listener) {
		this.params = params;
		this.listener = listener;
	}

	public void show() {
		Bundle values = new Bundle();
		// Ids count up from 1 across every dialog in the process, where the SDK's come from the
		// server.
		values.putString("request", String.valueOf(++requests));
		values.putString("to", params.getString("to"));
		if (listener != null)
			listener.onComplete(values, null);
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {

		private final Bundle params;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			this.params = params;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(params, listener);
		}
	}
}
