/*
 * Shows the user's notifications in a pull-to-refresh list, fetched from the API one page at a
 * time by GetNotifications. onCreate starts the first fetch, and each result is parsed with Gson
 * and either replaces the list (while isRefreshing) or is appended to the adapter, after which the
 * click and scroll listeners are attached again. The pull gesture, the scroll listener and the
 * task share currentPage, isRefreshing, m_PreviousTotalCount and adapter. Tapping an active
 * notification first posts it as inactive and lowers a stored counter, then opens the screen
 * chosen by its type.
 */
package com.alderex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alderex.adapters.NotificationsAdapter;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.Notification;
import com.alderex.util.DialogManager;
import com.alderex.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Lists the user's notifications page by page, notificationsPerPage items per request.
 * Pull-to-refresh reloads from page 1, and scrolling to the end of the list requests the next page.
 */
public class NotificationsActivity extends ActionBarActivity {

	/**
	 * How many items we would like to view per page of the API
	 */
	private static final int notificationsPerPage = 20;

	/**
	 * The page of the API that is requested next
	 */
	private int currentPage = 1;

	/**
	 * Total item count of the list when the last page load was triggered
	 */
	private int m_PreviousTotalCount = 0;

	/**
	 * True while the list is being reloaded from the first page
	 */
	boolean isRefreshing = true;

	/**
	 * Stores the Notifications.
	 */
	ArrayList<Notification> notifications;

	/**
	 * Built on the first successful load and replaced on each refresh; it stays null until then,
	 * which the scroll guard checks.
	 */
	NotificationsAdapter adapter;

	TextView emptyText;

	/**
	 * Looked up only on the refresh path of onPostExecute, so a failed first load leaves it unset.
	 */
	ListView notificationsListview;

