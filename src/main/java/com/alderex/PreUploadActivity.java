/*
 * Lets the user pick a venue near the device as a step of an upload flow, then opens
 * PreUploadActivity2 with the chosen venue's name and id. Each fetch reads the device position and
 * runs a GetVenues task, which queries the Foursquare venue search API either for nearby places or
 * for the typed query. The task parses the JSON into Venue objects, and onPostExecute sorts them
 * by locally computed distance and shows them through VenuesAdapterFragment. On recreation the
 * list and the search text come back from the saved Bundle as Gson strings, with no fetch. The
 * fields lat, lng and venuesList are shared between UI-thread code and the task.
 */
package com.alderex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.gson.Gson;
import com.alderex.adapters.GPSTracker;
import com.alderex.adapters.ServiceHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreUploadActivity extends ActionBarActivity {

	/**
	 * Each getLocation() call overwrites these, and the task builds its request URL from whatever
	 * values they hold when it runs.
	 */
	private double lat = 0.0;
	private double lng = 0.0;
	private static String url;
	/**
	 * Data behind the list: doInBackground replaces it with a fresh list, and onSaveInstanceState
	 * serializes it.
	 */
	private ArrayList<Venue> venuesList;
	private static ListView listview;
	private TextView refreshImg;
	private EditText searchText;
	private ImageView searchImg;
	GPSTracker gps;
	/**
	 * Made visible in onPreExecute and hidden again in onPostExecute.
	 */
	ProgressBar pDialog;

	// Json node names
	private static final String TAG_VENUES       = "venues";
	/**
	 * Lookups follow the path response, then venues[i], then its location object, e.g.
	 * response.venues[0].location.lat.
	 */
	private static final String TAG_RESPONSE     = "response";
	private static final String TAG_ID           = "id";
	private static final String TAG_NAME         = "name";
	private static final String TAG_LATITUDE     = "lat";
	private static final String TAG_LONGTITUDE   = "lng";
	private static final String TAG_ADDRESS      = "address";
	private static final String TAG_CITY         = "city";
	private static final String TAG_DISTANCE     = "distance";
	private static final String TAG_LOCATION     = "location";
	/**
	 * Holds the array from the most recent successful parse, overwritten by each fetch.
	 */
	private JSONArray venues = null;

	// Foursquare client id & secret  
	private static String client_id     = "YOUR_FOURSQUARE_CLIENT_ID";
	private static String client_secret = "YOUR_FOURSQUARE_CLIENT_SECRET";
	/**
	 * Appended as the v parameter of both request URLs.
	 */
	private static String currentDateandTime = "20140202"; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_upload);

		// Each fetch path below calls getLocation() again, so every request uses a fresh fix.
		getLocation();

		searchText = (EditText)this.findViewById(R.id.venueSearch);
		refreshImg = (TextView)this.findViewById(R.id.searchButton);
		searchImg  = (ImageView)this.findViewById(R.id.action_search);
		pDialog    = (ProgressBar) findViewById(R.id.progress_bar);

		// Loads the icon font from assets so that refreshImg, a TextView, can render a glyph as
		// its text.
		Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf" );
		refreshImg.setTypeface(font);

		searchText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// Only the keyboard's search action is consumed; other actions return false and
				// get their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					// The query is tested after trimAll, so "   " counts as empty and shows the
					// error instead of fetching. execute(true) selects the text-search request.
					if (!trimAll(searchText.getText().toString()).isEmpty()){
						searchText.setError(null);
						getLocation();
						new GetVenues().execute(true);
					}
					else {
						searchText.setError(getResources().getString(R.string.empty_venue));
					}
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
					handled = true;
				}
				return handled;
			}
		});

		refreshImg.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View view) {  
				getLocation();
				// execute(false) selects the nearby lookup, and clearing the text means a later
				// saved state restores an empty query.
				new GetVenues().execute(false);
				searchText.setText("");
			}  
		});

		searchImg.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View view) {
				if (!trimAll(searchText.getText().toString()).isEmpty()){
					searchText.setError(null);
					getLocation();
					new GetVenues().execute(true);					
				}else{
					searchText.setError(getResources().getString(R.string.empty_venue));					
				}
				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard is hidden whether or not the query was accepted.
				mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			}  
		});

		//Check if app was restarted due to phone change orientation
		if (savedInstanceState != null){

			//recreate the datasource elements
			ArrayList<String> venueStList = savedInstanceState.getStringArrayList("venues");

			//set the search query content
			String text = savedInstanceState.getString("searchText");
			searchText.setText(text);

			//convert venues of the datasource back to objects
			venuesList = new ArrayList<Venue>();
			// Each saved string is one Venue serialized by Gson in displayed order, so the
			// restored list keeps its sort and no network call is made.
			Gson gson = new Gson();
			for (String st : venueStList){
				venuesList.add(gson.fromJson(st, Venue.class));
			}

			//recreate the adapter with the new datasource
			listview = (ListView) findViewById(R.id.list);
			// The restored list gets the same row-click handling that onPostExecute installs after
			// a fetch.
			VenuesAdapterFragment adapter = new VenuesAdapterFragment(this,venuesList);
			listview.setAdapter(adapter);

			listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					Intent in = new Intent(getApplicationContext(), PreUploadActivity2.class);
					// read from the shown adapter: a fetch running meanwhile refills venuesList
					Venue venue = (Venue) parent.getItemAtPosition(position);
					String venue_name = venue.name;
					String foursquare_id = venue.id;
					in.putExtra("venueName", venue_name);
					in.putExtra("venueId", foursquare_id);
					startActivity(in);
				}
			});

		}else {						
			// Starts with an empty list so that onSaveInstanceState has something to serialize
			// even if it runs before the task finishes.
			venuesList = new ArrayList<Venue>();
			getLocation();
			new GetVenues().execute(false);
		}
	}

	/**
	 * Creates a new GPSTracker on each call and copies its location's coordinates into lat and
	 * lng, which every GetVenues request reads.
	 */
	private void getLocation(){
		gps = new GPSTracker(PreUploadActivity.this);

		Location location = gps.getLocation();

		lat = location.getLatitude();
		lng = location.getLongitude();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		//convert the venues to string and save it into an array
		ArrayList<String> stList = new ArrayList<String>();
		// One JSON string per Venue, read back in the same order in onCreate.
		Gson gson = new Gson();
		for (Venue ven : venuesList){
			stList.add(gson.toJson(ven));
		}

		outState.putStringArrayList("venues", stList);
		outState.putString("searchText", searchText.getText().toString());

		super.onSaveInstanceState(outState);
	} 
	
	/**
	 * Splits on single spaces, drops the empty pieces and joins the rest with one space. Example:
	 * "  cafe   bar " splits to ["", "", "cafe", "", "", "bar"], because split drops trailing
	 * empties, and comes out as "cafe bar".
	 */
	private String trimAll(String st){
		String[] stArray = st.split(" ");
		StringBuilder sb = new StringBuilder();
		if (stArray.length!=0){
			for (int i=0; i<stArray.length;i++){
				if (!stArray[i].equals("")){
					if (i==stArray.length-1)
						sb.append(stArray[i]);
					else
						sb.append(stArray[i]+" ");
				}
			}
			// Strips trailing whitespace other than spaces, e.g. "cafe\t" has no space, stays one
			// piece, and becomes "cafe".
			st = sb.toString().replaceFirst("\\s+$","");
		} else {
			// The array is empty only for input made solely of spaces, e.g. "   ", which becomes
			// "".
			if (st.contains(" "))
				st = "";
		}
		return st;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pik_flow, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean toReturn = true;
		// Home goes up to the parent activity. Cancel returns to HomeActivity with CLEAR_TOP,
		// dropping the activities above it, and finishes this one.
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.cancel:
			Intent home = new Intent(this, HomeActivity.class);
			home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);
			finish();
			break;

		default:
			toReturn = super.onOptionsItemSelected(item);
			break;
		}
		return toReturn;
	}

	/**
	 * The single Boolean parameter picks the request: true for a text search, false for a nearby
	 * lookup. doInBackground refills venuesList, and onPostExecute displays it.
	 */
	private class GetVenues extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Showing progress bar
			pDialog.setVisibility(View.VISIBLE);

		}

		@Override
		protected Void doInBackground(Boolean... params) {
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler(getApplicationContext());

			// Every caller passes exactly one flag, which params[0] requires.
			boolean searchFlag = params[0];
			String jsonStr ="";
			try {
			// if this is a search query
				if (searchFlag==true){
					// The search covers 15000 m around lat,lng with intent=browse, and the trimmed
					// query is URI-encoded, e.g. "cafe bar" becomes "cafe%20bar".
					String txtSh = searchText.getText().toString();
					txtSh = trimAll(txtSh);
					String urlSearch = "https://api.foursquare.com/v2/venues/search?intent=browse&radius=15000&ll="+lat+","+lng+"&client_id="+client_id+"&client_secret="+client_secret+"&v="+currentDateandTime+"&query="+Uri.encode(txtSh);
					jsonStr = sh.makeServiceCall(urlSearch, ServiceHandler.GET);
				}
			//this is a query searching for locations near me
				else {	
					// Nearby lookup: up to 50 venues within 800 m, around the coordinates that
					// getLocation() read last, so a refresh looks where the user is now.
					url = "https://api.foursquare.com/v2/venues/search?intent=checkin&limit=50&radius=800&ll="+lat+","+lng+"&client_id="+client_id+"&client_secret="+client_secret+"&v="+currentDateandTime;
					jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
				}
			} catch (Exception e){
				e.printStackTrace();
				return null;
			}

			// A null response also leaves venuesList unchanged.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					jsonObj = jsonObj.getJSONObject(TAG_RESPONSE);
					// Getting JSON Array node
					venues = jsonObj.getJSONArray(TAG_VENUES);

					// The list is replaced before parsing starts, so a JSONException midway leaves
					// only the venues parsed before it.
					venuesList = new ArrayList<Venue>();

					for (int i=0; i<venues.length(); i++){

						JSONObject venueJson = venues.getJSONObject(i);

						Venue venueTemp = new Venue();

						// acquire all the elements for a venue 
						venueTemp.id       = venueJson.getString(TAG_ID);
						venueTemp.name        = venueJson.getString(TAG_NAME); 
						// getString on an object value stores the location object's JSON text.
						venueTemp.location    = venueJson.getString(TAG_LOCATION);

						JSONObject locationObj = venueJson.getJSONObject(TAG_LOCATION);

						venueTemp.lat      = locationObj.getString(TAG_LATITUDE);
						venueTemp.lng      = locationObj.getString(TAG_LONGTITUDE);
						// City is optional. When it is absent the field stays null, which getView
						// checks before setting the text.
						if (locationObj.has(TAG_CITY))
							venueTemp.city     = locationObj.getString(TAG_CITY);
						// The API's own distance is kept as a string, but sorting and display use
						// distanceD, computed on the device.
						venueTemp.distance = locationObj.getString(TAG_DISTANCE);

						//calculate the actual distance from our location
						venueTemp.distanceD = calculateDistance(lat,lng,Double.parseDouble(venueTemp.lat),Double.parseDouble(venueTemp.lng));

						// finally add the venue to the list
						venuesList.add(venueTemp);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Hide the progress bar
			pDialog.setVisibility(View.GONE);

			TextView venuesEmpty = (TextView)findViewById(R.id.emptyText);

			//check if there aren't any venues at all!
			if (venuesList.isEmpty()){
				venuesEmpty.setVisibility(View.VISIBLE);
			} else {
				//sort the venues by distance to display on the list
				sortVenuesByDistance();
				venuesEmpty.setVisibility(View.GONE);
			}
			listview = (ListView) findViewById(R.id.list);
			// Getting adapter by passing the venues list
			VenuesAdapterFragment adapter = new VenuesAdapterFragment(PreUploadActivity.this,venuesList);
			listview.setAdapter(adapter);

			listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					Intent in = new Intent(getApplicationContext(), PreUploadActivity2.class);
					// read from the shown adapter: a fetch running meanwhile refills venuesList
					Venue venue = (Venue) parent.getItemAtPosition(position);
					String venue_name = venue.name;
					String foursquare_id = venue.id;
					in.putExtra("venueName", venue_name);
					in.putExtra("venueId", foursquare_id);
					startActivity(in);
				}
			});


			//Load the show case view
			try{
			   // The showcase appears only while "upload_venues_first" is false, that is, after
			   // the first completed fetch. The flag is then set true in every case. Any exception
			   // here is ignored, so the list already shown stays as it is.
			   SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			   boolean uploadVenues = settings.getBoolean("upload_venues_first", false);
			   if(!uploadVenues) {
				   
					ViewTarget target = new ViewTarget(R.id.action_search, PreUploadActivity.this);
					new ShowcaseView.Builder(PreUploadActivity.this)
							.setTarget(target)
							.setContentTitle(getString(R.string.showcase_venues_title))
							.setContentText(getString(R.string.showcase_venues_desc))
							.setStyle(R.style.CustomShowcaseTheme)
							.build();
			   }
			      
			   SharedPreferences.Editor editor = settings.edit();
			   editor.putBoolean("upload_venues_first", true);
			   editor.commit();	
			}
			catch(Exception e){
				
			}


			super.onPostExecute(result);
		}

	}

	/**
	 * Inflates a new row for every position, without reusing convertView, showing the name, the
	 * formatted distance and, when present, the city.
	 */
	public class VenuesAdapterFragment extends BaseAdapter {

		Context context;
		ArrayList<Venue> list;

		//Context is the calling activity, and list holds the venues to display
		public VenuesAdapterFragment(Context c, ArrayList<Venue> list) {
			super();
			this.context=c;
			this.list=list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the row id.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.venues_list_item, viewGroup, false);

			TextView name = (TextView) row.findViewById(R.id.name);
			TextView distance = (TextView) row.findViewById(R.id.distance);
			TextView city = (TextView) row.findViewById(R.id.city);

			Venue venue = list.get(position);

			double dis = venue.distanceD;

			//Format the distance in metres or kilometres depending on its size
			if (dis<1000){
				String d = new DecimalFormat("#").format(dis);
				distance.setText(d+"m");
			} else if (dis>1000 && dis < 1000000){
				dis = dis/1000;
				String d = new DecimalFormat("#.#").format(dis);
				distance.setText(d+"Km");
			} else {
				dis = dis/1000;
				String d = new DecimalFormat("#").format(dis);
				distance.setText(d+"Km");
			}

			name.setText(venue.name);
			// The row is newly inflated, so leaving city unset keeps the layout's default text.
			if (venue.city!=null)
				city.setText(venue.city);

			return row;
		}
	}

	/**
	 * Plain holder filled from JSON and round-tripped through Gson in saved state. distanceD is a
	 * boxed Double and must be set before sorting, because compareTo dereferences it.
	 */
	private class Venue {
		public String id;
		public String name;
		public Double distanceD;
		public String lat;
		public String lng;
		public String city;
		public String distance;
		public String location;
	}

	/**
	 * Sorts venuesList in place in ascending distanceD, nearest first. Collections.sort is stable,
	 * so equal distances keep the API's order.
	 */
	private void sortVenuesByDistance(){
		//sort using a custom comparator on the distance amount
		Collections.sort(venuesList, new Comparator <Venue>() {
			@Override
			public int compare(Venue v1, Venue v2) {
				return v1.distanceD.compareTo(v2.distanceD);
			}
		});
	}

	/**
	 * Builds two Location objects and returns Location.distanceTo between them in metres, its
	 * float result widened to double. For example, points one degree of latitude apart come out at
	 * roughly 111 km.
	 */
	public static double calculateDistance(double lat_a, double lng_a, double lat_b, double lng_b ) 
	{
		Location locationA = new Location("point A");

		locationA.setLatitude(lat_a);
		locationA.setLongitude(lng_a);

		Location locationB = new Location("point B");

		locationB.setLatitude(lat_b);
		locationB.setLongitude(lng_b);

		return locationA.distanceTo(locationB);
	}  

}
