/*
 * Swaps one of six section fragments into home_content, chosen from a list view that the action
 * bar's home button shows and hides. An always-shown action item carries the unread notification
 * count stored in preferences. setNotificationCount writes the count, then refreshes the item. The
 * item exists only after onCreateOptionsMenu, so an earlier count waits in preferences and appears
 * when the menu is built.
 */
package com.alderex;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Shows one of the six sections at a time, picked from a list the home button shows, and the
 * unread notifications count as an action.
 */
public class HomeActivity extends ActionBarActivity {

	/**
	 * Kept in step with titles and the drawer rows: row n opens SECTIONS[n] and sets titles[n], so
	 * both arrays must keep the same order and length.
	 */
	private static final Class<?>[] SECTIONS = { HomeFragment.class, ProfileFragment.class, FriendsFragment.class,
			DiscoverFragment.class, ProductsFragment.class, VenuesFragment.class };
	private String[] titles;
	private ListView drawer;
	private MenuItem notifications;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		titles = new String[] { getString(R.string.title_fragment_home), getString(R.string.title_fragment_profile),
				getString(R.string.title_fragment_Friends), getString(R.string.title_discover),
				getString(R.string.title_fragment_Products), getString(R.string.title_fragment_Venues) };
		drawer = (ListView) findViewById(R.id.drawer);
		drawer.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// After recreation the fragment manager restores the last section, so the first section is
		// picked only on a fresh start.
		if (savedInstanceState == null)
			selectItem(0);
	}

	/**
	 * Replaces rather than adds, so the container holds one section at a time, and the list is
	 * hidden after each pick. A position outside 0 to 5 throws ArrayIndexOutOfBoundsException.
	 */
	public void selectItem(int position) {
		getFragmentManager().beginTransaction()
				.replace(R.id.home_content, Fragment.instantiate(this, SECTIONS[position].getName())).commit();
		setTitle(titles[position]);
		drawer.setVisibility(View.GONE);
	}

	public void setNotificationCount(int count) {
		getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit().putInt("notification_count", count).commit();
		updateNotifications();
	}

	public void updateNotifications() {
		// notifications is null until the menu is created. The count is read from preferences each
		// time, 0 if none was stored, and put in place of :num, e.g. 3 puts 3 there.
		if (notifications != null)
			notifications.setTitle(getString(R.string.notifications_count).replace(":num",
					"" + getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getInt("notification_count", 0)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		notifications = menu.add(0, R.id.action_notifications, 0, "");
		notifications.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		updateNotifications();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_notifications)
			startActivity(new Intent(this, NotificationsActivity.class));
		else if (item.getItemId() == android.R.id.home)
			drawer.setVisibility(drawer.isShown() ? View.GONE : View.VISIBLE);
		else
			return super.onOptionsItemSelected(item);
		return true;
	}
}
