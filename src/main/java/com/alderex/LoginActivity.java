/*
 * Signs the user in. It opens the Facebook session, asking to log in if needed, sends the
 * session's access token to the auth endpoint in a background task, and saves the returned user's
 * id, uid and name to preferences. It then subscribes to the user's push channel and moves to
 * HomeActivity. A saved userId starts the same sign-in at launch without a tap.
 */
package com.alderex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.Gson;
import com.parse.ParsePush;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.User;
import com.alderex.util.DialogManager;
import com.alderex.util.Utils;

import org.json.JSONObject;

/**
 * The launcher. Signs in with the Facebook session's token and stores the user; a stored user
 * signs in at once.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		// Only the presence of userId is checked; sign-in still goes through the session and the
		// server each time.
		if (getSharedPreferences("MyPrefsFile", MODE_PRIVATE).contains("userId"))
			signIn();
	}

	private void signIn() {
		if (!Utils.isConnectionActive(this)) {
			new DialogManager().show(getFragmentManager(), "");
			return;
		}
		// The callback can run for several session states; only an opened session starts the auth
		// request.
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened())
					new Auth().execute(session.getAccessToken());
			}
		});
	}

	private class Auth extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... token) {
			try {
				return new ServiceHandler(LoginActivity.this)
						.makeServiceCall("https://api.friendsapp.example/api/auth/" + token[0], ServiceHandler.POST);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			// A null response from a failed call makes JSONObject throw, so every failure ends in
			// HandleServiceError and the screen stays.
			try {
				User user = new Gson().fromJson(new JSONObject(response).getJSONObject("user").toString(), User.class);
				getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit().putString("userId", "" + user.getId())
						.putString("uid", user.getUid()).putString("userName", user.getName()).commit();
				// The channel pik_<id> is the one UploadActivity sends tagged friends' pushes to.
				ParsePush.subscribeInBackground("pik_" + user.getId());
				startActivity(new Intent(LoginActivity.this, HomeActivity.class));
				finish();
			} catch (Exception e) {
				Utils.HandleServiceError(LoginActivity.this);
			}
		}
	}
}
