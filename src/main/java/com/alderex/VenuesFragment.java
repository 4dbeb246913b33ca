/*
 * Shows a map header above a list of venues near the device, fetched from a venue search web
 * service. The GetVenues task runs on first start, on refresh and on keyword search; its result is
 * parsed from JSON, sorted by computed distance, put into the adapter and drawn as markers, and
 * the camera then zooms to fit the farthest venue. lat/lng, the map, the adapter and the header
 * views are shared by these steps. The map must be obtained through setUpMapIfNeeded before
 * setMarkers runs, and a scroll listener slides the header up until only the search bar remains.
 */
package com.alderex;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alderex.adapters.ServiceHandler;
import com.alderex.util.MyLocation;
import com.alderex.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VenuesFragment extends Fragment {

	private static final String TAG_ADDRESS = "address";
	private static final String TAG_CITY = "city";
	private static final String TAG_LAT = "lat";
	private static final String TAG_LNG = "lng";
	private static final String TAG_DISTANCE = "distance";
	private static final String TAG_LOCATION = "location";
	private static final String TAG_NAME = "name";
	private static final String TAG_ID = "id";
	private static final String TAG_VENUES = "venues";
	private static final String TAG_RESPONSE = "response";

	private ListView venuesListview;
	private EditText venueEditText;
	private TextView refreshButton;
	private MyLocation gpsTracker;
	private ProgressDialog pDialog;
	private final String LOG_TAG = VenuesFragment.class.getSimpleName();
	/**
	 * Markers added by setMarkers, kept so that removeMarkersFromMap can take the previous result
	 * off the map.
	 */
	private List<Marker> markers = new ArrayList<Marker>();
	GoogleMap map;
	GoogleMapOptions options;
	/**
	 * Search centre and reference point for every distance shown. It stays 0 when no location
	 * could be read, and it is restored from saved state on recreation.
	 */
	private double lat = 0;
	private double lng = 0;
	TextView venuesEmptyTextview;
	private View mHeader;
	/**
	 * Empty list header with the map header's height, so that the first real row starts below the
	 * map.
	 */
	private View mPlaceHolderView;
	private int mHeaderHeight;
	/**
	 * Lowest header translation: negative header height plus search bar height, which leaves the
	 * search bar visible when the list is fully scrolled.
	 */
	private int mMinHeaderTranslation;

	/**
	 * Replaced on each successful result. Item clicks and marker info-window clicks read venues
	 * from it at click time.
	 */
	VenuesAdapterFragment adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().getActionBar().setTitle(
				getResources().getString(R.string.title_fragment_Venues));
		View view = inflater.inflate(R.layout.fragment_venues, container, false);
		venuesListview = (ListView) view.findViewById(R.id.venues_listview);
		venueEditText = (EditText) view
				.findViewById(R.id.venue_search_edittext);
		refreshButton = (TextView) view.findViewById(R.id.refresh_button);
		pDialog = new ProgressDialog(getActivity());
		venuesEmptyTextview = (TextView) view.findViewById(R.id.emptyText);
				
		mHeader = view.findViewById(R.id.map_container);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Integer division happens first. For a 1920 px tall display, 1920/6 = 320 and 320*3 = 960
		// px, about half the screen.
		mHeader.getLayoutParams().height = size.y/6*3;
		
		//set fonts
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
		refreshButton.setTypeface(font);
		setUpMapIfNeeded();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MapFragment f = (MapFragment) getFragmentManager().findFragmentById(
				R.id.map);
		// Removes the nested map fragment so the next onCreateView starts without the previous one
		// still attached. On recreation the state is already saved by now, so the removal is not
		// kept in it.
		if (f != null)
			getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
	}

	@Override
	public void onResume() {
		super.onResume();

		setUpMapIfNeeded();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// onCreateView already tried to get the map. Clearing it here makes onResume fetch it
		// again from the nested map fragment.
		map = null;
		// Location is read and the first search is run only on a fresh start; when state is being
		// restored, the saved coordinates come back instead.
		if (savedInstanceState == null) {
			gpsTracker = new MyLocation(getActivity());

			if (gpsTracker.canGetLocation()) {
				lat = gpsTracker.getLatitude();
				lng = gpsTracker.getLongitude();

				// false selects the nearby search without a keyword.
				new GetVenues().execute(false);

			}

			else {
				// can't get location
				gpsTracker.showSettingsAlert();
			}
		} else {
			lat = savedInstanceState.getDouble(TAG_LAT);
			lng = savedInstanceState.getDouble(TAG_LNG);
		}

		venueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String textToSearch = venueEditText.getText().toString();
					// Whitespace-only text counts as empty and shows an error instead of
					// searching.
					if (Utils.alltrim(textToSearch).isEmpty()) {

						venueEditText.setError(getResources().getString(
								R.string.empty_venue));
					} else {
						venueEditText.setError(null);
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the soft keyboard so the results list is not covered.
						imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
						new GetVenues().execute(true);
					}
					// The search action is reported as handled even when the text was empty, so
					// the keyboard's default action does not also run.
					handled = true;
				}
				return handled;
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh ignores the typed text and searches around the stored lat/lng without
				// reading the location again.
				new GetVenues().execute(false);

			}
		});

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putDouble(TAG_LAT, lat);
		outState.putDouble(TAG_LNG, lng);
		super.onSaveInstanceState(outState);
	}

	private void setUpMapIfNeeded() {
		if (map == null) {
			// getMap may return null while the map is not ready; the onResume call tries again.
			map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				    .getMap();
			if (map != null) {
				map.setMyLocationEnabled(true);
			}
		}
	}

	/**
	 * Moves the camera with a fixed 30 degree tilt, so the map must already be set.
	 */
	private void animateCamera(LatLng latLng, int zoom) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(latLng).zoom(zoom).tilt(30).build();

		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Returns the distance in metres as computed by Location.distanceTo, widened from float to
	 * double.
	 */
	public static double calculateDistance(double fromLat, double fromLng,
			double toLat, double toLng) {		
		Location locationA = new Location("point A");

		locationA.setLatitude(fromLat);
		locationA.setLongitude(fromLng);

		Location locationB = new Location("point B");

		locationB.setLatitude(toLat);
		locationB.setLongitude(toLng);

		return locationA.distanceTo(locationB);

	}

	/**
	 * Sorts in place, nearest first, and returns the same list. distanceD is always set in
	 * onPostExecute before this runs.
	 */
	private ArrayList<Venue> sortVenuesByDistance(ArrayList<Venue> list) {

		Collections.sort(list, new Comparator<Venue>() {
			@Override
			public int compare(Venue v1, Venue v2) {

				return v1.distanceD.compareTo(v2.distanceD);
			}
		});

		return list;

	}

	/**
	 * Clears old markers, adds one per venue and tracks the farthest venue from lat/lng to choose
	 * the zoom level. Needs a non-null map.
	 */
	public void setMarkers(ArrayList<Venue> venues) {
		removeMarkersFromMap();
		double distance = 0;

		for (Venue ven : venues) {

			LatLng latlng = new LatLng(Double.valueOf(ven.lat),
					Double.valueOf(ven.lng));
			markers.add(map.addMarker(new MarkerOptions().position(latlng)
					.title(ven.name)));

			// The map holds only one info-window listener, so each iteration replaces the previous
			// one with an identical listener.
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					// Open every venue whose name matches the marker title
					ArrayList<Venue> lst = adapter.getVenues();	
					
					for (int i = 0; i < lst.size(); i++) {
						Venue ven = lst.get(i);
						if (ven.name.equals(marker.getTitle())) {
							Intent in = new Intent(getActivity(), VenuesActivity.class);
							in.putExtra("fId", ven.id);
							in.putExtra("name", ven.name);
							in.putExtra("comeFrom", 102);
							startActivity(in);
															
						}
					}		
				}
			});
			

			
			double distanceTemp = calculateDistance(lat, lng,
					Double.valueOf(ven.lat), Double.valueOf(ven.lng));
			if (distanceTemp > distance) {
				distance = distanceTemp;
			}

		}

		// Farther results need a wider view. For example, a farthest venue at 3200 m falls between
		// 1000 and 5000, so the zoom is 13.
		int zoom;
		if (distance < 1000) {
			zoom = 15;
		} else if (distance > 1000 && distance < 5000) {
			zoom = 13;
		} else if (distance > 5000 && distance < 10000) {
			zoom = 12;
		} else {
			zoom = 10;
		}

		animateCamera(new LatLng(lat, lng), zoom);
	}

	/**
	 * Holds one parsed venue. lat and lng stay as the JSON strings and are parsed when needed.
	 * distance is the service's value, and distanceD is computed on the device and used for
	 * sorting.
	 */
	private class Venue {
		String id;
		String name;
		String location;
		String distance;
		Double distanceD;
		String lat, lng;
		String city;
	}

	/**
	 * Fetches venues in the background and fills the list and map on the UI thread. The parameter
	 * true means keyword search within 15000 m, and false means nearby search within 800 m.
	 */
	private class GetVenues extends AsyncTask<Boolean, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so onPostExecute dismisses it on every path: null
			// response, success and parse failure.
			pDialog.show();
			pDialog.setContentView(R.layout.custom_progresss_dialog);
			pDialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(Boolean... params) {

			String response = null;
			
			ServiceHandler sh = new ServiceHandler(getActivity());

			boolean isSearch = params[0];

			String url;
			String keyword;

			keyword = venueEditText.getText().toString();

			if (isSearch) {
				url = "https://api.foursquare.com/v2/venues/search?intent=checkin&radius=15000&ll=:lat,:lng&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&v=20140202&query=:query";
				// Fills the :lat and :lng placeholders with the current centre, for example
				// ll=51.5,-0.12.
				url = url.replace(":lat", String.valueOf(lat));
				url = url.replace(":lng", String.valueOf(lng));
				// The keyword is URL-encoded, so "coffee bar" becomes "coffee%20bar".
				url = url.replace(":query", Uri.encode(keyword));
			} else {
				url = "https://api.foursquare.com/v2/venues/search?intent=checkin&radius=800&ll=:lat,:lng&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&v=20140202";
				url = url.replace(":lat", String.valueOf(lat));
				url = url.replace(":lng", String.valueOf(lng));
			}
					
			try {
				// Making a request to url and getting response
				response = sh.makeServiceCall(url, ServiceHandler.GET);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				e.printStackTrace();
			}
			// Null after a failed request, which makes onPostExecute only close the dialog.
			return response;
		}

		@Override
		protected void onPostExecute(String response) {

			
			if(response == null)
			{
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				return;
			}

			
			ArrayList<Venue> venueList = new ArrayList<Venue>();
			try {

				JSONObject jsonObj = new JSONObject(response);
				// Expects an object with response.venues as an array. Any missing required key
				// throws and ends in the catch below, so the list and map keep their old contents.
				JSONArray venues = jsonObj.getJSONObject(TAG_RESPONSE)
						.getJSONArray(TAG_VENUES);

				for (int i = 0; i < venues.length(); i++) {
					JSONObject c = venues.getJSONObject(i);
					String id = c.getString(TAG_ID);
					String name = c.getString(TAG_NAME);
					// Stores the whole location object as JSON text, and separately reads it as an
					// object for coordinates.
					String location = c.getString(TAG_LOCATION);
					JSONObject oLocation = c.getJSONObject(TAG_LOCATION);
					String lat = oLocation.getString(TAG_LAT);
					String lng = oLocation.getString(TAG_LNG);
					String city = null;
					// City is optional; venues without it keep a null city, which the adapter
					// skips.
					if (oLocation.has(TAG_CITY)) {
						city = oLocation.getString(TAG_CITY);
					}
					String distance = oLocation.getString(TAG_DISTANCE);

					// VenuesFragment.this is needed because the local lat and lng strings shadow
					// the fragment's fields.
					double distanceTemp = calculateDistance(VenuesFragment.this.lat,
							VenuesFragment.this.lng, Double.parseDouble(lat),
							Double.parseDouble(lng));

					Venue venueTemp = new Venue();
					venueTemp.id = id;
					venueTemp.name = name;
					venueTemp.location = location;
					venueTemp.lat = lat;
					venueTemp.lng = lng;
					venueTemp.city = city;
					venueTemp.distance = distance;
					venueTemp.distanceD = distanceTemp;

					venueList.add(venueTemp);

				}
				// An empty result shows the empty-text view. The adapter and markers are still
				// replaced, so old results disappear.
				if (venueList.isEmpty()) {
					venuesEmptyTextview.setVisibility(View.VISIBLE);
				} else {
					venueList = sortVenuesByDistance(venueList);
					venuesEmptyTextview.setVisibility(View.GONE);

				}
				
				// Only the placeholder that the list holds as its header has a height.
				if (venuesListview.getHeaderViewsCount() <= 0)
					mPlaceHolderView = getActivity().getLayoutInflater().inflate(
							R.layout.fake_header, venuesListview, false);

				// The list was given the full layout area, so the map header and search controls
				// are raised above it to stay visible while rows scroll beneath.
				mHeader.bringToFront();
				
				getView().findViewById(R.id.view_header).bringToFront();
				venueEditText.bringToFront();
				refreshButton.bringToFront();
				getView().findViewById(R.id.foursquare_imageview).bringToFront();
				
				mHeaderHeight = mHeader.getHeight();
				
				// For example, a 960 px header and a 120 px search bar give -840, so the header
				// can move up at most 840 px.
				mMinHeaderTranslation = -mHeaderHeight + venueEditText.getHeight();
					
				// Resized on every result, so the placeholder keeps matching the header even when
				// it was inflated earlier.
				mPlaceHolderView.getLayoutParams().height = mHeader.getHeight();
				
				if (venuesListview.getHeaderViewsCount() <= 0) {
					venuesListview.addHeaderView(mPlaceHolderView);
				}
								
				
				// A new adapter on each result. The item and marker listeners read whichever
				// adapter is current.
				adapter = new VenuesAdapterFragment(getActivity(), venueList);
				venuesListview.setAdapter(adapter);
				setMarkers(venueList);				

				venuesListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> l, View v,
							int position, long id) {
						
						// position 0 is the placeholder header
						int pos = position - 1;
						// A tap on the placeholder header gives -1 and is ignored.
						if (pos < 0) {
							return;
						}

						Intent in = new Intent(getActivity(), VenuesActivity.class);
						in.putExtra("fId", adapter.getItem(pos).id);
						in.putExtra("name", adapter.getItem(pos).name);
						in.putExtra("comeFrom", 102);
						startActivity(in);

					}
				});
				
				venuesListview.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						int scrollY = getScrollY();						
						// Moves the header up as far as the list has scrolled, stopping at
						// mMinHeaderTranslation. For example, scrollY 1300 with a minimum of -840
						// gives -840.
						mHeader.setTranslationY(Math.max(-scrollY, mMinHeaderTranslation));
					}
				});


				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}

			} catch (Exception e) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				Log.e(LOG_TAG, e.getMessage(), e);
				 e.printStackTrace();
			}

		}
	}

	/**
	 * Binds Venue items to list rows, showing the name, a formatted distance and the city when one
	 * is present.
	 */
	public class VenuesAdapterFragment extends BaseAdapter {

		/*********** Declare Used Variables *********/
		Context context;
		ArrayList<Venue> list;

		/*************
		 * CustomAdapter Constructor
		 *****************/
		public VenuesAdapterFragment(Context c, ArrayList<Venue> list) {
			context = c;
			this.list = list;

		}

		/******** What is the size of Passed Arraylist Size ************/
		public int getCount() {
			return list.size();
		}

		public Venue getItem(int i) {
			return list.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public ArrayList<Venue> getVenues() {
			return list;
		}

		/****** Depends upon data size called for each row , Create each ListView row *****/
		public View getView(int position, View convertView,
				ViewGroup viewGroup) {

			/*********** Creates a new View of required row *******/

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call.
			View row = inflater.inflate(R.layout.venues_list_item, viewGroup,
					false);

			TextView name = (TextView) row.findViewById(R.id.name);
			TextView distance = (TextView) row.findViewById(R.id.distance);
			TextView city = (TextView) row.findViewById(R.id.city);

			Venue venue = list.get(position);

			// Recomputes the distance from the current lat/lng rather than using distanceD.
			double dis = calculateDistance(lat, lng,
					Double.parseDouble(venue.lat), Double.parseDouble(venue.lng));

			String d;

			// 850.4 m shows "850m". 2345 m becomes 2.345 km and shows "2.3Km". From 1000 km
			// upward, 1500000 m shows "1500Km".
			if (dis < 1000) {
				d = new DecimalFormat("#").format(dis);
				distance.setText(d + "m");

			} else if (dis > 1000 && dis < 1000000) {
				double km = dis / 1000;
				d = new DecimalFormat("#.#").format(km);
				distance.setText(d + "Km");
			} else {
				double km = dis / 1000;
				d = new DecimalFormat("#").format(km);
				distance.setText(d + "Km");
			}

			/*********** Set Data to TextViews ********************/
			name.setText(venue.name);

			// Without a city, the row keeps its layout's default city text.
			if (venue.city != null) {
				city.setText(venue.city);
			}

			return row;
		}

	}
	
	/**
	 * Calls remove on each tracked marker so the next result starts from an empty map.
	 */
	public void removeMarkersFromMap() {
		for (Marker marker : markers) {
			marker.remove();
		}
	}
	
	
    /**
     * Estimates how many pixels the list has scrolled: the hidden part of the first visible child,
     * plus that child's height for each row above it, plus the placeholder height once it is
     * scrolled off.
     */
    public int getScrollY() {
        View c = venuesListview.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = venuesListview.getFirstVisiblePosition();
        int top = c.getTop();

        int headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = mPlaceHolderView.getHeight();
        }

        // For example, firstVisiblePosition 3, top -40, child height 100 and a 960 px header give
        // 40 + 300 + 960 = 1300.
        return -top + firstVisiblePosition * c.getHeight() + headerHeight;
    }
}