	private PullToRefreshLayout mPullToRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);

		//Set back button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Now find the PullToRefreshLayout to setup
		mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);

		// Now setup the PullToRefreshLayout
		ActionBarPullToRefresh.from(this)
				// Mark All Children as pullable
				.allChildrenArePullable()
						// Set the OnRefreshListener
				.listener(new OnRefreshListener() {
					@Override
					public void onRefreshStarted(View mView) {
						// With no connection the spinner is stopped at once and a dialog is shown,
						// so the page state stays as it was.
						if(Utils.isConnectionActive(getApplicationContext())) {
							notifications = new ArrayList<Notification>();
							isRefreshing = true;
							currentPage = 1;
							// Resetting this lets the scroll listener trigger a load again once
							// the refreshed list reaches the same size as before.
							m_PreviousTotalCount = 0;
							GetNotifications task = new GetNotifications();
							task.execute();
						} else {
							mPullToRefreshLayout.setRefreshComplete();
							DialogManager dialog = new DialogManager();
							dialog.show(getFragmentManager(), "");
						}

					}
				})
						// Finally commit the setup to our PullToRefreshLayout
				.setup(mPullToRefreshLayout);


		// The first load runs with isRefreshing already true, so it takes the replace path and
		// creates the adapter.
		GetNotifications task = new GetNotifications();
		task.execute();
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	class GetNotifications extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A refresh always asks for page 1, whatever a pending scroll load had advanced
			// currentPage to.
			if(isRefreshing)
				currentPage = 1;

			mPullToRefreshLayout.setRefreshing(true);
		}


		@Override
		protected String doInBackground(Void... arg0) {
			String url_get_notifications = "https://api.alderex.co/api/users/notifications";

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The page number is read here, so currentPage must already have been advanced before
			// execute is called.
			params.add(new BasicNameValuePair("page", String.valueOf(currentPage)));
			params.add(new BasicNameValuePair("per_page", String.valueOf(notificationsPerPage)));

			String jsonStr = null;

			ServiceHandler sh = new ServiceHandler(getApplicationContext());
			try {
				jsonStr = sh.makeServiceCall(url_get_notifications, ServiceHandler.GET, params);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Null when the call threw; onPostExecute turns that into the error text.
			return jsonStr;
		}

		@Override
		protected void onPostExecute(String jsonStr) {
			super.onPostExecute(jsonStr);

			// The spinner stops before parsing, so it also stops when the response turns out to be
			// invalid.
			mPullToRefreshLayout.setRefreshComplete();

			JSONArray notificationsData;
			JSONObject jsonObj;
			try {
				// a failed request yields no response and is shown as an error
				jsonObj = new JSONObject(jsonStr != null ? jsonStr : "");
				// A response without a "notifications" array also throws and lands in the error
				// branch.
				notificationsData = jsonObj.getJSONArray("notifications");

				Gson gson = new Gson();
				mPullToRefreshLayout.setRefreshComplete();

				// looping through all notifications and adding them to the list
				if(isRefreshing) {
					// Each array element is read back as a JSON string and mapped onto a
					// Notification with Gson.
					notifications = new ArrayList<Notification>();
					for (int i = 0; i < notificationsData.length(); i++) {
						// creating new Notification object
						Notification notification = gson.fromJson(notificationsData.getString(i), Notification.class);
						// adding notification to notifications array
						notifications.add(notification);
					}
					notificationsListview = (ListView) findViewById(R.id.list_notifications);
					adapter = new NotificationsAdapter(getApplicationContext(), notifications);
					notificationsListview.setAdapter(adapter);
					// One view serves as both the empty message and the error message, so its text
					// is set on each use.
					TextView empty_notifications = (TextView) findViewById(R.id.empty_notifications);
					if(notifications.isEmpty()) {
						empty_notifications.setText(getResources().getString(R.string.empty_notifications));
						empty_notifications.setVisibility(View.VISIBLE);
					} else {
						empty_notifications.setVisibility(View.GONE);
					}                
				} else {
					// The adapter holds the notifications list itself, so adding the page to the
					// adapter puts it in both. Click handling indexes the adapter by list position.
					ArrayList<Notification> notif = new ArrayList<Notification>();
					for (int i = 0; i < notificationsData.length(); i++) {
						// creating new Notification object
						Notification notification = gson.fromJson(notificationsData.getString(i), Notification.class);
						// adding notification to notifications array
						notif.add(notification);
					}
					// Appended pages extend the existing adapter, so positions from earlier pages
					// stay valid.
					adapter.addNotifications(notif);
					adapter.notifyDataSetChanged();
				}
				// Cleared only after a page has parsed, so the scroll listener stays idle until
				// the first load succeeds.
				isRefreshing = false;

				// Both listeners are replaced after every successful page and keep working on the
				// shared fields.
				notificationsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

						// Only active notifications cause a server call; the others open their
						// screen straight away.
						if(adapter.getItem(position).isActive()) {
							//mark as inactive on the server

							new AsyncTask<Integer, Void, Integer>() {
								@Override
								protected Integer doInBackground(Integer... params) {
									// The position travels as a task parameter and is handed on to
									// onPostExecute as the result.
									int position = params[0];
									String url_badge = "https://api.alderex.co/api/users/notifications/:id/inactive";
									// The ":id" placeholder is replaced with the notification's id
									// before the POST.
									url_badge = url_badge.replace(":id", adapter.getItem(position).getId()+"");

									// Creating service handler class instance
									ServiceHandler sh = new ServiceHandler(getApplicationContext());
									// Making a request to url and getting response
									try {
										sh.makeServiceCall(url_badge, ServiceHandler.POST);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// The position is returned even if the request threw, so
									// navigation still goes ahead.
									return position;
								}

								@Override
								protected void onPostExecute(Integer pos) {
									// The stored "notification_count" is lowered by one for each
									// notification marked inactive, starting from 0 if none is
									// stored.
									SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
									int counter = settings.getInt("notification_count", 0);
									SharedPreferences.Editor editor = settings.edit();
									editor.putInt("notification_count", counter-1);
									editor.commit();
									// Updates the local item so a second tap does not post again.
									adapter.invalidateNotification(pos);
									adapter.notifyDataSetChanged();
									startActivity(pos.intValue());
								}

							}.execute(position);

						} else {
							startActivity(position);
						}
					}
				});

				notificationsListview.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView arg0, int arg1) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// Loads only when idle, when the list has items, and when the total
						// differs from the total at the last trigger, so the many onScroll calls
						// at one size start at most one load.
						if(!isRefreshing && totalItemCount != 0 && adapter != null && m_PreviousTotalCount!=totalItemCount) {
							// For example, with 20 items, first visible 14 and 6 visible, 14+6 >=
							// 20, so the next page is requested.
							final boolean loadMore =
									(firstVisibleItem + visibleItemCount) >= (totalItemCount);
							if(loadMore) {
								// Recorded even when offline, so the dialog shows once per list
								// size and not on every scroll event.
								m_PreviousTotalCount = totalItemCount;
								if(Utils.isConnectionActive(getApplicationContext())) {
									currentPage++;
									GetNotifications task = new GetNotifications();
									task.execute();
								} else {
									DialogManager dialog = new DialogManager();
									dialog.show(getFragmentManager(), "");
								}
							}

						}
					}
				});

			} catch (JSONException e) {
				// Used for both the null response and a malformed one, and the list keeps whatever
				// it showed before.
				TextView error_notifications = (TextView) findViewById(R.id.empty_notifications);
				error_notifications.setText(getResources().getString(R.string.error_notifications));
				error_notifications.setVisibility(View.VISIBLE);
				e.printStackTrace();
			}

		}

	}


	/**
	 * Maps the notification's type to a target screen; types 1, 2, 4 and 5 open CommentsActivity,
	 * type 3 opens ProfileActivity, and any other type does nothing.
	 */
	private void startActivity(int position) {
		Notification notification = adapter.getItem(position);
		switch(notification.getType()) {
		case 1:
			//go to comments activity
			Intent intent = new Intent(getApplicationContext(), CommentsActivity.class);
			intent.putExtra("id", notification.getObject_id());
			intent.putExtra(".venueName", notification.getVenue_name());
			intent.putExtra("fId", notification.getFoursquare_id());
			startActivity(intent);
			break;
		// Types 2 and 5 are the same as 1 and 4 except that they add "from_push" set to true.
		case 2:
			Intent comments = new Intent(getApplicationContext(), CommentsActivity.class);
			comments.putExtra("id", notification.getObject_id());
			comments.putExtra(".venueName", notification.getVenue_name());
			comments.putExtra("fId", notification.getFoursquare_id());
			comments.putExtra("from_push", true);
			startActivity(comments);
			break;
		case 3:
			Intent follow = new Intent(getApplicationContext(), ProfileActivity.class);
			// The object id is passed as a String under "userId", next to "uid".
			follow.putExtra("userId", "" + notification.getObject_id());
			follow.putExtra("uid", notification.getUid());
			startActivity(follow);
			break;
		case 4:
			//go to comments activity
			Intent tag = new Intent(getApplicationContext(), CommentsActivity.class);
			tag.putExtra("id", notification.getObject_id());
			tag.putExtra(".venueName", notification.getVenue_name());
			tag.putExtra("fId", notification.getFoursquare_id());
			startActivity(tag);
			break;
		case 5:
			Intent thread = new Intent(getApplicationContext(), CommentsActivity.class);
			thread.putExtra("id", notification.getObject_id());
			thread.putExtra(".venueName", notification.getVenue_name());
			thread.putExtra("fId", notification.getFoursquare_id());
			thread.putExtra("from_push", true);
			startActivity(thread);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button acts like back, with a slide-out exit animation.
		case android.R.id.home:
			onBackPressed();
			overridePendingTransition(0, R.anim.exit_to_right);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
