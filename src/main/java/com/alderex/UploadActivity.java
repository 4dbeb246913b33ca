/*
 * Builds and posts a pik. The user picks a rate of 1 to 3 from three buttons, writes a comment,
 * may tag friends in a searchable dialog, and may take a camera photo, which replaces the category
 * background. Upload sends the check-in through ServiceHandler, as JSON or as multipart with the
 * photo. It then pushes a notice to each tagged friend's channel and returns to HomeActivity.
 * Friends are fetched once and cached. The selected list is shared with AddFriendsAdapter, so tags
 * survive closing and reopening the dialog.
 */
package com.alderex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alderex.adapters.AddFriendsAdapter;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.User;
import com.alderex.util.DialogManager;
import com.alderex.util.PushNotifications;
import com.alderex.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes a pik of a product at a venue (extras "productName", "productId", "venueName", "venueId",
 * "catId"): a rate of 1 to 3, a comment, tagged friends and an optional photo.
 */
public class UploadActivity extends Activity {

	/**
	 * Button ids in rate order: index i sets rate i + 1, so the first is 1 and the last is 3.
	 */
	private static final int[] BOOKS = { R.id.rate_red, R.id.rate_yellow, R.id.rate_green };
	/**
	 * Indexed by catId - 1 for categories 1 to 4; any other catId keeps the layout's own image.
	 */
	private static final int[] BACKGROUNDS = { R.drawable.alderex_fondos_eats, R.drawable.alderex_fondos_shopping,
			R.drawable.alderex_fondos_moments, R.drawable.alderex_fondos_lifestyle };
	/**
	 * 0 means no rate picked yet, and the upload button refuses to post.
	 */
	private int rate;
	/**
	 * The camera's result bitmap; while null the check-in is posted as plain JSON without an
	 * image.
	 */
	private Bitmap photo;
	/**
	 * Null until GetFriends succeeds, then reused so the dialog opens without another fetch.
	 */
	private ArrayList<User> friends;
	/**
	 * Tagged friends. The adapter adds and removes them, and Upload reads them for mention ids and
	 * pushes.
	 */
	private final ArrayList<User> selected = new ArrayList<User>();
	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		((TextView) findViewById(R.id.product)).setText(getIntent().getStringExtra("productName"));
		((TextView) findViewById(R.id.venue)).setText(getIntent().getStringExtra("venueName"));
		int category = getIntent().getIntExtra("catId", 0);
		if (category >= 1 && category <= 4)
			((ImageView) findViewById(R.id.photo)).setImageResource(BACKGROUNDS[category - 1]);
		for (int i = 0; i < BOOKS.length; i++) {
			// Copied into a final local for the listener; e.g. the second button, i = 1, sets rate
			// 2.
			final int value = i + 1;
			findViewById(BOOKS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rate = value;
					// Dims the other buttons to 0.3 alpha so only the picked rate shows fully.
					for (int j = 0; j < BOOKS.length; j++)
						findViewById(BOOKS[j]).setAlpha(j + 1 == value ? 1f : 0.3f);
				}
			});
		}
		findViewById(R.id.tag_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (friends != null)
					showFriends();
				else if (Utils.isConnectionActive(UploadActivity.this))
					new GetFriends().execute();
				else
					new DialogManager().show(getFragmentManager(), "");
			}
		});
		findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no output extra, the camera returns a small bitmap under the result's data
				// extra, read in onActivityResult.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
			}
		});
		findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rate == 0)
					Toast.makeText(UploadActivity.this, R.string.rate_needed, Toast.LENGTH_SHORT).show();
				else if (Utils.isConnectionActive(UploadActivity.this))
					new Upload().execute(((EditText) findViewById(R.id.comment)).getText().toString());
				else
					new DialogManager().show(getFragmentManager(), "");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked. A cancelled capture or a result without extras leaves
		// the previous photo in place.
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			photo = (Bitmap) data.getExtras().get("data");
			((ImageView) findViewById(R.id.photo)).setImageBitmap(photo);
		}
	}

	/**
	 * The friends dialog: a tap tags or untags a friend, the search box filters by name.
	 */
	private void showFriends() {
		View view = getLayoutInflater().inflate(R.layout.add_friend_dialog, null);
		final AddFriendsAdapter adapter = new AddFriendsAdapter(this, friends, selected);
		ListView list = (ListView) view.findViewById(R.id.friend_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Taken from the adapter rather than friends, because after a search the positions
				// refer to the filtered list.
				User friend = (User) adapter.getItem(position);
				if (selected.contains(friend))
					adapter.removeSelected(friend);
				else
					adapter.addSelected(friend);
				adapter.notifyDataSetChanged();
			}
		});
		((EditText) view.findViewById(R.id.search_friend)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters the full cached list each time by case-insensitive substring, so
				// deleting characters widens the results again and an empty box matches everyone.
				ArrayList<User> found = new ArrayList<User>();
				for (User friend : friends)
					if (friend.getName().toLowerCase().contains(s.toString().toLowerCase()))
						found.add(friend);
				adapter.setFriends(found);
				adapter.notifyDataSetChanged();
			}
		});
		// OK only closes the dialog; the tags already live in selected.
		new AlertDialog.Builder(this).setTitle(R.string.tag_friends).setView(view)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	private class GetFriends extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {
			String url = "http://api.friendsapp.example/api/users/:userId/friends_using_app";
			// The stored user id fills :userId, or an empty string if none was stored.
			url = url.replace(":userId", settings.getString("userId", ""));
			try {
				return new ServiceHandler(UploadActivity.this).makeServiceCall(url, ServiceHandler.GET);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			try {
				// On failure friends stays null, so the next tap fetches again.
				friends = new Gson().fromJson(new JSONObject(response).getJSONArray("users").toString(),
						new TypeToken<ArrayList<User>>() {}.getType());
				showFriends();
			} catch (Exception e) {
				Utils.HandleServiceError(UploadActivity.this);
			}
		}
	}

	/**
	 * Posts the pik, then sends each tagged friend a type 4 push.
	 */
	private class Upload extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Disabled while posting so further taps cannot start a second upload; it is enabled
			// again only on failure.
			findViewById(R.id.upload).setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... content) {
			try {
				String venueName = getIntent().getStringExtra("venueName");
				String venueId = getIntent().getStringExtra("venueId");
				JSONArray mentions = new JSONArray();
				// Mention ids are the tagged friends' ids in the order they were tagged.
				for (User friend : selected)
					mentions.put(friend.getId());
				JSONObject checkIn = new JSONObject();
				checkIn.put("product_id", getIntent().getIntExtra("productId", 0));
				checkIn.put("foursquare_id", venueId);
				checkIn.put("venue_name", venueName);
				checkIn.put("rate", rate);
				checkIn.put("content", content[0]);
				checkIn.put("mention_ids", mentions);
				// Wrapped under check_in, so the JSON body is one object with that key; with a
				// photo, check_in becomes its own multipart part.
				Map<String, JSONObject> map = new HashMap<String, JSONObject>();
				map.put("check_in", checkIn);
				String url = "https://api.service.example/api/users/:userId/check_ins";
				url = url.replace(":userId", settings.getString("userId", ""));
				String response = new ServiceHandler(UploadActivity.this).makeServiceCallPost(url, null, map, null, photo);

				JSONObject data = new JSONObject();
				data.put("action", "com.alderex.PUSH");
				data.put("type", 4);
				// The new pik's id is read from the response. A 422 body has no check_in, so
				// getJSONObject throws and the upload counts as failed.
				data.put("id", new JSONObject(response).getJSONObject("check_in").getInt("id"));
				data.put("uid", settings.getString("uid", ""));
				data.put("name", settings.getString("userName", ""));
				data.put("vName", venueName);
				data.put("fId", venueId);
				data.put("badge", "Increment");
				PushNotifications push = new PushNotifications();
				// Every friend gets the same data on the channel pik_<id>, the one LoginActivity
				// subscribes each user to.
				for (User friend : selected)
					push.sendNotification("pik_" + friend.getId(), data);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean done) {
			if (done) {
				// CLEAR_TOP brings back an existing HomeActivity in the task and closes the
				// screens above it.
				startActivity(new Intent(UploadActivity.this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			} else {
				findViewById(R.id.upload).setEnabled(true);
				Utils.HandleServiceError(UploadActivity.this);
			}
		}
	}
}
