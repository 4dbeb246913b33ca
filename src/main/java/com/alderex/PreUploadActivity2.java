/*
 * Lets the user pick an existing product, or create a new one, for the venue passed in the intent,
 * and then opens UploadActivity. On a fresh start, GetProductsByVenue loads the venue's products.
 * After a rotation, the list is rebuilt from the Gson strings that onSaveInstanceState stored
 * under "lista". A keyword search (search icon or keyboard search action) runs GetAllProducts,
 * which replaces productsList and reveals the create button; the create dialog posts a new product
 * through MakeNewProduct. Each task shows the shared pDialog progress bar in onPreExecute and
 * hides it in onPostExecute. The tasks write productsList and products on a background thread; the
 * UI thread reads them afterwards.
 */
package com.alderex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.gson.Gson;
import com.alderex.adapters.ProductAdapter;
import com.alderex.adapters.ServiceHandler;
import com.alderex.beans.Product;
import com.alderex.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreUploadActivity2 extends ActionBarActivity {

	/**
	 * Made visible by GetAllProducts.onPostExecute, so creating a product becomes reachable after
	 * a keyword search has finished.
	 */
	private Button create;
	private EditText editProduct;
	/**
	 * Kept as a field rather than a local because MakeNewProduct.doInBackground reads the product
	 * name from it. It is reassigned each time the create dialog is built.
	 */
	EditText editProductDialog;
	private TextView createLabel;
	/**
	 * An inline ProgressBar, not a dialog. Every AsyncTask in this class toggles its visibility.
	 */
	ProgressBar pDialog;
	private ImageView searchImg;
	/**
	 * Category number from 1 to 4, set by the dialog's OK handler just before MakeNewProduct runs
	 * and read by that task as "category_id".
	 */
	int categorySelected;
	private String m_Text = "";
	/**
	 * Venue name and id come from the launching intent and are forwarded to UploadActivity. The id
	 * is also substituted into the venue products URL.
	 */
	private String m_VenueName = "";
	private String m_VenueId = "";

	/**
	 * Holds the last "products" JSON array parsed by either fetch task; it is only used during
	 * that parsing loop.
	 */
	private JSONArray products = null;

	/**
	 * Backs the list adapter and is what onSaveInstanceState serializes. GetAllProducts replaces
	 * it with a new list, while GetProductsByVenue appends to it.
	 */
	private ArrayList<Product> productsList = new ArrayList<Product>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_upload_two);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		m_VenueName = intent.getStringExtra("venueName");
		m_VenueId = intent.getStringExtra("venueId");

		create = (Button) findViewById(R.id.searchproduct);
		createLabel = (TextView) findViewById(R.id.create_label);
		searchImg = (ImageView) findViewById(R.id.action_search);
		pDialog = (ProgressBar) findViewById(R.id.progress_bar);
		searchImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only input such as "   " trims to empty, so it shows the validation
				// error instead of searching. editProduct is only assigned further down, but this
				// runs at click time, after onCreate has finished.
				if (editProduct.getText().toString().trim().equalsIgnoreCase("")) {
					editProduct.setError(getResources().getString(R.string.empty_product_validation));
				} else {
					editProduct.setError(null);
					new GetAllProducts().execute();
					hideKeyboard();
				}
				// The keyboard is hidden on every click, including when validation fails.
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(editProduct.getWindowToken(), 0);
			}
		});

		// On restore, no network call is made. Each saved JSON string is parsed back into a
		// Product, in the saved order.
		if (savedInstanceState != null) {
			ArrayList<String> productStList = savedInstanceState.getStringArrayList("lista");
			productsList = new ArrayList<Product>();
			Gson gson = new Gson();
			for (String st : productStList) {
				productsList.add(gson.fromJson(st, Product.class));
			}
			final ListView listview = (ListView) findViewById(R.id.productsListView);
			ProductAdapter adapter = new ProductAdapter(getApplicationContext(), productsList);
			final TextView text = (TextView) findViewById(R.id.emptyListText);
			// The restored list uses the search wording (empty_products) for its empty message,
			// not the venue wording used by GetProductsByVenue.
			if (productsList.isEmpty()) {
				text.setText(getResources().getString(R.string.empty_products));
				text.setVisibility(TextView.VISIBLE);
			} else {
				text.setVisibility(TextView.GONE);
			}
			listview.setAdapter(adapter);
			// Launching new screen on Selecting Single ListItem
			listview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// getting values from selected ListItem
					// read from the shown adapter: a search running meanwhile refills productsList
					Product product = (Product) parent.getItemAtPosition(position);
					int proid = product.getId();
					String proname = product.getName();
					// The category id comes from the nested category object of the selected
					// Product and is passed to UploadActivity as "catId".
					int catid = product.getCategory().getId();

					// start Upload Activity

					Intent in = new Intent(PreUploadActivity2.this, UploadActivity.class);
					in.putExtra("productName", proname);
					in.putExtra("productId", proid);
					// Venue values are taken straight from the intent here; onCreate loaded the
					// same extras into m_VenueName and m_VenueId.
					in.putExtra("venueName", getIntent().getStringExtra("venueName"));
					in.putExtra("venueId", getIntent().getStringExtra("venueId"));
					in.putExtra("catId", catid);
					startActivity(in);

				}
			});

		} else {
			// Only a fresh start fetches the venue's products, so a rotation does not repeat the
			// request.
			new GetProductsByVenue().execute();
		}

		// Assigned after the search icon listener above is registered; that listener dereferences
		// it only when clicked.
		editProduct = (EditText) findViewById(R.id.search);
		create.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				// The title uses the current search text. The dialog's own field is prefilled with
				// that text and may be edited, and it is the dialog field's value that gets
				// posted.
				builder.setTitle("Select Category for " + editProduct.getText().toString());
				// Set up the input
				final View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.new_product, null);
				editProductDialog = (EditText) view.findViewById(R.id.new_product_name);
				editProductDialog.setText(editProduct.getText().toString());
				// Set up the input
				builder.setView(view);

				// Set up the buttons
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						RadioGroup group = (RadioGroup) view.findViewById(R.id.categories);

						int id = group.getCheckedRadioButtonId();
						// Maps the checked radio button to a category number, e.g. shopping_new
						// gives 2. A result of -1 means nothing is checked: a toast is shown and
						// the method returns without sending a request. The dialog still closes,
						// because AlertDialog buttons dismiss it.
						switch (id) {
							case R.id.food_drink_new :
								categorySelected = 1;
								break;
							case R.id.shopping_new :
								categorySelected = 2;
								break;
							case R.id.moments_new :
								categorySelected = 3;
								break;
							case R.id.lifestyle_new :
								categorySelected = 4;
								break;
							case -1 :
								Toast.makeText(PreUploadActivity2.this, "Seleccinoa una categoria", Toast.LENGTH_SHORT).show();
								return;
						}

						// Runs only after categorySelected has been set by one of the cases above.
						new MakeNewProduct().execute();

					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.show();

			}

			// Posts a new product as a JSON object with "name" and "category_id", placed in a map
			// under the key "product" and handed to ServiceHandler.makeServiceCallPost.
			class MakeNewProduct extends AsyncTask<Void, String, Void> {

				/**
				 * Stays null when the request throws, in which case onPostExecute only hides the
				 * progress bar.
				 */
				String response = null;

				@Override
				protected Void doInBackground(Void... params) {
					try {
						JSONObject json = new JSONObject();
						String url = "http://api.service.example/api/products/";
						json.put("name", editProductDialog.getText().toString());
						json.put("category_id", categorySelected);
						ServiceHandler sh = new ServiceHandler(getApplicationContext());
						HashMap<String, JSONObject> h = new HashMap<String, JSONObject>();
						h.put("product", json);
						response = sh.makeServiceCallPost(url, null, h, null);
						Log.d("check_in", response);
					} catch (Exception e) {
						// Any failure in building or sending the request lands here, on the
						// background thread.
						Utils.HandleServiceError(PreUploadActivity2.this);
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					pDialog.setVisibility(View.VISIBLE);
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					pDialog.setVisibility(View.GONE);
					try {

						// If the response carries an "errors" object with a "name" key, a toast
						// says the product already exists; error objects without that key show
						// nothing. Otherwise the response must hold product.id, product.name and
						// product.category.id. A missing key throws JSONException, which is
						// printed, and no screen is opened.
						if (response != null) {
							JSONObject jsonResponse = new JSONObject(response);
							if (jsonResponse.has("errors")) {
								// error existe
								if (jsonResponse.getJSONObject("errors").has("name")) {
									Toast.makeText(PreUploadActivity2.this, "El producto ya existe, buscalo", Toast.LENGTH_SHORT).show();
								}
							} else {
								JSONObject json = jsonResponse.getJSONObject("product");
								int proid = json.getInt("id");
								String proname = json.getString("name");
								int catId = json.getJSONObject("category").getInt("id");
								Intent in = new Intent(PreUploadActivity2.this, UploadActivity.class);
								in.putExtra("productName", proname);
								in.putExtra("productId", proid);
								in.putExtra("venueName", m_VenueName);
								in.putExtra("venueId", m_VenueId);
								in.putExtra("catId", catId);
								startActivity(in);
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});

		// Search keyboard

		editProduct.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action is consumed; returning true stops the default
				// IME handling. Every other action returns false and is handled normally.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (editProduct.getText().toString().trim().equalsIgnoreCase("")) {
						editProduct.setError(getResources().getString(R.string.empty_product_validation));
					} else {
						editProduct.setError(null);
						new GetAllProducts().execute();
						hideKeyboard();
					}
					handled = true;
				}
				return handled;
			}
		});

		editProduct.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Clears the validation error once the field has text. Returning false lets the
				// EditText process the key as usual.
				if (editProduct.getText().toString().length() > 0) {
					editProduct.setError(null);
				}
				return false;
			}
		});
	}

	// Methods used to Hide/Show the keyboard
	private void hideKeyboard() {
		// Uses the search field's window token, so it works whichever view currently has focus in
		// this window.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editProduct.getWindowToken(), 0);
	}

	@SuppressWarnings("unused")
	private void showKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(editProduct, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu;
		getMenuInflater().inflate(R.menu.pik_flow, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home navigates up to the parent activity. Cancel jumps to HomeActivity and finishes this
		// screen. Other ids fall through to the superclass, whose return value is passed back.
		switch (item.getItemId()) {
			case android.R.id.home :
				NavUtils.navigateUpFromSameTask(this);
				break;
			case R.id.cancel : {
				Intent home = new Intent(PreUploadActivity2.this, HomeActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, an existing HomeActivity in the task is brought
				// forward and the activities above it are removed.
				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home);
				this.finish();
				break;
			}
			default :
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);

		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each Product is stored as a Gson JSON string, because a Bundle cannot hold the objects
		// directly; onCreate parses them back from "lista". The venue strings are saved too,
		// although onCreate reads the venue from the intent.
		ArrayList<String> stList = new ArrayList<String>();
		Gson gson = new Gson();
		for (Product pro : productsList) {
			stList.add(gson.toJson(pro));
		}
		outState.putStringArrayList("lista", stList);
		outState.putString("venueName", m_VenueName);
		outState.putString("venueId", m_VenueId);
		super.onSaveInstanceState(outState);
	}

	public void setupActionBar() {
		// Sets the action bar title from resources, shows the title and enables the up arrow.
		String title = getResources().getString(R.string.title_activity_pre_upload_activity2);
		getActionBar().setTitle(title);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.color.transparent);
		getActionBar().setDisplayShowTitleEnabled(true);
	}

	/**
	 * Async task class to get all products matching the keyword by making HTTP call
	 */
	private class GetAllProducts extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog
			pDialog.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler(getApplicationContext());
			// Making a request to url and getting response
			String url = "http://api.service.example/api/products/filtered";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The keyword is read from the EditText on the background thread, passed through
			// Utils.alltrim and sent as the "keyword" query parameter.
			String keyWord = Utils.alltrim(editProduct.getText().toString());
			params.add(new BasicNameValuePair("keyword", keyWord));
			String jsonStr = null;
			try {
				jsonStr = sh.makeServiceCall(url, ServiceHandler.GET, params);
			} catch (Exception e) {
				// On a request failure the task returns early, leaving productsList untouched.
				// onPostExecute still runs, redisplays the old list and reveals the create button.
				Utils.HandleServiceError(PreUploadActivity2.this);
				e.printStackTrace();
				return null;
			}

			Log.d("Response: ", "> " + jsonStr);

			if (jsonStr != null) {
				try {
					// A new list is created rather than clearing the old one, so an adapter
					// already showing the previous list keeps its items. If parsing stops partway,
					// the products parsed before the error stay, e.g. a bad third element leaves
					// two.
					productsList = new ArrayList<Product>();
					JSONObject jsonObj = new JSONObject(jsonStr);
					// Getting JSON Array node
					products = jsonObj.getJSONArray("products");
					Gson gson = new Gson();
					// looping through all products
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);
						// Each element is turned back into a string and parsed by Gson into a
						// Product.
						productsList.add((gson.fromJson(c.toString(), Product.class)));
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
			pDialog.setVisibility(View.GONE);
			final ListView listview = (ListView) findViewById(R.id.productsListView);
			// A fresh adapter is built over the list this task produced. An empty result shows the
			// empty_products message.
			ProductAdapter adapter = new ProductAdapter(getApplicationContext(), productsList);
			final TextView text = (TextView) findViewById(R.id.emptyListText);
			if (productsList.isEmpty()) {
				text.setText(getResources().getString(R.string.empty_products));
				text.setVisibility(TextView.VISIBLE);
			} else {
				text.setVisibility(TextView.GONE);
			}
			listview.setAdapter(adapter);
			// Showing the create button and label after every search lets the user create the
			// product when the search did not find it.
			create.setVisibility(View.VISIBLE);
			createLabel.setVisibility(View.VISIBLE);

			listview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// getting values from selected ListItem
					// read from the shown adapter: a search running meanwhile refills productsList
					Product product = (Product) parent.getItemAtPosition(position);
					int proid = product.getId();
					String proname = product.getName();
					int catid = product.getCategory().getId();

					// start Upload Activity

					Intent in = new Intent(PreUploadActivity2.this, UploadActivity.class);
					in.putExtra("productName", proname);
					in.putExtra("productId", proid);
					in.putExtra("venueName", m_VenueName);
					in.putExtra("venueId", m_VenueId);
					in.putExtra("catId", catid);
					startActivity(in);
				}
			});
			try {
				// The showcase on the create button appears only while the "upload_create_first"
				// flag is false. The flag is then set to true, so it shows once per stored
				// preferences. Any exception here is ignored, so the tutorial cannot affect the
				// list already shown.
				SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				boolean uploadCreate = settings.getBoolean("upload_create_first", false);
				if (!uploadCreate) {
					ViewTarget target = new ViewTarget(R.id.searchproduct, PreUploadActivity2.this);
					new ShowcaseView.Builder(PreUploadActivity2.this).setTarget(target).setContentTitle(getString(R.string.showcase_create_title))
							.setContentText(getString(R.string.showcase_create_desc)).setStyle(R.style.CustomShowcaseTheme).build();
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("upload_create_first", true);
				editor.commit();
			} catch (Exception e) {

			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Async task class to get the products of the venue by making HTTP call
	 */
	private class GetProductsByVenue extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog
			pDialog.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler(getApplicationContext());
			// Making a request to url and getting response
			String url = "http://api.service.example/api/venues/:id/products";
			// Fills the venue id into the path, e.g. an id of "42" gives .../venues/42/products.
			url = url.replace(":id", m_VenueId);
			String jsonStr = null;
			try {
				// This call sends no query parameters, unlike the keyword search.
				jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
			} catch (Exception e) {
				Utils.HandleServiceError(PreUploadActivity2.this);
				e.printStackTrace();
				return null;
			}

			Log.d("Response: ", "> " + jsonStr);

			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// Getting JSON Array node
					products = jsonObj.getJSONArray("products");
					Gson gson = new Gson();
					// looping through all products
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);
						// Appends to productsList instead of replacing it. On a fresh start that
						// list begins empty.
						productsList.add((gson.fromJson(c.toString(), Product.class)));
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
			pDialog.setVisibility(View.GONE);
			final ListView listview = (ListView) findViewById(R.id.productsListView);
			ProductAdapter adapter = new ProductAdapter(getApplicationContext(), productsList);
			final TextView text = (TextView) findViewById(R.id.emptyListText);
			if (productsList.isEmpty()) {
				// Uses the venue wording (empty_place) for the empty message, unlike the search
				// path.
				text.setText(getResources().getString(R.string.empty_place));
				text.setVisibility(TextView.VISIBLE);
			} else {
				text.setVisibility(TextView.GONE);
			}
			listview.setAdapter(adapter);

			listview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// getting values from selected ListItem
					// read from the shown adapter: a search running meanwhile refills productsList
					Product product = (Product) parent.getItemAtPosition(position);
					int proid = product.getId();
					String proname = product.getName();
					int catid = product.getCategory().getId();

					// start Upload Activity

					Intent in = new Intent(PreUploadActivity2.this, UploadActivity.class);
					in.putExtra("productName", proname);
					in.putExtra("productId", proid);
					in.putExtra("venueName", m_VenueName);
					in.putExtra("venueId", m_VenueId);
					in.putExtra("catId", catid);
					startActivity(in);
				}
			});
			try {
				// The same one-time tutorial pattern as in GetAllProducts, but it points at the
				// search icon and uses the "upload_products_first" flag.
				SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				boolean uploadProducts = settings.getBoolean("upload_products_first", false);
				if (!uploadProducts) {
					ViewTarget target = new ViewTarget(R.id.action_search, PreUploadActivity2.this);
					new ShowcaseView.Builder(PreUploadActivity2.this).setTarget(target).setContentTitle(getString(R.string.showcase_products_title))
							.setContentText(getString(R.string.showcase_products_desc)).setStyle(R.style.CustomShowcaseTheme).build();
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("upload_products_first", true);
				editor.commit();
			} catch (Exception e) {

			}

			super.onPostExecute(result);
		}
	}

}
